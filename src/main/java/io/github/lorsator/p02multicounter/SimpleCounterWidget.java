/*
 * Renders a one-item counter widget from item data saved in the app's shared preferences, and
 * turns taps on the widget into counting. onUpdate builds each widget's RemoteViews. It picks the
 * open-app prompt, an error view, a no-data view or the data layout from the string stored for
 * that widget id. It then draws the value, name, tinted icons and background, and wires every
 * tappable view to a broadcast back to this class. onReceive routes those broadcasts:
 * ACTION_UPDATE goes to actionUpdate, which counts through Counter, saves the item and its parent,
 * redraws, and pushes the views to every widget bound to the same key. WidgetDataManager's item
 * map is the shared in-memory state, and it is initialized before each data read.
 */
package io.github.lorsator.p02multicounter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the simple counter widget.
 * It shows the counting value of one item together with its name and action icons.
 * The size of this widget can be adjusted by the user.
 * For the small widget, the reduced action bar is shown instead of the big one.
 */
public class SimpleCounterWidget extends AppWidgetProvider {

    /**
     * Custom actions this provider sends to itself and dispatches in onReceive: ACTION_UPDATE
     * carries a button tap, SINGLE_UPDATE binds one widget to a key and draws it,
     * ACTION_UPDATE_ALL redraws widgets, and GET_ACTIVITY opens the app.
     */
    public static final String ACTION_UPDATE = "ACTION_UPDATE";
    public static final String SINGLE_UPDATE = "SINGLE_UPDATE";
    public static final String ACTION_UPDATE_ALL = "ACTION_UPDATE_ALL";
    public static final String GET_ACTIVITY = "GET_ACTIVITY";
    /**
     * Extra keys: PRIMARY_KEY names the item a widget shows, APP_WIDGET_ID the widget a tap came
     * from, COUNT_MENU the tapped button (0 counter value, 1 minus, 2 refresh; actionUpdate reads
     * -1 when it is absent), and HIDE_FLAG whether the reduced action bar should be used.
     */
    public static final String PRIMARY_KEY = "PRIMARY_KEY";
    public static final String APP_WIDGET_ID = "APP_WIDGET_ID";
    public static final String COUNT_MENU = "COUNT_MENU";
    public static final String HIDE_FLAG = "HIDE_FLAG";
    public static final String ITEM_NUMBER = "ITEM_NUMBER";

