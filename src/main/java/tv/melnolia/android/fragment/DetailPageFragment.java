/*
 * Shows one programme's title, description, duration and progress, built either from a whole EPG
 * list or from a single timeshift or archive item. The factory methods pack that choice into the
 * arguments bundle. onCreateView reads it back after binding views, applies the compact or
 * expanded text style, fills the views through update, and applies the archive and background
 * options. While resumed, the fragment listens to the application's one-minute clock and calls
 * update on each tick.
 */
package tv.melnolia.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import tv.melnolia.android.MyApplication;
import tv.melnolia.android.R;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EPGList;
import tv.melnolia.android.utils.OneMinuteClock;
import tv.melnolia.android.utils.Units;

public class DetailPageFragment extends Fragment implements OneMinuteClock.OneMinuteListener {

    private final static String EPG_ITEM_ARG = "epg_item";
    private final static String IS_DOWN_ARG = "is_down";
    private final static String SHOULD_CHANGE_BACKGROUND = "should_change_background";

    /**
     * The bound views are not private because the view injector assigns them directly from another
     * class.
     */
    @InjectView(R.id.tv_detail_title) public TextView title;
    @InjectView(R.id.tv_detail_text) protected TextView text;
    @InjectView(R.id.tv_detail_time) protected TextView time;
    @InjectView(R.id.detail_progress) protected ProgressBar progressBar;
    @InjectView(R.id.rl_detail) public RelativeLayout rlDetail;
    @InjectView(R.id.rl_detail_main) public RelativeLayout rlDetailMain;

    /**
     * Set from the arguments in onCreateView. update uses its current item only when
     * timeshiftAndArchiveEpg is null.
     */
    public EPGList epgList;
    public EPGItem timeshiftAndArchiveEpg;
    private boolean isDown;
    private boolean shouldChangeBackground;
    private boolean isArchive;
    private final static String EPG_ARCHIVE_ITEM_ARG = "epg_archive_item";
    private final static String IS_ARCHIVE_ARG = "is_archive";


    /**
     * Use this factory method to create a new instance
     *
     * @param epgList epgList for this fragemnt appear
     * @param isDown mode isDown or not
     * @return A new instance of fragment DetailPageFragment.
     */
    public static DetailPageFragment newInstance(EPGList epgList, boolean isDown, boolean shouldChangeBackground) {
        DetailPageFragment fragment = new DetailPageFragment();
        Bundle args = new Bundle();
        // No archive item is stored, so update falls back to the list's current item.
        args.putParcelable(EPG_ITEM_ARG, epgList);
        args.putBoolean(IS_DOWN_ARG, isDown);
        args.putBoolean(SHOULD_CHANGE_BACKGROUND, shouldChangeBackground);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance.
     *
     * @param epgItem epg item for this fragemnt appear
     * @param isDown mode isDown or not
     * @return A new instance of fragment DetailPageFragment.
     */
    public static DetailPageFragment newInstanceTimeshift(EPGItem epgItem, boolean isDown) {
        // Unlike newInstanceArchive, IS_ARCHIVE_ARG is left out, so it reads as false and the
        // progress bar stays visible.
        DetailPageFragment fragment = new DetailPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(EPG_ARCHIVE_ITEM_ARG, epgItem);
        args.putBoolean(IS_DOWN_ARG, isDown);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance.
     *
     * @param epgItem epg item for this fragemnt appear
     * @param isDown mode isDown or not
     * @return A new instance of fragment DetailPageFragment.
     */
    public static DetailPageFragment newInstanceArchive(EPGItem epgItem, boolean isDown) {
        DetailPageFragment fragment = new DetailPageFragment();
        Bundle args = new Bundle();
        args.putParcelable(EPG_ARCHIVE_ITEM_ARG, epgItem);
        args.putBoolean(IS_DOWN_ARG, isDown);
        // This flag is the only difference from newInstanceTimeshift, and onCreateView hides the
        // progress bar when it is set.
        args.putBoolean(IS_ARCHIVE_ARG, true);
        fragment.setArguments(args);
        return fragment;
    }

    public DetailPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_detail,
                container, false);
        ButterKnife.inject(this, view);

        // Arguments are read only after ButterKnife.inject, since setUp, setDown and update below
        // write to the bound views. A missing key reads as null or false.
        epgList = getArguments().getParcelable(EPG_ITEM_ARG);
        isDown = getArguments().getBoolean(IS_DOWN_ARG);
        isArchive = getArguments().getBoolean(IS_ARCHIVE_ARG, false);
        shouldChangeBackground = getArguments().getBoolean(SHOULD_CHANGE_BACKGROUND, false);
        timeshiftAndArchiveEpg = getArguments().getParcelable(EPG_ARCHIVE_ITEM_ARG);

        // The text style is set before update, so the first filled text already uses the chosen
        // line limit and size.
        if(isDown)  {setDown();}
        else {setUp();}

        update();
        if(isArchive) {progressBar.setVisibility(View.GONE);}
        // Only a true flag changes the background; otherwise the layout's own background is kept.
        if(shouldChangeBackground) { setBackground(shouldChangeBackground);}
        return view;
    }

    public void setBackground(boolean shouldBeDifferentThanNormal) {
        if(shouldBeDifferentThanNormal){
            rlDetailMain.setBackgroundColor(getResources().getColor(R.color.background_detail));
        } else {
            rlDetailMain.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Compact style: the description is cut to one line at 16 dip.
     */
    public void setUp() {
        text.setMaxLines(1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        isDown=false;
    }

    /**
     * Expanded style: no line limit and smaller 14 dip text.
     */
    public void setDown(){
        text.setMaxLines(Integer.MAX_VALUE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        isDown=true;
    }

    /**
     * Picks the single archive or timeshift item first and the list's current item second. With
     * neither, all texts are blanked and progress is set to 0. The second description line is
     * added only when description2 is not empty, but the newline between them is appended either
     * way.
     */
    private void update() {
        EPGItem epgItem = null;
        if(timeshiftAndArchiveEpg != null){
            epgItem = timeshiftAndArchiveEpg;
        } else if(epgList != null){
            epgItem = epgList.getCurrent();
        }

        if(epgItem != null) {
            title.setText(epgItem.title);
            String description = epgItem.description + "\n" + (TextUtils.isEmpty(epgItem.description2) ? "" : epgItem.description2);
            text.setText(description);
            time.setText(epgItem.getDuration());
            progressBar.setProgress(epgItem.getProgress());
        }
        else {
            title.setText("");
            text.setText("");
            time.setText("");
            progressBar.setProgress(0);
        }
    }

    /**
     * Measures the title at most the pager width less Units.toPx(80) wide with free height, then
     * adds Units.toPx(116) to its measured height. For example, a title measuring 48 px with
     * Units.toPx(116) of 232 gives 280. The title must already be bound, so this only works after
     * onCreateView.
     */
    public int getPagerYDiff(int fViewPagerWidth) {
        final int widthSpec = MeasureSpec.makeMeasureSpec(fViewPagerWidth -
                Units.toPx(80), MeasureSpec.AT_MOST);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        title.measure(widthSpec, heightSpec);
        final int titleHeight = title.getMeasuredHeight();

        return (titleHeight +
                Units.toPx(116));
    }


    /*** Timer ***/
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means clock ticks refresh the views only while
        // the fragment is resumed.
        MyApplication.getInstance().getOneMinuteClock().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.getInstance().getOneMinuteClock().removeListener(this);
    }

    @Override
    public void onOneMinutePassed() {
        // Refills all views from the stored arguments once a minute.
        update();
    }
    /*** ~ Timer ***/
}
