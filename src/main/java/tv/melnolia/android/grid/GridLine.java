/*
 * Describes one horizontal row of grid items: its vertical position and height, its items ordered
 * by ascending left edge, and the range of item indices the grid currently shows, kept at -1 when
 * none are shown.
 */
package tv.melnolia.android.grid;

import java.util.List;

public class GridLine {

    private int top;
    private int height;

    private List<GridItem> items;

    protected int firstVisibleItemIndex = -1;
    protected int lastVisibleItemIndex = -1;

    public void setItems(List<GridItem> gItems) {
        this.items = gItems;
    }

    public List<GridItem> getItems() {
        return items;
    }

    public void setTop(int gTop) {
        this.top = gTop;
    }

    public int getTop() {
        return top;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The width is the right edge of the last item, so items must be sorted by position.
     */
    public int getWidth() {
        return items.size() == 0 ? 0 : items.get(items.size() - 1).right;
    }

    public int getBottom() {
        return top + height;
    }

    /**
     * Binary search with inclusive edges: for items [0,100] and [100,200], position 100 first
     * probes index 0 and returns it.
     */
    public int findItemIndex(int gPosition) {
        if (items.size() == 0) {
            return -1;
        }

        int first = 0;
        int last = items.size() - 1;
        while (first <= last) {
            int mid = (first + last) / 2;
            GridItem gridItem = items.get(mid);
            if (gPosition > gridItem.right) {
                first = mid + 1;
            }
            else if (gPosition < gridItem.left) {
                last = mid - 1;
            }
            else {
                return mid;
            }
        }
        return -1;
    }
}
