/*
 * Binds and clears the logo image field of a channel row holder, looking the view up by id and
 * requiring that it exists in the row view.
 */
package tv.melnolia.android.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class EpgFragment$ChannelViewHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, EpgFragment.ChannelViewHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.channel_logo, "field 'logo'");
        target.logo = (ImageView) view;
    }

    public static void reset(EpgFragment.ChannelViewHolder target) {
        target.logo = null;
    }
}
