/*
 * Holds one grid cell's horizontal extent, id, view type and currently attached view.
 */
package tv.melnolia.android.grid;

import android.view.View;

public class GridItem {
    public int left, right;
    public View view;
    public long id;
    public int viewType;
}
