/*
 * Drives the three counter widget providers through Robolectric as a launcher would: creating and
 * pinning them, tapping their views, resizing them through option broadcasts and deleting them. It
 * then checks the drawn views and the counts saved for each item and its group. Each test gets a
 * fresh AppHost in setUp, and most seed the stored items before pinning widgets to their keys.
 * Broadcasts go through send, which idles the main looper so the provider has redrawn before an
 * assertion reads its views. The last test calls Counter directly, with no widgets.
 */
package io.github.lorsator.p02multicounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The widgets as the launcher shows, taps, resizes and deletes them, and Counter's rules. */
@RunWith(RobolectricTestRunner.class)
public class CounterWidgetTest {
    /**
     * Rebuilt before every test, so widget ids, stored pairs and preferences never carry over from
     * one test to the next.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Sends a broadcast straight to one provider by setting its class on the intent, then idles so
     * onReceive and any redraw have finished before the caller asserts.
     */
    private void send(Class<? extends AppWidgetProvider> provider, Intent intent) {
        host.context.sendBroadcast(intent.setClass(host.context, provider));
        AppHost.idle();
    }

    /**
     * Plays a launcher resize: the sizes are first stored as the widget's options, then the
     * options-changed broadcast carries them to the provider. Min and max width get the same
     * value, so a provider reading either sees the one width; the height is sent only as a
     * maximum.
     */
    private void resize(Class<? extends AppWidgetProvider> provider, int widgetId, int maxWidth, int maxHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        AppWidgetManager.getInstance(host.context).updateAppWidgetOptions(widgetId, options);
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    @Test
    public void withoutDataTheWidgetsAskToOpenTheApp() {
        // Created directly, with no pin and no stored pair, so each provider has no item to draw
        // and falls back to its open-the-app view.
        int simple = host.launcher.createWidget(SimpleCounterWidget.class, R.layout.simple_counter_widget);
        int button = host.launcher.createWidget(ButtonCounterWidget.class, R.layout.button_counter_widget);
        int list = host.launcher.createWidget(ListCounterWidget.class, R.layout.list_counter_widget);

        assertTrue(host.shown(simple, R.id.error_openApp_s));
        assertFalse(host.shown(simple, R.id.simple_widget));
        assertTrue(host.shown(button, R.id.error_openApp_b));
        assertFalse(host.shown(button, R.id.button_widget));
        assertTrue(host.shown(list, R.id.error_openApp_l));
        assertFalse(host.shown(list, R.id.list_widget));
    }

    @Test
    public void simpleWidgetCountsPlusMinusAndResetAndSavesTheItemAndItsGroup() {
        // From the assertions below, the seeded data has Water (key 2) at 2000 and Tea (key 3) at
        // 3000, both in group 1 at 5000; a saved 3000 is shown as "3".
        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("2", "item", SimpleCounterWidget.class);
        assertEquals("Water", host.text(simple, R.id.name_mini_s));

        // Tapping the count is the plus action: Water goes from 2000 to 3000, and group 1 from
        // 5000 to 6000.
        host.tap(simple, R.id.counter_volume_s);
        assertEquals("3", host.text(simple, R.id.counter_volume_s));
        assertEquals(3000, host.savedCount("2"));
        assertEquals(6000, host.savedCount("1"));

        // Minus takes 1000 from both, so the item shows 2 and the group falls back to 5000.
        host.tap(simple, R.id.remove_icon_s);
        assertEquals("2", host.text(simple, R.id.counter_volume_s));
        assertEquals(5000, host.savedCount("1"));

        // Reset sets the item to 0 and takes the same 2000 off the group, from 5000 to 3000.
        host.tap(simple, R.id.refresh_icon_s);
        assertEquals("0", host.text(simple, R.id.counter_volume_s));
        assertEquals(0, host.savedCount("2"));
        assertEquals(3000, host.savedCount("1"));
    }

    @Test
    public void buttonWidgetCountsPlusMinusAndResetAndSavesTheItemAndItsGroup() {
        host.seed(AppHost.NO_OPTIONS);
        int button = host.pin("3", "group_item", ButtonCounterWidget.class);
        assertEquals("Tea", host.text(button, R.id.name_mini_b));

        // Tea goes from 3000 to 4000 and group 1 rises to 6000. Minus and reset then follow the
        // simple widget's arithmetic, and the reset takes Tea's 3000 off the group's 5000, leaving
        // 2000.
        host.tap(button, R.id.plus_icon_b);
        assertEquals("4", host.text(button, R.id.counter_volume_b));
        assertEquals(4000, host.savedCount("3"));
        assertEquals(6000, host.savedCount("1"));

        host.tap(button, R.id.minus_icon_b);
        assertEquals("3", host.text(button, R.id.counter_volume_b));
        assertEquals(5000, host.savedCount("1"));

        host.tap(button, R.id.refresh_icon_b);
        assertEquals("0", host.text(button, R.id.counter_volume_b));
        assertEquals(0, host.savedCount("3"));
        assertEquals(2000, host.savedCount("1"));
    }

    @Test
    public void aCountAtTheLimitMarksTheAlertAndOpensTheApp() {
        host.seed(AppHost.NO_OPTIONS);
        // Lowers item 4's MaxLimit to 4000 by editing its JSON text, so one plus tap from 3000
        // lands exactly on the limit.
        host.store(Map.of("ListItem_4", AppHost.item("4", "0", "Steps", 3000).replace("\"MaxLimit\":100000", "\"MaxLimit\":4000")));
        int simple = host.pin("4", "item", SimpleCounterWidget.class);
        assertTrue(host.shown(simple, R.id.sync_s));
        assertFalse(host.shown(simple, R.id.ic_dialog_alert_s));

        // Counts Steps from 3000 to 4000, the limit.
        host.tap(simple, R.id.counter_volume_s);

        assertTrue(host.shown(simple, R.id.ic_dialog_alert_s));
        // Reaching the limit also starts MainActivity and saves "4,0" as the start-up key.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4,0", GsonJson2Java.loadStartUpKey(host.context));
    }

    @Test
    public void theOpenTapSavesTheStartUpKeyAndOpensTheApp() {
        host.seed(AppHost.NO_OPTIONS);
        int button = host.pin("3", "group_item", ButtonCounterWidget.class);

        host.tap(button, R.id.open_icon_b);

        // The open tap saves "3,1" for Tea before MainActivity is started.
        assertEquals("3,1", GsonJson2Java.loadStartUpKey(host.context));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resizingSmallStoresTheHideFlagAndShowsTheMiniActionBar() {
        host.seed(AppHost.NO_OPTIONS);
        int simple = host.pin("4", "item", SimpleCounterWidget.class);
        int button = host.pin("3", "group_item", ButtonCounterWidget.class);

        // At 250 by 180 both widgets fit the big action bar, and the simple widget's hide flag is
        // stored as false.
        resize(SimpleCounterWidget.class, simple, 250, 180);
        resize(ButtonCounterWidget.class, button, 250, 180);
        assertFalse(GsonJson2Java.loadHideFlag(host.context, simple));
        assertTrue(host.shown(simple, R.id.action_bar_big_s));
        assertFalse(host.shown(simple, R.id.action_bar_mini_s));
        assertTrue(host.shown(button, R.id.action_bar_big_b));

        // A low height for the simple widget, or a narrow width for the button widget, switches
        // each to the mini action bar; the button widget's hide flag becomes true.
        resize(SimpleCounterWidget.class, simple, 250, 80);
        resize(ButtonCounterWidget.class, button, 120, 180);
        assertTrue(GsonJson2Java.loadHideFlag(host.context, button));
        assertFalse(host.shown(simple, R.id.action_bar_big_s));
        assertTrue(host.shown(simple, R.id.action_bar_mini_s));
        assertFalse(host.shown(button, R.id.action_bar_big_b));
        assertTrue(host.shown(button, R.id.action_bar_mini_b));

        // a tap redraws the widget; the launcher keeps those views when the phone is rotated
        resize(SimpleCounterWidget.class, simple, 120, 80);
        // These taps redraw both widgets at their small sizes. The rotation rebuild then replays
        // the launcher's last views, which must still be the mini layouts, and the simple widget's
        // big name stays hidden at 120 by 80.
        host.tap(simple, R.id.counter_volume_s);
        host.tap(button, R.id.plus_icon_b);
        host.launcher.reconstructWidgetViewAsIfPhoneWasRotated(simple);
        host.launcher.reconstructWidgetViewAsIfPhoneWasRotated(button);
        assertFalse(host.shown(simple, R.id.action_bar_big_s));
        assertTrue(host.shown(simple, R.id.action_bar_mini_s));
        assertFalse(host.shown(simple, R.id.name_big_s));
        assertFalse(host.shown(button, R.id.action_bar_big_b));
        assertTrue(host.shown(button, R.id.action_bar_mini_b));
    }

    @Test
    public void eachWidgetsTapsReachThatWidgetWhateverTheOtherIds() {
        host.seed(AppHost.NO_OPTIONS);
        int water = host.pin("2", "group_item", ButtonCounterWidget.class);
        int tea = host.pin("3", "group_item", ButtonCounterWidget.class);
        host.pin("4", "item", SimpleCounterWidget.class);
        int simpleTea = host.pin("3", "item", SimpleCounterWidget.class);
        int simpleWater = host.pin("2", "item", SimpleCounterWidget.class);
        // The launcher hands out ids 1 to 5 in creation order. The Steps widget takes 3, so Tea
        // and Water each have a button widget and a simple widget whose ids are not adjacent.
        assertEquals(List.of(1, 2, 4, 5), List.of(water, tea, simpleTea, simpleWater));

        // Only Tea (key 3) counts while Water stays at 2000, so the tap reached widget 2 and no
        // other.
        host.tap(tea, R.id.plus_icon_b);
        assertEquals(4000, host.savedCount("3"));
        assertEquals(2000, host.savedCount("2"));

        // The start-up key names key 2, so the name tap reached widget 5.
        host.tap(simpleWater, R.id.name_mini_s);
        assertEquals("2,0", GsonJson2Java.loadStartUpKey(host.context));
    }

    @Test
    public void deletingAWidgetForgetsItsPair() {
        host.seed(AppHost.NO_OPTIONS);
        List<Integer> ids = new ArrayList<>();
        ids.add(host.pin("4", "item", SimpleCounterWidget.class));
        ids.add(host.pin("3", "group_item", ButtonCounterWidget.class));
        ids.add(host.pin("1", "group", ListCounterWidget.class));
        List<Class<? extends AppWidgetProvider>> providers =
                List.of(SimpleCounterWidget.class, ButtonCounterWidget.class, ListCounterWidget.class);

        // Deletes each widget through its own provider and checks that its stored pair is gone
        // right away, before the next deletion.
        for (int i = 0; i < 3; i++) {
            send(providers.get(i), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.get(i)));
            assertNull(GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(host.context, ids.get(i)));
        }
    }

    @Test
    public void counterAppliesEachMenuToTheItemAndTheSameChangeToItsParent() {
        // The group is registered with WidgetDataManager under key "1", the item's parentKey. The
        // asserts then read the group's change on the very object that was registered.
        List_Item_Data group = new List_Item_Data();
        group.primaryKey = "1";
        group.countValue = 10000L;
        WidgetDataManager.updateItem("1", group);
        List_Item_Data item = new List_Item_Data();
        item.primaryKey = "2";
        item.parentKey = "1";
        item.countValue = 2000L;
        item.incrementValue = 1500L;
        item.decrementValue = 500L;
        item.resetValue = 100L;
        item.historyList = new ArrayList<>(List.of("entry"));

        // Menu 0 adds incrementValue: 2000 + 1500 = 3500, and the group goes 10000 + 1500 = 11500.
        // Menu 1 subtracts decrementValue: 3500 - 500 = 3000, and the group falls to 11000.
        assertEquals(3500L, (long) Counter.count(item, 0, true).countValue);
        assertEquals(11500L, (long) group.countValue);
        assertEquals(3000L, (long) Counter.count(item, 1, true).countValue);
        assertEquals(11000L, (long) group.countValue);

        // Menu 2 sets the item to resetValue 100 and takes its change, 3000 - 100 = 2900, off the
        // group: 11000 - 2900 = 8100. With false the history stays.
        Counter.count(item, 2, false);
        assertEquals(100L, (long) item.countValue);
        assertEquals(8100L, (long) group.countValue);
        assertEquals(List.of("entry"), item.historyList);
        // The same reset with true empties the item's history list.
        Counter.count(item, 2, true);
        assertTrue(item.historyList.isEmpty());
    }
}
