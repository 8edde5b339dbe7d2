/*
 * Binds a TimelineViewHolder's hour TextView and divider View by resource id, and both must exist
 * in the inflated layout. reset sets both fields back to null.
 */
package tv.melnolia.android.epg;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class EpgTimelineAdapter$TimelineViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.epg.EpgTimelineAdapter.TimelineViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.hour, "field 'hour'");
    target.hour = (TextView) view;
    view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    target.divider = view;
  }

  public static void reset(tv.melnolia.android.epg.EpgTimelineAdapter.TimelineViewHolder target) {
    target.hour = null;
    target.divider = null;
  }
}