    /**
     * Rebuilds every listed widget from a new RemoteViews, so each view keeps its layout default
     * unless the chosen path sets it. Ids are drawn one by one, and each is pushed to the host at
     * the end of its own iteration.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews is made per widget. It is pushed after the try even when an
            // exception stops drawing partway, so the widget shows whatever was set before the
            // failure.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simple_counter_widget);
            try {
                //if no list data is stored yet, ask the user to open the app
                SharedPreferences mSharedPreferences = context.getSharedPreferences(
                        "FlutterSharedPreferences", Context.MODE_PRIVATE);
                // A stored value under the first list item's key is treated as the sign that the
                // app has saved list data. Without it, the data layout is hidden and only the
                // open-app prompt is shown and made tappable.
                if (mSharedPreferences.getString("flutter.ListItem_0", null) == null) {
                    remoteViews.setViewVisibility(R.id.simple_widget, View.GONE);
                    remoteViews.setViewVisibility(R.id.error_openApp_s, View.VISIBLE);
                    //call the app to launch
                    Intent intentOpenApp = new Intent(context, MainActivity.class);
                    intentOpenApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The request code appWidgetId * 80 + 1 gives each widget its own open-app
                    // PendingIntent; for example, widget 5 uses 401.
                    PendingIntent pendingIntentOpenApp = PendingIntent.getActivity(
                            context, appWidgetId * 80 + 1,
                            intentOpenApp, MainActivity.pendingFlag());
                    remoteViews.setOnClickPendingIntent(R.id.error_openApp_s, pendingIntentOpenApp);
                } else {
                    remoteViews.setViewVisibility(R.id.simple_widget, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.error_openApp_s, View.GONE);

                    // The string stored for this widget selects the layout. A value containing
                    // "Non" shows the no-data view, one containing "Error" shows the error view,
                    // and null falls back to a key looked up without a widget id. Any other value
                    // is used directly as the item key. The checks are substring matches, so any
                    // key containing those letters is caught too.
                    String primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, appWidgetId);
                    if (primaryKey != null && primaryKey.contains("Non")) {
                        //no data for this widget, set data layout as invisible
                        remoteViews.setViewVisibility(R.id.simple_widget, View.GONE);
                        remoteViews.setViewVisibility(R.id.non_s, View.VISIBLE);
                    } else if (primaryKey != null && primaryKey.contains("Error")) {
                        //an error is stored for this widget, set data layout as invisible
                        remoteViews.setViewVisibility(R.id.simple_widget, View.GONE);
                        remoteViews.setViewVisibility(R.id.error_s, View.VISIBLE);
                    } else {
                        GsonJson2Java gsonJson2Java = new GsonJson2Java();

                        //if primaryKey is null, hide the sync layout and load a primary key without widget id
                        if (primaryKey == null) {
                            remoteViews.setViewVisibility(R.id.simple_widget, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.sync_s, View.GONE);
                            //load primary key
                            primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context);
                        }

                        if (primaryKey == null) {
                            //if primary key is still null set data layout as invisible
                            remoteViews.setViewVisibility(R.id.simple_widget, View.GONE);
                            remoteViews.setViewVisibility(R.id.non_s, View.VISIBLE);
                        } else {
                            //load list item list data
                            WidgetDataManager.initializeItemMap_new(context);

                            // An item missing from the map is parsed from its stored JSON and
                            // added. Gson returns null for null JSON, and in that case the no-data
                            // view is shown and a non-fatal report is recorded. The drawing below
                            // still runs; any exception it throws is caught by the outer catch,
                            // and the views set so far are pushed.
                            if (WidgetDataManager.isKeyNotInItemMap(primaryKey)) {
                                //the primary key is not in the map yet, so add its item from the stored json
                                Gson gson = new Gson();
                                String json = GsonJson2Java.getListItemDataJson(context, primaryKey);
                                List_Item_Data listData = gson.fromJson(json, List_Item_Data.class);
                                if (listData != null) {
                                    WidgetDataManager.addToMap_fromItem(context, listData);
                                } else {
                                    remoteViews.setViewVisibility(R.id.simple_widget, View.GONE);
                                    remoteViews.setViewVisibility(R.id.non_s, View.VISIBLE);
                                    //report the missing item
                                    Exception e = new Exception("SimpleCounterWidget: listItem is null. primaryKey = " + primaryKey);
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                            List_Item_Data listItem = WidgetDataManager.getItem(primaryKey);

                            // Both colors are converted from the item's stored form to ints. The
                            // text color is also used to tint the three action icons, so they
                            // match the text.
                            int backgroundColor = gsonJson2Java.convertedColor(listItem.backgroundColor);
                            int textColor = gsonJson2Java.convertedColor(listItem.textColor);

                            //show the counter value and the name of the item
                            remoteViews.setTextViewText(R.id.counter_volume_s, DecimalFormatter.decimalFormatText(listItem.countValue));
                            remoteViews.setTextViewText(R.id.name_mini_s, listItem.name);
                            remoteViews.setTextViewText(R.id.name_big_s, listItem.name);
                            remoteViews.setTextColor(R.id.counter_volume_s, textColor);
                            remoteViews.setTextColor(R.id.name_big_s, textColor);
                            remoteViews.setTextColor(R.id.name_mini_s, textColor);

                            //get config for widget size
                            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                            int widgetMinWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                            int widgetMaxHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                            //set background
                            Bitmap bitmapBg = gsonJson2Java.getBackground(backgroundColor, widgetMinWidth, widgetMaxHeight, context);
                            remoteViews.setImageViewBitmap(R.id.s_widget_Bg, bitmapBg);
                            //change bitmap color_refresh
                            Bitmap bitmap_refresh_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_refresh_white_24dp);
                            Bitmap change_refresh_icon = gsonJson2Java.changeBitmapColor(bitmap_refresh_icon, textColor, context);
                            remoteViews.setBitmap(R.id.refresh_icon_s, "setImageBitmap", change_refresh_icon);
                            //change bitmap color_remove
                            Bitmap bitmap_remove_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_remove_circle_outline_white_24dp);
                            Bitmap change_remove_icon = gsonJson2Java.changeBitmapColor(bitmap_remove_icon, textColor, context);
                            remoteViews.setBitmap(R.id.remove_icon_s, "setImageBitmap", change_remove_icon);
                            //change bitmap color_open
                            Bitmap bitmap_open_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_open_in_new_white_24dp);
                            Bitmap change_open_icon = gsonJson2Java.changeBitmapColor(bitmap_open_icon, textColor, context);
                            remoteViews.setBitmap(R.id.open_icon_s, "setImageBitmap", change_open_icon);

                            //counter, minus and refresh buttons
                            for (int i = 0; i < 3; i++) {
                                Intent intent = new Intent(context, SimpleCounterWidget.class);
                                intent.setAction(ACTION_UPDATE);
                                intent.putExtra(APP_WIDGET_ID, appWidgetId);
                                intent.putExtra(COUNT_MENU, i);
                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                                PendingIntent pendingIntent;

                                switch (i) {
                                    case 1:
                                        pendingIntent = PendingIntent.getBroadcast(context,
                                                appWidgetId * 20 + i + 1, intent, MainActivity.pendingFlag());
                                        remoteViews.setOnClickPendingIntent(R.id.remove_icon_s, pendingIntent);
                                        break;

                                    case 2:
                                        pendingIntent = PendingIntent.getBroadcast(context,
                                                appWidgetId * 30 + i + 1, intent, MainActivity.pendingFlag());
                                        remoteViews.setOnClickPendingIntent(R.id.refresh_icon_s, pendingIntent);
                                        break;

                                    default:
                                        pendingIntent = PendingIntent.getBroadcast(context,
                                                appWidgetId * 10 + i + 1, intent, MainActivity.pendingFlag());
                                        remoteViews.setOnClickPendingIntent(R.id.counter_volume_s, pendingIntent);
                                        break;
                                }
                            }

                            //get activity
                            Intent intent_s = new Intent(context, SimpleCounterWidget.class);
                            intent_s.setAction(GET_ACTIVITY);
                            intent_s.putExtra(APP_WIDGET_ID, appWidgetId);
                            //pending intent for call the host app
                            PendingIntent pendingIntentGetActivity = PendingIntent.getBroadcast(
                                    context, appWidgetId * 4,
                                    intent_s, MainActivity.pendingFlag());
                            remoteViews.setOnClickPendingIntent(R.id.name_mini_s, pendingIntentGetActivity);
                            //pending intent for call the host app
                            PendingIntent pendingIntentGetActivity_b = PendingIntent.getBroadcast(
                                    context, appWidgetId * 4 + 1,
                                    intent_s, MainActivity.pendingFlag());
                            remoteViews.setOnClickPendingIntent(R.id.name_big_s, pendingIntentGetActivity_b);

                            //call open app/ call activity when click on the blank action bar space
                            PendingIntent pendingIntentRS = PendingIntent.getBroadcast(
                                    context, appWidgetId * 4 + 2,
                                    intent_s, MainActivity.pendingFlag());
                            remoteViews.setOnClickPendingIntent(R.id.action_bar_mini_s, pendingIntentRS);
                            //call the host app when click on the dedicated "Open_in_new" icon
                            PendingIntent pendingIntentGetActivity_open_icon = PendingIntent.getBroadcast(
                                    context, appWidgetId * 4 + 3,
                                    intent_s, MainActivity.pendingFlag());
                            remoteViews.setOnClickPendingIntent(R.id.open_icon_s, pendingIntentGetActivity_open_icon);

                            //load and apply the flag for hiding action buttons
                            boolean hideFlag = GsonJson2Java.loadHideFlag(context, appWidgetId);
                            if (hideFlag) {
                                remoteViews.setViewVisibility(R.id.action_bar_mini_s, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.action_bar_big_s, View.GONE);
                            } else {
                                remoteViews.setViewVisibility(R.id.action_bar_mini_s, View.GONE);
                                remoteViews.setViewVisibility(R.id.action_bar_big_s, View.VISIBLE);
                            }

                            //adjust the counter volume text size for sdk version below 26
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                int textSize;
                                int widgetPadding = 10;
                                int widgetMinHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                                //count the characters of the counter value including the minus sign
                                int digits = String.valueOf(listItem.countValue).length();

                                if ((widgetMinWidth / digits) > widgetMinHeight / 2)
                                    textSize = widgetMinHeight / 2; //check whether the digits number return proper size
                                else if ((widgetMinWidth / digits) < widgetPadding)//check if it is too small, then return 10 for least limit
                                    textSize = 10;
                                else
                                    textSize = widgetMinWidth / digits;

                                remoteViews.setTextViewTextSize(R.id.counter_volume_s, TypedValue.COMPLEX_UNIT_DIP, textSize);
                            }

                            //hide a name big when the width is smaller than 150
                            if(widgetMinWidth < 150){
                                remoteViews.setViewVisibility(R.id.name_big_s, View.GONE);
                            }
                            else{
                                remoteViews.setViewVisibility(R.id.name_big_s, View.VISIBLE);
                            }

                            //compare with max & min limit method to mark the counter icon alert
                            if ((listItem.countValue >= listItem.maxLimit || listItem.countValue <= listItem.minLimit
                                    || listItem.countValue > 99999999999999L || listItem.countValue < -99999999999999L)) {
                                remoteViews.setViewVisibility(R.id.ic_dialog_alert_s, View.VISIBLE);
                            } else {
                                remoteViews.setViewVisibility(R.id.ic_dialog_alert_s, View.GONE);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while drawing one widget is recorded as non-fatal and does not stop
                // the loop, so the remaining ids are still drawn.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // MainActivity.cancelTask and s_flag are static state shared with the activity. A positive
        // cancelTask is reset to 0 and the same ids are redrawn once more. The nested call then
        // sees 0 and clears s_flag, unless cancelTask is raised again in the meantime.
        if (MainActivity.cancelTask > 0) {
            MainActivity.cancelTask = 0;
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else {
            MainActivity.s_flag = false;
        }
    }

    /**
     * For each removed widget, deletes its stored widget-to-key pair and its hide flag, so no
     * per-widget state is left behind.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        //delete the primary key pair and the flag for hiding action buttons (resize)
        for (int appWidgetId : appWidgetIds) {
            GsonJson2Java.deleteWidgetIDAndPrimaryKeyPairs(context, appWidgetId);
            GsonJson2Java.deleteHideFlag(context, appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the first instance of this provider is placed, and initializes the item map at
     * that point.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        WidgetDataManager.initializeItemMap_new(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * Runs when the host reports a new size. The reduced action bar is chosen when max height is
     * under 100 or max width under 150 dp: 250 x 90 gives true and 200 x 120 gives false. A zero
     * max height, or a null context or manager, returns before anything is sent or saved.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        long widgetMaxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        long widgetMaxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        if (context == null || appWidgetManager == null || widgetMaxHeight == 0) {
            return;
        }

        // The broadcast has extras but no PRIMARY_KEY, so the ACTION_UPDATE_ALL branch in
        // onReceive redraws every widget of this provider, not just the resized one.
        Intent intent = new Intent(context, SimpleCounterWidget.class);
        intent.setAction(ACTION_UPDATE_ALL);
        intent.putExtra(HIDE_FLAG, widgetMaxHeight < 100 || widgetMaxWidth < 150);
        intent.putExtra(APP_WIDGET_ID, appWidgetId);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, SimpleCounterWidget.class)));

        context.sendBroadcast(intent);
        // sendBroadcast returns at once, and the receiver runs on the main thread that this
        // callback occupies. The flag saved here is therefore stored before that redraw reads it
        // through loadHideFlag.
        GsonJson2Java.saveHideFlag(context, appWidgetId, widgetMaxHeight < 100 || widgetMaxWidth < 150);
    }

    /**
     * super.onReceive runs first, so the standard widget broadcasts still reach onUpdate,
     * onDeleted and the other callbacks. The custom actions are then checked in order, and each
     * branch returns when done.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent.getAction() == null) return;

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            //update widgets upon app update
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
            onUpdate(context, appWidgetManager, appWidgetIds);
            return;
        }

        if (intent.getAction().equals(GET_ACTIVITY)) {
            // The id defaults to INVALID_APPWIDGET_ID when the extra is missing, and it is passed
            // on unchanged to open the app with mode 0.
            int appWidgetID = intent.getIntExtra(APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            //to call the host app
            GsonJson2Java gsonJson2Java = new GsonJson2Java();
            gsonJson2Java.openActivityFromWidget(context, appWidgetID, 0);
            return;
        }

        // Nothing happens when the intent has no extras. With no PRIMARY_KEY, every widget is
        // redrawn. With a key, only widgets whose stored string equals it exactly are redrawn: key
        // "4" picks a widget storing "4" but not one storing "14".
        if (intent.getAction().equals(ACTION_UPDATE_ALL)) {
            if (intent.getExtras() != null) {
                String primaryKey = intent.getStringExtra(PRIMARY_KEY);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SimpleCounterWidget.class));

                if (primaryKey == null) {
                    onUpdate(context, AppWidgetManager.getInstance(context), ids);
                    return;
                }

                List<Integer> updateWidgetIDs = new ArrayList<>();
                for (int id : ids) {
                    String widgetToPrimaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, id);
                    if (widgetToPrimaryKey != null && primaryKey.equals(widgetToPrimaryKey)) {
                        //collect the widgets showing this primary key
                        updateWidgetIDs.add(id);
                    }
                }

                //prevent update all when there is no widget to update
                if (!updateWidgetIDs.isEmpty()) {
                    // The matching ids are copied into an int array because onUpdate takes one. An
                    // empty match list skips the redraw entirely.
                    int[] updateIDs = new int[updateWidgetIDs.size()];
                    for (int i = 0; i < updateIDs.length; i++) {
                        updateIDs[i] = updateWidgetIDs.get(i);
                    }
                    onUpdate(context, appWidgetManager, updateIDs);
                }
            }
            return;
        }

        // Counting needs stored list data. Without it, the tap only redraws all widgets, which
        // then show the open-app prompt. Failures in either path are recorded, not rethrown.
        if (intent.getAction().equals(ACTION_UPDATE)) {
            try {
                //count only when list data is stored, otherwise refresh all widgets
                SharedPreferences mSharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

                if (mSharedPreferences.getString("flutter.ListItem_0", null) != null) {
                    actionUpdate(context, intent);
                } else {
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())));
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        if (intent.getAction().equals(SINGLE_UPDATE)) {
            singleUpdate(context, intent);
        }
    }

    /**
     * Binds one widget to an item and draws it. The id comes from EXTRA_APPWIDGET_ID
     * (INVALID_APPWIDGET_ID if absent) and is copied into APP_WIDGET_ID. The PRIMARY_KEY extra is
     * saved as the widget's pair before onUpdate runs, so onUpdate finds the key. getExtras() must
     * not be null here.
     */
    void singleUpdate(Context context, Intent intent) {
        //call the new widget to update.
        int[] appWidgetIds = new int[1];
        int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        appWidgetIds[0] = appWidgetId;
        intent.putExtra(APP_WIDGET_ID, appWidgetId);

        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context, appWidgetId, intent.getStringExtra(PRIMARY_KEY));

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        onUpdate(context, appWidgetManager, appWidgetIds);

