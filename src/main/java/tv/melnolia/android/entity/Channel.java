/*
 * Holds one TV channel's ids, name, logo, stream URL, time-shift and archive URLs and a recording
 * flag. Gson fills it from JSON through the serialized names, and it moves between Android
 * components as a Parcelable. The private Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package tv.melnolia.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Channel implements Parcelable {

    public String id = null;
    public String name = null;
    public String logo = null;
    public String url = null;
    @SerializedName("id_epg")
    public long epgId;
    @SerializedName("vod_id")
    public long vodId;
    @SerializedName("tsurl")
    public String timeShiftUrl = null;
    @SerializedName("vodurl")
    public String archiveUrl = null;

    public boolean recording;

    public Channel() {
    }

    private Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        epgId = in.readLong();
        url = in.readString();
        logo = in.readString();
        vodId = in.readLong();
        timeShiftUrl = in.readString();
        archiveUrl = in.readString();
        // The recording flag travels as a one-element boolean array. The array must be pre-sized
        // to 1, because readBooleanArray rejects a length that differs from the one written.
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        recording = booleans[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeLong(epgId);
        dest.writeString(url);
        dest.writeString(logo);
        dest.writeLong(vodId);
        dest.writeString(timeShiftUrl);
        dest.writeString(archiveUrl);
        dest.writeBooleanArray(new boolean[]{recording});
    }

    /**
     * The Parcelable contract requires this static field, and Android looks it up by name to
     * rebuild Channel objects and arrays.
     */
    public static Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel source) {
            return new Channel(source);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
