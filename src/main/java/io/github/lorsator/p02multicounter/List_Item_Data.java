/*
 * Gson-mapped record for a counter. The same type also carries grouping lists, search state,
 * history paging and app-wide setting flags. @Expose and @SerializedName bind each field to its
 * JSON key. Equality and hashing use only primaryKey, so copies of one counter with different
 * counts or names compare equal in collections. findByPrimaryKey looks up a child by key in
 * innerListItemData.
 */
package io.github.lorsator.p02multicounter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class List_Item_Data {
    @Expose
    @SerializedName("Name")
    public String name;
    /**
     * Boxed and absent when the JSON lacks the key; code that unboxes it, such as the widget's
     * limit check, throws on null.
     */
    @Expose
    @SerializedName("CountValue")
    public Long countValue;
    @Expose
    @SerializedName("IncrementValue")
    public Long incrementValue;
    @Expose
    @SerializedName("DecrementValue")
    public Long decrementValue;
    /**
     * maxLimit and minLimit bound countValue; the widget shows its alert when the count reaches or
     * passes either one.
     */
    @Expose
    @SerializedName("MaxLimit")
    public Long maxLimit;
    @Expose
    @SerializedName("MinLimit")
    public Long minLimit;
    @Expose
    @SerializedName("ResetValue")
    public Long resetValue;
    @Expose
    @SerializedName("Memo")
    public String memo;
    @Expose
    @SerializedName("Creation_date_time")
    public String creationDateTime;
    @Expose
    @SerializedName("LastAccess_date_time")
    public String lastAccessDateTime;
    @Expose
    @SerializedName("currentKey")
    public String currentKey;
    @Expose
    @SerializedName("primaryKey")
    public String primaryKey;
    @Expose
    @SerializedName("parentKey")
    public String parentKey;   //the parent's primaryKey, "0" for the top level
    @Expose
    @SerializedName("DateTimes")
    public List<String> dateTimes;
    /**
     * The initializer survives deserialization when the key is missing, because Gson builds the
     * object through the public no-arg constructor.
     */
    @Expose
    @SerializedName("GroupNumber")
    public Integer groupNumber=0;
    @Expose
    @SerializedName("ItemNumber")
    public Integer itemNumber=0;
    @Expose
    @SerializedName("GroupName")
    public String groupName;
    /**
     * Starts as null, while innerListItemData starts as an empty list so findByPrimaryKey can
     * iterate without a null check.
     */
    @Expose
    @SerializedName("masterListItemData")
    public List<List<List_Item_Data>> masterListItemData = null;
    @Expose
    @SerializedName("innerListItemData")
    public List<List_Item_Data> innerListItemData = new ArrayList<>();

    /**
     * searchString and searchItems hold search state alongside the counter data.
     */
    @Expose
    @SerializedName("searchString")
    public String searchString;
    @Expose
    @SerializedName("searchItems")
    public List<List_Item_Data> searchItems;

    @Expose
    @SerializedName("historyList")
    public List<String> historyList;

    @Expose
    @SerializedName("Focus")
    public Boolean focus;
    /**
     * These Boolean settings are boxed; OptionalFunctions unboxes vibration, click sound and TTS
     * directly, so a null value there throws.
     */
    @Expose
    @SerializedName("DarkTheme_Key")
    public Boolean darkThemeKey;             //Value of dark theme
    @Expose
    @SerializedName("Interface_Key")
    public Boolean interfaceKey;           //Value for interface
    @Expose
    @SerializedName("Vibration_ValidKey")
    public Boolean vibrationValidKey;      //Value of vibration
    @Expose
    @SerializedName("ClickSound_ValidKey")
    public Boolean clickSoundValidKey;           //Value of click sound
    @Expose
    @SerializedName("Hardware_Key")
    public Boolean hardwareKey;      //Value of Hardware
    @Expose
    @SerializedName("TTS_ValidKey")
    public Boolean ttsValidKey;          //Value of Text to speech
    @Expose
    @SerializedName("CounterPage_ValidKey")
    public Boolean counterPageValidKey;
    // Valid to deploy a counter page
    @Expose
    @SerializedName("FullScreen_ValidKey")
    public Boolean fullScreenValidKey;
    // Valid to deploy a counter page without headers on display
    @Expose
    @SerializedName("KeepAwake_ValidKey")
    public Boolean keepAwakeValidKey;
    // Valid to disable to sleep over the device
    @Expose
    @SerializedName("ThemeColor_Value")
    public Long themeColorValue;
    /**
     * backgroundColor and textColor are converted to int colors by GsonJson2Java.convertedColor
     * when the widget draws a row.
     */
    @Expose
    @SerializedName("BackgroundColor")
    public Long backgroundColor;
    @Expose
    @SerializedName("TextColor")
    public Long textColor;
    @Expose
    @SerializedName("Tags")
    public List<String> tags;
    /**
     * Nested item of the same type, serialized recursively.
     */
    @Expose
    @SerializedName("item")
    public List_Item_Data item;
    @Expose
    @SerializedName("notifyListenersFlag")
    public Boolean notifyListenersFlag;

    // 履歴表示ページ位置の記録
    @Expose
    @SerializedName("startPage")
    public Integer startPage;

    @Expose
    @SerializedName("focusPage")
    public String focusPage;

    @Expose
    @SerializedName("labelSpeech")
    //ラベル名の読み上げ
    public Boolean labelSpeech;

    @Expose
    @SerializedName("locationCount")
    //位置情報の履歴フラグ
    public Boolean locationCount;

    @Expose
    @SerializedName("multipleActionFlag")
    //カウンター画面で呈された数の複数回数
    public Boolean multipleActionFlag;

    @Expose
    @SerializedName("gridFlag")
    //グリッド表示
    public Boolean gridFlag;

    @Expose
    @SerializedName("gridRow")
    //グリッド行数
    public Integer gridRow;

    @Expose
    @SerializedName("clearDetailedByReset")
    public Boolean clearDetailedByReset;


    /**
     * Gson relies on this constructor, which keeps field defaults such as groupNumber 0 when keys
     * are absent.
     */
    public List_Item_Data() {}

    /**
     * The exact-class check makes subclass instances unequal; Objects.equals treats two null keys
     * as equal, so two keyless items match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            List_Item_Data other = (List_Item_Data) o;
            return Objects.equals(primaryKey, other.primaryKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only primaryKey, consistent with equals, so items work as keys in hash-based
        // collections.
        return Objects.hash(primaryKey);
    }

    /**
     * Returns the first child whose key equals the target; a null or empty target returns null,
     * and a null innerListItemData throws.
     */
    public List_Item_Data findByPrimaryKey(String targetPrimaryKey) {
        if (targetPrimaryKey != null && !targetPrimaryKey.isEmpty()) {
            for (List_Item_Data currentItem : innerListItemData) {
                if (targetPrimaryKey.equals(currentItem.primaryKey)) {
                    return currentItem;
                }
            }
        }
        return null;
    }

}