        context.sendBroadcast(new Intent(context, MainActivity.class));
    }

    void allUpdate(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, SimpleCounterWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            if (appWidgetIds != null && appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }

    /**
     * Handles a button tap in three steps: resolve the tapped widget's key, apply the count and
     * save the item, parent and flags, then rebuild the views and push them to every widget bound
     * to that key before calling updateAllOtherWidget.
     */
    void actionUpdate(Context context, Intent intent) {
        int appWidgetID = intent.getIntExtra(APP_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        GsonJson2Java gsonJson2Java = new GsonJson2Java();

        String primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, appWidgetID);

        // When the tapped widget has no stored key, every widget without a stored key gets the
        // no-data view. updateAllOtherWidget is then called with a null key and nothing is
        // counted.
        if (primaryKey == null) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simple_counter_widget);
            remoteViews.setViewVisibility(R.id.simple_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.non_s, View.VISIBLE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName widgetComponent = new ComponentName(context, SimpleCounterWidget.class);
            int[] widget_id_array = appWidgetManager.getAppWidgetIds(widgetComponent);

            for (int id : widget_id_array) {
                String prKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, id);
                if (prKey == null) appWidgetManager.updateAppWidget(id, remoteViews);
            }
            //update all widgets
            gsonJson2Java.updateAllOtherWidget(context, "Simple", null);
            return;
        }

        //load list item list data
        WidgetDataManager.initializeItemMap_new(context);

        // If the item is not in the map and its stored JSON parses to null, drawing is handed to
        // onUpdate for this widget alone, which shows the no-data view, and the tap is not
        // counted.
        if (WidgetDataManager.isKeyNotInItemMap(primaryKey)) {
            Gson gson = new Gson();
            String json = GsonJson2Java.getListItemDataJson(context, primaryKey);
            List_Item_Data listData = gson.fromJson(json, List_Item_Data.class);
            //no stored item (removed in the app): redraw this widget, which shows the "no data" view
            if (listData == null) {
                onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetID});
                return;
            }

            WidgetDataManager.addToMap_fromItem(context, listData);
        }

        // A value of -1 means no button index was sent. The counting block is then skipped and the
        // widget is only redrawn.
        int countMenu = intent.getIntExtra(COUNT_MENU, -1);

        // clearDetailedByReset is read from item "0", taken from the map or else parsed from its
        // stored JSON and added to the map. It stays false when item "0" has no stored JSON or its
        // field is null.
        boolean clearDetailedByReset = false;
        if (WidgetDataManager.getItem("0") != null) {
            List_Item_Data listItem_0 = WidgetDataManager.getItem("0");
            if (listItem_0.clearDetailedByReset != null)
                clearDetailedByReset = listItem_0.clearDetailedByReset;
        } else {
            //if the master item is not initialized, then check item-0 from pref
            String json_item_0 = GsonJson2Java.getListItemDataJson(context, "0");
            if (json_item_0 != null) {
                Gson gson = new Gson();
                List_Item_Data item_0 = gson.fromJson(json_item_0, List_Item_Data.class);
                if (item_0 != null && item_0.clearDetailedByReset != null)
                    clearDetailedByReset = item_0.clearDetailedByReset;
                WidgetDataManager.addToMap_fromItem(context, item_0);
            }
        }

        if (countMenu != -1) {
            //countMenu value:
            //0 = counter volume
            //1 = minus
            //2 = refresh
            List_Item_Data listItem = WidgetDataManager.getItem(primaryKey);

            //start counting
            listItem = Counter.count(listItem, countMenu, clearDetailedByReset);

            // The new value and name are passed on as strings. The saves that follow write the
            // item and its parent item and set the update flag for the app. On refresh (2) with
            // clearDetailedByReset, they also remove the item's history.
            String countValue = String.valueOf(listItem.countValue);
            String itemName = String.valueOf(listItem.name);

            //run the optional functions of the master item
            if (WidgetDataManager.getItem("0") != null) {
                // Runs only when item "0" is present in the map; it receives the item's name, the
                // new value text, the master item and the key.
                OptionalFunctions.actionExecution(itemName, countValue, context,
                        WidgetDataManager.getItem("0"), primaryKey);
            }

            //update Item[i] json
            GsonJson2Java.saveUpdateListItemData(context, listItem);

            //update item parent
            GsonJson2Java.saveUpdateListItemData(context, WidgetDataManager.getItem(listItem.parentKey));

            //apply the update flag
            //notify the main ACTIVITY that the list need to update
            GsonJson2Java.saveUpdateFlag(context, true);

            //to delete the log entry when this item has ClearDetailedByReset is true.
            if (countMenu == 2 && clearDetailedByReset)
                GsonJson2Java.removeHistoryJson(context, listItem.primaryKey);
        }

        // The redraw reads the item and its parent back from the map by key. The parent's limits
        // also decide the alert below.
        List_Item_Data listItem = WidgetDataManager.getItem(primaryKey);
        List_Item_Data parentItem = WidgetDataManager.getItem(listItem.parentKey);

        // One RemoteViews is built from the tapped widget's id and size, and it is pushed below to
        // every widget that shares the key.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.simple_counter_widget);

        int backgroundColor = gsonJson2Java.convertedColor(listItem.backgroundColor);
        int textColor = gsonJson2Java.convertedColor(listItem.textColor);

        //show the counter value and the name of the item
        remoteViews.setTextViewText(R.id.counter_volume_s, DecimalFormatter.decimalFormatText(listItem.countValue));
        remoteViews.setTextViewText(R.id.name_mini_s, listItem.name);
        remoteViews.setTextViewText(R.id.name_big_s, listItem.name);

        Bundle appWidgetOptions = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetID);
        int widgetMinWidth = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int widgetMaxHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        remoteViews.setTextColor(R.id.counter_volume_s, textColor);
        remoteViews.setTextColor(R.id.name_big_s, textColor);
        remoteViews.setTextColor(R.id.name_mini_s, textColor);

        //set background
        Bitmap bitmapBg = gsonJson2Java.getBackground(backgroundColor, widgetMinWidth, widgetMaxHeight, context);
        remoteViews.setImageViewBitmap(R.id.s_widget_Bg, bitmapBg);
        //change bitmap color_refresh
        Bitmap bitmap_refresh_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_refresh_white_24dp);
        Bitmap change_refresh_icon = gsonJson2Java.changeBitmapColor(bitmap_refresh_icon, textColor, context);
        remoteViews.setBitmap(R.id.refresh_icon_s, "setImageBitmap", change_refresh_icon);
        //change bitmap color_remove
        Bitmap bitmap_remove_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_remove_circle_outline_white_24dp);
        Bitmap change_remove_icon = gsonJson2Java.changeBitmapColor(bitmap_remove_icon, textColor, context);
        remoteViews.setBitmap(R.id.remove_icon_s, "setImageBitmap", change_remove_icon);
        //change bitmap color_open
        Bitmap bitmap_open_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_open_in_new_white_24dp);
        Bitmap change_open_icon = gsonJson2Java.changeBitmapColor(bitmap_open_icon, textColor, context);
        remoteViews.setBitmap(R.id.open_icon_s, "setImageBitmap", change_open_icon);

        //compare with max & min limit method to mark the counter icon alert
        if (parentItem.countValue < parentItem.maxLimit && listItem.countValue < listItem.maxLimit
                && parentItem.countValue > parentItem.minLimit && listItem.countValue > listItem.minLimit
                && (listItem.countValue <= 99999999999999L && listItem.countValue >= -99999999999999L)) {
            remoteViews.setViewVisibility(R.id.ic_dialog_alert_s, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.ic_dialog_alert_s, View.VISIBLE);
            //call open app/ call activity when counter value is at maximum or minimum
            if (intent.getAction() != null) {
                if (!intent.getAction().equals(SINGLE_UPDATE))
                    gsonJson2Java.openActivityFromWidget(context, intent.getIntExtra(APP_WIDGET_ID, 0), 0);
            }
        }

        //counter, minus and refresh buttons
        for (int i = 0; i < 3; i++) {
            Intent intent2 = new Intent(context, SimpleCounterWidget.class);
            intent2.setAction(ACTION_UPDATE);
            intent2.putExtra(APP_WIDGET_ID, appWidgetID);
            intent2.putExtra(COUNT_MENU, i);
            PendingIntent pendingIntent;

            switch (i) {
                case 1:
                    pendingIntent = PendingIntent.getBroadcast(context,
                            appWidgetID * 20 + i + 1, intent2, MainActivity.pendingFlag());
                    remoteViews.setOnClickPendingIntent(R.id.remove_icon_s, pendingIntent);
                    break;

                case 2:
                    pendingIntent = PendingIntent.getBroadcast(context,
                            appWidgetID * 30 + i + 1, intent2, MainActivity.pendingFlag());
                    remoteViews.setOnClickPendingIntent(R.id.refresh_icon_s, pendingIntent);
                    break;

                default:
                    pendingIntent = PendingIntent.getBroadcast(context,
                            appWidgetID * 10 + i + 1, intent2, MainActivity.pendingFlag());
                    remoteViews.setOnClickPendingIntent(R.id.counter_volume_s, pendingIntent);
                    break;
            }
        }

        //get activity
        Intent intent3 = new Intent(context, SimpleCounterWidget.class);
        intent3.setAction(GET_ACTIVITY);
        intent3.putExtra(APP_WIDGET_ID, appWidgetID);
        //pending intent for call the host app
        PendingIntent pendingIntentGetActivity = PendingIntent.getBroadcast(
                context, appWidgetID * 4,
                intent3, MainActivity.pendingFlag());
        remoteViews.setOnClickPendingIntent(R.id.name_mini_s, pendingIntentGetActivity);
        //pending intent for call the host app
        PendingIntent pendingIntentGetActivity_b = PendingIntent.getBroadcast(
                context, appWidgetID * 4 + 1,
                intent3, MainActivity.pendingFlag());
        remoteViews.setOnClickPendingIntent(R.id.name_big_s, pendingIntentGetActivity_b);

        //call open app/ call activity when click on the blank action bar space
        PendingIntent pendingIntentRS = PendingIntent.getBroadcast(
                context, appWidgetID * 4 + 2,
                intent3, MainActivity.pendingFlag());
        remoteViews.setOnClickPendingIntent(R.id.action_bar_mini_s, pendingIntentRS);
        //call the host app when click on the dedicated "Open_in_new" icon
        PendingIntent pendingIntentGetActivity_open_icon = PendingIntent.getBroadcast(
                context, appWidgetID * 4 + 3,
                intent3, MainActivity.pendingFlag());
        remoteViews.setOnClickPendingIntent(R.id.open_icon_s, pendingIntentGetActivity_open_icon);

        //the tapped widget's flag for hiding action buttons, text size and big name, as onUpdate sets them
        boolean hideFlag = GsonJson2Java.loadHideFlag(context, appWidgetID);
        remoteViews.setViewVisibility(R.id.action_bar_mini_s, hideFlag ? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.action_bar_big_s, hideFlag ? View.GONE : View.VISIBLE);
        // Same pre-API-26 rule as onUpdate: width per character, capped at half the min height and
        // never below 10. Then the big name is hidden below 150 dp of min width.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            int widgetMinHeight = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int digits = String.valueOf(listItem.countValue).length();
            int textSize;
            if ((widgetMinWidth / digits) > widgetMinHeight / 2)
                textSize = widgetMinHeight / 2;
            else if ((widgetMinWidth / digits) < 10)
                textSize = 10;
            else
                textSize = widgetMinWidth / digits;
            remoteViews.setTextViewTextSize(R.id.counter_volume_s, TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
        remoteViews.setViewVisibility(R.id.name_big_s, widgetMinWidth < 150 ? View.GONE : View.VISIBLE);

        //update all the widgets that use the same primary key
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context, SimpleCounterWidget.class);
        int[] widget_id_array = appWidgetManager.getAppWidgetIds(widgetComponent);
        for (int id : widget_id_array) {
            String prKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, id);
            if (primaryKey != null && primaryKey.equals(prKey)) {
                appWidgetManager.updateAppWidget(id, remoteViews);
            }
        }

        //update all widgets
        gsonJson2Java.updateAllOtherWidget(context, "Simple", primaryKey);
    }
}
