/*
 * Keeps programme entries in insertion order and caches the index of the one airing now.
 * getCurrent checks the cached entry first and rescans only after it has ended. The rescan moves
 * forward from the cached index, so it finds the new entry only when entries were added in time
 * order. Both the list and the index cross a Parcel.
 */
package tv.melnolia.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EPGList implements Parcelable {

    private ArrayList<EPGItem> list;
    private int actualIndex = -1;

    public EPGList() {
        list = new ArrayList<EPGItem>();
    }

    private EPGList(Parcel in) {
        actualIndex = in.readInt();
        list = new ArrayList<EPGItem>();
        in.readTypedList(list, EPGItem.CREATOR);
    }

    public void add(EPGItem gItem) {
        list.add(gItem);
        // If several added items are airing now, the last one added wins.
        if (isActual(gItem)) {
            actualIndex = list.size() - 1;
        }
    }

    public void addAll(EPGList gList) {
        for (EPGItem i : gList.list) {
            add(i);
        }
    }

    public EPGItem getCurrent() {
        EPGItem actualItem = null;
        if (actualIndex >= 0 && actualIndex < list.size()) {
            actualItem = list.get(actualIndex);
        }

        if (!isActual(actualItem)) {
            actualItem = updateActual();
        }

        return actualItem;
    }

    private EPGItem updateActual() {
        // Starts from 0 while no current entry has been found (-1). When nothing is airing, it
        // returns null and leaves the index unchanged.
        int i = Math.max(0, actualIndex);
        EPGItem item;
        while (i < list.size()) {
            item = list.get(i);
            if (isActual(item)) {
                actualIndex = i;
                return item;
            }
            i++;
        }
        return null;
    }

    private boolean isActual(EPGItem gItem) {
        if (gItem == null) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        // Both bounds are inclusive and compared in seconds, the same unit as EPGItem start and
        // end.
        return (gItem.start <= now && now <= gItem.end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actualIndex);
        dest.writeTypedList(list);
    }

    public static Creator<EPGList> CREATOR = new Creator<EPGList>() {
        @Override
        public EPGList createFromParcel(Parcel source) {
            return new EPGList(source);
        }

        @Override
        public EPGList[] newArray(int size) {
            return new EPGList[size];
        }
    };
}
