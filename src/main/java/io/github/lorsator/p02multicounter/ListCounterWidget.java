/*
 * Draws and updates the list widgets of a group and handles their taps. onUpdate checks that the
 * Dart side has stored its root item, finds the key paired to each widget id and either shows a
 * placeholder or calls drawGroup, which loads the group into WidgetDataManager's static map and
 * hands the rows to ListWidgetService. onReceive sends a row's tap to actionUpdate, which counts
 * through Counter.count, saves the item and its parent, and then calls updateGroupWidgets.
 * updateGroupWidgets redraws only the list widgets paired to that key or to its group.
 * MainActivity's static cancelTask and l_flag are read and reset at the end of each onUpdate.
 */
package io.github.lorsator.p02multicounter;

import static io.github.lorsator.p02multicounter.SimpleCounterWidget.ACTION_UPDATE;
import static io.github.lorsator.p02multicounter.SimpleCounterWidget.ACTION_UPDATE_ALL;
import static io.github.lorsator.p02multicounter.SimpleCounterWidget.APP_WIDGET_ID;
import static io.github.lorsator.p02multicounter.SimpleCounterWidget.COUNT_MENU;
import static io.github.lorsator.p02multicounter.SimpleCounterWidget.GET_ACTIVITY;
import static io.github.lorsator.p02multicounter.SimpleCounterWidget.PRIMARY_KEY;
import static io.github.lorsator.p02multicounter.SimpleCounterWidget.SINGLE_UPDATE;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The list widget of a group: the group's name over a list of its items, each with its count and
 * plus and minus icons. ListWidgetService makes the rows.
 */
