/*
 * Callbacks for a drag past the left or right scroll edge.
 */
package tv.melnolia.android.view;

public interface OverscrollListener {
    public void onOverscrollLeft();

    public void onOverscrollRight();
}
