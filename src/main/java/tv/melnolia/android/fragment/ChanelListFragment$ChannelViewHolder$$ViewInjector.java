/*
 * Fills a ChannelViewHolder's four fields from a row view by required id lookup and casts each
 * view to its widget type. reset nulls the same four fields. The holder's constructor triggers it
 * through ButterKnife.inject.
 */
package tv.melnolia.android.fragment;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class ChanelListFragment$ChannelViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, tv.melnolia.android.fragment.ChanelListFragment.ChannelViewHolder target, Object source) {
    android.view.View view;
    view = finder.findRequiredView(source, R.id.channel_logo, "field 'logo'");
    target.logo = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.channel_name, "field 'name'");
    target.name = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.channel_progress, "field 'progress'");
    target.progress = (android.widget.ProgressBar) view;
    // The channel_duration view is bound to the field named detail.
    view = finder.findRequiredView(source, R.id.channel_duration, "field 'detail'");
    target.detail = (android.widget.TextView) view;
  }
  public static void reset(tv.melnolia.android.fragment.ChanelListFragment.ChannelViewHolder target) {
    target.logo = null;
    target.name = null;
    target.progress = null;
    target.detail = null;
  }
}