public class ListCounterWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets a new RemoteViews, which is pushed after the try block even when drawing
        // threw, so the views set up to that point are still shown.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.list_counter_widget);
            try {
                SharedPreferences flutterPreference = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                // Without the root item that the Dart side stores, nothing can be drawn, so the
                // widget shows only the open-app placeholder.
                if (flutterPreference.getString("flutter.ListItem_0", null) != null) {
                    // The pairing of a widget id and a key is stored by the SINGLE_UPDATE case of
                    // onReceive.
                    String primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, appWidgetId);
                    // The list is shown and the open-app placeholder hidden first; the cases below
                    // may then swap the list for another placeholder.
                    views.setViewVisibility(R.id.list_widget, View.VISIBLE);
                    views.setViewVisibility(R.id.error_openApp_l, View.GONE);
                    // A paired value containing "Non" or "Error" anywhere in it is a marker, not
                    // an item key, so it gets a placeholder instead of a list.
                    if (primaryKey != null && primaryKey.contains("Non")) {
                        views.setViewVisibility(R.id.list_widget, View.GONE);
                        views.setViewVisibility(R.id.non_l, View.VISIBLE);
                    } else if (primaryKey != null && primaryKey.contains("Error")) {
                        views.setViewVisibility(R.id.list_widget, View.GONE);
                        views.setViewVisibility(R.id.error_l, View.VISIBLE);
                    } else {
                        // With no pairing for this id, the sync view is hidden and the lookup
                        // without an id is tried instead; a second null shows the "non"
                        // placeholder.
                        if (primaryKey == null) {
                            views.setViewVisibility(R.id.sync_l, View.GONE);
                            primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context);
                        }
                        if (primaryKey == null) {
                            views.setViewVisibility(R.id.list_widget, View.GONE);
                            views.setViewVisibility(R.id.non_l, View.VISIBLE);
                        } else {
                            drawGroup(context, views, appWidgetId, primaryKey);
                        }
                    }
                } else {
                    views.setViewVisibility(R.id.list_widget, View.GONE);
                    views.setViewVisibility(R.id.error_openApp_l, View.VISIBLE);

                    Intent openApp = new Intent(context, MainActivity.class);
                    openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The request code carries the widget id, so each widget gets its own
                    // PendingIntent; widget 3 uses 241 here, 211 for the open icon and 31 for the
                    // row template.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId * 80 + 1, openApp, MainActivity.pendingFlag());
                    views.setOnClickPendingIntent(R.id.error_openApp_l, pendingIntent);
                }
            } catch (Exception e) {
                // The error is recorded and the loop goes on to the next id.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // This makes ListWidgetService's factory reload its rows, so row counts change along
            // with the header.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetListView);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // A positive cancelTask triggers exactly one more pass over the same ids, since it is
        // zeroed before the repeat call; when there is no repeat, l_flag is cleared instead.
        if (MainActivity.cancelTask > 0) {
            MainActivity.cancelTask = 0;
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else {
            MainActivity.l_flag = false;
        }
    }

    /**
     * Draws the group's name, the backgrounds as the group preview draws them, the open icon and
     * the list, whose rows ListWidgetService makes for this widget id.
     */
    private void drawGroup(Context context, RemoteViews views, int appWidgetId, String primaryKey) {
        // The map is prepared first. A key missing from it is then read from its stored JSON and
        // added.
        WidgetDataManager.initializeItemMap_new(context);
        if (WidgetDataManager.isKeyNotInItemMap(primaryKey)) {
            // Gson returns null for a null JSON string, so a key without stored data (for example,
            // an item removed in the app) ends up in the null branch below.
            List_Item_Data listItem = new Gson().fromJson(GsonJson2Java.getListItemDataJson(context, primaryKey), List_Item_Data.class);
            if (listItem == null) {
                views.setViewVisibility(R.id.list_widget, View.GONE);
                views.setViewVisibility(R.id.non_l, View.VISIBLE);
                FirebaseCrashlytics.getInstance().recordException(new Exception("ListCounterWidget: listItem is null. primaryKey = " + primaryKey));
                // The widget then keeps its "non" placeholder and draws no group.
                return;
            }
            WidgetDataManager.addToMap_fromItem(context, listItem);
        }
        List_Item_Data group = WidgetDataManager.getItem(primaryKey);
        // The root item "0" holds the theme setting used just below.
        List_Item_Data rootItem = loadRootItem(context);

        GsonJson2Java gsonJson2Java = new GsonJson2Java();
        int backgroundColor = gsonJson2Java.convertedColor(group.backgroundColor);
        int textColor = gsonJson2Java.convertedColor(group.textColor);
        views.setTextViewText(R.id.name_big_l, group.name);
        views.setTextColor(R.id.name_big_l, textColor);

        //ダークテーマなら黒、それ以外は明るい灰色の背景
        boolean darkTheme = rootItem != null && Boolean.TRUE.equals(rootItem.darkThemeKey);
        // Boolean.TRUE.equals treats a missing root or a null DarkTheme_Key as a light theme
        // without unboxing a null.
        int listBackground = darkTheme ? Color.BLACK : Color.parseColor("#f5f5f5");
        views.setImageViewBitmap(R.id.l_widget_Bg, gsonJson2Java.getBackground(listBackground, 80, 120, context));
        views.setImageViewBitmap(R.id.action_bar_big_l_Bg, gsonJson2Java.getBackground(backgroundColor, 80, 40, context));
        views.setImageViewBitmap(R.id.open_icon_l, gsonJson2Java.changeBitmapColor(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_open_in_new_white_24dp), textColor, context));

        // The open icon broadcasts GET_ACTIVITY back to this provider with the widget id, and
        // onReceive opens the app from there.
        Intent openActivity = new Intent(context, ListCounterWidget.class);
        openActivity.setAction(GET_ACTIVITY);
        openActivity.putExtra(APP_WIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.open_icon_l, PendingIntent.getBroadcast(context, appWidgetId * 70 + 1, openActivity, MainActivity.pendingFlag()));

        // ListWidgetService reads the widget id from the data URI's scheme-specific part; the data
        // also keeps the adapters of different widgets apart.
        Intent adapter = new Intent(context, ListWidgetService.class);
        adapter.setData(Uri.fromParts("listwidget", String.valueOf(appWidgetId), null));
        views.setRemoteAdapter(R.id.widgetListView, adapter);

        // The rows fill in APP_WIDGET_ID, PRIMARY_KEY and COUNT_MENU, so the template is mutable.
        Intent countUpdate = new Intent(context, ListCounterWidget.class);
        countUpdate.setAction(ACTION_UPDATE);
        // For widget 3 the request code is 31, so each widget's template stays separate.
        views.setPendingIntentTemplate(R.id.widgetListView, PendingIntent.getBroadcast(context, appWidgetId * 10 + 1, countUpdate, MainActivity.pendingFlag_MUTABLE()));
    }

    /**
     * Returns the root from the map, or parses its stored JSON and adds it to the map; it returns
     * null when nothing is stored under "0".
     */
    private List_Item_Data loadRootItem(Context context) {
        List_Item_Data rootItem = WidgetDataManager.getItem("0");
        if (rootItem == null) {
            String rootJson = GsonJson2Java.getListItemDataJson(context, "0");
            if (rootJson != null) {
                rootItem = new Gson().fromJson(rootJson, List_Item_Data.class);
                WidgetDataManager.addToMap_fromItem(context, rootItem);
            }
        }
        return rootItem;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Drops the stored pairing of each removed widget.
            GsonJson2Java.deleteWidgetIDAndPrimaryKeyPairs(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The item map is prepared as soon as the first list widget is placed.
        WidgetDataManager.initializeItemMap_new(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and onEnabled.
        // Only the actions handled below need a non-null action.
        super.onReceive(context, intent);
        if (intent.getAction() == null) return;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Only this provider's ids; the other widget types are not touched here.
        int[] allIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, ListCounterWidget.class));
        switch (intent.getAction()) {
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                onUpdate(context, appWidgetManager, allIds);
                break;
            case GET_ACTIVITY:
                // A missing widget id reaches openActivityFromWidget as INVALID_APPWIDGET_ID.
                new GsonJson2Java().openActivityFromWidget(context, intent.getIntExtra(APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID), 2);
                break;
            case ACTION_UPDATE_ALL:
                // Without extras the broadcast does nothing. With extras but no key, every list
                // widget is redrawn; with a key, only the widgets of that group are redrawn.
                if (intent.getExtras() != null) {
                    String primaryKey = intent.getStringExtra(PRIMARY_KEY);
                    if (primaryKey == null) {
                        onUpdate(context, appWidgetManager, allIds);
                    } else {
                        updateGroupWidgets(context, primaryKey);
                    }
                }
                break;
            case ACTION_UPDATE:
                try {
                    SharedPreferences flutterPreference = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                    // Same root check as onUpdate: without stored data, a tap only redraws, which
                    // shows the open-app placeholder.
                    if (flutterPreference.getString("flutter.ListItem_0", null) != null) {
                        actionUpdate(context, intent);
                    } else {
                        onUpdate(context, appWidgetManager, allIds);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case SINGLE_UPDATE:
                // The pairing is saved before the redraw so that onUpdate finds the key for this
                // id.
                int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context, appWidgetId, intent.getStringExtra(PRIMARY_KEY));
                onUpdate(context, appWidgetManager, new int[]{appWidgetId});
                break;
        }
    }

    /**
     * A row's plus (COUNT_MENU 0) or minus (1) tap: counts the row's item, saves it and its group,
     * then redraws the group's list widgets and tells the other widget types.
     */
    void actionUpdate(Context context, Intent intent) {
        String primaryKey = intent.getStringExtra(PRIMARY_KEY);
        // Without COUNT_MENU, menu stays -1. The item is then loaded into the map, but nothing is
        // counted or saved.
        int menu = intent.getIntExtra(COUNT_MENU, -1);

        WidgetDataManager.initializeItemMap_new(context);
        if (WidgetDataManager.isKeyNotInItemMap(primaryKey)) {
            List_Item_Data listItem = new Gson().fromJson(GsonJson2Java.getListItemDataJson(context, primaryKey), List_Item_Data.class);
            // The row's item is gone (removed in the app): the list is redrawn without it.
            if (listItem == null) {
                // The widget id comes from the row's fill-in intent; redrawing lets
                // ListWidgetService rebuild the rows without the missing item.
                onUpdate(context, AppWidgetManager.getInstance(context), new int[]{intent.getIntExtra(APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)});
                return;
            }
            WidgetDataManager.addToMap_fromItem(context, listItem);
        }
        List_Item_Data rootItem = loadRootItem(context);

        if (menu != -1) {
            GsonJson2Java gsonJson2Java = new GsonJson2Java();
            // The rows have no reset icon, so no history is cleared here.
            List_Item_Data currentItem = Counter.count(WidgetDataManager.getItem(primaryKey), menu, false);
            List_Item_Data parentItem = WidgetDataManager.getItem(currentItem.parentKey);
            // The item and its parent are both saved, since both counts changed.
            GsonJson2Java.saveUpdateListItemData(context, currentItem);
            GsonJson2Java.saveUpdateListItemData(context, parentItem);
            GsonJson2Java.saveUpdateFlag(context, true);

            if (rootItem != null) {
                // OptionalFunctions receives the name and the count as strings and runs only when
                // a root item exists.
                OptionalFunctions.actionExecution(String.valueOf(currentItem.name), String.valueOf(currentItem.countValue), context, rootItem, primaryKey);
            }

            // The app is opened when the item or its parent reaches or passes its maxLimit or
            // minLimit, since the comparisons are strict, or when the item leaves ±99999999999999.
            // For example, an item at 99000 plus 1000 becomes 100000, which is not below a
            // maxLimit of 100000.
            if (!(parentItem.countValue < parentItem.maxLimit && currentItem.countValue < currentItem.maxLimit
                    && parentItem.countValue > parentItem.minLimit && currentItem.countValue > currentItem.minLimit
                    && currentItem.countValue <= 99999999999999L && currentItem.countValue >= -99999999999999L)) {
                gsonJson2Java.openActivityFromWidget(context, intent.getIntExtra(APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID), 2);
            }
            // The other list widgets of the group are redrawn first, then the other widget types
            // are told about the change, with "List" naming the source.
            updateGroupWidgets(context, primaryKey);
            gsonJson2Java.updateAllOtherWidget(context, "List", primaryKey);
        }
    }

    /** Redraws the list widgets paired to the key or to the group that holds it. */
    void updateGroupWidgets(Context context, String primaryKey) {
        // The item's parentKey is its group, so a tap on a row also reaches the widget that shows
        // the whole group.
        List_Item_Data item = WidgetDataManager.getItem(primaryKey);
        String groupKey = item != null ? item.parentKey : null;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        List<Integer> groupWidgetIds = new ArrayList<>();
        for (int id : appWidgetManager.getAppWidgetIds(new ComponentName(context, ListCounterWidget.class))) {
            String pairedKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, id);
            // primaryKey must not be null, because equals is called on it. A tap on Water (key 2,
            // parent 1) matches widgets paired to "2" or "1".
            if (primaryKey.equals(pairedKey) || (groupKey != null && groupKey.equals(pairedKey))) {
                groupWidgetIds.add(id);
            }
        }
        // onUpdate takes an int[], so the matches are copied over; with no match, nothing is
        // redrawn.
        if (!groupWidgetIds.isEmpty()) {
            int[] ids = new int[groupWidgetIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = groupWidgetIds.get(i);
            }
            onUpdate(context, appWidgetManager, ids);
        }
    }
}
