/*
 * Abstract factory that creates item views by type and fills them for an item id.
 */
package tv.melnolia.android.grid;

import android.view.View;
import android.view.ViewGroup;

public abstract class GridAdapter {

    public abstract View createView(int itemType, ViewGroup gGridView);
    public abstract void fillView(long gId, int itemType, View view);
}
