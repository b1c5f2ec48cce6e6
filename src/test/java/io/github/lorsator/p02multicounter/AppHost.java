/*
 * Plays the host and the Dart side for Robolectric tests. The constructor resets static state and
 * starts MainActivity. call sends method-channel messages the way the Dart side would and then
 * runs the main looper, so replies and broadcasts finish before it returns. item and tree build
 * the stored JSON of a small group tree. pin, tap and rows use the shadow AppWidgetManager as a
 * launcher, reading each widget's inflated views and clicking them so their PendingIntents fire.
 */
package io.github.lorsator.p02multicounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * The host's part for the tests and the start example: starts MainActivity, plays the Dart side on
 * its channel, and places and taps widgets as the launcher does.
 */
final class AppHost {
    /**
     * The method-channel name that every call goes through.
     */
    static final String CHANNEL = "package.name/multi_counter";

    final Context context = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final BinaryMessenger messenger;
    /**
     * Robolectric's shadow AppWidgetManager places widgets and inflates their RemoteViews as a
     * launcher would.
     */
    final ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(context));

    AppHost() {
        // The item map and MainActivity's flags are static, so they are reset here before each new
        // host.
        WidgetDataManager.clearAll();
        MainActivity.s_flag = MainActivity.b_flag = MainActivity.l_flag = false;
        MainActivity.cancelTask = 0;
        // Pin requests are allowed, so addAppWidget can place widgets.
        launcher.setRequestPinAppWidgetSupported(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    BinaryMessenger.Reply call(String method, Object arguments) {
        BinaryMessenger.Reply reply = messenger.invokeMethod(CHANNEL, method, arguments);
        // Runs the tasks posted to the main looper, so broadcasts and redraws caused by the call
        // are finished before the reply is read.
        idle();
        return reply;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An item as the Dart side stores it; counts are in thousandths. */
    static String item(String key, String parentKey, String name, long count) {
        // Counts are in thousandths: 2000 shows as 2, and the limits of ±100000 are ±100.
        return "{\"primaryKey\":\"" + key + "\",\"parentKey\":\"" + parentKey + "\",\"Name\":\"" + name
                + "\",\"CountValue\":" + count + ",\"IncrementValue\":1000,\"DecrementValue\":1000,\"ResetValue\":0,"
                + "\"MaxLimit\":100000,\"MinLimit\":-100000,\"BackgroundColor\":4280391411,\"TextColor\":4294967295}";
    }

    /** Root item 0 (with the settings), group 1 holding items 2 and 3, and top-level item 4. */
    static Map<String, String> tree(String rootSettings) {
        Map<String, String> prefs = new LinkedHashMap<>();
        // The root's settings are inserted before its closing brace, which is the only "}" in
        // item's JSON. Counts add up: Root 8000 = Drinks 5000 + Steps 3000, and Drinks 5000 =
        // Water 2000 + Tea 3000.
        prefs.put("ListItem_0", item("0", "", "Root", 8000).replace("}", ",\"DarkTheme_Key\":false," + rootSettings + "}"));
        prefs.put("ListItem_1", item("1", "0", "Drinks", 5000));
        prefs.put("ListItem_2", item("2", "1", "Water", 2000));
        prefs.put("ListItem_3", item("3", "1", "Tea", 3000));
        prefs.put("ListItem_4", item("4", "0", "Steps", 3000));
        // The ListOrder entries give each parent's children in display order.
        prefs.put("ListOrder_ListItem_0", "[\"1\",\"4\"]");
        prefs.put("ListOrder_ListItem_1", "[\"2\",\"3\"]");
        return prefs;
    }

    /**
     * Turns off vibration, the click sound and speech in the root's settings.
     */
    static final String NO_OPTIONS = "\"Vibration_ValidKey\":false,\"ClickSound_ValidKey\":false,\"TTS_ValidKey\":false";

    /** Stores the tree as the Dart side does, through nativePrefApply. */
    void seed(String rootSettings) {
        store(tree(rootSettings));
    }

    void store(Map<String, String> prefs) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // The LinkedHashMap keeps both lists in insertion order, so the i-th key belongs to the
        // i-th JSON.
        arguments.put("jsonList", List.copyOf(prefs.values()));
        arguments.put("keys", List.copyOf(prefs.keySet()));
        call("nativePrefApply", arguments);
    }

    /**
     * Asks addAppWidget for a widget of the key; Robolectric's launcher places it at once and sends
     * the pin callback with the new id, which this returns.
     */
    int pin(String key, String type, Class<? extends AppWidgetProvider> provider) {
        assertEquals(true, call("addAppWidget", Arrays.asList(key, type)).value);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider));
        // The last id of this provider is taken as the widget just placed.
        return ids[ids.length - 1];
    }

    /** The count saved in an item's JSON, as the Dart side reads it. */
    long savedCount(String key) {
        // Reads the stored JSON, not the map, so the result is what was saved.
        return new Gson().fromJson(GsonJson2Java.getListItemDataJson(context, key), List_Item_Data.class).countValue;
    }

    View view(int widgetId, int viewId) {
        // The view that the shadow inflated from the widget's latest RemoteViews.
        return launcher.getViewFor(widgetId).findViewById(viewId);
    }

    String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    boolean shown(int widgetId, int viewId) {
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    void tap(int widgetId, int viewId) {
        // The click fires the view's PendingIntent, and idling delivers the broadcast it sends.
        view(widgetId, viewId).performClick();
        idle();
    }

    /**
     * The rows that ListWidgetService makes for a list widget, held as the launcher's list holds
     * them: in a list that carries the widget's pending-intent template.
     */
    List<View> rows(int widgetId) {
        ListView widgetList = (ListView) view(widgetId, R.id.widgetListView);
        // The adapter intent carries the listwidget data URI, from which ListWidgetService takes
        // the widget id.
        Intent intent = ((RemoteViewsAdapter) widgetList.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.buildService(ListWidgetService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // This flag lets a row's fill-in click use the parent list's PendingIntent template.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row.apply(context, new FrameLayout(context)));
        }
        ListView launcherList = new ListView(context);
        // The tag carries the widget's PendingIntent template. Measuring and laying out the list
        // makes the rows its children, so a tap on a row can find that template.
        launcherList.setTag(widgetList.getTag());
        launcherList.setAdapter(new ArrayAdapter<View>(context, 0, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        launcherList.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        launcherList.layout(0, 0, 400, 800);
        return rows;
    }

    static String rowText(View row) {
        // Gives text such as "Water 3": the name, then the shown count.
        return ((TextView) row.findViewById(R.id.name_item_l)).getText() + " "
                + ((TextView) row.findViewById(R.id.counter_volume_l)).getText();
    }

    static void tapRow(View row, int iconId) {
        row.findViewById(iconId).performClick();
        idle();
    }
}
