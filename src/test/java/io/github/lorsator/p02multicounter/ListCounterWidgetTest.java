/*
 * Checks the list widget of a group: the name it shows, a row for each item in the group's stored
 * order, what row taps save and redraw, and the preview sent with a pin request. Each test starts
 * from a fresh AppHost seeded with the same items, in which group 1, Drinks, holds Water at 2 and
 * Tea at 3, and key 4, Steps, has no items. Rows are compared as text through texts, and the
 * preview is read from Launcher.lastPinExtras after a pin.
 */
package io.github.lorsator.p02multicounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The list widget of a group, its rows from ListWidgetService, and addAppWidget's group preview. */
@RunWith(RobolectricTestRunner.class)
public class ListCounterWidgetTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        host.seed(AppHost.NO_OPTIONS);
    }

    /**
     * Turns each row view into the text that AppHost.rowText reads, such as "Water 2", keeping row
     * order.
     */
    private static List<String> texts(List<View> rows) {
        List<String> texts = new ArrayList<>();
        for (View row : rows) {
            texts.add(AppHost.rowText(row));
        }
        return texts;
    }

    @Test
    public void aGroupPlacedAsAListWidgetShowsItsNameAndARowForEachItem() {
        int list = host.pin("1", "group", ListCounterWidget.class);

        assertEquals("Drinks", host.text(list, R.id.name_big_l));
        assertEquals(List.of("Water 2", "Tea 3"), texts(host.rows(list)));
    }

    @Test
    public void rowTapsCountTheItemSaveItAndItsGroupAndRedrawTheOtherWidgets() {
        int simple = host.pin("2", "item", SimpleCounterWidget.class);
        int list = host.pin("1", "group", ListCounterWidget.class);

        // Plus on the first row, then minus on the second: Water goes 2000 to 3000 and Tea 3000 to
        // 2000, so the group ends at 5000. The rows are fetched again each time, so each tap and
        // check sees the redrawn list.
        AppHost.tapRow(host.rows(list).get(0), R.id.plus_icon_l);
        AppHost.tapRow(host.rows(list).get(1), R.id.minus_icon_l);

        assertEquals(List.of("Water 3", "Tea 2"), texts(host.rows(list)));
        assertEquals(3000, host.savedCount("2"));
        assertEquals(2000, host.savedCount("3"));
        assertEquals(5000, host.savedCount("1"));
        // The simple widget on Water shows 3, so a row tap also redraws other widgets on the same
        // item.
        assertEquals("3", host.text(simple, R.id.counter_volume_s));
    }

    @Test
    public void anItemWhoseStoredJsonIsEmptyGetsNoRow() {
        // Key 5 is in the group's order, but its stored JSON is empty; it gets no row, and the
        // other two rows are unchanged.
        host.store(Map.of("ListItem_5", "", "ListOrder_ListItem_1", "[\"2\",\"3\",\"5\"]"));
        int list = host.pin("1", "group", ListCounterWidget.class);

        assertEquals(List.of("Water 2", "Tea 3"), texts(host.rows(list)));
    }

    @Test
    public void aGroupWithoutItemsShowsNoRows() {
        int list = host.pin("4", "group", ListCounterWidget.class);

        assertEquals("Steps", host.text(list, R.id.name_big_l));
        assertTrue(host.rows(list).isEmpty());
    }

    @Test
    public void theGroupPreviewFillsARowForEachItemUpToThree() {
        // Two items fill the first two preview rows, and the third row is gone.
        View preview = preview("1");
        assertEquals(View.VISIBLE, preview.findViewById(R.id.item_p1).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.item_p2).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.item_p3).getVisibility());
        assertEquals("Tea", ((TextView) preview.findViewById(R.id.name_item_l2)).getText().toString());

        // Adds Coffee and Juice, so the group's order has four items; the third row then shows
        // Coffee.
        host.store(Map.of("ListItem_5", AppHost.item("5", "1", "Coffee", 1000),
                "ListItem_6", AppHost.item("6", "1", "Juice", 1000),
                "ListOrder_ListItem_1", "[\"2\",\"3\",\"5\",\"6\"]"));
        preview = preview("1");
        assertEquals(View.VISIBLE, preview.findViewById(R.id.item_p3).getVisibility());
        assertEquals("Coffee", ((TextView) preview.findViewById(R.id.name_item_l3)).getText().toString());
    }

    /**
     * Pins the group so that addAppWidget sends a preview in the pin extras, which Launcher keeps.
     * Applying the RemoteViews to a FrameLayout inflates it, so its views can be checked.
     */
    private View preview(String groupKey) {
        host.pin(groupKey, "group", ListCounterWidget.class);
        RemoteViews preview = Launcher.lastPinExtras.getParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW);
        return preview.apply(host.context, new FrameLayout(host.context));
    }
}
