/*
 * Binds an EpgViewHolder's name and duration TextViews by resource id, and findRequiredView throws
 * if either is missing from the layout. reset sets both fields back to null, so the holder no
 * longer references the views.
 */
package tv.melnolia.android.epg;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class EpgGridAdapter$EpgViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.epg.EpgGridAdapter.EpgViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'name'");
    target.name = (TextView) view;
    view = finder.findRequiredView(source, R.id.duration, "field 'duration'");
    target.duration = (TextView) view;
  }

  public static void reset(tv.melnolia.android.epg.EpgGridAdapter.EpgViewHolder target) {
    target.name = null;
    target.duration = null;
  }
}
