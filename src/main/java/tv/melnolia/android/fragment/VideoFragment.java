/*
 * Drives the video player screen: it inflates and binds the layout, builds a VideoManager around
 * the VideoView and a DetailManager around the detail pager, and answers callbacks from those
 * managers, the OSD manager and a one-minute clock. Playback runs in one of three modes held in
 * playingType: live via play, timeshift via playTimeShift and archive via playArchive. updateOSD
 * and the seek bar handlers read that mode together with epgList, channel and
 * timeshiftAndArchiveEPG to decide what to show and how a drag seeks. The host activity must
 * implement VideoFragmentListener. Lifecycle order matters: listener is set in onAttach, the
 * managers in onCreateView, osdManager in onActivityCreated, and the system bar paddings once the
 * top panel is laid out.
 */
package tv.melnolia.android.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.List;

import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EPGList;
import tv.melnolia.android.utils.DetailManager;
import tv.melnolia.android.utils.OSDManager;
import tv.melnolia.android.utils.OneMinuteClock;
import tv.melnolia.android.utils.TintManager;
import tv.melnolia.android.utils.VideoManager;
import tv.melnolia.android.view.MyViewPager;

public class VideoFragment extends BaseFragment implements OSDManager.OSDListener, VideoManager.VideoListener,
        DetailManager.DetailListener, OneMinuteClock.OneMinuteListener {

    private static final String TAG = "VideoFragment";

    /**
     * View states for setState: loading shows the loading panel, error shows the error text, and
     * playing hides both.
     */
    private static final int LOADING_STATE = 1;
    private static final int ERROR_STATE = 2;
    private static final int PLAYING_STATE = 3;

    /**
     * Playback mode held in playingType, set by play, playTimeShift and playArchive respectively.
     * It is compared throughout to pick the OSD content, the seek behaviour and the button states.
     */
    private static final int PLAYING_TYPE_LIVE = 0;
    private static final int PLAYING_TYPE_TIMESHIFT = 1;
    private static final int PLAYING_TYPE_ARCHIVE = 3;

    /**
     * Timeshift is offered only above API level 17 (JELLY_BEAN_MR1). It gates the live button,
     * touches on the seek bar and the switch to timeshift when live playback is paused.
     */
    private static final boolean TIMESHIFT_AVAILABLE = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * System bar padding currently applied to the OSD panels. All three are null until
     * initNavigationAndStatusBar first runs, and afterwards hold the state it left behind, so
     * later calls add only the difference. The bottom value holds pixels; the other two record
     * whether that padding is present.
     */
    private Integer navigationBarPaddingAtBottom = null;
    private Boolean navigationBarPaddingAtRight = null;
    private Boolean statusBarPaddingAtTop = null;

    /**
     * Index of the playing channel in channelList, read back when replaying live from the seek
     * bar, the live button or an expired pause.
     */
    public int position;

    private int playingType;
    EPGList epgList;
    Channel channel;
    /**
     * Programme shown in timeshift and archive modes. play clears it, and the seek bar fills it
     * from the current programme when first needed.
     */
    private EPGItem timeshiftAndArchiveEPG;

    /**
     * True while the VideoView carries the solid background set before playback starts. It lets
     * hideVideoSolidOverlay act only on the first position update.
     */
    private boolean videoSolidOverlayShown = false;

    SystemBarTintManager tintManager;

    @InjectView(R.id.surface_video)
    VideoView videoView;

    @InjectView(R.id.loading)
    LinearLayout loadingView;

    @InjectView(R.id.loading_msg)
    TextView loadingTextView;

    @InjectView(R.id.error)
    TextView errorView;

    @InjectView(R.id.panel_top)
    View panelTop;

    @InjectView(R.id.panel_bottom)
    View panelBottom;

    @InjectView(R.id.title)
    TextView titleView;

    @InjectView(R.id.time_from)
    TextView timeFromView;

    @InjectView(R.id.time_to)
    TextView timeToView;

    @InjectView(R.id.progress)
    SeekBar progressView;

    @InjectView(R.id.play_stop_button)
    ImageView playStopImageView;

    @InjectView(R.id.live_button)
    TextView bLive;

    @InjectView(R.id.channel_logo)
    ImageView logoView;

    @InjectView(R.id.rl_video)
    protected RelativeLayout rlVideo;
    @InjectView(R.id.iv_video_close)
    protected ImageView ivClose;
    @InjectView(R.id.iv_video_resize)
    protected ImageView ivResize;
    @InjectView(R.id.play_stop_button_area)
    protected FrameLayout flPlayStop;
    @InjectView(R.id.live_button_area)
    protected FrameLayout flLive;
    @InjectView(R.id.rl_place_holder)
    protected RelativeLayout rlPlaceHolder;
    @InjectView(R.id.rl_fragment_video)
    protected RelativeLayout rlFragmentVideo;
    @InjectView(R.id.btn_detail)
    ImageButton bDetail;
    @InjectView(R.id.detail_pager)
    public MyViewPager pagerDetail;
    @InjectView(R.id.rl_detail_glass)
    RelativeLayout detailGlass;
    @InjectView(R.id.rl_detail_bar)
    View detailBar;

    private VideoManager videoManager;
    public DetailManager detailManager;

    private OSDManager osdManager;

    private VideoFragmentListener listener;

    private List<EPGItem> listEPG;
    private List<Channel> channelList;

    private int orientation;

    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records the pager's initial vertical translation from the layout. detailManager already
        // exists because onCreateView has returned before this runs.
        detailManager.setyTopDown(pagerDetail.getTranslationY());
    }

    /**
     * Fills the title, progress, times and logo from the programme that matches playingType: the
     * current EPG entry for live, timeshiftAndArchiveEPG otherwise. A mode whose programme is null
     * leaves the views as they are, except live without an EPG list, which blanks them.
     */
    private void updateOSD() {
        if (playingType == PLAYING_TYPE_LIVE) {
            if (epgList != null) {
                EPGItem epg = epgList.getCurrent();
                if (epg != null) {
                    titleView.setText(epg.title);
                    progressView.setProgress(epg.getProgress());
                    progressView.setSecondaryProgress(epg.getProgress());
                    timeFromView.setText(epg.getFrom());
                    timeToView.setText(epg.getTo());
                    getAQ().id(logoView).image(channel.logo, true, true);
                }
            } else {
                Log.d("Updating OSD", "Updating osd with no epg info");
                titleView.setText("");
                progressView.setSecondaryProgress(0);
                progressView.setProgress(0);
                timeFromView.setText("");
                timeToView.setText("");
                if (channel != null) {
                    getAQ().id(logoView).image(channel.logo, true, true);
                }
            }
        } else if (playingType == PLAYING_TYPE_TIMESHIFT) {
            if (timeshiftAndArchiveEPG != null) {
                titleView.setText(timeshiftAndArchiveEPG.title);
                progressView.setSecondaryProgress(timeshiftAndArchiveEPG.getProgress());
                timeFromView.setText(timeshiftAndArchiveEPG.getFrom());
                timeToView.setText(timeshiftAndArchiveEPG.getTo());
                getAQ().id(logoView).image(channel.logo, true, true);
            }
        } else if (playingType == PLAYING_TYPE_ARCHIVE) {
            if (timeshiftAndArchiveEPG != null) {
                Log.d("aktualizuju osd", "archiv!!!!!!!!!!!!!!!!!!!!!");
                titleView.setText(timeshiftAndArchiveEPG.title);
                progressView.setSecondaryProgress(0);
                updateArchiveTimeFrom();
                // Archive shows the total programme length on the right. For 5,400,000 ms the
                // minutes are 90 % 60 = 30 and the hours 1, giving "1:30". Minutes under 10 are
                // padded, so 3,900,000 ms gives "1:05".
                int duration = (int) (timeshiftAndArchiveEPG.getToMillis() - timeshiftAndArchiveEPG.getFromMillis());
                int durationMin = (duration / 60000) % 60;
                int durationHour = duration / 3600000;
                timeToView.setText(durationHour + ":" + (durationMin < 10 ? "0" : "") + durationMin);
                getAQ().id(logoView).image(channel.logo, true, true);
            } else {
                Log.d("aktualizuju osd", "archiv je null :/ !!!!!!!!!!!!!!!!!!!!!");
            }
        }
    }

    /**
     * Brings the placeholder to the front when nothing is playing, so a tablet turned to landscape
     * shows it instead of an idle player.
     */
    public void tabletSwitchedToLandScape() {
        if (!videoManager.isStarted()) {
            showPlaceHolder();
        }
    }

    /**
     * Placeholder and player container are toggled as a pair. INVISIBLE keeps both in the layout,
     * so the surrounding sizes do not change.
     */
    public void showPlaceHolder() {
        rlPlaceHolder.setVisibility(View.VISIBLE);
        rlFragmentVideo.setVisibility(View.INVISIBLE);
    }

    public void hidePlaceHolder() {
        rlPlaceHolder.setVisibility(View.INVISIBLE);
        rlFragmentVideo.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the lists that play and playChannelOnPosition index into, and pushes them to the
     * detail adapter.
     */
    public void setEPGandChannel(List<EPGItem> epg, List<Channel> chan) {
        this.listEPG = epg;
        this.channelList = chan;
        detailManager.adapterSwapItems(channelList, listEPG);
        detailManager.notifyAdapterDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        // Must precede every view access below, because the managers are built around the injected
        // views.
        ButterKnife.inject(this, view);

        // Runs initNavigationAndStatusBar once, after the top panel's first layout gives it a
        // measured height, then removes itself. removeGlobalOnLayoutListener is the method name
        // below API 16 (JELLY_BEAN), hence the version split.
        panelTop.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        initNavigationAndStatusBar();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            panelTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            panelTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        orientation = getResources().getConfiguration().orientation;

        // listener is dereferenced from here on, so onAttach must have run. The detail manager
        // gets the host's current archive, tablet, fullscreen and orientation state before the
        // first layout pass.
        videoManager = new VideoManager(videoView);
        videoManager.setVideoListener(this);
        detailManager = new DetailManager(pagerDetail, detailGlass, bDetail, detailBar, this);
        detailManager.setDetailListener(this);
        detailManager.setArchiveMode(listener.isArchiveMode());
        detailManager.setIsTablet(listener.isTablet());
        detailManager.setIsInFullscreen(listener.isInFullScreen());
        detailManager.setOrientation(orientation);

        // Starts with the solid background, which the first position update removes.
        showVideoSolidOverlay();
        updateVideoParams();
        updatePaddings();

        // Tablet landscape outside archive mode shows the resize button and the tablet landscape
        // detail. The placeholder covers the player only when not fullscreen and nothing is
        // playing.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && listener.isTablet() && !listener.isArchiveMode()) {
            if (!listener.isInFullScreen() && !videoManager.isStarted()) {
                showPlaceHolder();
            }
            ivResize.setVisibility(View.VISIBLE);
            detailManager.goToTabletLandscape();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops video work before ButterKnife.reset nulls the view fields. setState and animOSD
        // check for nulled views.
        videoManager.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // osdManager is first assigned here, so initNavigationAndStatusBar and the OSD callbacks
        // depend on this having run.
        osdManager = listener.getOSDManager();
        osdManager.setOSDListener(this);

        progressView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // In archive mode the left time follows the thumb while dragging; other modes
                // react only on release.
                if (playingType == PLAYING_TYPE_ARCHIVE) {
                    updateArchiveTimeFrom();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the OSD visible while the user drags; autohide comes back on release.
                osdManager.setAutohide(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (playingType == PLAYING_TYPE_ARCHIVE) {
                    // Archive seeks by the thumb's share of the programme length: 3,600,000 ms at
                    // progress 50 of max 100 seeks to 1,800,000.
                    int seekTo = (int) ((timeshiftAndArchiveEPG.getToMillis() - timeshiftAndArchiveEPG.getFromMillis())
                            * ((float) seekBar.getProgress() / seekBar.getMax()));
                    videoManager.seekTo(seekTo);
                } else if (epgList == null) {
                    seekBar.setProgress(0);
                } else {
                    if (epgList != null && timeshiftAndArchiveEPG == null) {
                        timeshiftAndArchiveEPG = epgList.getCurrent();
                    }
                    // A drag beyond the programme's current progress: timeshift goes back to live
                    // playback, while live snaps the thumb back to that progress.
                    if (timeshiftAndArchiveEPG != null && (timeshiftAndArchiveEPG.getProgress() < seekBar.getProgress())) {
                        if(playingType == PLAYING_TYPE_TIMESHIFT) {
                            play(channelList.get(position), epgList, position, true);
                        } else {
                            seekBar.setProgress(timeshiftAndArchiveEPG.getProgress());
                        }
                    } else {
                        if (epgList != null) {
                            EPGItem epgItem = epgList.getCurrent();
                            if (epgItem != null) {
                                // Maps the bar to seconds from the programme start. Timeshift
                                // seeks within its stream (times 1000), while live opens a
                                // timeshift stream at that offset and plays it.
                                long timestamp = calculateTimestampFromProgress(epgItem.start, epgItem.end,
                                        seekBar.getProgress());
                                if (playingType == PLAYING_TYPE_TIMESHIFT) {
                                    videoManager.seekTo((int) (timestamp * 1000));
                                } else {
                                    playTimeShift(timestamp, epgList.getCurrent(), true);
                                }
                            }
                        }
                    }
                }
                osdManager.setAutohide(true);
            }
        });

        // Returning true consumes the touch, so the bar cannot be dragged. Seeking is allowed only
        // on a recording channel, and on live only when timeshift is available.
        progressView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (channel != null && channel.recording && (TIMESHIFT_AVAILABLE || playingType != PLAYING_TYPE_LIVE)) {
                    return false;
                }
                return true;
            }
        });

        // onVideoStartedStateChanged switches this icon later to match the started state.
        playStopImageView.setImageResource(R.drawable.pause);
    }

    /**
     * Starts live playback of chan. It resets timeshift state, marks the live button active but
     * not clickable, syncs the pager or the host list depending on which one triggered the call,
     * and points the video at channel.url. isFromPager true means the pager already shows the
     * position, so only the host list item is checked.
     */
    public void play(Channel chan, EPGList list, int position, boolean isFromPager) {
        detailManager.adapterSwapItems(channelList, listEPG);
        detailManager.notifyAdapterDataSetChanged();
        this.epgList = list;
        this.channel = chan;
        this.position = position;
        timeshiftAndArchiveEPG = null;
        bLive.setTextColor(getResources().getColor(R.color.background_active));
        detailGlass.setEnabled(!listener.isArchiveMode());
        flLive.setClickable(false);
        detailManager.setTimeshiftMode(false);

        if (listener.isTablet()) {
            hidePlaceHolder();
        }

        if (!isFromPager) {
            pagerDetail.setCurrentItem(position);
        } else {
            listener.setItemChecked(position, true);
        }

        // When nothing was playing yet and not in archive mode, the detail closes on phones and on
        // fullscreen tablets; a non-fullscreen tablet keeps it open.
        if (!videoManager.isStarted()) {
            if (!listener.isArchiveMode()) {
                if (!listener.isTablet() || (listener.isTablet() && listener.isInFullScreen())) {
                    detailManager.closeDetail();
                }
            }
        }

        playingType = PLAYING_TYPE_LIVE;
        // The live area is enabled only where timeshift is possible, and stays unclickable until
        // playTimeShift.
        flLive.setEnabled(chan.recording && TIMESHIFT_AVAILABLE);
        videoManager.setVideoUri(channel.url);
        showVideoSolidOverlay();
        videoManager.startVideo();
        updateOSD();

        // Archive mode shows the current programme in the detail and listens to the minute clock
        // to refresh the OSD and the detail list.
        if (listener.isArchiveMode()) {
            detailManager.setArchiveMode(true);
            detailManager.setTimeshiftAndArchiveEpg(epgList.getCurrent());
            detailManager.showDetail();
            MyApplication.getInstance().getOneMinuteClock().addListener(this);
        }
    }

    /**
     * Works out which system bar paddings the OSD panels should have for the current device, mode
     * and orientation, then shifts padding and height by the difference from what was applied
     * last. Tablets outside archive mode get top and bottom padding only in fullscreen landscape;
     * other cases get it in any landscape. Right padding applies whenever the navigation bar is
     * not at the bottom. Below API 16 nothing changes.
     */
    private void initNavigationAndStatusBar() {
        TintManager.SystemBarConfig config = osdManager.getTintManager().getConfig();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            boolean shouldBeStatusBarPaddingAtTop;
            boolean shouldBeNavigationBarPaddingAtBottom;
            boolean shouldBeNavigationBarPaddingAtRight;

            if (listener.isTablet() && !listener.isArchiveMode()) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && listener.isInFullScreen()) {
                    shouldBeStatusBarPaddingAtTop = true;
                } else {
                    shouldBeStatusBarPaddingAtTop = false;
                }

                if (config.isNavigationAtBottom() && orientation == Configuration.ORIENTATION_LANDSCAPE && listener.isInFullScreen()) {
                    shouldBeNavigationBarPaddingAtBottom = true;
                } else {
                    shouldBeNavigationBarPaddingAtBottom = false;
                }

                if (!config.isNavigationAtBottom()) {
                    shouldBeNavigationBarPaddingAtRight = true;
                } else {
                    shouldBeNavigationBarPaddingAtRight = false;
                }
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    shouldBeStatusBarPaddingAtTop = true;
                } else {
                    shouldBeStatusBarPaddingAtTop = false;
                }

                if (config.isNavigationAtBottom() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    shouldBeNavigationBarPaddingAtBottom = true;
                } else {
                    shouldBeNavigationBarPaddingAtBottom = false;
                }

                if (!config.isNavigationAtBottom()) {
                    shouldBeNavigationBarPaddingAtRight = true;
                } else {
                    shouldBeNavigationBarPaddingAtRight = false;
                }
            }

            int diffPaddingTop = 0;
            int diffPaddingBottom = 0;
            int diffPaddingRight = 0;

            // First run: nothing is applied yet, so each wanted padding is added at full size.
            if (statusBarPaddingAtTop == null && navigationBarPaddingAtBottom == null && navigationBarPaddingAtRight == null) {
                if (shouldBeStatusBarPaddingAtTop) {
                    diffPaddingTop = config.getStatusBarHeight();
                }
                if (shouldBeNavigationBarPaddingAtRight) {
                    diffPaddingRight = config.getNavigationBarWidth();
                }
                if (shouldBeNavigationBarPaddingAtBottom) {
                    diffPaddingBottom = config.getNavigationBarHeight();
                }
            } else {
                if (statusBarPaddingAtTop && !shouldBeStatusBarPaddingAtTop) {
                    diffPaddingTop = -config.getStatusBarHeight();
                }
                if (!statusBarPaddingAtTop && shouldBeStatusBarPaddingAtTop) {
                    diffPaddingTop = config.getStatusBarHeight();
                }
                if (navigationBarPaddingAtBottom > 0 && !shouldBeNavigationBarPaddingAtBottom) {
                    diffPaddingBottom = -navigationBarPaddingAtBottom;
                }
                // If the bar size changed while the padding stays, only the size change is
                // applied.
                if (navigationBarPaddingAtBottom > 0 && shouldBeNavigationBarPaddingAtBottom) {
                    diffPaddingBottom = config.getNavigationBarHeight() - navigationBarPaddingAtBottom;
                }
                if (navigationBarPaddingAtBottom == 0 && shouldBeNavigationBarPaddingAtBottom) {
                    diffPaddingBottom = config.getNavigationBarHeight();
                }

                if (navigationBarPaddingAtRight && !shouldBeNavigationBarPaddingAtRight) {
                    diffPaddingRight = -config.getNavigationBarWidth();
                }
                if (!navigationBarPaddingAtRight && shouldBeNavigationBarPaddingAtRight) {
                    diffPaddingRight = config.getNavigationBarWidth();
                }
            }

            // Padding and height move by the same amount, so the panel content keeps its size
            // while the bar area grows or shrinks.
            updateTopBarPadding(diffPaddingTop, diffPaddingRight);
            updateTopBarHeight(diffPaddingTop);
            updateBottomBarHeight(diffPaddingBottom);
            updateBottomBarPadding(diffPaddingBottom, diffPaddingRight);

            statusBarPaddingAtTop = shouldBeStatusBarPaddingAtTop;
            // Bottom keeps the accumulated pixels so a later run can remove exactly what was
            // added.
            navigationBarPaddingAtBottom = (navigationBarPaddingAtBottom != null ? navigationBarPaddingAtBottom + diffPaddingBottom : diffPaddingBottom);
            navigationBarPaddingAtRight = shouldBeNavigationBarPaddingAtRight;
        }
    }

    private void updateTopBarPadding(int diffPaddingTop, int diffPaddingRight) {
        panelTop.setPadding(panelTop.getPaddingLeft(), panelTop.getPaddingTop() + diffPaddingTop,
                panelTop.getPaddingRight() + diffPaddingRight, panelTop.getPaddingBottom());
    }

    private void updateTopBarHeight(int diffHeight) {
        // Uses the measured height, so the panel must already be laid out; the global layout
        // listener provides that on the first call.
        int height = diffHeight + panelTop.getHeight();
        ViewGroup.LayoutParams layoutParams = panelTop.getLayoutParams();
        layoutParams.height = height;
        panelTop.setLayoutParams(layoutParams);
    }

    private void updateBottomBarPadding(int diffBottom, int diffRight) {
        panelBottom.setPadding(panelBottom.getPaddingLeft(), panelBottom.getPaddingTop(),
                panelBottom.getPaddingRight() + diffRight, panelBottom.getPaddingBottom() + diffBottom);
    }

    private void updateBottomBarHeight(int heightDiff) {
        int height = heightDiff + panelBottom.getHeight();
        ViewGroup.LayoutParams layoutParams = panelBottom.getLayoutParams();
        layoutParams.height = height;
        panelBottom.setLayoutParams(layoutParams);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a readable message when the host activity does not
            // implement the listener.
            listener = (VideoFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement VideoFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribes from the minute clock while in the background; onResume subscribes again.
        videoManager.onPause();
        MyApplication.getInstance().getOneMinuteClock().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In archive mode, a pause that lasted too long closes the player instead of resuming.
        if (videoManager.isPauseExpired() && listener.isArchiveMode()) {
            clickClose();
        } else {
            videoManager.onResume();
            MyApplication.getInstance().getOneMinuteClock().addListener(this);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is stored before updateVideoParams and initNavigationAndStatusBar, which
        // both branch on it.
        orientation = newConfig.orientation;
        updateVideoParams();
        initNavigationAndStatusBar();
        if (!videoManager.isStarted() && listener.isTablet()) {
            showPlaceHolder();
        }
        if (listener.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE && !listener.isArchiveMode()) {
            ivResize.setVisibility(View.VISIBLE);
        } else {
            ivResize.setVisibility(View.INVISIBLE);
        }
        detailManager.onConfigurationChanged(newConfig);
        updatePaddings();
    }

    private void updatePaddings() {
        // Reads through listener rather than the osdManager field because onCreateView calls this
        // before onActivityCreated assigns that field. Padding goes to the side where the
        // navigation bar sits, and the other of the two sides is set to 0.
        TintManager.SystemBarConfig config = listener.getOSDManager().getTintManager().getConfig();

        if (config.hasNavigtionBar()) {
            if (config.isNavigationAtBottom()) {
                pagerDetail.setPadding(pagerDetail.getPaddingLeft(), pagerDetail.getPaddingTop(),
                        0, config.getNavigationBarHeight());
            } else {
                pagerDetail.setPadding(pagerDetail.getPaddingLeft(), pagerDetail.getPaddingTop(),
                        config.getNavigationBarWidth(), 0);
            }
        }
    }

    /**
     * Swaps the resize icon, then recomputes the video size and bar paddings for the new
     * fullscreen state.
     */
    public void setInFullScreen(boolean isInFullScreen) {
        if (isInFullScreen) {
            ivResize.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_return_from_full_screen));
        } else {
            ivResize.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_full_screen));
        }
        updateVideoParams();
        initNavigationAndStatusBar();
    }

    /**
     * Sizes the video container. Portrait is full width at 16:9, e.g. width 1080 gives height
     * (1080 / 16) * 9 = 603 after integer division. A non-fullscreen tablet in landscape outside
     * archive mode uses 60% of the width, e.g. 2560 gives 1536 by 864. Any other landscape fills
     * the screen.
     */
    public void updateVideoParams() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setViewHeight(rlVideo, (listener.getScreenWidth() / 16) * 9);
            setViewWidth(rlVideo, listener.getScreenWidth());
            detailManager.updatePagerParams();
        } else {
            if (listener.isTablet() && !listener.isInFullScreen() && !listener.isArchiveMode()) {
                setViewHeight(rlVideo, ((int) (listener.getScreenWidth() * 0.6) / 16) * 9);
                setViewWidth(rlVideo, (int) (listener.getScreenWidth() * 0.6));
            } else {
                setViewHeight(rlVideo, listener.getScreenHeight());
                setViewWidth(rlVideo, listener.getScreenWidth());
            }
        }
    }

    @OnClick(R.id.iv_video_close)
    public void clickClose() {
        if (listener.isTablet() && listener.isInFullScreen()) {
            listener.clickResize();
        }
        if (!listener.isArchiveMode()) {
            detailManager.closeDetail();
        }
        if (listener.isTablet() && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showPlaceHolder();
        }
        listener.hideVideo();
        videoManager.stopVideo();
    }

    public void stopVideo() {
        videoManager.stopVideo();
    }

    @OnClick(R.id.iv_video_resize)
    public void clickResize() {
        listener.clickResize();
    }

    @OnClick(R.id.rl_detail_glass)
    public void clickDetail() {
        detailManager.clickDetailGlass();
    }

    private void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    @Override
    public int getChannelPosition() {
        return position;
    }

    @Override
    public void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
    }

    @Override
    public int getScreenWidth() {
        return listener.getScreenWidth();
    }

    /**
     * Plays the chosen channel; isFromPager true keeps the pager where it is and only checks the
     * host list item.
     */
    @Override
    public void playChannelOnPosition(int position, EPGList epg) {
        play(channelList.get(position), epg, position, true);
    }

    @Override
    public void moveChannelDown() {
        listener.moveChannelDown();
    }

    @Override
    public void moveChannelMiddle() {
        listener.moveChannelMiddle();
    }

    /**
     * Contract the host activity must fulfil; onAttach rejects any activity that does not
     * implement it.
     */
    public interface VideoFragmentListener {
        OSDManager getOSDManager();

        void requestOrientation(int requestedOrientation);

        void hideVideo();

        boolean isTablet();

        boolean isInFullScreen();

        boolean isArchiveMode();

        int getScreenWidth();

        int getScreenHeight();

        void clickResize();

        void moveChannelDown();

        void moveChannelMiddle();

        void setItemChecked(int itemPosition, boolean checked);
    }

    /**
     * Fades both OSD panels together to toAlpha over 200 ms, and does nothing once reset has
     * cleared the views.
     */
    private void animOSD(final float toAlpha) {
        if (panelTop != null && panelBottom != null) {
            ObjectAnimator topAnim;
            ObjectAnimator bottomAnim;
            topAnim = ObjectAnimator.ofFloat(panelTop, "alpha", toAlpha);
            bottomAnim = ObjectAnimator.ofFloat(panelBottom, "alpha", toAlpha);
            AnimatorSet animXY = new AnimatorSet();
            animXY.playTogether(topAnim, bottomAnim);
            animXY.setDuration(200);
            animXY.setInterpolator(new LinearInterpolator());
            animXY.start();
        }
    }

    @OnClick(R.id.video_overlay)
    protected void onVideoPressed() {
        osdManager.onVideoPressed();
    }

    @OnClick(R.id.play_stop_button_area)
    protected void onPlayStopPressed() {
        // Live playback without EPG data ignores the button; otherwise it toggles between start
        // and pause.
        if (playingType != PLAYING_TYPE_LIVE || epgList != null) {
            if (!videoManager.isStarted()) {
                videoManager.startVideo();
            } else {
                videoManager.pauseVideo();
            }
        }
    }

    /**
     * Switches to archive mode. It hides the live button and builds an archive playlist URL from
     * the start and stop values and the channel's vodId. Playback starts only if startPlaying is
     * true; the detail is shown and the minute clock subscribed either way.
     */
    public void playArchive(long start, long stop, Channel chan, EPGItem epg, boolean startPlaying) {
        playingType = PLAYING_TYPE_ARCHIVE;
        detailGlass.setEnabled(!listener.isArchiveMode());
        bLive.setVisibility(View.INVISIBLE);
        flLive.setEnabled(false);
        timeshiftAndArchiveEPG = epg;
        detailManager.setTimeshiftAndArchiveEpg(timeshiftAndArchiveEPG);
        channel = chan;
        String url = channel.archiveUrl + "/pvr.m3u8?start=" + start + "&stop=" + stop + "&channel=" + channel.vodId;
        videoManager.setVideoUri(url);
        if (startPlaying) {
            videoManager.startVideo();
        }
        detailManager.showDetail();
        updateOSD();
        MyApplication.getInstance().getOneMinuteClock().addListener(this);
    }

    /**
     * Switches to timeshift. The live button turns white and clickable, and the stream URL is
     * built from the channel's vodId and the programme start. position is in seconds from that
     * start and is turned into the seekTo argument by multiplying by 1000. With startPlaying false
     * the stream is left paused.
     */
    public void playTimeShift(long position, EPGItem epg, boolean startPlaying) {
        playingType = PLAYING_TYPE_TIMESHIFT;
        detailGlass.setEnabled(!listener.isArchiveMode());
        bLive.setTextColor(Color.WHITE);
        flLive.setEnabled(true);
        flLive.setClickable(true);
        // The new programme is taken only when EPG data exists; otherwise the previous one stays.
        if (epgList != null) {
            timeshiftAndArchiveEPG = epg;
        }
        detailManager.setTimeshiftAndArchiveEpg(timeshiftAndArchiveEPG);
        if (listener.isArchiveMode()) {
            detailManager.setArchiveMode(true);
        } else {
            detailManager.setTimeshiftMode(true);
        }
        String url = channel.timeShiftUrl + "/hls/" + "live_" + channel.vodId + "_" + epg.start + ".m3u8";
        videoManager.setVideoUri(url);
        videoManager.seekTo((int) position * 1000);
        if (!startPlaying) {
            videoManager.pauseVideo();
        }
    }

    /**
     * Scales the programme length by a progress value of 0 to 100. Start 1000, stop 4600 and
     * progress 25 give 3600 * 0.25 = 900, an offset from start rather than an absolute time.
     */
    private long calculateTimestampFromProgress(long start, long stop, long progress) {
        float length = stop - start;
        return (long) (length * ((float) progress / 100f));
    }

    @OnClick(R.id.live_button_area)
    protected void onLivePressed() {
        // Only acts in timeshift; the live area is disabled before play restarts live playback of
        // channelList at position.
        if (playingType == PLAYING_TYPE_TIMESHIFT) {
            flLive.setEnabled(false);
            play(channelList.get(position), epgList, position, true);
        }
    }

    @Override
    public void hideOSD() {
        Log.w(TAG, "hideOSD");
        animOSD(0.0f);
    }

    @Override
    public void showOSD() {
        Log.w(TAG, "showOSD");
        animOSD(1.0f);
    }

    /**
     * -1 selects the default message for the state.
     */
    private void setState(int state) {
        setState(state, -1);
    }

    private void setState(int state, int msgResource) {
        // loadingView is null once reset has run after onDestroyView; the state change is then
        // dropped.
        if (loadingView != null) {
            switch (state) {
                case LOADING_STATE:
                    loadingView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                    // Only positive ids count as a message resource, so -1 falls back to the
                    // default text.
                    if (msgResource > 0) {
                        loadingTextView.setText(msgResource);
                    } else {
                        loadingTextView.setText(R.string.video_loading);
                    }
                    break;
                case ERROR_STATE:
                    loadingView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                    if (msgResource > 0) {
                        errorView.setText(msgResource);
                    } else {
                        errorView.setText(R.string.video_unknown_error);
                    }
                    break;
                case PLAYING_STATE:
                    loadingView.setVisibility(View.INVISIBLE);
                    errorView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onVideoReady() {

    }

    @Override
    public void onVideoBuffering(int percent) {
        // Below 100% buffered shows loading; a full buffer shows the video and lets the OSD hide
        // again.
        if (percent < 100) {
            setState(LOADING_STATE);
        } else {
            setState(PLAYING_STATE);
            osdManager.setAutohide(true);
        }
    }

    @Override
    public void onVideoStreamEnd() {
    }

    @Override
    public void onVideoError(String msg) {
        setState(ERROR_STATE);
    }

    @Override
    public void onVideoPositionChanged(int currentPosition, int totalDuration) {
        // Progress is playback seconds as a percentage of the programme: 300,000 ms into a 3,600 s
        // programme gives 300 * 100 / 3600 = 8 by integer division. In live mode the bar is left
        // to updateOSD.
        if (playingType == PLAYING_TYPE_TIMESHIFT || playingType == PLAYING_TYPE_ARCHIVE) {
            int position = (currentPosition / 1000);
            int duration = timeshiftAndArchiveEPG.getDurationSeconds();
            progressView.setProgress((position * 100) / duration);
        }
        // Every position update removes the solid background; the flag makes only the first one
        // change the view.
        hideVideoSolidOverlay();
    }

    private void updateArchiveTimeFrom() {
        // The left time in archive mode is the thumb's share of the programme length, formatted
        // like the total in updateOSD; half of 3,600,000 ms gives "0:30".
        float progressPercent = (float) progressView.getProgress() / progressView.getMax();
        int duration = (int) ((timeshiftAndArchiveEPG.getToMillis() - timeshiftAndArchiveEPG.getFromMillis())
                * progressPercent);
        int durationMin = (duration / 60000) % 60;
        int durationHour = duration / 3600000;
        timeFromView.setText(durationHour + ":" + (durationMin < 10 ? "0" : "") + durationMin);
    }

    /**
     * Covers the video area with the normal background colour until hideVideoSolidOverlay clears
     * it.
     */
    private void showVideoSolidOverlay() {
        videoSolidOverlayShown = true;
        videoView.setBackgroundColor(videoView.getResources().getColor(R.color.background_normal));
    }

    private void hideVideoSolidOverlay() {
        if (videoSolidOverlayShown) {
            videoView.setBackgroundColor(Color.TRANSPARENT);
            videoSolidOverlayShown = false;
        }
    }

    @Override
    public void onVideoStartedStateChanged(int state) {
        // The play/pause icon and OSD autohide follow the started state, so a stopped or paused
        // video keeps the OSD on screen.
        if (videoManager.isStarted()) {
            osdManager.setAutohide(true);
            playStopImageView.setImageResource(R.drawable.pause);
        } else {
            osdManager.setAutohide(false);
            playStopImageView.setImageResource(R.drawable.play);
        }
        // A pause during live playback switches to a paused timeshift stream of the current programme
        if (state == VideoManager.PAUSED && playingType == PLAYING_TYPE_LIVE && epgList != null) {
            timeshiftAndArchiveEPG = epgList.getCurrent();
            if (channel.recording && TIMESHIFT_AVAILABLE && timeshiftAndArchiveEPG != null) {
                // Seconds elapsed since the programme began, e.g. 600 if it started ten minutes
                // ago. The timeshift stream opens at that point and stays paused, so resuming
                // continues where live stopped.
                int shiftTo = (int) (System.currentTimeMillis() / 1000 - timeshiftAndArchiveEPG.start);
                playTimeShift(shiftTo, timeshiftAndArchiveEPG, false);
            }
        }
    }

    @Override
    public void onPauseExpired() {
        // When a pause expires, archive mode closes the player and other modes restart live on the
        // same channel.
        if (listener.isArchiveMode()) clickClose();
        else play(channelList.get(position), epgList, position, true);
    }

    @Override
    public void onOneMinutePassed() {
        // Each minute the OSD progress and times and the detail list are refreshed.
        updateOSD();
        detailManager.notifyAdapterDataSetChanged();
    }


}
