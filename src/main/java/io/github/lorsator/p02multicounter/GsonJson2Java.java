/*
 * Gathers the persistence and widget helpers shared by the counter widgets. Static methods read
 * and write two SharedPreferences files. In "FlutterSharedPreferences", keys carry the "flutter."
 * prefix and hold items, list orders and histories as JSON. The native PREFS_NAME file maps widget
 * ids to primary keys and keeps hide flags, the pending New_Create key, the start-up item and the
 * update flag. Gson turns List_Item_Data, History_Data and Count_Detail to and from that JSON.
 * Instance methods broadcast ACTION_UPDATE_ALL to the other widget providers, open MainActivity at
 * a chosen item, and draw tinted bitmaps.
 */
package io.github.lorsator.p02multicounter;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.window.SplashScreen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GsonJson2Java {
    //Flutter側のSharedPreferencesからの情報取得はこの辺
    static final String PREFS_NAME = "io.github.lorsator.mocks.SimpleCounterWidget";
    /**
     * Prefix of every widget-bound key in the PREFS_NAME file: "appwidget_<id>" holds the primary
     * key, "appwidget_<id>bool" the hide flag, and "appwidget_New_Create" a pending key.
     * GetAllWidgetLids_fromPrefs relies on this layout.
     */
    static final String PREF_PREFIX_KEY = "appwidget_";

    static void saveJsonList(Context context, List<String> dataList, List<String> keyName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            // Entries are paired by index, so keyName needs at least as many entries as dataList.
            // If it is shorter, get throws and the catch only prints it. apply is then never
            // reached, so none of the values are saved.
            for (int i = 0; i < dataList.size(); i++) {
                String data = dataList.get(i);
                String key = keyName.get(i);
                editor.putString("flutter." + key, data);
            }
            // apply writes in the background, unlike the commit used by the other savers. A read
            // right after sees the new values in memory, but the disk write may still be pending.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void removeHistoryJson(Context context, String primaryKey) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously. Removing a key that does not exist is not an error.
        editor.remove("flutter.history_" + primaryKey);
        editor.commit();
    }

    static String getListItemDataJson(Context context, String primaryKey){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Returns null when no item is stored under this key; GetAllWidgetLids_fromPrefs relies on
        // that null.
        return sharedPreferences.getString("flutter.ListItem_" + primaryKey, null);
    }

    static String getListOrderJson(Context context, String primaryKey){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Uses the same key scheme as the item JSON, with "ListOrder_ListItem_" in place of
        // "ListItem_". Returns null when absent.
        return sharedPreferences.getString("flutter.ListOrder_ListItem_" + primaryKey, null);
    }

    static String getPrefString_obsolete(Context context, String keystr){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // Any key can be read here. The "flutter." prefix is added so the key matches the names in
        // the Flutter-side file.
        String key = "flutter." + keystr;
        return sharedPreferences.getString(key,null);
    }

    static boolean saveString_obsolete(Context context, String keystr, String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = "flutter." + keystr;
        editor.putString(key, value);
        // Returns false if the write to disk failed.
        return editor.commit();
    }

    static boolean saveStartUpKey(Context context,String value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // openActivityFromWidget stores "<primaryKey>,<position>" here before starting
        // MainActivity.
        editor.putString("START_UP_ITEM",value);
        return editor.commit();
    }

    static String loadStartUpKey(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null until something has been saved.
        return sharedPreferences.getString("START_UP_ITEM",null);
    }

    //ウィジェット側でデータを更新したかどうかのフラグ
    static boolean saveUpdateFlag(Context context, boolean boolValue){
        // Stored in the native file, not the Flutter one. loadUpdateFlag reads false when the flag
        // was never set.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String key = "UpdateDataFromWidget";
        editor.putBoolean(key,boolValue);
        return editor.commit();
    }

    static boolean loadUpdateFlag(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("UpdateDataFromWidget",false);
    }

    static boolean saveUpdateListItemData(Context context, List_Item_Data list_item_data){

        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The key comes from the item's own primaryKey, so this overwrites the JSON that
        // getListItemDataJson returns for that key.
        editor.putString("flutter." + "ListItem_" + list_item_data.primaryKey,toJson_LiteItemData(list_item_data));
        return editor.commit();
    }


    /**
     * For each widget bound to a primary key, adds that item and then its parent, and finally the
     * root item stored under key "0". Two widgets on the same key add the same item twice. A
     * parent with no stored JSON is added as null.
     */
    static List<List_Item_Data> GetAllWidgetLids_fromPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Map<String,?> mapdata = sharedPreferences.getAll();
        List<List_Item_Data> lid_list = new ArrayList<>();
        Gson gson = new Gson();

        //ウィジェットに紐づく項目とその親項目を集める
        for (Map.Entry<String, ?> entry : mapdata.entrySet()) {
            // The "appwidget_New_Create" slot holds a pending key, not a widget binding, so it is
            // excluded, and so are the widgets' Boolean hide flags ("appwidget_<id>bool").
            if (entry.getKey().startsWith(PREF_PREFIX_KEY) && !entry.getKey().equals("appwidget_New_Create")
                    && entry.getValue() instanceof String){
                // The entry's value is the widget's primary key.
                String primaryKey = (String) entry.getValue();
                String lid_jsonstr = getListItemDataJson(context, primaryKey);
                // Gson returns null for a null string, which is what the check below catches.
                List_Item_Data main_item_data = gson.fromJson(lid_jsonstr, List_Item_Data.class);
                // A key with no stored item (a deleted item, or a "Non" or "Error" mark) is skipped.
                if (main_item_data == null) continue;
                lid_jsonstr = getListItemDataJson(context, main_item_data.parentKey);
                List_Item_Data parent_item_data = gson.fromJson(lid_jsonstr,List_Item_Data.class);
                lid_list.add(main_item_data);
                lid_list.add(parent_item_data);
            }
        }
        // The root item is appended once, last, and only if it exists.
        String lid_jsonstr = getListItemDataJson(context,"0");
        if (lid_jsonstr != null) {
            List_Item_Data top_item_data = gson.fromJson(lid_jsonstr, List_Item_Data.class);
            lid_list.add(top_item_data);
        }
        return lid_list;
    }

    static List_Item_Data json_yomikomi_obsolete(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("flutter.P02AppData", null);
        Gson gson = new Gson();
        // Reads a single whole-app object from "flutter.P02AppData". Returns null when absent.
        return gson.fromJson(json, List_Item_Data.class);
    }

    static History_Data history_json_yomikomi(String jsonstr) {
        Gson gson = new Gson();
        // Parses one history record. A null string gives null.
        return gson.fromJson(jsonstr, History_Data.class);
    }

    static String to_history_json(History_Data historyData) {
        // Pretty printing only adds whitespace, and the Gson readers here parse the output the
        // same way.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(historyData);
    }

    static Count_Detail countdetail_json_yomikomi(String jsonstr) {
        Gson gson = new Gson();
        return gson.fromJson(jsonstr, Count_Detail.class);
    }

    static String to_countdetail_json(Count_Detail count_detail) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(count_detail);
    }

    static String toJson_LiteItemData(List_Item_Data list_item_data) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        return gson.toJson(list_item_data);
    }

    //ウィジェットIDごとの表示フラグ
    static void saveHideFlag(Context context, int appWidgetId, boolean flag){
        // The key is "appwidget_<id>bool". It is stored as a Boolean, so
        // GetAllWidgetLids_fromPrefs skips it.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String key = PREF_PREFIX_KEY + appWidgetId + "bool";
        prefs.putBoolean(key,flag);
        prefs.commit();
    }

    static boolean loadHideFlag(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefKey = PREF_PREFIX_KEY + appWidgetId + "bool";
        // A widget with no saved flag reads as true.
        return prefs.getBoolean(prefKey,true);
    }

    //ウィジェットIDごとに表示フラグを削除
    static void deleteHideFlag(Context context, int appWidgetId){
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String prefKey = PREF_PREFIX_KEY + appWidgetId + "bool";
        // Only the hide flag is removed. The widget's primary-key binding needs
        // deleteWidgetIDAndPrimaryKeyPairs.
        prefs.remove(prefKey);
        prefs.commit();
    }

    static void saveWidgetIDAndPrimaryKeyPairs(Context context, int appWidgetId, String primaryKey){
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String key = PREF_PREFIX_KEY + appWidgetId;
        // Overwrites any existing binding. DataMigrator also writes its converted value, "Non" or
        // "Error" here.
        prefs.putString(key,primaryKey);
        prefs.commit();
    }

    static void saveWidgetIDAndPrimaryKeyPairs(Context context, String primaryKey){
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Without a widget id, the key goes into the single New_Create slot, so a second call
        // replaces the first.
        String key = PREF_PREFIX_KEY + "New_Create";
        prefs.putString(key,primaryKey);
        prefs.commit();
    }

    static String loadWidgetIDAndPrimaryKeyPairs(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefKey = PREF_PREFIX_KEY + appWidgetId;
        // Returns null when the widget has no binding.
        return prefs.getString(prefKey,null);
    }

    static String loadWidgetIDAndPrimaryKeyPairs(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefKey = PREF_PREFIX_KEY + "New_Create";
        return prefs.getString(prefKey,null);
    }

    /**
     * Reads the same key as loadWidgetIDAndPrimaryKeyPairs. DataMigrator uses it to fetch the
     * value it then rewrites in place.
     */
    static String loadGINumberPref(Context context, int appWidgetId){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefKey = PREF_PREFIX_KEY + appWidgetId;
        return prefs.getString(prefKey,null);
    }

    /**
     * Reads the same slot as the New_Create overload of loadWidgetIDAndPrimaryKeyPairs.
     */
    static String loadGINumberPref(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String prefKey = PREF_PREFIX_KEY + "New_Create";
        return prefs.getString(prefKey,null);
    }

    static void deleteWidgetIDAndPrimaryKeyPairs(Context context, int appWidgetId){
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        String prefKey = PREF_PREFIX_KEY + appWidgetId;
        // The hide flag under the "bool" key stays until deleteHideFlag is called.
        prefs.remove(prefKey);
        prefs.commit();
    }

    //ここまでDB的な感じのの値の取得と保存とかそのへん

    // インテントによる他ウィジェットとの連携
    void updateAllOtherWidget(Context context, String WidgetType, String primaryKey) {
        // Notifies the two widget kinds other than the caller's. A type other than "Simple",
        // "List" or "Button" sends nothing.
        switch (WidgetType) {
            case "Simple":
                sendBroadcastToButtonWidget(context, "ACTION_UPDATE_ALL", primaryKey);
                sendBroadcastToListWidget(context, "ACTION_UPDATE_ALL", primaryKey);
                break;
            case "List":
                sendBroadcastToSimpleWidget(context, "ACTION_UPDATE_ALL", primaryKey);
                sendBroadcastToButtonWidget(context, "ACTION_UPDATE_ALL", primaryKey);
                break;
            case "Button":
                sendBroadcastToSimpleWidget(context, "ACTION_UPDATE_ALL", primaryKey);
                sendBroadcastToListWidget(context, "ACTION_UPDATE_ALL", primaryKey);
                break;
        }
    }

    void sendBroadcastToSimpleWidget(Context context, String action, String primaryKey) {

        // The explicit component makes the broadcast reach only this provider. The ids of all its
        // placed widgets go along under "appWidgetIds", the extra name AppWidgetManager uses, as
        // an empty array when none are placed.
        Intent intent = new Intent(context, SimpleCounterWidget.class);
        intent.setAction(action);
        intent.putExtra("PRIMARY_KEY", primaryKey);
        // ここで、対象のアプリウィジェットIDを追加する
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, SimpleCounterWidget.class));
        intent.putExtra("appWidgetIds", appWidgetIds);
        context.sendBroadcast(intent);
    }

    void sendBroadcastToButtonWidget(Context context, String action, String primaryKey) {
        // Same as sendBroadcastToSimpleWidget, aimed at ButtonCounterWidget.
        Intent intent = new Intent(context, ButtonCounterWidget.class);
        intent.setAction(action);
        intent.putExtra("PRIMARY_KEY", primaryKey);
        // ここで、対象のアプリウィジェットIDを追加する
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, ButtonCounterWidget.class));
        intent.putExtra("appWidgetIds", appWidgetIds);
        context.sendBroadcast(intent);
    }

    void sendBroadcastToListWidget(Context context, String action, String primaryKey) {
        // Same as sendBroadcastToSimpleWidget, aimed at ListCounterWidget.
        Intent intent = new Intent(context, ListCounterWidget.class);
        intent.setAction(action);
        intent.putExtra("PRIMARY_KEY", primaryKey);
        // ここで、対象のアプリウィジェットIDを追加する
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, ListCounterWidget.class));
        intent.putExtra("appWidgetIds", appWidgetIds);
        context.sendBroadcast(intent);
    }

    void openActivityFromWidget(Context context,int appWidgetId, int position) {

        Bundle bundle = new Bundle();
        // Launch option asking the splash screen to show the app icon.
        bundle.putInt("android.activity.splashScreenStyle", SplashScreen.SPLASH_SCREEN_STYLE_ICON);

        //StartUpItemキーにPrimaryKeyと開く位置情報を複合して保存
        saveStartUpKey(context, loadWidgetIDAndPrimaryKeyPairs(context, appWidgetId)
                    + "," + position);

        // The start-up key is committed synchronously before startActivity. If this widget has no
        // binding, the saved text begins with "null", because string concatenation turns a null
        // key into "null".
        Intent intent = new Intent(context, MainActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent,bundle);

    }

    //ARGBの数値をColorの値に変換
    int convertedColor(long colorValue) {

        // Reads the value as eight hex digits AARRGGBB. For example, 0xFF336699 gives "ff336699":
        // alpha 255, red 51, green 102, blue 153. Only values from 0 to 0xFFFFFFFF give exactly
        // eight digits.
        String hexColor = String.format("%08x", colorValue);
        int alpha = Integer.parseInt(hexColor.substring(0, 2), 16);
        int red = Integer.parseInt(hexColor.substring(2, 4), 16);
        int green = Integer.parseInt(hexColor.substring(4, 6), 16);
        int blue = Integer.parseInt(hexColor.substring(6), 16);

        return Color.argb(alpha, red, green, blue);
    }

    //角丸の背景ビットマップを作る
    Bitmap getBackground(int convertedcolor, int dpW, int dpH, Context context) {
        try {
            GradientDrawable gd = new GradientDrawable();

            // dp sizes are scaled by the display density. At density 2.0, 300 by 40 dp gives a 600
            // by 80 pixel bitmap with 20 pixel corners.
            float dpi = context.getResources().getDisplayMetrics().density;

            Bitmap bmp = Bitmap.createBitmap(Math.round(dpW * dpi), Math.round(dpH * dpi), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            gd.mutate();
            gd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            // A height of exactly 40 dp rounds only the top two corners. The radii array holds x
            // and y pairs for top-left, top-right, bottom-right and bottom-left. Any other height
            // rounds all four.
            if (dpH == 40) {
                gd.setCornerRadii(new float[]{
                        Math.round(10 * dpi), Math.round(10 * dpi),//左上
                        Math.round(10 * dpi), Math.round(10 * dpi),//右上
                        0, 0,//右下
                        0, 0//左下
                });
            } else {
                gd.setCornerRadius(Math.round(10 * dpi));
            }
            gd.setColor(convertedcolor);
            gd.draw(canvas);
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //ビットマップを指定色に塗り替える
    Bitmap changeBitmapColor(Bitmap sourceBitmap, int convertedcolor, Context context) {
        try {
            float dpi = context.getResources().getDisplayMetrics().density;
            int Wsize = Math.round(24 * dpi);
            int Hsize = Math.round(24 * dpi);
            // The icon is scaled to a 24 dp square, for example 72 by 72 pixels at density 3.0.
            Bitmap resultBitmap = Bitmap.createScaledBitmap(sourceBitmap, Wsize, Hsize, true);
            Paint imagePaint = new Paint();
            // SRC_IN keeps each pixel's alpha from the bitmap and takes the color from
            // convertedcolor, so the shape stays and only its color changes.
            PorterDuffColorFilter filter = new PorterDuffColorFilter(convertedcolor, PorterDuff.Mode.SRC_IN);
            imagePaint.setColorFilter(filter);
            Canvas imageCanvas = new Canvas(resultBitmap);
            // The bitmap is drawn onto its own canvas, so the tint replaces its pixels in place.
            imageCanvas.drawBitmap(resultBitmap, 0, 0, imagePaint);

            return resultBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Empties both files: the native widget bindings and flags, and every Flutter-side key, so all
     * item and history data goes too.
     */
    static void allDelete(Context context){

        //ネイティブ側とFlutter側の設定をすべて削除
        SharedPreferences sharedPreferencesnativ = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor enativ = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        SharedPreferences sharedPreferencesFlutter = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor eFlutter = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();

        // Keys are gathered from getAll first and removed through separate editors. Nothing is
        // written until the apply calls at the end.
        Map<String, ?> mapdata_nativ = sharedPreferencesnativ.getAll();
        Map<String, ?> mapdata_Flutter = sharedPreferencesFlutter.getAll();

        Set<String> keys_nativ = mapdata_nativ.keySet();
        for (String key : keys_nativ){
            enativ.remove(key);
        }
        Set<String> keys_Flutter = mapdata_Flutter.keySet();
        for (String key : keys_Flutter){
            eFlutter.remove(key);
        }

        // apply is asynchronous, so the removals show in memory at once but reach disk later.
        enativ.apply();
        eFlutter.apply();
    }
}
