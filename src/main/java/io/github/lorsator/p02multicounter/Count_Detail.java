package io.github.lorsator.p02multicounter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of a history's countDetails: a count made from a widget and where it was made.
 * GsonJson2Java converts it to and from JSON.
 */
public class Count_Detail {
    /**
     * The fields are boxed, so a value missing from the JSON stays null rather than zero.
     * countValue is in thousandths, like the item's count.
     */
    @SerializedName("countTime")
    @Expose
    public String countTime;
    //カウントした時間

    @SerializedName("countValue")
    @Expose
    public Long countValue;
    //カウント後の値

    @SerializedName("latitude")
    @Expose
    public Double latitude;
    //緯度

    @SerializedName("longitude")
    @Expose
    public Double longitude;
    //経度

}
