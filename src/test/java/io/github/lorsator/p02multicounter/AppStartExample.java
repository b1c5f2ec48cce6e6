package io.github.lorsator.p02multicounter;

import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: MainActivity under Robolectric, with this class doing the host's part. It plays the
 * Dart side on the channel, places a simple, a button and a list widget through addAppWidget as
 * the launcher does, taps plus on each and prints what the widgets show.
 * Run it with: mvn -q test -Dtest=AppStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("== MainActivity started; the Dart side sends its items");
        // The root settings turn vibration, click sound and speech off.
        host.seed(AppHost.NO_OPTIONS);
        // The first five entries are the items; the two ListOrder entries are left out.
        List<String> items = new ArrayList<>(AppHost.tree(AppHost.NO_OPTIONS).values()).subList(0, 5);
        System.out.println("syncListToWidget -> " + host.call("syncListToWidget", items).value);

        System.out.println("== addAppWidget: item 4 as a simple widget, item 2 as a button widget, group 1 as a list widget");
        int simple = host.pin("4", "item", SimpleCounterWidget.class);
        int button = host.pin("2", "group_item", ButtonCounterWidget.class);
        int list = host.pin("1", "group", ListCounterWidget.class);
        show(host, simple, button, list);

        // Each plus adds the item's IncrementValue of 1000, one as shown, to the item and the same
        // to its parent.
        System.out.println("== plus tapped on the simple widget, the button widget and the list's first row");
        host.tap(simple, R.id.counter_volume_s);
        host.tap(button, R.id.plus_icon_b);
        AppHost.tapRow(host.rows(list).get(0), R.id.plus_icon_l);
        show(host, simple, button, list);

        System.out.println("== the Dart side asks syncFromWidgetList");
        // The counts come back in thousandths, so DecimalFormatter prints them as the widgets show
        // them.
        for (Object json : (List<?>) host.call("syncFromWidgetList", null).value) {
            List_Item_Data item = new Gson().fromJson((String) json, List_Item_Data.class);
            System.out.println("  item " + item.primaryKey + " " + item.name + " = "
                    + DecimalFormatter.decimalFormatText(item.countValue));
        }
    }

    private static void show(AppHost host, int simple, int button, int list) {
        System.out.println("  simple widget: " + host.text(simple, R.id.name_mini_s) + " " + host.text(simple, R.id.counter_volume_s));
        System.out.println("  button widget: " + host.text(button, R.id.name_mini_b) + " " + host.text(button, R.id.counter_volume_b));
        StringBuilder rows = new StringBuilder();
        for (View row : host.rows(list)) {
            rows.append(" | ").append(AppHost.rowText(row));
        }
        System.out.println("  list widget: " + host.text(list, R.id.name_big_l) + rows);
    }
}
