/*
 * Shows the details of one EPG item for a channel and lets the user open it for playback when it
 * can be played. Both objects travel in the arguments bundle. onCreateView fills the texts and
 * enables the play button only for an item that is on air now, or that has already started on a
 * recording channel.
 */
package tv.melnolia.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import tv.melnolia.android.R;
import tv.melnolia.android.activity.MainActivity;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;

public class EpgDetailFragment extends Fragment {

    private static final String EPG_ITEM_ARG = "epg_item";
    private static final String CHANNEL_ARG = "channel";

    @InjectView(R.id.name) protected TextView name;
    @InjectView(R.id.duration) protected TextView duration;
    @InjectView(R.id.text) protected TextView text;
    @InjectView(R.id.play_button) protected View playButton;
    @InjectView(R.id.play_button_arrow) protected View playButtonArrow;

    EPGItem item;
    Channel channel;

    public static EpgDetailFragment newInstance(EPGItem item, Channel channel) {
        EpgDetailFragment fragment = new EpgDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(EPG_ITEM_ARG, item);
        args.putParcelable(CHANNEL_ARG, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_epg_detail, container, false);
        ButterKnife.inject(this, view);

        final Bundle args = getArguments();
        item = args.getParcelable(EPG_ITEM_ARG);
        channel = args.getParcelable(CHANNEL_ARG);
        name.setText(item.title);
        duration.setText(item.getDuration());
        text.setText(item.description + "\n" + item.description2);

        // Seconds since the epoch, the scale item.start and item.end are compared on. With start
        // 1000, end 2000 and now 2500, the item counts only if channel.recording is true;
        // otherwise the button is disabled and the arrow drawn at alpha 0.13.
        final long now = System.currentTimeMillis()/1000;
        boolean isPlayingOrRecorded = false;
        if ((item.start < now && now < item.end)
                || (channel.recording && now > item.start)) {
            isPlayingOrRecorded = true;
        }

        playButton.setEnabled(isPlayingOrRecorded);
        playButtonArrow.setAlpha(isPlayingOrRecorded ? 1f : 0.13f);
        return view;
    }

    @OnClick(R.id.play_button)
    protected void onArchiveButtonClicked() {
        // Hands the channel and item read in onCreateView to MainActivity.
        MainActivity.start(getActivity(), channel, item);
    }
}
