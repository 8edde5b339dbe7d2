/*
 * Supplies the programme cells of the guide grid. createView inflates a cell and stores a view
 * holder in its tag, and fillView reads that holder back. fillView then looks up the EPGItem by
 * the cell id in a LongSparseArray the caller passed in. It writes the title, plus the time range,
 * length and description. The array is held by reference, so entries the caller adds later are
 * visible here.
 */
package tv.melnolia.android.epg;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import tv.melnolia.android.R;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.grid.GridAdapter;

public class EpgGridAdapter extends GridAdapter {

    LongSparseArray<EPGItem> itemById;
    private long selectedId = -1;

    public EpgGridAdapter(LongSparseArray<EPGItem> gItemById) {
        itemById = gItemById;
    }

    @Override
    public View createView(int gViewType, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.fragment_epg_grid_item, parent, false);
        EpgViewHolder viewHolder = new EpgViewHolder(layout);
        layout.setTag(viewHolder);

        return layout;
    }

    @Override
    public void fillView(long gId, int gViewType, View gView) {
        EpgViewHolder viewHolder = (EpgViewHolder) gView.getTag();
        // Precondition: gId must be a key in itemById, otherwise item is null.
        EPGItem item = itemById.get(gId);
        viewHolder.name.setText(item.title);
        viewHolder.duration.setText(item.getDuration() + ", " + item.description);
    }

    public static class EpgViewHolder {
        @InjectView(R.id.name)
        protected TextView name;

        @InjectView(R.id.duration)
        protected TextView duration;

        public EpgViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
