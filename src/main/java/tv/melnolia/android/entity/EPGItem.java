/*
 * Represents one programme-guide entry whose start and end arrive as Unix seconds. It turns them
 * into millisecond timestamps, locale-formatted clock strings, a length in minutes and a 0–100
 * progress value. Display strings are built on first use and then cached. Only id, title,
 * description, start and end cross a Parcel, so description2 and the cached strings are not
 * carried over.
 */
package tv.melnolia.android.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import tv.melnolia.android.MyApplication;

public class EPGItem implements Parcelable {

    public long id;

    @SerializedName("t")
    public String title;

    @SerializedName("i")
    public String description;

    @SerializedName("di")
    public String description2;

    @SerializedName("st")
    public long start;

    @SerializedName("et")
    public long end;

    private String duration;
    private String listDetail;

    /**
     * Created for each instance from the application context, so it follows the device's
     * 12/24-hour setting as it was at construction.
     */
    java.text.DateFormat timeFormat = DateFormat.getTimeFormat(MyApplication.getInstance());

    public EPGItem() {
    }

    private EPGItem(Parcel in) {
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        start = in.readLong();
        end = in.readLong();
    }

    public String getDuration() {
        if (duration == null) {
            // Example: start 3600 and end 9000 give 5400 seconds, shown as 90 min. The cache is
            // never cleared, so later changes to start or end won't appear here.
            duration = getFrom() + " - " + getTo() + ", " + (end - start) / 60 + " min.";
        }
        return duration;
    }

    public int getDurationSeconds() {
        return (int) (end - start);
    }

    public String getChannelListDetail() {
        if (listDetail == null) {
            listDetail = getFrom() + " - " + getTo() + ", " + description;
        }
        return listDetail;
    }

    public String getFrom() {
        return timeFormat.format(new Date(getFromMillis()));
    }

    public String getTo() {
        return timeFormat.format(new Date(getToMillis()));
    }

    public long getFromMillis() {
        return start * 1000L;
    }

    public long getToMillis() {
        return end * 1000L;
    }

    public int getProgress() {
        long now = System.currentTimeMillis() / 1000;
        long totalLength = end - start;
        long elapsed = now - start;
        // The float cast avoids integer division. Example: start 1000, end 4600 and now 2800 give
        // 1800/3600, which is 50. Times before or after the programme are clamped to 0 or 100.
        int percentElapsed = (int) ((((float) elapsed) / totalLength) * 100);
        return Math.max(0, Math.min(100, percentElapsed));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeLong(start);
        dest.writeLong(end);
    }

    public static Parcelable.Creator<EPGItem> CREATOR = new Parcelable.Creator<EPGItem>() {
        @Override
        public EPGItem createFromParcel(Parcel source) {
            return new EPGItem(source);
        }

        @Override
        public EPGItem[] newArray(int size) {
            return new EPGItem[size];
        }
    };
}
