/*
 * Supplies the rows of a home-screen collection widget. Android creates one factory per intent,
 * and it reads the widget id from the intent's data URI. onCreate and onDataSetChanged resolve
 * that widget's primary key, load the matching counter list through WidgetDataManager and cache
 * it. getCount and getViewAt then render rows only from that cache. Each row carries click fill-in
 * extras (widget id, counter key, COUNT_MENU 0 for plus, 1 for minus) that the framework merges
 * into the collection's click template.
 */
package io.github.lorsator.p02multicounter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Objects;

public class ListWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListCounterFactory(intent);
    }

    private class ListCounterFactory implements RemoteViewsService.RemoteViewsFactory {

        private final int appWidgetId;
        private List_Item_Data item;
        /**
         * Cached rows shared by getCount and getViewAt; it stays null until a load succeeds, or
         * becomes null when list_items yields null.
         */
        private List<List_Item_Data> items;

        ListCounterFactory (Intent intent) {
            // The scheme-specific part of the intent data must be a decimal integer, e.g. "17"
            // gives appWidgetId 17; missing data throws NullPointerException and non-numeric text
            // throws NumberFormatException.
            appWidgetId = Integer.parseInt(
                    Objects.requireNonNull(intent.getData()).getSchemeSpecificPart());
        }

        @Override
        public void onCreate() {
            // Any failure while loading is sent to Crashlytics and swallowed; on first creation
            // items then stays null, so getCount reports 0 rows.
            try {
                String primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(
                        ListWidgetService.this.getApplicationContext(), appWidgetId);
                // When no key is stored for this widget id, the overload without an id is used as
                // a fallback key.
                if (primaryKey == null) {
                    primaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(
                            ListWidgetService.this.getApplicationContext());
                }
                item = WidgetDataManager.getItem(primaryKey);
                // The list for the key passes through setItems before it is cached, so the rows
                // reflect whatever setItems returns.
                items = WidgetDataManager.setItems(
                        WidgetDataManager.list_items(
                                ListWidgetService.this.getApplicationContext(), primaryKey));
            } catch (Exception e) {
                // 例外をCrashlyticsに記録
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        @Override
        public void onDataSetChanged() {
            // Runs the same key lookup and fallback as onCreate, so a changed key mapping takes
            // effect on the next refresh.
            try {
                String currentPrimaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs(
                            ListWidgetService.this.getApplicationContext(), appWidgetId);
                if (currentPrimaryKey == null) {
                    currentPrimaryKey = GsonJson2Java.loadWidgetIDAndPrimaryKeyPairs
                            (ListWidgetService.this.getApplicationContext());
                }
                item = WidgetDataManager.getItem(currentPrimaryKey);
                items = WidgetDataManager.setItems(
                        WidgetDataManager.list_items(ListWidgetService.this.getApplicationContext(), currentPrimaryKey));
                // A null list stays in items; getCount then returns 0 rather than failing.
                if (items == null) {
                    Log.d("PrimaryKeyLog", "items is null");
                    return;
                }
                // list_items gives no null entries; entries without a primary key are only logged
                // here, and they stay in the list and reach getViewAt.
                for (List_Item_Data list_item_data : items) {
                    if ( list_item_data == null || list_item_data.primaryKey == null ) {
                        Log.d("ログ　PrimaryKeyLog", "item or primaryKey is null");
                    }
                }
            } catch (Exception e) {
                // 例外をCrashlyticsに記録
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Requires items to be non-null; an empty list yields no view for the position.
            if (items.size() <= 0) return null;

            //コンテキストとレイアウトIDを指定。
            List_Item_Data item = items.get(position);
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.list_item);
            //ViewにListViewのデータをセット。
            GsonJson2Java g2j = new GsonJson2Java();
            // Colors are stored as Long values and converted to int colors before use on views.
            int background_color = g2j.convertedColor(item.backgroundColor);
            int text_color = g2j.convertedColor(item.textColor);
            remoteViews.setTextViewText(R.id.counter_volume_l,
                DecimalFormatter.decimalFormatText(item.countValue.longValue()));
            remoteViews.setTextViewText(R.id.name_item_l,item.name);
            remoteViews.setTextColor(R.id.name_item_l, text_color);
            remoteViews.setTextColor(R.id.counter_volume_l, text_color);
            // The row background is a 288 by 72 bitmap generated from the item's background color.
            remoteViews.setImageViewBitmap(R.id.list_item_Bg,
                    g2j.getBackground(background_color, 288, 72,
                            getApplicationContext()));

            // Both icons are decoded from white drawables and recolored with the text color so
            // they match the labels.
            Bitmap minusIconSrc = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.baseline_remove_circle_outline_white_24dp);
            remoteViews.setImageViewBitmap(R.id.minus_icon_l,
                    g2j.changeBitmapColor(minusIconSrc, text_color,
                            getApplicationContext()));

            Bitmap plusIconSrc = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                    R.drawable.baseline_add_circle_outline_white_24dp);
            remoteViews.setImageViewBitmap(R.id.plus_icon_l,
                    g2j.changeBitmapColor(plusIconSrc, text_color,
                            getApplicationContext()));

            // Only the extras matter here: fill-in intents are merged into the template, and
            // COUNT_MENU selects the action, 0 for plus and 1 for minus.
            Intent intentPlus = new Intent(getApplicationContext(), ListCounterWidget.class);
            intentPlus.putExtra("APP_WIDGET_ID", appWidgetId);
            intentPlus.putExtra("PRIMARY_KEY", item.primaryKey);
            intentPlus.putExtra("COUNT_MENU", 0);

            Intent intentMinus = new Intent();
            intentMinus.putExtra("APP_WIDGET_ID", appWidgetId);
            intentMinus.putExtra("PRIMARY_KEY", item.primaryKey);
            intentMinus.putExtra("COUNT_MENU", 1);

            remoteViews.setOnClickFillInIntent(R.id.plus_icon_l, intentPlus);
            remoteViews.setOnClickFillInIntent(R.id.minus_icon_l, intentMinus);

            // The alert icon is hidden only when the count lies strictly between minLimit and
            // maxLimit and within ±99,999,999,999,999. For example, a count of 10 with maxLimit 10
            // shows the alert. These Long fields are unboxed, so a null value throws
            // NullPointerException.
            if (item.countValue < item.maxLimit
                    && item.countValue > item.minLimit
                    && item.countValue <= 99999999999999L
                    && item.countValue >= -99999999999999L) {
                remoteViews.setViewVisibility(R.id.ic_dialog_alert_l, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.ic_dialog_alert_l, View.VISIBLE);
            }

            return remoteViews;
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // Before any successful load the list is null, so the widget shows no rows.
            if (items == null) return 0;
            return items.size();
        }

        /**
         * Linear search returning the first item whose primaryKey equals the target; a null or
         * empty key returns null, and a null list throws.
         */
        public List_Item_Data findByPrimaryKey(List<List_Item_Data> items, String targetPrimaryKey) {
            if (targetPrimaryKey == null || targetPrimaryKey.isEmpty()) {
                return null; // primaryKeyがnullまたは空の場合は処理をしない
            }
            for (List_Item_Data currentItem : items) {
                if (targetPrimaryKey.equals(currentItem.primaryKey)) {
                    return currentItem;
                }
            }
            return null; // 見つからなかった場合
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, and hasStableIds reports true.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
