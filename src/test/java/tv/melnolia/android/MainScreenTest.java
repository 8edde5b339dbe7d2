/*
 * Drives MainActivity in Robolectric against the per-test backend and checks what the screen
 * shows. Expected titles, times and progress come from onNow, which asks the backend directly, so
 * the assertions follow its live data rather than fixed strings. open stores a paired code before
 * building the activity. openChannelList then waits for bound rows, and watch clicks a row to
 * start playback. The tests then read the VideoView shadow's URI and state, the OSD panels' alpha,
 * and the list's top margin against the detail pager. After each test, leaveScreen pauses, stops
 * and destroys whatever activity is still alive.
 */
package tv.melnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.melnolia.android.TestSupport.idle;
import static tv.melnolia.android.TestSupport.visible;
import static tv.melnolia.android.TestSupport.waitUntil;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.charset.StandardCharsets;

import tv.melnolia.android.activity.EpgActivity;
import tv.melnolia.android.activity.MainActivity;
import tv.melnolia.android.activity.PairingActivity;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Live URI that row 0 (stream id 1) is expected to play; several tests compare against it
     * after switching back from timeshift.
     */
    private static final String LIVE_ONE = "http://localhost:18089/stream/1/live.m3u8";

    /**
     * A fresh backend for each test; tests also rewrite its traffic with relay or take it down
     * with stop and start.
     */
    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    /**
     * Set by open, or directly in the pairing test; leaveScreen uses the pair to tear down the
     * last screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @After
    public void leaveScreen() {
        // The destroyed check skips an activity a test has already destroyed itself, so it is not
        // destroyed a second time.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The pairing code is stored before the activity is built, because without one MainActivity
     * finishes and starts PairingActivity. A null intent is a plain launch; fromGuide supplies an
     * intent that opens archive mode instead.
     */
    private void open(Intent gIntent) {
        MyApplication.getInstance().getConf().setSecurePairingCode(TestSupport.PAIRED_DEVICE);
        controller = Robolectric.buildActivity(MainActivity.class, gIntent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    private void openChannelList() {
        open(null);
        // Waiting for the first row's name, not just for a child, makes sure the rows are bound
        // with guide data before the test reads them.
        waitUntil("the channel rows", () -> visible(list) && list.getChildCount() > 0
                && visible(list.getChildAt(0).findViewById(R.id.channel_name)));
    }

    private View view(int gId) {
        return activity.findViewById(gId);
    }

    private String text(int gId) {
        return ((TextView) view(gId)).getText().toString();
    }

    /** The title on the detail pager's current page. */
    private String detailTitle() {
        // currentPage can return null, and then so does this method; the waitUntil checks call
        // now.title.equals(detailTitle()), so they get false instead of a NullPointerException.
        View page = TestSupport.currentPage((ViewPager) view(R.id.detail_pager));
        return page == null ? null : ((TextView) page.findViewById(R.id.tv_detail_title)).getText().toString();
    }

    private ShadowVideoView video() {
        return shadowOf((VideoView) view(R.id.surface_video));
    }

    /** What the backend says is on now on a channel, asked directly. */
    private EPGItem onNow(long gEpgId) throws Exception {
        // The backend takes seconds, so from and to are both this instant, asking for the single
        // item that covers it. For example, gEpgId 101 sends channels=101, and element 0 of the
        // answer is used.
        long now = System.currentTimeMillis() / 1000;
        String json = backend.get("/py/epg/getdata/?mac=" + TestSupport.PAIRED_DEVICE + "&from=" + now
                + "&to=" + now + "&channels=" + gEpgId + "&v=ma");
        return new Gson().fromJson(json, EPGItem[].class)[0];
    }

    private void watch(int gPosition) {
        // getChildAt(gPosition) treats the adapter position as a child index, which holds only
        // while the list is scrolled to its top. idle(100) then lets the click's posted work run.
        list.performItemClick(list.getChildAt(gPosition), gPosition, list.getAdapter().getItemId(gPosition));
        idle(100);
    }

    private void dragSeekBarTo(int gProgress) {
        SeekBar seekBar = (SeekBar) view(R.id.progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The start and stop tracking calls bracket the change the way a touch drag does;
        // setProgress between them fires onProgressChanged with fromUser false.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(gProgress);
        listener.onStopTrackingTouch(seekBar);
        idle(100);
    }

    private int listTop() {
        // The activity moves the list through its top margin, so this margin is what the layout
        // tests compare.
        return ((ViewGroup.MarginLayoutParams) view(R.id.list_container).getLayoutParams()).topMargin;
    }

    @Test
    public void startShowsChannelRowsWithTheProgrammeNowOnRefreshesThemAndOpensTheGuide() throws Exception {
        openChannelList();
        // The backend serves five channels.
        assertEquals(5, list.getAdapter().getCount());

        View row = list.getChildAt(0);
        // Row 0 is the channel whose guide id is 101.
        EPGItem now = onNow(101);
        TextView name = row.findViewById(R.id.channel_name);
        assertEquals(now.title, name.getText().toString());
        // The duration line is "from - to, description".
        assertEquals(now.getFrom() + " - " + now.getTo() + ", " + now.description,
                ((TextView) row.findViewById(R.id.channel_duration)).getText().toString());
        assertEquals(now.getProgress(), ((ProgressBar) row.findViewById(R.id.channel_progress)).getProgress());
        waitUntil("the logo", () -> ((ImageView) row.findViewById(R.id.channel_logo)).getDrawable() != null);

        // Overwriting the name and idling just over a minute shows that row 0 is rebound on its
        // own; the assertion re-reads child 0, since the row view may have been replaced.
        name.setText("stale");
        idle(61_000);
        assertEquals(now.title, ((TextView) list.getChildAt(0).findViewById(R.id.channel_name)).getText().toString());

        // The action bar opens the guide.
        shadowOf(activity).clickMenuItem(R.id.action_epg);
        // getNextStartedActivity returns the intent the menu item started.
        assertEquals(EpgActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void watchingAChannelPlaysItsStreamWithOsdAndDetailAndTheCheckedRow() throws Exception {
        openChannelList();
        watch(0);

        assertTrue(visible(view(R.id.video_container)));
        assertEquals(LIVE_ONE, video().getVideoURIString());
        // Playback starts at once, not only after the detail pager is filled.
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        EPGItem now = onNow(101);
        assertEquals(now.title, text(R.id.title));
        assertEquals(now.getFrom(), text(R.id.time_from));
        assertEquals(now.getTo(), text(R.id.time_to));
        assertEquals(now.getProgress(), ((SeekBar) view(R.id.progress)).getProgress());
        assertEquals(0, list.getCheckedItemPosition());
        // Polled, not asserted, because the detail page shows up only some time after the click.
        waitUntil("the detail page", () -> now.title.equals(detailTitle()));

        // Swiping the detail pager on plays the neighbour channel once the pager settles; its
        // scroll advances as frames are drawn.
        ViewPager pager = (ViewPager) view(R.id.detail_pager);
        // A smooth scroll with no frames drawn does not move on its own; calling computeScroll on
        // each poll steps the scroller until the pager settles and plays stream 2.
        pager.setCurrentItem(1, true);
        waitUntil("the next channel", () -> {
            pager.computeScroll();
            return "http://localhost:18089/stream/2/live.m3u8".equals(video().getVideoURIString());
        });
        // The checked row follows the pager to position 1.
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void pauseOnARecordingChannelSwitchesToTimeshiftAndLiveGoesBack() throws Exception {
        openChannelList();
        watch(0);
        EPGItem now = onNow(101);

        // Pausing a recording channel swaps to its timeshift playlist, named after the programme's
        // start, and leaves the player paused there.
        view(R.id.play_stop_button_area).performClick();
        assertEquals("http://localhost:18089/timeshift/1/hls/live_501_" + now.start + ".m3u8", video().getVideoURIString());
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());

        view(R.id.play_stop_button_area).performClick();
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());

        // The live button returns to the plain live stream and plays it.
        view(R.id.live_button_area).performClick();
        assertEquals(LIVE_ONE, video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());

        // Dragging back on live plays timeshift at that point of the programme.
        dragSeekBarTo(0);
        assertEquals("http://localhost:18089/timeshift/1/hls/live_501_" + now.start + ".m3u8", video().getVideoURIString());
        // Progress 0 means the start of the programme, so the timeshift stream plays from position
        // 0.
        assertEquals(0, ((VideoView) view(R.id.surface_video)).getCurrentPosition());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
    }

    @Test
    public void detailGlassMovesTheListAndTheOsdHidesOnTapAndAfterSixSeconds() {
        openChannelList();
        watch(0);
        // With a video open and the detail closed, the list sits somewhere below the top; this is
        // the reference margin.
        int middle = listTop();
        assertTrue(middle > 0);

        view(R.id.rl_detail_glass).performClick();
        // The 700 ms idle leaves time for the list's margin to finish moving before it is read.
        idle(700);
        assertTrue(listTop() > middle);
        view(R.id.rl_detail_glass).performClick();
        idle(700);
        assertEquals(middle, listTop());

        // More than six seconds without a touch hides the top panel.
        idle(6_500);
        assertEquals(0f, view(R.id.panel_top).getAlpha(), 0.01f);
        // Taps on the overlay alternate between showing and hiding the panels; the third tap shows
        // them, and the panels hide again after the timeout.
        view(R.id.video_overlay).performClick();
        idle(300);
        assertEquals(1f, view(R.id.panel_top).getAlpha(), 0.01f);
        view(R.id.video_overlay).performClick();
        idle(300);
        assertEquals(0f, view(R.id.panel_bottom).getAlpha(), 0.01f);
        view(R.id.video_overlay).performClick();
        idle(6_500);
        assertEquals(0f, view(R.id.panel_top).getAlpha(), 0.01f);

        // Closing the video stops it, unchecks the row and puts the list back at the top.
        view(R.id.iv_video_close).performClick();
        assertFalse(visible(view(R.id.video_container)));
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
        assertEquals(0, listTop());
    }

    @Test
    public void rotatingToLandscapeShowsTheVideoFullScreenWithTheBarsMeasuredAgain() {
        openChannelList();
        watch(0);
        // In portrait the navigation bar is measured at the bottom of the screen.
        assertTrue(activity.getOSDManager().getTintManager().getConfig().isNavigationAtBottom());

        // "+land" changes only the orientation; the configuration passed on is a copy of the new
        // one.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertFalse(activity.getOSDManager().getTintManager().getConfig().isNavigationAtBottom());
        // In landscape the video takes the full screen size and the detail pager is gone.
        assertEquals(activity.getScreenHeight(), view(R.id.rl_video).getLayoutParams().height);
        assertEquals(activity.getScreenWidth(), view(R.id.rl_video).getLayoutParams().width);
        assertEquals(View.GONE, view(R.id.detail_pager).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletInLandscapeTogglesFullScreenWithTheResizeButton() {
        openChannelList();
        assertTrue(visible(view(R.id.rl_place_holder)));
        watch(0);
        View rlVideo = view(R.id.rl_video);
        int screenWidth = activity.getScreenWidth();
        // The video gets 60 % of the tablet's width, truncated by the int cast: a width of 1279
        // gives 767.
        assertEquals((int) (screenWidth * 0.6), rlVideo.getLayoutParams().width);
        assertTrue(visible(view(R.id.iv_video_resize)));

        // The resize button toggles full screen, where the video takes the whole width, and the
        // second click restores 60 %.
        view(R.id.iv_video_resize).performClick();
        assertTrue(activity.isInFullScreen());
        assertEquals(screenWidth, rlVideo.getLayoutParams().width);

        view(R.id.iv_video_resize).performClick();
        assertFalse(activity.isInFullScreen());
        assertEquals((int) (screenWidth * 0.6), rlVideo.getLayoutParams().width);
    }

    /** Where the list starts when the detail is closed: under the video and the detail bar. */
    private int underTheBar() {
        // Layout height of the video area plus the detail bar, in pixels.
        return view(R.id.rl_video).getLayoutParams().height
                + activity.getResources().getDimensionPixelSize(R.dimen.detail_bar_height);
    }

    private float pagerBottom() {
        View pager = view(R.id.detail_pager);
        // Bottom edge as drawn: the layout top plus the pager's translation plus its height.
        return pager.getTop() + pager.getTranslationY() + pager.getHeight();
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void onAPhoneTheClosedDetailLeavesTheListFreeFromTheFirstTap() {
        openChannelList();
        watch(1);
        // With the detail closed the list starts right under the bar, and the pager, which slides
        // with translationY, stays above it.
        assertEquals(underTheBar(), listTop());
        assertTrue(pagerBottom() <= listTop());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void onAPhoneTheGlassOpensTheDetailAboveTheListAndClosesItAgain() throws Exception {
        openChannelList();
        watch(1);
        view(R.id.rl_detail_glass).performClick();
        idle(700);
        // Row 1 is guide id 102, so the opened page shows its current programme.
        assertEquals(onNow(102).title, detailTitle());
        assertEquals(underTheBar(), view(R.id.detail_pager).getTop() + (int) view(R.id.detail_pager).getTranslationY());
        // Open, the pager starts under the bar and the list starts exactly where the pager ends,
        // with zero tolerance.
        assertEquals(pagerBottom(), listTop(), 0);

        view(R.id.rl_detail_glass).performClick();
        idle(700);
        assertEquals(underTheBar(), listTop());
        assertTrue(pagerBottom() <= listTop());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletInLandscapeTheDetailIsOpenUnderTheVideoFromTheFirstTap() throws Exception {
        openChannelList();
        watch(0);
        idle(700);
        View pager = view(R.id.detail_pager);
        // On a tablet in landscape the pager already sits directly under the video after the first
        // watch, with no glass tap.
        assertEquals(view(R.id.rl_video).getLayoutParams().height, pager.getTop() + (int) pager.getTranslationY());
        EPGItem now = onNow(101);
        assertEquals(now.title, detailTitle());
        View page = TestSupport.currentPage((ViewPager) pager);
        assertEquals(now.getDuration(), ((TextView) page.findViewById(R.id.tv_detail_time)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.tv_detail_text)).getText().toString().startsWith(now.description));
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void afterARotationBackToPortraitTheListStartsUnderTheBar() {
        openChannelList();
        watch(0);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        idle(700);
        // After going to landscape and back, the list margin is computed again for portrait
        // instead of keeping a landscape value.
        assertEquals(underTheBar(), listTop());
    }

    /** A guide answer without the last channel's (epg id 105) programmes after the one now on. */
    private static byte[] withoutLaterMusic(byte[] gAnswer) {
        // The loop runs from the end down to index 1 and drops each item whose predecessor has id
        // 105, keeping only the first of each run. Going backwards means a removal never shifts an
        // index still to be visited. For example, ids 104,105,105,105 lose index 3 and then index
        // 2, leaving 104,105. Every item must carry a numeric "id".
        JsonArray items = JsonParser.parseString(new String(gAnswer, StandardCharsets.UTF_8)).getAsJsonArray();
        for (int i = items.size() - 1; i > 0; i--) {
            if (items.get(i).getAsJsonObject().get("id").getAsLong() == 105
                    && items.get(i - 1).getAsJsonObject().get("id").getAsLong() == 105) {
                items.remove(i);
            }
        }
        return items.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    public void theLastChannelsDetailShowsTheGuideAnswersLastItem() throws Exception {
        // Requests pass unchanged; only guide answers are rewritten, so the last channel has
        // nothing after the programme now on.
        backend.relay(request -> request,
                (request, body) -> request.startsWith("/py/epg/getdata/") ? withoutLaterMusic(body) : body);
        openChannelList();
        watch(4);
        EPGItem now = onNow(105);
        // The detail page for row 4 (guide id 105) must still show that programme, the last item
        // of its guide answer.
        waitUntil("the last channel's detail page", () -> now.title.equals(detailTitle()));
    }

    @Test
    public void aChannelWithoutGuideDataPlaysWithAnEmptyOsd() throws Exception {
        // Removing "103%40" from every outgoing request takes guide id 103 out of the guide
        // requests, so row 2 gets no guide data.
        backend.relay(request -> request.replace("103%40", ""), (request, body) -> body);
        openChannelList();
        watch(0);
        assertEquals(onNow(101).title, text(R.id.title));

        watch(2);
        assertTrue(video().getVideoURIString().endsWith("/stream/3/live.m3u8"));
        // Without guide data the OSD texts are empty and the progress stays 0, while the stream
        // still plays.
        assertEquals("", text(R.id.title));
        assertEquals("", text(R.id.time_from));
        assertEquals("", text(R.id.time_to));
        assertEquals(0, ((SeekBar) view(R.id.progress)).getProgress());
    }

    private Intent fromGuide(Channel gChannel, EPGItem gItem) {
        return new Intent(MyApplication.getInstance(), MainActivity.class)
                .putExtra("channel", gChannel).putExtra("epg_item", gItem);
    }

    /**
     * A channel whose URLs point at the backend's stream, archive and timeshift paths; recording
     * is set so the paths that need it are open.
     */
    private Channel channel(String gId, long gVodId) {
        Channel channel = new Channel();
        channel.id = gId;
        channel.url = "http://localhost:18089/stream/" + gId + "/live.m3u8";
        channel.archiveUrl = "http://localhost:18089/archive/" + gId;
        channel.timeShiftUrl = "http://localhost:18089/timeshift/" + gId;
        channel.vodId = gVodId;
        channel.recording = true;
        return channel;
    }

    @Test
    public void archiveModePlaysAnEndedProgrammeAndSeeksInIt() {
        EPGItem item = new EPGItem();
        item.title = "Old Film";
        item.description = "From yesterday.";
        // The programme ended an hour ago and ran 7200 s, which is two hours.
        item.end = System.currentTimeMillis() / 1000 - 3600;
        item.start = item.end - 7200;
        open(fromGuide(channel("1", 501), item));

        // In archive mode the channel list is hidden or empty.
        assertFalse(visible(view(R.id.list_container)) && ((ViewGroup) view(R.id.list_container)).getChildCount() > 0);
        // An ended programme plays from the archive playlist, with its start and end in seconds
        // and the channel's vodId.
        assertEquals("http://localhost:18089/archive/1/pvr.m3u8?start=" + item.start + "&stop=" + item.end + "&channel=501",
                video().getVideoURIString());
        assertEquals(ShadowVideoView.START, video().getCurrentVideoState());
        assertEquals("Old Film", text(R.id.title));
        // time_to shows the length as h:mm, so 7200 s is "2:00".
        assertEquals("2:00", text(R.id.time_to));
        waitUntil("the detail page", () -> "Old Film".equals(detailTitle()));

        // 25 % of 7200 s is 1800 s, so the player seeks to 1_800_000 ms and time_from shows
        // "0:30".
        dragSeekBarTo(25);
        assertEquals(1_800_000, ((VideoView) view(R.id.surface_video)).getCurrentPosition());
        assertEquals("0:30", text(R.id.time_from));

        view(R.id.iv_video_close).performClick();
        // Closing the video in archive mode finishes the activity instead of returning to a list.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void archiveModePlaysAProgrammeAiringNowLive() {
        EPGItem item = new EPGItem();
        item.title = "Match";
        // The programme started 600 s ago and ends in 3000 s, so it is airing now and plays the
        // live stream rather than the archive.
        item.start = System.currentTimeMillis() / 1000 - 600;
        item.end = item.start + 3600;
        open(fromGuide(channel("2", 502), item));

        assertEquals("http://localhost:18089/stream/2/live.m3u8", video().getVideoURIString());
        assertEquals("Match", text(R.id.title));
        waitUntil("the detail page", () -> "Match".equals(detailTitle()));
    }

    @Test
    public void unpairedOrUnknownDevicesGoToPairingAndAServerErrorOffersTryAgain() throws Exception {
        // No code has been stored in this test, and create() alone is enough for the activity to
        // finish and start pairing.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(PairingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A code the backend does not know leads to pairing too, but only once its answer has
        // arrived, hence the wait.
        MyApplication.getInstance().getConf().setSecurePairingCode("stranger");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil("pairing", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PairingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();

        // With the backend down the error view replaces the list; Try again shows loading at once,
        // and once the backend is back the rows load.
        backend.stop();
        open(null);
        waitUntil("the error view", () -> visible(view(R.id.error)));
        assertFalse(visible(list));
        backend.start();
        view(R.id.error_try_again).performClick();
        assertTrue(visible(view(R.id.loading)));
        waitUntil("the channel rows", () -> visible(list) && list.getChildCount() > 0);
    }

    @Test
    public void pausingAChannelWithoutRecordingStaysLiveAndALiveDragPastNowSnapsBack() throws Exception {
        openChannelList();
        // Row 2 is channel 3, which has no recording: pausing it stays on the live URL.
        watch(2);
        view(R.id.play_stop_button_area).performClick();
        assertEquals("http://localhost:18089/stream/3/live.m3u8", video().getVideoURIString());
        assertEquals(ShadowVideoView.PAUSE, video().getCurrentVideoState());
        view(R.id.play_stop_button_area).performClick();

        watch(0);
        // Dragging to 100 % on live is past now, so the bar snaps back to the programme's current
        // progress and playback stays live.
        dragSeekBarTo(100);
        assertEquals(LIVE_ONE, video().getVideoURIString());
        assertEquals(onNow(101).getProgress(), ((SeekBar) view(R.id.progress)).getProgress());
    }
}
