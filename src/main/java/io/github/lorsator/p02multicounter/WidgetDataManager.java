/*
 * Keeps one shared, static cache of List_Item_Data objects keyed by primaryKey, which widget code
 * fills from stored data and then reads, updates and exports. The initialize methods drop entries
 * with null keys or values, load from preferences only while the map is empty, and otherwise merge
 * JSON only into keys already cached. addToMap_fromItem and list_items read an item's stored
 * parent and its ordered child keys, and fetch JSON only for keys not yet in the map. The map is
 * shared by all calls; the initialize methods and the single-entry accessors are synchronized on
 * the class, while the traversal, merge and export methods are not.
 */
package io.github.lorsator.p02multicounter;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class WidgetDataManager {
    /**
     * Keyed by each item's primaryKey. The initialize methods recreate it if it is ever found
     * null.
     */
    private static Map<String, List_Item_Data> itemMap = new HashMap<>();
    private static List_Item_Data master;
    // 初期化メソッド（Mapが空の場合のみSharedPreferencesから読み込む）
    public static synchronized void initializeItemMap_new(Context context) {
        // The map is created at declaration, but this guard recreates it if it was set to null, so
        // the loops below can always dereference it.
        if (itemMap == null) {
            itemMap = new HashMap<>();
        }
        // キーまたは値が null のエントリを除去する
        Iterator<Map.Entry<String, List_Item_Data>> entryIterator = itemMap.entrySet().iterator();
        // Entries are removed through the iterator because removing through the map while walking
        // its entry set would throw ConcurrentModificationException. HashMap allows a null key and
        // null values, so the put calls in this class can leave such entries.
        while (entryIterator.hasNext()) {
            Map.Entry<String, List_Item_Data> entry = entryIterator.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                entryIterator.remove();
            }
        }

        // An already filled cache is never reloaded from preferences. addToMap_fromList skips null
        // items and null primary keys.
        if (itemMap.isEmpty()) {
            addToMap_fromList(
                    GsonJson2Java.GetAllWidgetLids_fromPrefs(context),
                    itemMap
            );
        }
    }

    /**
     * Performs the same cleanup as above. On an empty map it loads from preferences and ignores
     * JsonlistItemData. Otherwise it parses each string and overwrites only keys that are already
     * cached.
     */
    public static synchronized void initializeItemMap_OR_Update(Context context,  List<String> JsonlistItemData) {
        if (itemMap == null) {
            itemMap = new HashMap<>();
        }
        Iterator<Map.Entry<String, List_Item_Data>> entryIterator = itemMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, List_Item_Data> entry = entryIterator.next();
            if (entry.getKey() == null || entry.getValue() == null) {
                entryIterator.remove();
            }
        }
        if (itemMap.isEmpty()) {
            addToMap_fromList(GsonJson2Java.GetAllWidgetLids_fromPrefs(context), itemMap);
        } else {
            // JSON文字列を復元し、既に管理しているキーのものだけを更新する
            Gson gson = new Gson();
            List<List_Item_Data> dataList = new ArrayList<>();
            // The strings are parsed in list order, so when two strings share a primaryKey the
            // later one wins in updateMatchingItems.
            for (int i = 0; i < JsonlistItemData.size(); i++) {
                dataList.add(gson.fromJson(JsonlistItemData.get(i), List_Item_Data.class));
            }
            updateMatchingItems(dataList);
        }
    }

    /**
     * Legacy loader: reads one root item and flattens it and all nested innerListItemData into the
     * map, and only while the map is empty. No null-entry cleanup runs here.
     */
    public static synchronized void initializeItemMap_obsolete(Context context) {
        if (itemMap == null) {
            itemMap = new HashMap<>();
        }
        if (itemMap.isEmpty()) {
            addToMap_obsolete(
                    GsonJson2Java.json_yomikomi_obsolete(context),
                    itemMap
            );
        }
    }
    /**
     * Same as the Context overload, but the root item is parsed from the given JSON string.
     */
    public static synchronized void initializeItemMap_obsolete(String json_mainListObsolete) {
        if (itemMap == null) {
            itemMap = new HashMap<>();
        }
        if (itemMap.isEmpty()) {
            Gson gson = new Gson();
            List_Item_Data mainList = gson.fromJson(
                    json_mainListObsolete,
                    List_Item_Data.class);
            addToMap_obsolete(
                    mainList,
                    itemMap
            );
        }
    }

    /**
     * Adds or overwrites an entry without checking that id equals item.primaryKey.
     */
    public static synchronized void updateItem(String id, List_Item_Data item) {
        itemMap.put(id, item);
    }

    public static synchronized List_Item_Data getItem(String id) {
        return itemMap.get(id);
    }

    public static synchronized void removeItem(String id) {
        itemMap.remove(id);
    }

    public static synchronized boolean isEmpty() {
        return itemMap.isEmpty();
    }

    public static synchronized void clearAll() {
        itemMap.clear();
    }
    // 指定されたListItemDataリストの中で、このWidgetが管理しているIDを持つものだけを更新する
    public static void updateMatchingItems(List<List_Item_Data> sourceList) {
        for (List_Item_Data item : sourceList) {
            String id = item.primaryKey;

            // 「自分がmapに持っているものと同じID」であれば上書きする（追加はしない）
            if (itemMap.containsKey(id)) {
                itemMap.put(id, item);
            }
        }
    }

    /**
     * When two items in src share a primaryKey, the later one overwrites the earlier one.
     */
    private static void addToMap_fromList(List<List_Item_Data> src, Map<String, List_Item_Data> map) {
        for(int i = 0; i < src.size(); i++) {
            List_Item_Data item = src.get(i);
            if(item == null || item.primaryKey == null) continue;
            map.put(item.primaryKey, item);
        }
    }

    /**
     * Breadth-first walk: it seeds the queue with the given item. For each dequeued key it loads a
     * missing parent and enqueues it. It then reads the child order list, fetches each uncached
     * child, appends the child to the current item's innerListItemData unless an equal element is
     * already there, caches it and enqueues it. Because only keys missing from the map are
     * fetched, a key cached earlier is not fetched again. Failures in the parent or child step are
     * logged and the loop moves on.
     */
    public static void addToMap_fromItem_gpt_Error(Context context, List_Item_Data Item) {
        Queue<String> queue = new LinkedList<>();
        Gson gson = new Gson();

        try {
            queue.add(Item.primaryKey);
            itemMap.put(Item.primaryKey, Item);

            while (!queue.isEmpty()) {
                String currentKey = queue.poll();
                List_Item_Data currentData = getItem(currentKey);

                // A child whose JSON parses to null is stored as a null value, and its turn in the
                // queue ends here.
                if (currentData == null) continue;

                // 親データの取得
                try {
                    // A parentKey of "0" marks a top-level item, so no parent is loaded for it.
                    if (!"0".equals(currentData.parentKey)) {
                        if (isKeyNotInItemMap(currentData.parentKey)) {
                            String json = GsonJson2Java.getListItemDataJson(context, currentData.parentKey);
                            if (json != null) {
                                List_Item_Data parent = gson.fromJson(json, List_Item_Data.class);
                                itemMap.put(parent.primaryKey, parent);
                                queue.add(parent.primaryKey);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("addToMap_fromItem", "Error processing parent for key: " + currentKey, e);
                }

                // 子データの展開
                try {
                    String orderJson = GsonJson2Java.getListOrderJson(context, currentKey);
                    if (orderJson != null) {
                        // The TypeToken gives Gson the generic List<String> type, so the elements
                        // are returned as Strings.
                        List<String> keyList = gson.fromJson(orderJson, new TypeToken<List<String>>(){}.getType());
                        for (String childKey : keyList) {
                            if (!isKeyNotInItemMap(childKey)) continue;

                            String childJson = GsonJson2Java.getListItemDataJson(context, childKey);
                            if (childJson != null) {
                                List_Item_Data child = gson.fromJson(childJson, List_Item_Data.class);

                                if (!currentData.innerListItemData.contains(child)) {
                                    currentData.innerListItemData.add(child);
                                }

                                itemMap.put(childKey, child);
                                queue.add(childKey);
                            } else {
                                Log.w("addToMap_fromItem", "Child JSON is null for key: " + childKey);
                            }
                        }
                    }
                } catch (Exception e) {
                    // キャッチした例外を記録する
                    Log.e("addToMap_fromItem", "Error processing children for key: " + currentKey, e);
                }
            }
        } catch (Exception criticalError) {
            // 致命的なエラーをキャッチ
            Log.e("addToMap_fromItem", "Critical error occurred during processing.", criticalError);
        }
    }
    // 指定アイテムとその親・子孫を itemMap に登録する（登録済みのキーでは再帰しない）
    public static void addToMap_fromItem(Context context, List_Item_Data Item) {
        // -------------------------------------------【 * 本体の追加処理 * 】
        List_Item_Data focusItem = Item; // デフォルトは指定されたItem
        // A null Item (stored JSON that parses to nothing) adds nothing.
        if(Item == null) return;
        // A new key is cached and examined as given. For a key already cached, the cached instance
        // becomes focusItem, so the parent and children are resolved from the map's data.
        if(isKeyNotInItemMap(Item.primaryKey))
        {// ●キーの有無確認 もし無いマップ登録する CC:Item
            if(Item != null && Item.primaryKey != null){
                itemMap.put(Item.primaryKey, Item);
            }
        } else {
            // ●キーがある場合、マップ内のデータを優先して参照する
            focusItem = getItem(Item.primaryKey);
        }

        // -------------------------------------------【 * 親の追加処理 * 】
        if(!"0".equals(Item.primaryKey) && focusItem != null && focusItem.parentKey != null) {// ●最上位（primaryKey:0）以外で、かつfocusItemがnull以外の場合
            if(!"0".equals(focusItem.parentKey)) {// 親が最上位（parentKey:0）の場合は、親の追加処理不要
                if(isKeyNotInItemMap(focusItem.parentKey)) {// ●キーの有無確認 もし無いマップ登録する CC:Parent
                    String parentJson = GsonJson2Java.getListItemDataJson(context, focusItem.parentKey);
                    if(parentJson != null) {
                        Gson gson = new Gson();
                        List_Item_Data parent = gson.fromJson(parentJson, List_Item_Data.class);
                        if(parent != null && parent.primaryKey != null){
                            itemMap.put(parent.primaryKey, parent);
                        }
                    }
                }
            }
        }
        // -------------------------------------------【 * 子供の追加処理 * 】
        // ●子供の順番情報を取得（CC:focusItem）
        String orderJson = GsonJson2Java.getListOrderJson(context, focusItem.primaryKey);
        if(orderJson != null) {
            Gson gson = new Gson();
            // With the raw List class, Gson turns JSON strings into String elements, which the
            // String loop variable below requires.
            List<String> childKeyList = gson.fromJson(orderJson, List.class);
            // 子供のキーを順番にループ処理
            for(String childKey : childKeyList) {
                // ●キーの有無確認 もし無いマップ登録する CC:childKey
                if(isKeyNotInItemMap(childKey)) {
                    String childJson = GsonJson2Java.getListItemDataJson(context, childKey);
                    if(childJson != null) {
                        List_Item_Data child = gson.fromJson(childJson, List_Item_Data.class);
                        // The recursive call registers the child and walks its own children. The
                        // isKeyNotInItemMap check above keeps it from descending into keys already
                        // cached. Example: the order list of key 5 is ["7","8"] and 7 is cached,
                        // so 7 is skipped while 8 is fetched, cached and its order list walked.
                        addToMap_fromItem(context, child);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the key is absent. A null key is looked up like any other, since HashMap
     * allows it.
     */
    public static boolean isKeyNotInItemMap(String key) {
        return !itemMap.containsKey(key);//ないよ
    }

    /**
     * Depth-first, with the parent put before its children, so a descendant with the same key as
     * an ancestor overwrites the ancestor's entry.
     */
    private static void addToMap_obsolete(List_Item_Data src, Map<String, List_Item_Data> map){
        if(src != null && src.primaryKey != null){
            map.put(src.primaryKey, src);
        }
        if(src != null && src.innerListItemData != null){
            for (List_Item_Data child : src.innerListItemData) {
                addToMap_obsolete(child, map);
            }
        }
    }
    /**
     * Unlike initializeItemMap_obsolete, this merges into a non-empty map and overwrites matching
     * keys.
     */
    public static synchronized void allUpdate_obsolete(List_Item_Data src) {
        if(src != null && src.primaryKey != null){
            itemMap.put(src.primaryKey, src);
        }
        if(src != null && src.innerListItemData != null){
            for (List_Item_Data child : src.innerListItemData) {
                addToMap_obsolete(child, itemMap);
            }
        }
    }
    // obsoleteここまで

    // Map内のすべての項目を簡易JSONのリストとして返す
    public static List<String> getAllItemsAsJsonList() {
        // The result follows HashMap iteration order, not any stored child order.
        List<String> jsonList = new ArrayList<>();
        for (List_Item_Data item : itemMap.values()) {
            // ここで変換とリスト追加を同時に行う
            jsonList.add(GsonJson2Java.toJson_LiteItemData(item));
        }
        return jsonList;
    }

    // 指定キーの子アイテムを並び順どおりに取得し、未登録のものは itemMap にも登録する
    public static List<List_Item_Data> list_items(Context context, String primaryKey) {
        // 返却用のリスト
        List<List_Item_Data> projectedList = new ArrayList<>();

        String orderJson = GsonJson2Java.getListOrderJson(context, primaryKey);
        if (orderJson != null) {
            Gson gson = new Gson();
            // The raw List class gives String elements for JSON strings, as above.
            List<String> childKeyList = gson.fromJson(orderJson, List.class);

            for (String childKey : childKeyList) {
                // itemMap に無ければ保存データから取得する
                if (isKeyNotInItemMap(childKey)) {
                    // An uncached child is fetched and registered through addToMap_fromItem, which
                    // also loads its parent and descendants.
                    String childJson = GsonJson2Java.getListItemDataJson(context, childKey);
                    if (childJson != null) {
                        List_Item_Data rawItem = gson.fromJson(childJson, List_Item_Data.class);
                        // itemMap に登録する
                        addToMap_fromItem(context, rawItem);
                        // getItem(childKey) is looked up only after the child was registered, so
                        // the duplicate check compares against the stored object while rawItem is
                        // what gets added. A child whose JSON parses to null gets no entry.
                        if(rawItem != null && !projectedList.contains(getItem(childKey))) {
                            projectedList.add(rawItem);
                        }
                    }
                }
                // 登録済みならマップ内のデータを使う
                else {
                    // A cached child is appended unless an equal element is already in the result.
                    // If one is, every slot with the same primaryKey is replaced by the cached
                    // instance. Example: the order list is ["3","3"] with 3 cached, so the first
                    // pass adds it and the second pass re-sets that same slot.
                    if(!projectedList.contains(getItem(childKey))) {
                        projectedList.add(getItem(childKey));
                    } else {
                        for(int i = 0; i < projectedList.size(); i++) {
                            if(childKey.equals(projectedList.get(i).primaryKey)) {
                                projectedList.set(i, getItem(childKey));
                            }
                        }
                    }
                }
            }
        }
        // The result is empty when no order JSON is stored for primaryKey.
        return projectedList;
    }

    // 渡されたリストの浅いコピーを返す
    // 引数に直接新しいリストが渡されたら、新しくリストを作成して new List で returnする
    public static List<List_Item_Data> setItems(List<List_Item_Data> newItems) {
        if (newItems != null) {
            // 元のリストの中身をコピーした新たな List を生成して返す
            return new ArrayList<>(newItems);
        }
        // null が来た場合はとりあえず空の新しいリストを返す
        return new ArrayList<>();
    }

}
