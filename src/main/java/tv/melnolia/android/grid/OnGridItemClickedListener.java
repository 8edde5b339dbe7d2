/*
 * Callback receiving the line and item indices of a clicked grid item.
 */
package tv.melnolia.android.grid;

public interface OnGridItemClickedListener {

    public void onGridItemClicked(int line, int item);

}
