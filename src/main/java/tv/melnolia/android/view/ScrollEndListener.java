/*
 * Callback run once a drag or fling has finished scrolling.
 */
package tv.melnolia.android.view;

public interface ScrollEndListener {
    public void onScrollEnd();
}
