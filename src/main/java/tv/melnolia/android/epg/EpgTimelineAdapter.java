/*
 * Supplies the time-axis cells of the guide grid, where each cell id is itself an epoch timestamp
 * in milliseconds. fillView prints that time in the device's time format. It colours the label and
 * divider with one of two colours resolved once in the constructor.
 */
package tv.melnolia.android.epg;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.text.DateFormat;
import java.util.Date;

import tv.melnolia.android.R;
import tv.melnolia.android.grid.GridAdapter;

public class EpgTimelineAdapter extends GridAdapter {

    DateFormat timeFormat;
    int darkDividerBackgroundColor;
    int lightDividerBackgroundColor;

    public EpgTimelineAdapter(Activity gActivity) {
        // Uses the activity's locale and 12/24-hour setting as they were when the adapter was
        // built.
        timeFormat = android.text.format.DateFormat.getTimeFormat(gActivity);
        darkDividerBackgroundColor = gActivity.getResources().getColor(R.color.epg_timeline_divider_dark);
        lightDividerBackgroundColor = gActivity.getResources().getColor(R.color.epg_timeline_divider_light);
    }

    @Override
    public View createView(int gViewType, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.fragment_epg_timeline_item, parent, false);
        EpgTimelineAdapter.TimelineViewHolder viewHolder = new TimelineViewHolder(layout);
        layout.setTag(viewHolder);

        return layout;
    }

    @Override
    public void fillView(long gId, int gViewType, View gView) {
        TimelineViewHolder viewHolder = (TimelineViewHolder) gView.getTag();
        viewHolder.hour.setText(timeFormat.format(new Date(gId)));

        // Only ids at exactly half past an hour of epoch time get the dark colour. Example:
        // 1,800,000 leaves remainder 1,800,000 and is dark, while 3,600,000 leaves 0 and is light.
        // The test uses the raw epoch value, so with a time-zone offset that is not a whole hour,
        // the dark marks fall at other local times.
        if (gId % (60 * 60 * 1000) == 30 * 60 * 1000) {
            viewHolder.hour.setTextColor(darkDividerBackgroundColor);
            viewHolder.divider.setBackgroundColor(darkDividerBackgroundColor);
        } else {
            viewHolder.hour.setTextColor(lightDividerBackgroundColor);
            viewHolder.divider.setBackgroundColor(lightDividerBackgroundColor);
        }
    }

    public static class TimelineViewHolder {
        @InjectView(R.id.hour)
        protected TextView hour;

        @InjectView(R.id.divider)
        protected View divider;

        public TimelineViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
