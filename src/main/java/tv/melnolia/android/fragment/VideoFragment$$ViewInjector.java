/*
 * Binds the video screen's layout to VideoFragment. inject looks up each required view by resource
 * id in the given source, casts it into the matching fragment field and, for six of the ids,
 * attaches a click listener that forwards to a fragment method. reset later sets those same fields
 * back to null. inject has to run after the layout is inflated and before any field is read, and
 * reset pairs with it when the view hierarchy goes away.
 */
package tv.melnolia.android.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;

import tv.melnolia.android.R;
import tv.melnolia.android.view.MyViewPager;

public class VideoFragment$$ViewInjector {
  /**
   * Each lookup reuses the single local view, so every assignment must follow its own
   * findRequiredView call. target is final because the anonymous listeners capture it and call
   * back into the fragment on each click.
   */
  public static void inject(ButterKnife.Finder finder, final VideoFragment target, Object source) {
    View view;
    // The quoted label names the field or method the view serves, so a missing id is reported
    // against that member. A view of the wrong class fails at the cast on the next line with a
    // ClassCastException.
    view = finder.findRequiredView(source, R.id.surface_video, "field 'videoView'");
    target.videoView = (VideoView) view;
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingView'");
    target.loadingView = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.loading_msg, "field 'loadingTextView'");
    target.loadingTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.error, "field 'errorView'");
    target.errorView = (TextView) view;
    view = finder.findRequiredView(source, R.id.panel_top, "field 'panelTop'");
    // panelTop and panelBottom are kept as plain View, so no cast is needed and any widget type
    // works for these ids.
    target.panelTop = view;
    view = finder.findRequiredView(source, R.id.panel_bottom, "field 'panelBottom'");
    target.panelBottom = view;
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = (TextView) view;
    view = finder.findRequiredView(source, R.id.time_from, "field 'timeFromView'");
    target.timeFromView = (TextView) view;
    view = finder.findRequiredView(source, R.id.time_to, "field 'timeToView'");
    target.timeToView = (TextView) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressView'");
    target.progressView = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.play_stop_button, "field 'playStopImageView'");
    target.playStopImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.live_button, "field 'bLive'");
    target.bLive = (TextView) view;
    view = finder.findRequiredView(source, R.id.channel_logo, "field 'logoView'");
    target.logoView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.rl_video, "field 'rlVideo'");
    target.rlVideo = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.iv_video_close, "field 'ivClose' and method 'clickClose'");
    target.ivClose = (ImageView) view;
    // The listener ignores the clicked view p0 and just calls clickClose on the captured fragment.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.clickClose();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.iv_video_resize, "field 'ivResize' and method 'clickResize'");
    target.ivResize = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.clickResize();
        }
      }
    );
    // The listener sits on the play_stop_button_area frame, not on the play_stop_button image
    // bound earlier; live_button_area and live_button are split the same way.
    view = finder.findRequiredView(source, R.id.play_stop_button_area, "field 'flPlayStop' and method 'onPlayStopPressed'");
    target.flPlayStop = (FrameLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onPlayStopPressed();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.live_button_area, "field 'flLive' and method 'onLivePressed'");
    target.flLive = (FrameLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onLivePressed();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.rl_place_holder, "field 'rlPlaceHolder'");
    target.rlPlaceHolder = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rl_fragment_video, "field 'rlFragmentVideo'");
    target.rlFragmentVideo = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.btn_detail, "field 'bDetail'");
    target.bDetail = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.detail_pager, "field 'pagerDetail'");
    target.pagerDetail = (MyViewPager) view;
    view = finder.findRequiredView(source, R.id.rl_detail_glass, "field 'detailGlass' and method 'clickDetail'");
    target.detailGlass = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.clickDetail();
        }
      }
    );
    view = finder.findRequiredView(source, R.id.rl_detail_bar, "field 'detailBar'");
    target.detailBar = view;
    // video_overlay is bound to a method only, so it gets no field and reset has nothing to clear
    // for it.
    view = finder.findRequiredView(source, R.id.video_overlay, "method 'onVideoPressed'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onVideoPressed();
        }
      }
    );
  }
  /**
   * Nulls the twenty-four fields that inject assigned, so the fragment stops referencing views of
   * a destroyed layout. The click listeners stay on the views themselves and are not removed here.
   */
  public static void reset(VideoFragment target) {
    target.videoView = null;
    target.loadingView = null;
    target.loadingTextView = null;
    target.errorView = null;
    target.panelTop = null;
    target.panelBottom = null;
    target.titleView = null;
    target.timeFromView = null;
    target.timeToView = null;
    target.progressView = null;
    target.playStopImageView = null;
    target.bLive = null;
    target.logoView = null;
    target.rlVideo = null;
    target.ivClose = null;
    target.ivResize = null;
    target.flPlayStop = null;
    target.flLive = null;
    target.rlPlaceHolder = null;
    target.rlFragmentVideo = null;
    target.bDetail = null;
    target.pagerDetail = null;
    target.detailGlass = null;
    target.detailBar = null;
  }
}
