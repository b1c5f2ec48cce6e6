/*
 * Runs a home-screen widget that shows one counter item and lets the user add to it, subtract from
 * it or reset it from the widget. onUpdate draws each widget from the item key saved for its id
 * and the item data. It falls back to placeholder views when the Flutter preference data is
 * absent, when the saved key is a marker, or when no key is saved. actionUpdate applies a tapped
 * button through Counter, saves the result and redraws every widget bound to the same key.
 * onReceive routes the custom actions sent by the widget's own pending intents and by other code,
 * and onAppWidgetOptionsChanged saves a compact-layout flag for each widget.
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
 * ボタンタイプウィジェットのプロバイダー
 */
public class ButtonCounterWidget extends AppWidgetProvider {


    /**
     * Redraws only the ids it is given. onReceive passes all ids, only the ids bound to one key,
     * or the single id from singleUpdate; actionUpdate passes the single id it works on.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // A fresh RemoteViews is built for each id and pushed after the try block. An
            // exception therefore still leaves the widget with whatever was set before the
            // failure.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.button_counter_widget);
            try {
            // The presence of flutter.ListItem_0 decides between drawing the counter and showing
            // the open-app prompt in the else branch.
            SharedPreferences flutterPreference = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            if (flutterPreference.getString("flutter.ListItem_0", null) != null) {

                String primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, appWidgetId);
                // Visibility starts with the counter shown and the prompt hidden; the branches
                // below override it.
                views.setViewVisibility(R.id.button_widget, View.VISIBLE);
                views.setViewVisibility(R.id.error_openApp_b, View.GONE);
                // A saved key containing "Non" or "Error" is treated as a marker, not an item key,
                // and selects the no-data or error placeholder. contains() matches the word
                // anywhere in the key.
                if (primaryKey != null && primaryKey.contains("Non")) {
                    views.setViewVisibility(R.id.button_widget, View.GONE);
                    views.setViewVisibility(R.id.non_b, View.VISIBLE);
                } else if (primaryKey != null && primaryKey.contains("Error")) {
                    views.setViewVisibility(R.id.button_widget, View.GONE);
                    views.setViewVisibility(R.id.error_b, View.VISIBLE);
                } else {
                    GsonJson2Java gsonJson2Java = new GsonJson2Java();
                    // With no key saved for this id, the sync view is hidden and the overload
                    // without an id is tried. If that also yields null, the no-data placeholder is
                    // shown.
                    if (primaryKey == null) {
                        views.setViewVisibility(R.id.button_widget, View.VISIBLE);
                        views.setViewVisibility(R.id.sync_b, View.GONE);
                        primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context);
                    }
                    if (primaryKey == null) {
                        views.setViewVisibility(R.id.button_widget, View.GONE);
                        views.setViewVisibility(R.id.non_b, View.VISIBLE);
                    } else {
                        List_Item_Data listItem;
                        // The map must be initialized before isKeyNotInItemMap and getItem are
                        // used. An item missing from the map is parsed from its stored JSON and
                        // added, so getItem below can find it.
                        WidgetDataManager.initializeItemMap_new(context);

                        /* Flutter起動なし(Map内にListItemなし) */
                        if (WidgetDataManager.isKeyNotInItemMap(primaryKey)){
                            // Gson returns null when the JSON string is null or empty, which is
                            // the case checked below.
                            String listItemJson = GsonJson2Java.getListItemDataJson(context, primaryKey);
                            listItem = new Gson().fromJson(listItemJson, List_Item_Data.class);
                            if (listItem != null) {
                                WidgetDataManager.addToMap_fromItem(context, listItem);
                            } else {
                                views.setViewVisibility(R.id.button_widget, View.GONE);
                                views.setViewVisibility(R.id.non_b, View.VISIBLE);
                                // A null parse means no stored item for the key; it is reported to
                                // Crashlytics as a non-fatal exception.
                                FirebaseCrashlytics.getInstance().recordException(new Exception("ButtonCounterWidget: listItem is null. primaryKey = " + primaryKey));
                            }
                        }

