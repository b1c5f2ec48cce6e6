/*
 * Runs as the Flutter host screen and connects Dart code to the app's home-screen counter widgets.
 * A method channel takes named calls from Dart. They store item JSON, ask the three widget types
 * (simple, button and list) to refresh, flag or unflag the widget-to-item pairings, and request
 * pinning of a new widget with a preview drawn from stored item data. An event channel forwards
 * volume-key presses to Dart while Dart is listening and has enabled it. The static flags and
 * counter are package-visible, so syncToWidget's refresh guard is shared with any other class in
 * the package that reads or clears them.
 */
package io.github.lorsator.p02multicounter;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.List;

public class MainActivity extends FlutterActivity {
    /**
     * The Dart side must open a MethodChannel with this exact name, or its calls never reach the
     * handler below.
     */
    private static final String CHANNEL = "package.name/multi_counter";
    private EventChannel channel;
    /**
     * Stays null until Dart starts listening on the "events" stream and returns to null when it
     * cancels; dispatchKeyEvent forwards keys only while this is set.
     */
    private EventChannel.EventSink eventSink = null;
    /**
     * Raised by syncToWidget for each widget type it has just sent a refresh to. While any of them
     * is true, later syncs are counted instead of sent.
     */
    static boolean l_flag = false, s_flag = false, b_flag = false;
    /**
     * Incremented once for each sync that syncToWidget skipped because a refresh flag was still
     * up; for example, three quick syncs during one refresh add 3.
     */
    static int cancelTask;
    /**
     * Starts false, so volume keys keep their normal behaviour until Dart sends "hardware_key"
     * with true.
     */
    private boolean hardware_key;//音量キーの入力をFlutterへ送るかどうか

    /**
     * Reassigned with a new instance by "dateNotFound" and "Deleted_Item" before their broadcasts;
     * it holds no state between calls that the code relies on.
     */
    GsonJson2Java gsonJson2Java;

