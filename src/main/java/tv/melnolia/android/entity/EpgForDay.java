/*
 * Gson target for one day of guide data: the day label, the hours-back and hours-forward values
 * (-1 when absent) and the entries.
 */
package tv.melnolia.android.entity;

import com.google.gson.annotations.SerializedName;

public class EpgForDay {

    public String day;

    @SerializedName("hoursBack")
    public int hoursBack = -1;

    @SerializedName("hoursFront")
    public int hoursForward = -1;

    public EPGItem data[];
}