                        // The item is read back from the map even when it was just parsed, so
                        // drawing always uses the map entry.
                        listItem = WidgetDataManager.getItem(primaryKey);
                        int backgroundColor = gsonJson2Java.convertedColor(listItem.backgroundColor);
                        int textColor = gsonJson2Java.convertedColor(listItem.textColor);
                        views.setTextViewText(R.id.counter_volume_b, DecimalFormatter.decimalFormatText(listItem.countValue.longValue()));
                        views.setTextViewText(R.id.name_big_b, listItem.name);
                        views.setTextViewText(R.id.name_mini_b, listItem.name);
                        views.setTextColor(R.id.counter_volume_b, textColor);
                        views.setTextColor(R.id.name_big_b, textColor);
                        views.setTextColor(R.id.name_mini_b, textColor);

                        /* ウィンドウサイズ取得 */
                        Bundle bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);

                        // Minimum width and maximum height are read from the options bundle in dp
                        // and passed to getBackground. The width is reused below for text sizing.
                        int widgetMinWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                        int widgetMaxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                        Bitmap bitmapBg = gsonJson2Java.getBackground(backgroundColor, widgetMinWidth, widgetMaxHeight, context);
                        views.setImageViewBitmap(R.id.b_widget_Bg, bitmapBg);

                        /* アイコンの設定 */
                        Bitmap refreshIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_refresh_white_24dp);
                        // Each white icon is recoloured to the item's text colour, so the icons
                        // and the text share one colour.
                        Bitmap convertedRefreshIcon = gsonJson2Java.changeBitmapColor(refreshIcon, textColor, context);
                        views.setImageViewBitmap(R.id.refresh_icon_b, convertedRefreshIcon);

                        Bitmap minusIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_remove_circle_outline_white_24dp);
                        Bitmap convertedMinusIcon = gsonJson2Java.changeBitmapColor(minusIcon, textColor, context);
                        views.setImageViewBitmap(R.id.minus_icon_b, convertedMinusIcon);

                        Bitmap plusIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_add_circle_outline_white_24dp);
                        Bitmap convertedPlusIcon = gsonJson2Java.changeBitmapColor(plusIcon, textColor, context);
                        views.setImageViewBitmap(R.id.plus_icon_b, convertedPlusIcon);

                        Bitmap openIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_open_in_new_white_24dp);
                        Bitmap convertedOpenIcon = gsonJson2Java.changeBitmapColor(openIcon, textColor, context);
                        views.setImageViewBitmap(R.id.open_icon_b, convertedOpenIcon);

                        /* インクリメント、ディクリメントPendingIntentの設定 */
                        for (int i = 0; i < 3; i++) {
                            Intent COUNT_UPDATE = new Intent(context, ButtonCounterWidget.class);
                            COUNT_UPDATE.setAction("ACTION_UPDATE");
                            COUNT_UPDATE.putExtra("APP_WIDGET_ID", appWidgetId);
                            COUNT_UPDATE.putExtra("COUNT_MENU", i);
                            COUNT_UPDATE.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

                            switch (i) {
                                case 0:
                                    // The buttons get distinct request codes because
                                    // PendingIntents whose intents differ only in extras are
                                    // matched by request code. For appWidgetId 7 the plus, minus
                                    // and refresh codes are 71, 142 and 213.
                                    views.setOnClickPendingIntent(R.id.plus_icon_b, PendingIntent.getBroadcast(context, appWidgetId * 10 + 1, COUNT_UPDATE, MainActivity.pendingFlag()));
                                    break;
                                case 1:
                                    views.setOnClickPendingIntent(R.id.minus_icon_b, PendingIntent.getBroadcast(context, appWidgetId * 20 + 2, COUNT_UPDATE, MainActivity.pendingFlag()));
                                    break;
                                case 2:
                                    views.setOnClickPendingIntent(R.id.refresh_icon_b, PendingIntent.getBroadcast(context, appWidgetId * 30 + 3, COUNT_UPDATE, MainActivity.pendingFlag()));
                                    break;
                            }
                        }

                        /* アクティビティ遷移PendingIntentの設定 */
                        Intent OPEN_ACTIVITY = new Intent(context, ButtonCounterWidget.class);
                        OPEN_ACTIVITY.setAction("GET_ACTIVITY");
                        OPEN_ACTIVITY.putExtra("APP_WIDGET_ID", appWidgetId);

                        // Four tappable views share one GET_ACTIVITY intent but get separate
                        // request codes; for id 7 these are 281, 352, 423 and 494.
                        views.setOnClickPendingIntent(R.id.name_big_b, PendingIntent.getBroadcast(context, appWidgetId * 40 + 1, OPEN_ACTIVITY, MainActivity.pendingFlag()));
                        views.setOnClickPendingIntent(R.id.name_mini_b, PendingIntent.getBroadcast(context, appWidgetId * 50 + 2, OPEN_ACTIVITY, MainActivity.pendingFlag()));
                        views.setOnClickPendingIntent(R.id.action_bar_mini_b, PendingIntent.getBroadcast(context, appWidgetId * 60 + 3, OPEN_ACTIVITY, MainActivity.pendingFlag()));
                        views.setOnClickPendingIntent(R.id.open_icon_b, PendingIntent.getBroadcast(context, appWidgetId * 70 + 4, OPEN_ACTIVITY, MainActivity.pendingFlag()));

                        /* カウントSPサイズ調整 */


                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            // Below Android O the count's text size is computed here; on O and
                            // later the size from the layout is kept. The usable width is the
                            // minimum width less 80 dp, divided by the character count including
                            // any minus sign. The result is capped at half the minimum height and
                            // floored at 10. Example: width 250, height 110 and count 12345 give
                            // 170 / 5 = 34. That is not over 55 and not under 10, so the size is
                            // 34 dp.
                            int widgetMinHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                            String strValue = String.valueOf(listItem.countValue);
                            int valueLength = strValue.length();
                            widgetMinWidth = widgetMinWidth - 80; // アイコンとか背景の余白分

                            if (widgetMinWidth / valueLength > widgetMinHeight / 2) {
                                // カウントサイズが大きくなりすぎないように
                                views.setTextViewTextSize(R.id.counter_volume_b, TypedValue.COMPLEX_UNIT_DIP, widgetMinHeight / 2);
                            } else if (widgetMinWidth / valueLength < 10) {
                                // カウントサイズが小さくなりすぎないように
                                views.setTextViewTextSize(R.id.counter_volume_b, TypedValue.COMPLEX_UNIT_DIP, 10);
                            } else {
                                views.setTextViewTextSize(R.id.counter_volume_b, TypedValue.COMPLEX_UNIT_DIP, widgetMinWidth / valueLength);
                            }
                        }

                        /* 非表示フラグ設定 */
                        boolean hideFlag = GsonJson2Java.loadHideFlag(context, appWidgetId);
                        // The flag saved by onAppWidgetOptionsChanged selects the compact action
                        // bar when true and the full one otherwise.
                        if (hideFlag) {
                            views.setViewVisibility(R.id.action_bar_mini_b, View.VISIBLE);
                            views.setViewVisibility(R.id.action_bar_big_b, View.GONE);
                        } else {
                            views.setViewVisibility(R.id.action_bar_mini_b, View.GONE);
                            views.setViewVisibility(R.id.action_bar_big_b, View.VISIBLE);
                        }

                        /* アラートマーク */
                        if (listItem.countValue < listItem.maxLimit && listItem.countValue > listItem.minLimit
                                && listItem.countValue <= 99999999999999L && listItem.countValue >= -99999999999999L) {
                            // The alert mark stays hidden only while the count lies strictly
                            // between minLimit and maxLimit and within ±99,999,999,999,999. For
                            // example, maxLimit 100 with count 100 shows it, since the strict test
                            // fails on equality.
                            views.setViewVisibility(R.id.ic_dialog_alert_b, View.GONE);
                        } else {
                            views.setViewVisibility(R.id.ic_dialog_alert_b, View.VISIBLE);
                        }
                    }
                }
            } else {
                // Without Flutter data the widget shows the open-app prompt. Tapping it launches
                // MainActivity in a new task that clears any existing one, with request code
                // id*80+1 (561 for id 7).
                views.setViewVisibility(R.id.button_widget, View.GONE);
                    views.setViewVisibility(R.id.error_openApp_b, View.VISIBLE);

                    Intent openApp = new Intent(context, MainActivity.class);
                    openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId*80+1, openApp, MainActivity.pendingFlag());
                    views.setOnClickPendingIntent(R.id.error_openApp_b, pendingIntent);
            }
            } catch (Exception e) {
                // Failures are recorded as non-fatal, and the loop still pushes the partly built
                // views for this id and goes on to the next id.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        /* 遅延処理の実行 */
        if (MainActivity.cancelTask > 0) {
            MainActivity.cancelTask = 0;
            onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        } else {
            if (MainActivity.b_flag) {
                MainActivity.b_flag = false;
            }
        }
    }

    /**
     * App Widget が削除された時に呼ばれる。
     *
     * @param context system context
     * @param appWidgetIds 削除されたウィジェットのId。
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the saved key and hide flag for each removed id.
        for (int id : appWidgetIds) {
            GsonJson2Java.deleteWidgetIDAndPrimaryKeyPairs(context, id);
            GsonJson2Java.deleteHideFlag(context, id);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * 最初の App Widget インスタンスが作成される時に呼ばれる。
     *
     * @param context system context
     */
    @Override
    public void onEnabled(Context context) {
        //　ウィジェットを追加した時に呼び出される。
        super.onEnabled(context);
        // Prepares WidgetDataManager's item map when the first widget of this provider is added.
        WidgetDataManager.initializeItemMap_new(context);
    }

    /**
     * 最後の App Widget インスタンスが削除される時に呼ばれる。
     *
     * @param context system context
     */
    @Override
    public void onDisabled(Context context) {
        // ウィジェットを削除すると呼ばれる。
        super.onDisabled(context);
    }

    /**
     * App Widgetsがバックアップから復元される時に呼ばれる。
     *
     * @param context    system context
     * @param oldIdArray バックアップされたwidget IDs
     * @param newIdArray ホストにより定められたwidget IDs
     */
    @Override
    public void onRestored(Context context, int[] oldIdArray, int[] newIdArray) {
        super.onRestored(context, oldIdArray, newIdArray);
    }

    /**
     * 画面回転時のリサイズ処理の為の修正
     *
     * @param context system context
     * @param appWidgetManager app widget manager
     * @param appWidgetId 対象のウィジェットの対象となる、ウィジェット更新インスタンス
     * @param newOptions 新しいオプション(画面サイズ)
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Max width and height are read as int and widened to long. The hide flag is true when the
        // height is under 100 or the width is under 150; for example, width 140 and height 250
        // give true through the width. A zero height skips both the broadcast and the save.
        long maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        long maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        if (context != null && appWidgetManager != null && maxHeight != 0) {

            // The broadcast carries no PRIMARY_KEY, so onReceive's ACTION_UPDATE_ALL branch
            // redraws every widget of this provider.
            Intent WIDGET_ONOFF = new Intent(context, ButtonCounterWidget.class);
            WIDGET_ONOFF.setAction("ACTION_UPDATE_ALL");
            WIDGET_ONOFF.putExtra("HIDE_FLAG", maxHeight < 100 || maxWidth < 150);
            WIDGET_ONOFF.putExtra("APP_WIDGET_ID", appWidgetId);
            int[] appWidgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(new ComponentName(context, ButtonCounterWidget.class));
            WIDGET_ONOFF.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(WIDGET_ONOFF);

            // The same flag is saved for this id, and onUpdate and actionUpdate read it back
            // through loadHideFlag.
            GsonJson2Java.saveHideFlag(context, appWidgetId, maxHeight < 100 || maxWidth < 150);
        }
    }

    /**
     * ウィジェットの複数タップイベントへの対応
     *
     * @param context system context
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the custom actions below are handled here. Every intent is also passed to
        // super.onReceive at the end, and AppWidgetProvider dispatches the standard widget
        // broadcasts from there to onUpdate, onDeleted and the other callbacks.
        if (intent.getAction() != null) {
            // After the app package is replaced, every widget of this provider is redrawn.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                ComponentName thisAppWidget = new ComponentName(context, getClass());
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else if (intent.getAction().equals("GET_ACTIVITY")) {
                GsonJson2Java gsonJson2Java = new GsonJson2Java();
                // A missing APP_WIDGET_ID extra becomes INVALID_APPWIDGET_ID. Mode 1 is the value
                // every tap on a name, action bar or open icon passes.
                int appWidgetId = intent.getIntExtra("APP_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
                gsonJson2Java.openActivityFromWidget(context, appWidgetId, 1);
            } else if (intent.getAction().equals("ACTION_UPDATE_ALL")) {
                // Nothing happens when the intent has no extras. With PRIMARY_KEY set, only
                // widgets whose saved key equals it are redrawn, and no match means no update.
                // Without it, all widgets of this provider are redrawn.
                if (intent.getExtras() != null) {
                    String updatePrimaryKey = intent.getStringExtra("PRIMARY_KEY");
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    ComponentName thisAppWidget = new ComponentName(context, ButtonCounterWidget.class);
                    int[] widgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                    if (updatePrimaryKey != null) {
                        List<Integer> AppWidgetIdList = new ArrayList<>();

                        for (int widgetId : widgetIds) {
                            String id = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, widgetId);
                            if (id != null) {
                                if (updatePrimaryKey.equals(id)) {
                                    AppWidgetIdList.add(widgetId);
                                }
                            }
                        }
                        if (AppWidgetIdList.size() > 0) {
                            int[] allIdArray = new int[AppWidgetIdList.size()];
                            /* AppWidgetIdListの要素をint型配列allIdArrayに代入 */
                            for (int i = 0; i < allIdArray.length; i++) {
                                 allIdArray[i] = AppWidgetIdList.get(i);
                            }
                            onUpdate(context, appWidgetManager, allIdArray);
                        }
                    } else {
                        onUpdate(context, appWidgetManager, widgetIds);
                    }
                }
            } else if (intent.getAction().equals("ACTION_UPDATE")) {
                try {
                    SharedPreferences flutterPreference = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                    // Counter taps are applied only when the Flutter data exists. Otherwise all
                    // widgets are redrawn, and onUpdate then shows the open-app prompt. Exceptions
                    // are recorded, not rethrown.
                    if (flutterPreference.getString("flutter.ListItem_0", null) != null) {
                        actionUpdate(context, intent);
                    } else {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                        ComponentName thisAppWidget = new ComponentName(context, getClass());
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                        onUpdate(context, appWidgetManager, widgetIds);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (intent.getAction().equals("SINGLE_UPDATE")) {
                singleUpdate(context, intent);
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * 配置時のウィジェット情報更新処理
     *
     * @param context system context
     * @param intent intent
     */
    void singleUpdate(Context context, Intent intent) {
        // The id comes from EXTRA_APPWIDGET_ID, not APP_WIDGET_ID.
        int[] appWidgetIds = new int[1];
        int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        appWidgetIds[0] = appWidgetId;
        intent.putExtra("APP_WIDGET_ID", appWidgetId);
        // The key must be saved before onUpdate runs, because onUpdate looks the key up by widget
        // id.
        GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context, appWidgetId, intent.getStringExtra("PRIMARY_KEY"));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        onUpdate(context, appWidgetManager, appWidgetIds);

        // After drawing, an explicit intent naming MainActivity is sent as a broadcast.
        Intent intent2 = new Intent(context, MainActivity.class);
        context.sendBroadcast(intent2);
    }

    /**
     * Widget全更新処理
     *
     * @param context system context
     * @param intent intent
     */
    void allUpdate(Context context, Intent intent) {
        // Redraws every widget only when the intent carries extras and at least one widget exists;
        // the extras themselves are not read.
        if (intent.getExtras() != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context, ButtonCounterWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                //Now update all widgets
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }

    /**
     * 個別更新時の処理を行う(Flutterでのリスト更新通知時にも利用)
     *
     * @param context system context
     * @param intent intent
     */
    void actionUpdate(Context context, Intent intent) {
        // APP_WIDGET_ID comes from the widget's ACTION_UPDATE intent, and the key saved for that
        // id selects the item to count.
        int appWidgetId = intent.getIntExtra("APP_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
        GsonJson2Java gsonJson2Java = new GsonJson2Java();
        String primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, appWidgetId);
        /* primaryKeyがnullな場合は削除されたデータ(未コンフィグウィジェット) */
        if (primaryKey == null) {
            // With no saved key, one placeholder view set is pushed to every widget of this
            // provider that also has no key, not only the tapped one. Nothing is counted.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.button_counter_widget);
            views.setViewVisibility(R.id.button_widget, View.GONE);
            views.setViewVisibility(R.id.non_b, View.VISIBLE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisAppWidget = new ComponentName(context, ButtonCounterWidget.class);
            int[] appWidgetIDs = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for(int id : appWidgetIDs){
                String primaryKey_widget = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, id);
                if(primaryKey_widget == null) {
                    appWidgetManager.updateAppWidget(id, views);
                }
            }
            gsonJson2Java.updateAllOtherWidget(context, "Button", null);
            return;
        }

        /* For Non Flutter launches */
        List_Item_Data currentItem;
        // As in onUpdate, a missing item is loaded into the map from stored JSON. If nothing
        // parses, onUpdate redraws only this widget, without counting, and the method returns.
        WidgetDataManager.initializeItemMap_new(context);
        /* Flutter起動なし(Map内にListItemなし) */
        if (WidgetDataManager.isKeyNotInItemMap(primaryKey)){
            String json = GsonJson2Java.getListItemDataJson(context, primaryKey);
            currentItem = new Gson().fromJson(json, List_Item_Data.class);
            if (currentItem == null) {
                /* 保存データなし(アプリで削除済み): onUpdateでデータなし表示にする */
                onUpdate(context, AppWidgetManager.getInstance(context), new int[]{appWidgetId});
                return;
            }
            WidgetDataManager.addToMap_fromItem(context, currentItem);
        }

        // COUNT_MENU is 0 for plus, 1 for minus and 2 for refresh, as set on the buttons. A
        // missing extra gives -1, which skips counting and only redraws.
        int menu = intent.getIntExtra("COUNT_MENU", -1);
        boolean clearRootOnResetFlag = false;
        // The item under key "0" is taken from the map, or parsed from storage and added to it.
        // Its clearDetailedByReset, when not null, becomes the flag passed to Counter.count. A
        // missing root item or a null field leaves the flag false.
        List_Item_Data rootItem = WidgetDataManager.getItem("0");
        if (rootItem == null) {
            String rootJson = GsonJson2Java.getListItemDataJson(context, "0");
            if (rootJson != null) {
                rootItem = new Gson().fromJson(rootJson, List_Item_Data.class);
                /* Itemマップにaddする処理 */
                WidgetDataManager.addToMap_fromItem(context, rootItem);
            }
        }
        if (rootItem != null) {
            if (rootItem.clearDetailedByReset != null) {
                clearRootOnResetFlag = rootItem.clearDetailedByReset;
            }
        }

        if (menu != -1) {
            currentItem = WidgetDataManager.getItem(primaryKey);
            // Counter.count returns the updated item. That item and its parent, looked up in the
            // map by parentKey, are both saved, and the update flag is set to true.
            currentItem = Counter.count(currentItem, menu, clearRootOnResetFlag);
            String countValue = String.valueOf(currentItem.countValue);
            String name = String.valueOf(currentItem.name);
            /* Flutterへ保存処理 */
            GsonJson2Java.saveUpdateListItemData(context, currentItem);
            GsonJson2Java.saveUpdateListItemData(context, WidgetDataManager.getItem(currentItem.parentKey));
            GsonJson2Java.saveUpdateFlag(context, true);

            // Only a reset (menu 2) with the root flag set removes the item's history.
            // OptionalFunctions then gets the new name and count as strings, provided the root
            // item is in the map.
            if (menu == 2 && clearRootOnResetFlag) {
                GsonJson2Java.removeHistoryJson(context, currentItem.primaryKey);
            }

            if (WidgetDataManager.getItem("0") != null) {
                OptionalFunctions.actionExecution(name, countValue, context, WidgetDataManager.getItem("0"), primaryKey);
            }
        }

        /* ここからUI操作 */
        currentItem = WidgetDataManager.getItem(primaryKey);
        // The item is re-read from the map after counting, so the drawing shows the saved values.
        // The parent is needed for the alert test below.
        List_Item_Data parentItem = WidgetDataManager.getItem(currentItem.parentKey);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.button_counter_widget);
        int backgroundColor = gsonJson2Java.convertedColor(currentItem.backgroundColor);
        int textColor = gsonJson2Java.convertedColor(currentItem.textColor);
        views.setTextViewText(R.id.counter_volume_b, DecimalFormatter.decimalFormatText(currentItem.countValue.longValue()));
        views.setTextViewText(R.id.name_big_b, currentItem.name);
        views.setTextViewText(R.id.name_mini_b, currentItem.name);
        views.setTextColor(R.id.counter_volume_b, textColor);
        views.setTextColor(R.id.name_big_b, textColor);
        views.setTextColor(R.id.name_mini_b, textColor);

        // ウィンドウサイズ取得
        Bundle bundle = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);

        // Background and icons are drawn as in onUpdate, using the options of the tapped widget.
        int widgetMinWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int widgetMaxHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        Bitmap bitmapBg = gsonJson2Java.getBackground(backgroundColor, widgetMinWidth, widgetMaxHeight, context);
        views.setImageViewBitmap(R.id.b_widget_Bg, bitmapBg);

        //アイコンの設定
        Bitmap refreshIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_refresh_white_24dp);
        Bitmap convertedRefreshIcon = gsonJson2Java.changeBitmapColor(refreshIcon, textColor, context);
        views.setImageViewBitmap(R.id.refresh_icon_b, convertedRefreshIcon);

        Bitmap minusIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_remove_circle_outline_white_24dp);
        Bitmap convertedMinusIcon = gsonJson2Java.changeBitmapColor(minusIcon, textColor, context);
        views.setImageViewBitmap(R.id.minus_icon_b, convertedMinusIcon);

        Bitmap plusIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_add_circle_outline_white_24dp);
        Bitmap convertedPlusIcon = gsonJson2Java.changeBitmapColor(plusIcon, textColor, context);
        views.setImageViewBitmap(R.id.plus_icon_b, convertedPlusIcon);

        Bitmap openIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.baseline_open_in_new_white_24dp);
        Bitmap convertedOpenIcon = gsonJson2Java.changeBitmapColor(openIcon, textColor, context);
        views.setImageViewBitmap(R.id.open_icon_b, convertedOpenIcon);

        /* アラートマーク */
        // Limitのレンジ内かつ99,999,999,999,999の数字の範囲内か判定(+-加減算の挙動)
        if (parentItem.countValue < parentItem.maxLimit && currentItem.countValue < currentItem.maxLimit &&
                parentItem.countValue > parentItem.minLimit && currentItem.countValue > currentItem.minLimit &&
                currentItem.countValue <= 99999999999999L && currentItem.countValue >= -99999999999999L) {
            views.setViewVisibility(R.id.ic_dialog_alert_b, View.GONE);
        } else {
            // The test above also requires the parent's count to lie strictly between the parent's
            // own limits, which onUpdate does not check. When the mark shows, the activity is
            // opened for this widget unless the intent's action is SINGLE_UPDATE.
            views.setViewVisibility(R.id.ic_dialog_alert_b, View.VISIBLE);
            if (intent.getAction() != null && !intent.getAction().equals("SINGLE_UPDATE")) {
                gsonJson2Java.openActivityFromWidget(context, intent.getIntExtra("APP_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID), 1);
            }
        }

        // インクリメント、ディクリメントPendingIntentの設定
        for (int i = 0; i < 3; i++) {
            Intent COUNT_UPDATE = new Intent(context, ButtonCounterWidget.class);
            COUNT_UPDATE.setAction("ACTION_UPDATE");
            COUNT_UPDATE.putExtra("APP_WIDGET_ID", appWidgetId);
            COUNT_UPDATE.putExtra("COUNT_MENU", i);

            switch (i){
                case 0:
                    // The codes id*10+i+1, id*20+i+1 and id*30+i+1 equal onUpdate's id*10+1,
                    // id*20+2 and id*30+3, so both paths address the same PendingIntents.
                    views.setOnClickPendingIntent(R.id.plus_icon_b, PendingIntent.getBroadcast(context, appWidgetId*10+i+1, COUNT_UPDATE, MainActivity.pendingFlag()));
                    break;
                case 1:
                    views.setOnClickPendingIntent(R.id.minus_icon_b, PendingIntent.getBroadcast(context, appWidgetId*20+i+1, COUNT_UPDATE, MainActivity.pendingFlag()));
                    break;
                case 2:
                    views.setOnClickPendingIntent(R.id.refresh_icon_b, PendingIntent.getBroadcast(context, appWidgetId*30+i+1, COUNT_UPDATE, MainActivity.pendingFlag()));
                    break;
            }
        }

        // アクティビティ遷移PendingIntentの設定
        Intent OPEN_ACTIVITY = new Intent(context, ButtonCounterWidget.class);
        OPEN_ACTIVITY.setAction("GET_ACTIVITY");
        OPEN_ACTIVITY.putExtra("APP_WIDGET_ID", appWidgetId);

        views.setOnClickPendingIntent(R.id.name_big_b, PendingIntent.getBroadcast(context, appWidgetId*40+1, OPEN_ACTIVITY, MainActivity.pendingFlag()));
        views.setOnClickPendingIntent(R.id.name_mini_b, PendingIntent.getBroadcast(context, appWidgetId*50+2, OPEN_ACTIVITY, MainActivity.pendingFlag()));
        views.setOnClickPendingIntent(R.id.action_bar_mini_b, PendingIntent.getBroadcast(context, appWidgetId*60+3, OPEN_ACTIVITY, MainActivity.pendingFlag()));
        views.setOnClickPendingIntent(R.id.open_icon_b, PendingIntent.getBroadcast(context, appWidgetId*70+4, OPEN_ACTIVITY, MainActivity.pendingFlag()));

        /* カウントSPサイズ調整と非表示フラグ設定(onUpdateと同じ) */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Same sizing rule as onUpdate. Example: width 200, height 80 and count -1234567 (8
            // characters) give 120 / 8 = 15. That is not over 40 and not under 10, so the size is
            // 15 dp.
            int widgetMinHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            int valueLength = String.valueOf(currentItem.countValue).length();
            int textWidth = widgetMinWidth - 80; // アイコンとか背景の余白分
            if (textWidth / valueLength > widgetMinHeight / 2) {
                views.setTextViewTextSize(R.id.counter_volume_b, TypedValue.COMPLEX_UNIT_DIP, widgetMinHeight / 2);
            } else if (textWidth / valueLength < 10) {
                views.setTextViewTextSize(R.id.counter_volume_b, TypedValue.COMPLEX_UNIT_DIP, 10);
            } else {
                views.setTextViewTextSize(R.id.counter_volume_b, TypedValue.COMPLEX_UNIT_DIP, textWidth / valueLength);
            }
        }
        boolean hideFlag = GsonJson2Java.loadHideFlag(context, appWidgetId);
        views.setViewVisibility(R.id.action_bar_mini_b, hideFlag ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.action_bar_big_b, hideFlag ? View.GONE : View.VISIBLE);

        // 画面更新
        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context, ButtonCounterWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        // ID判定をして対象IDのUIだけを操作する。
        for (int id : appWidgetIds) {
            // Every widget bound to the same key receives this one views object, whose click
            // intents carry the tapped widget's appWidgetId. Widgets bound to other keys are left
            // unchanged.
            if (primaryKey.equals(GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context, id))) {
                appWidgetManager.updateAppWidget(id, views);
            }
        }
        gsonJson2Java.updateAllOtherWidget(context, "Button", primaryKey);
    }
}