    /**
     * Plugins are registered before the two channels are created; each channel binds to this
     * engine's binary messenger.
     */
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        /*チャンネルメソッド1*/
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),CHANNEL)
                .setMethodCallHandler(
                (call, result) -> {
                    // Each case replies through result exactly once; a method name with no case
                    // reaches default, which sends no reply.
                    switch(call.method){

                        case "hardware_key":
                            //hardware_Key変数の値をFlutterコードから代入
                            hardware_key = call.arguments();
                            result.success("hardware_Keyを更新したよ。"+hardware_key); break;

                        case "api_level":{
                            // Reports true only below API 26 (Oreo); for example SDK 25 gives true
                            // and SDK 33 gives false.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                result.success(false);
                            } else {
                                result.success(true);
                            }
                            break;
                        }
                        case "buildMANUFACTURER":{
                            // Any manufacturer string containing "Amazon" returns true.
                            if(Build.MANUFACTURER.contains("Amazon")){
                                result.success(true);
                            }else{
                                result.success(false);
                            }
                            break;
                        }
                        case "syncListToWidget":{
                            // Dart sends the full item list as JSON strings; the map is loaded
                            // from it before any widget is told to refresh.
                            List<String> jsonList = call.arguments();
                            WidgetDataManager.initializeItemMap_OR_Update(getApplicationContext(),jsonList);
                            // The reply is syncToWidget's "ok", which is returned before the
                            // posted refresh has run on the UI thread.
                            result.success(syncToWidget());
                            break;
                        }
                        case "syncFromWidgetList":{
                            // The flag is read and then cleared, so a widget-side change is
                            // reported once: the first call returns every item as JSON, and the
                            // next call returns null until a widget sets the flag again.
                            boolean updatedFromWidget = GsonJson2Java.loadUpdateFlag(getApplicationContext());
                            GsonJson2Java.saveUpdateFlag(getApplicationContext(),false);
                            if(updatedFromWidget){
                                result.success(WidgetDataManager.getAllItemsAsJsonList());
                            }else{//更新がなければnullを返す
                                result.success(null);
                            }
                            break;
                        }
                        case "dateNotFound":{
                            // Looks up the placed widget ids of all three widget classes, in the
                            // order simple, button, list.
                            int[] sIds = AppWidgetManager.getInstance(getApplicationContext())
                                    .getAppWidgetIds(new ComponentName(getApplicationContext(),SimpleCounterWidget.class));
                            int[] bIds = AppWidgetManager.getInstance(getApplicationContext())
                                    .getAppWidgetIds(new ComponentName(getApplicationContext(),ButtonCounterWidget.class));
                            int[] lIds = AppWidgetManager.getInstance(getApplicationContext())
                                    .getAppWidgetIds(new ComponentName(getApplicationContext(),ListCounterWidget.class));
                            int[][] widgetIds = new int[][]{sIds,bIds,lIds};

                            // Counts the widgets across all three classes; for example 2 simple, 0
                            // button and 1 list give 3, so broadcasts go out and the reply is
                            // true.
                            int count = 0;
                            for(int i=0;i<widgetIds.length;i++){
                                for(int x:widgetIds[i]){
                                    count++;
                                    // Every widget's stored pair gets "Non" appended whatever its
                                    // key; for example "0-4" becomes "0-4Non".
                                    String pair_key = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(getApplicationContext(),x);
                                    //widgetIdとprimaryKeyの組にNonフラグを付ける
                                    GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(getApplicationContext(),x,pair_key+"Non");
                                }
                            }
                            //全てのwidgetを更新
                            if(count>0){
                                // Once any widget exists, all three types get the refresh
                                // broadcast, including a type that has no widgets.
                                gsonJson2Java = new GsonJson2Java();
                                gsonJson2Java.sendBroadcastToSimpleWidget(getApplicationContext(),"ACTION_UPDATE_ALL",null);
                                gsonJson2Java.sendBroadcastToButtonWidget(getApplicationContext(),"ACTION_UPDATE_ALL",null);
                                gsonJson2Java.sendBroadcastToListWidget(getApplicationContext(),"ACTION_UPDATE_ALL",null);
                                result.success(true);
                            }else {
                                result.success(false);//widgetが一つもない
                            }
                             break;
                        }
                        case "clearSharedPrefs":
                            try {
                                // Any exception from the delete is turned into a "CLEAR_FAILED"
                                // error reply that carries the exception's message.
                                GsonJson2Java.allDelete(getApplicationContext());
                                result.success("OK");
                            } catch (Exception e) {
                                result.error("CLEAR_FAILED", "SharedPreferencesの削除に失敗", e.getMessage());
                            } break;

                        case "Deleted_Item":{
                            //削除するアイテムのprimaryKey
                            String primaryKey = call.arguments();

                            // The ids of all three classes are collected so that an item shown by
                            // any kind of widget gets marked.
                            int[] sIds = AppWidgetManager.getInstance(getApplicationContext())
                                    .getAppWidgetIds(new ComponentName(getApplicationContext(),SimpleCounterWidget.class));

                            int[] bIds = AppWidgetManager.getInstance(getApplicationContext())
                                    .getAppWidgetIds(new ComponentName(getApplicationContext(),ButtonCounterWidget.class));

                            int[] lIds = AppWidgetManager.getInstance(getApplicationContext())
                                    .getAppWidgetIds(new ComponentName(getApplicationContext(),ListCounterWidget.class));

                            //primaryKeyにひもづくwidgetを種類に関係なく不整合に変えていく
                            deleted_Reflection(getApplicationContext(), sIds, primaryKey);
                            // Marking happens before the broadcasts below, so the pairs are
                            // already saved as marked when the widgets handle the refresh.
                            deleted_Reflection(getApplicationContext(), bIds, primaryKey);
                            deleted_Reflection(getApplicationContext(), lIds, primaryKey);

                            //全てのwidgetを更新
                            gsonJson2Java = new GsonJson2Java();
                            gsonJson2Java.sendBroadcastToSimpleWidget(getApplicationContext(), "ACTION_UPDATE_ALL",null);
                            gsonJson2Java.sendBroadcastToButtonWidget(getApplicationContext(), "ACTION_UPDATE_ALL",null);
                            gsonJson2Java.sendBroadcastToListWidget(getApplicationContext(), "ACTION_UPDATE_ALL",null);

                            // The item is taken out of the map only after the refresh broadcasts
                            // have been sent. The reply appends "_ok" to the key, for example
                            // "0-4_ok".
                            WidgetDataManager.removeItem(primaryKey);
                            result.success(primaryKey + "_ok");
                            break;
                        }

                        case "addAppWidget":{
                            // Index 0 holds the primary key and index 1 the widget kind;
                            // requestWidget reads both by position.
                            List<String> arg_list = call.arguments();//primaryKeyとwidgetの種類 "group" or "item" or "group_item"
                            boolean result_pinWidget = requestWidget(arg_list);
                            result.success(result_pinWidget);
                            break;
                        }
                        case "result_startUpKey":{
                            // The stored start-up key is returned once and then overwritten with
                            // an empty string, so a second call gets "" instead of the same key.
                            String key = GsonJson2Java.loadStartUpKey(getApplicationContext());
                            //起動キーは一度だけ返すので、空にしておく
                            GsonJson2Java.saveStartUpKey(getApplicationContext(),"");
                            result.success(key);
                            break;}

                        case "nativePrefApply":{
                            // Both lists arrive as named entries of a map argument. If either is
                            // absent the reply is the "UNAVAILABLE" error and nothing is saved.
                            List<String> jsonList = call.argument("jsonList");
                            List<String> keys = call.argument("keys");

                            if (jsonList != null && keys != null) {
                                GsonJson2Java.saveJsonList(getApplicationContext(), jsonList, keys);
                                result.success(true);
                            } else {
                                result.error("UNAVAILABLE", "Jsonリストまたはキーがnullです", null);
                            }
                            break;
                        }

                        case "migrateGiToPrimaryKeySchema":{
                            DataMigrator migrator = new DataMigrator();
                            // This case looks up widget ids through the Application object, while
                            // the other cases use the application context.
                            int[] sIds = AppWidgetManager.getInstance(getApplication())
                                    .getAppWidgetIds(new ComponentName(getApplication(),SimpleCounterWidget.class));//widgetIdの検索
                            int[] bIds = AppWidgetManager.getInstance(getApplication())
                                    .getAppWidgetIds(new ComponentName(getApplication(),ButtonCounterWidget.class));//widgetIdの検索
                            int[] lIds = AppWidgetManager.getInstance(getApplication())
                                    .getAppWidgetIds(new ComponentName(getApplication(),ListCounterWidget.class));//widgetIdの検索
                            // Each widget class's ids are migrated separately, and the item map is
                            // rebuilt only after all three are done, so later reads see the
                            // migrated data.
                            migrator.giToPrimaryKeySchema(sIds,getApplicationContext());
                            migrator.giToPrimaryKeySchema(bIds,getApplicationContext());
                            migrator.giToPrimaryKeySchema(lIds,getApplicationContext());
                            WidgetDataManager.initializeItemMap_new(getApplicationContext());//マップを再初期化
                            result.success("success_migrate");
                            break;
                        }

                        default:break;
                    }
                }
        );
        /*チャンネルメソッド2*/
        channel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "events");
        channel.setStreamHandler(
            new EventChannel.StreamHandler(){
                @Override
                public void onListen(Object arguments, EventChannel.EventSink events) {
                    // The sink is kept until onCancel, so dispatchKeyEvent can push events at any
                    // later time.
                    eventSink = events;
                }

                @Override
                public void onCancel(Object arguments) {
                    eventSink = null; // リスナーをクリア
                }
            }
        );
    }

    /**
     * Posts the refresh to the UI thread and returns "ok" without waiting for it. The posted task
     * sends nothing and counts a skip if any flag is raised. Otherwise it sends ACTION_UPDATE_ALL
     * only to widget types that have at least one placed widget and raises their flags; for
     * example, with only list widgets placed, just l_flag becomes true. Because the flags are read
     * and set only on the UI thread here, two syncs posted back to back are handled one after the
     * other.
     */
    String syncToWidget(){
        runOnUiThread(() -> {
            //いずれかのwidgetが更新中なら、取り消した回数だけ数える
            if(s_flag|b_flag|l_flag){
                cancelTask++;
            }else {
                int[] sIds = AppWidgetManager.getInstance(getApplicationContext())
                        .getAppWidgetIds(new ComponentName(getApplicationContext(), SimpleCounterWidget.class));

                int[] bIds = AppWidgetManager.getInstance(getApplicationContext())
                        .getAppWidgetIds(new ComponentName(getApplicationContext(), ButtonCounterWidget.class));

                int[] lIds = AppWidgetManager.getInstance(getApplicationContext())
                        .getAppWidgetIds(new ComponentName(getApplicationContext(), ListCounterWidget.class));

                // The broadcasts use ACTION_UPDATE_ALL with no extra argument, so each widget type
                // refreshes all of its instances.
                GsonJson2Java converter = new GsonJson2Java();
                if (sIds.length > 0) {
                    s_flag = true;
                    converter.sendBroadcastToSimpleWidget(getApplicationContext(), "ACTION_UPDATE_ALL", null);
                }
                if (bIds.length > 0) {
                    b_flag = true;
                    converter.sendBroadcastToButtonWidget(getApplicationContext(), "ACTION_UPDATE_ALL", null);
                }
                if (lIds.length > 0) {
                    l_flag = true;
                    converter.sendBroadcastToListWidget(getApplicationContext(), "ACTION_UPDATE_ALL", null);
                }
            }
        });
        return "ok";
    }

    /**
     * Goes through the given widget ids and saves a "Non" suffix on every pair that matches the
     * deleted key or one of its descendants. An empty id array does nothing.
     */
    void deleted_Reflection(Context context, int[] ids, String primaryKey){
        int count = ids.length;
        for(int i = 0; i< count; i++) {
            String pair_key = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(context,ids[i]);
            // The item's own pair and those of the items under it ("0-4" holds "0-4-2") are
            // marked; "0-41" and a pair already marked "Non" are not. A widget with no pair is
            // skipped.
            if (pair_key != null && (pair_key.equals(primaryKey) || pair_key.startsWith(primaryKey + "-")))
                GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(context, ids[i], pair_key + "Non");
        }
    }



    /**
     * Stores the chosen primary key and reloads the item map, then builds a RemoteViews preview
     * for the requested kind and asks the launcher to pin that widget class. It returns true as
     * soon as the request has been issued, not when a widget is placed. It needs at least two
     * entries in arg_list, and the stored JSON for the key must parse into an item.
     */
    private boolean requestWidget(List<String> arg_list) {
        Context context = getApplicationContext();
        // Obtained from the activity, while the preview layouts are built with the application
        // context's package name.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Pinning needs API 26 or higher, the same cut-off as the "api_level" call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported()) {
            ComponentName component = null;
            Intent intent = null;
            Bundle extras = new Bundle();

            Gson gson = new Gson();
            GsonJson2Java converter = new GsonJson2Java();

            //渡されてきたPrimaryKeyを保存
            GsonJson2Java.saveWidgetIDAndPrimaryKeyPairs(getApplicationContext(),arg_list.get(0));
            //ここで最新のリソースを更新
            WidgetDataManager.initializeItemMap_new(getApplicationContext());
            // The root item, key "0", is read after the map is rebuilt; only the "group" preview
            // uses it, to choose between a dark and a light background.
            List_Item_Data rootItem = WidgetDataManager.getItem ("0");//key=0の項目を取得

            //保存済みのJsonからアイテムを作り、mapに保存
            WidgetDataManager.addToMap_fromItem(getApplicationContext(),
                                    gson.fromJson(GsonJson2Java.getListItemDataJson(getApplicationContext(),arg_list.get(0)),
                                    List_Item_Data.class));
            //書き込み前に、リソースの引き出し
            List_Item_Data item = WidgetDataManager.getItem(arg_list.get(0));

            // The kind picks the class and the preview: "item" gives a simple widget, "group" a
            // list widget, and "group_item" a button widget. Any other value falls to default,
            // which uses the simple widget class with an action-less intent and an empty extras
            // bundle.
            switch (arg_list.get(1)){
                case "item":{
                    //通常widgetExtras("PRIMARY_KEY")がないので、インテント生成時に代入しておく
                    intent = new Intent(this, SimpleCounterWidget.class);
                    intent.setAction("SINGLE_UPDATE");
                    intent.putExtra("PRIMARY_KEY",arg_list.get(0));

                    component = new ComponentName(this, SimpleCounterWidget.class);
                    RemoteViews s_rv = new RemoteViews(context.getPackageName(), R.layout.simple_counter_widget);

                    // Each colour is converted once and used for both text views and for all
                    // tinted icons below.
                    int bg_color = converter.convertedColor(item.backgroundColor);
                    int intColor = converter.convertedColor(item.textColor);

                    //リソース情報は登録の時に保存して、あとは読み出すだけ(=get)
                    s_rv.setTextViewText(R.id.counter_volume_s,DecimalFormatter.decimalFormatText(item.countValue.longValue()));
                    s_rv.setTextViewText(R.id.name_mini_s,item.name);
                    s_rv.setTextColor(R.id.counter_volume_s,intColor);//文字色
                    s_rv.setTextColor(R.id.name_mini_s,intColor);
                    // The simple preview's background is drawn at 90 by 90.
                    s_rv.setImageViewBitmap(R.id.s_widget_Bg,converter.getBackground(bg_color,90,90,context));
                    // Icons are set through setBitmap with the method name "setImageBitmap", which
                    // has the same effect as setImageViewBitmap used in the other cases.
                    s_rv.setBitmap(R.id.refresh_icon_s,"setImageBitmap",converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_refresh_white_24dp),intColor,context));
                    s_rv.setBitmap(R.id.remove_icon_s,"setImageBitmap",converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_remove_circle_outline_white_24dp),intColor,context));
                    s_rv.setBitmap(R.id.open_icon_s,"setImageBitmap",converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_open_in_new_white_24dp),intColor,context));

                    // Placing the RemoteViews under EXTRA_APPWIDGET_PREVIEW lets the launcher show
                    // this content in its pin dialog.
                    extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,s_rv);
                    break;
                }
                case "group":{
                    // Collects the child items of the chosen group, looked up by its primary key;
                    // their order decides which three appear in the preview.
                    List<List_Item_Data> items = WidgetDataManager.setItems( WidgetDataManager.list_items(context,item.primaryKey));

                    intent = new Intent(this, ListCounterWidget.class);
                    intent.setAction("SINGLE_UPDATE");
                    intent.putExtra("PRIMARY_KEY",arg_list.get(0));

                    component = new ComponentName(this, ListCounterWidget.class);
                    RemoteViews l_rv = new RemoteViews(context.getPackageName(), R.layout.list_counter_widget);

                    //リソース情報は登録の時に保存して、あとは読み出すだけ(=get)
                    int bg_color = converter.convertedColor(item.backgroundColor);
                    int intColor = converter.convertedColor(item.textColor);

                    l_rv.setTextColor(R.id.name_big_l,intColor);
                    l_rv.setTextViewText(R.id.name_big_l,item.name);
                    l_rv.setImageViewBitmap(R.id.open_icon_l, converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_open_in_new_white_24dp),intColor,context));

                    //ダークテーマなら黒、それ以外は明るい灰色の背景
                    int light_gray = Color.parseColor("#f5f5f5");
                    // The body colour comes from the root item's theme setting, not from the
                    // group's own colours.
                    int item_bg_color = rootItem.darkThemeKey ? Color.BLACK: light_gray;

                    // The body is drawn at 80 by 120 and the action bar at 80 by 40, the bar in
                    // the group's own background colour.
                    l_rv.setImageViewBitmap(R.id.l_widget_Bg, converter.getBackground(item_bg_color,80,120,context));
                    l_rv.setImageViewBitmap(R.id.action_bar_big_l_Bg, converter.getBackground(bg_color,80,40,context));

                    // With no child items, preview_ListItems keeps the visibility set in its
                    // layout.
                    if (items.size() > 0) {
                        l_rv.setViewVisibility(R.id.preview_ListItems, View.VISIBLE);
                        //先頭から最大3件をプレビューに表示する
                        switch (items.size()){
                            // The cases fall through with no breaks, so rows are filled from the
                            // bottom up. For example, a size of 5 reaches default and fills rows
                            // 3, 2 and 1 from items 2, 1 and 0, while a size of 2 starts at case 2
                            // and fills rows 2 and 1. Since size is above 0 here, default is
                            // reached only with 3 or more items.
                            default:{
                                l_rv.setViewVisibility(R.id.item_p3,View.VISIBLE);
                                int intColor3 = converter.convertedColor(items.get(2).textColor);
                                int bg_color3 = converter.convertedColor(items.get(2).backgroundColor);
                                l_rv.setTextViewText(R.id.name_item_l3,items.get(2).name);
                                l_rv.setTextColor(R.id.name_item_l3,intColor3);
                                l_rv.setTextViewText(R.id.counter_volume_l3,DecimalFormatter.decimalFormatText(items.get(2).countValue.longValue()));
                                l_rv.setTextColor(R.id.counter_volume_l3,intColor3);
                                l_rv.setImageViewBitmap(R.id.minus_icon_l3, converter.changeBitmapColor(
                                        BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_remove_circle_outline_white_24dp),intColor3,context));
                                l_rv.setImageViewBitmap(R.id.plus_icon_l3, converter.changeBitmapColor(
                                        BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_add_circle_outline_white_24dp),intColor3,context));
                                l_rv.setImageViewBitmap(R.id.list_item_Bg_l3,converter.getBackground(bg_color3,180,90,context));}
                            // Fills the second row from items.get(1), then falls into case 1.
                            case 2:{
                                l_rv.setViewVisibility(R.id.item_p2,View.VISIBLE);
                                int intColor2 = converter.convertedColor(items.get(1).textColor);
                                int bg_color2 = converter.convertedColor(items.get(1).backgroundColor);
                                l_rv.setTextViewText(R.id.name_item_l2,items.get(1).name);
                                l_rv.setTextColor(R.id.name_item_l2,intColor2);
                                l_rv.setTextViewText(R.id.counter_volume_l2,DecimalFormatter.decimalFormatText(items.get(1).countValue.longValue()));
                                l_rv.setTextColor(R.id.counter_volume_l2,intColor2);
                                l_rv.setImageViewBitmap(R.id.minus_icon_l2, converter.changeBitmapColor(
                                        BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_remove_circle_outline_white_24dp),intColor2,context));
                                l_rv.setImageViewBitmap(R.id.plus_icon_l2, converter.changeBitmapColor(
                                        BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_add_circle_outline_white_24dp),intColor2,context));
                                l_rv.setImageViewBitmap(R.id.list_item_Bg_l2,converter.getBackground(bg_color2,180,90,context));}
                            // Fills the first row from items.get(0); this is where every path
                            // through the switch ends.
                            case 1:{
                                l_rv.setViewVisibility(R.id.item_p1,View.VISIBLE);
                                int intColor1 = converter.convertedColor(items.get(0).textColor);
                                int bg_color1 = converter.convertedColor(items.get(0).backgroundColor);
                                l_rv.setTextViewText(R.id.name_item_l1,items.get(0).name);
                                l_rv.setTextColor(R.id.name_item_l1,intColor1);
                                l_rv.setTextViewText(R.id.counter_volume_l1,DecimalFormatter.decimalFormatText(items.get(0).countValue.longValue()));
                                l_rv.setTextColor(R.id.counter_volume_l1,intColor1);
                                l_rv.setImageViewBitmap(R.id.minus_icon_l1,
                                        converter.changeBitmapColor(BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_remove_circle_outline_white_24dp),intColor1,context));
                                l_rv.setImageViewBitmap(R.id.plus_icon_l1,
                                        converter.changeBitmapColor(BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_add_circle_outline_white_24dp),intColor1,context));
                                l_rv.setImageViewBitmap(R.id.list_item_Bg_l1,converter.getBackground(bg_color1,180,90,context));}
                        }
                    }
                    extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW,l_rv);
                    break;
                }
                case "group_item":{
                    intent = new Intent(this, ButtonCounterWidget.class);
                    intent.setAction("SINGLE_UPDATE");
                    intent.putExtra("PRIMARY_KEY",arg_list.get(0));

                    component = new ComponentName(this, ButtonCounterWidget.class);
                    RemoteViews b_rv = new RemoteViews(context.getPackageName(), R.layout.button_counter_widget);

                    int bg_color = converter.convertedColor(item.backgroundColor);//リソース情報は登録の時に保存して、あとは読み出すだけ(=get)
                    int intColor = converter.convertedColor(item.textColor);

                    // The button layout's large action bar is hidden in the preview.
                    b_rv.setViewVisibility(R.id.action_bar_big_b,View.GONE);
                    b_rv.setTextViewText(R.id.counter_volume_b,DecimalFormatter.decimalFormatText(item.countValue.longValue()));
                    b_rv.setTextViewText(R.id.name_mini_b,item.name);
                    b_rv.setTextColor(R.id.counter_volume_b,intColor);
                    b_rv.setTextColor(R.id.name_mini_b,intColor);

                    // The button preview's background is 180 by 90, the same size as a list row.
                    b_rv.setImageViewBitmap(R.id.b_widget_Bg, converter.getBackground(bg_color,180,90,context));
                    b_rv.setImageViewBitmap(R.id.refresh_icon_b, converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_refresh_white_24dp),intColor,context));
                    b_rv.setImageViewBitmap(R.id.minus_icon_b, converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_remove_circle_outline_white_24dp),intColor,context));
                    b_rv.setImageViewBitmap(R.id.plus_icon_b, converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_add_circle_outline_white_24dp),intColor,context));
                    b_rv.setImageViewBitmap(R.id.open_icon_b, converter.changeBitmapColor(
                            BitmapFactory.decodeResource(context.getResources(),R.drawable.baseline_open_in_new_white_24dp),intColor,context));

                    extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, b_rv);
                    break;
                }
                // No extras are set and the intent has no action or primary key.
                default:component = new ComponentName(this, SimpleCounterWidget.class);
                    intent = new Intent(this, SimpleCounterWidget.class);break;
            }
            // The callback is a broadcast with request code 0 and FLAG_UPDATE_CURRENT. A later pin
            // request for the same widget class replaces the earlier one's extras. It is built
            // mutable so the system can add the new widget id when the pin succeeds; the API check
            // lives in pendingFlag_MUTABLE.
            appWidgetManager.requestPinAppWidget(
                    component,
                    extras,
                    PendingIntent.getBroadcast(this,0,intent,pendingFlag_MUTABLE())
            );
            // true tells Dart the pin dialog was requested; the user may still decline it.
            return true;
        } else {
            // Reached below API 26 or when the launcher does not support pinning; the toast is
            // shown and Dart receives false.
            Toast.makeText(this,getString(R.string.errorMessage0),Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * A volume key press with a listener present and hardware_key on sends "1" for up or "2" for
     * down and returns true, which stops the system from changing the volume. A held key produces
     * repeated ACTION_DOWN events, and each one sends again.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(eventSink != null) {
                    if (hardware_key) {
                        eventSink.success("1");//音量アップを"1"としてFlutterへ送る
                        return true;
                    }
                }
            }
            if(event.getAction() == KeyEvent.ACTION_UP) {

            }
        }else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(eventSink != null) {
                    if (hardware_key) {
                        eventSink.success("2");//音量ダウンを"2"としてFlutterへ送る
                        return true;
                    }
                }
            }
            if(event.getAction() == KeyEvent.ACTION_UP) {
            }
        }
        // All other keys, key releases, and volume presses while forwarding is off or Dart is not
        // listening get the default handling, so the volume changes as usual.
        return super.dispatchKeyEvent(event);
    }


    /**
     * From API 31 (Android 12) a PendingIntent must state its mutability, so FLAG_MUTABLE is added
     * there; below it, FLAG_UPDATE_CURRENT alone already gives a mutable intent.
     * FLAG_UPDATE_CURRENT makes a matching PendingIntent take the new intent's extras.
     */
    static int pendingFlag_MUTABLE(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            //PendingIntent.FLAG_MUTABLEはAndroid12以降
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    /**
     * Returns only FLAG_IMMUTABLE, without FLAG_UPDATE_CURRENT, so requesting a matching
     * PendingIntent that already exists gives back the existing one with its earlier extras.
     */
    static int pendingFlag(){
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
