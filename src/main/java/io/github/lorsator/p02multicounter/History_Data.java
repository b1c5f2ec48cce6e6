/*
 * Holds one count history record that Gson maps to and from JSON through the SerializedName keys;
 * history_json_yomikomi reads it and to_history_json writes it. The Long fields are boxed, so a
 * key missing from the JSON leaves null instead of zero.
 */
package io.github.lorsator.p02multicounter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class History_Data {
    @SerializedName("startTime")
    @Expose
    public String startTime;
    //開始時間

    @SerializedName("countDetails")
    @Expose
    public List<String> countDetails;
    //カウント詳細のリスト

    @SerializedName("startValue")
    @Expose
    public Long startValue;
    //スタート値

    @SerializedName("lastValue")
    @Expose
    public Long lastValue;
    //最終値

    @SerializedName("lastChangeTime")
    @Expose
    public String lastChangeTime;
    //最終変化時間

    @SerializedName("resetTime")
    @Expose
    public String resetTime;
    //リセット時間

    @SerializedName("low")
    @Expose
    public Long low;
    //最低値

    @SerializedName("high")
    @Expose
    public Long high;
    //最高値

}
