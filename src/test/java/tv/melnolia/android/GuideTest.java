/*
 * Robolectric tests that drive EpgActivity against the test backend rule, from opening the guide
 * to leaving it. They check the grid with one line per channel and the half-hour timeline, and the
 * calendar chips switching days by tap, by overscroll or from the cache. They check the scroll
 * position on a newly shown day, the detail pager opening, paging with the grid and closing, and
 * the play button rules with the jump to MainActivity. They also cover a channel served without
 * programmes and the redirect of an unknown device to pairing. Expected titles and counts come
 * from the same backend through programmes(), so the screen is compared with the data instead of
 * fixed values, and leaveScreen ends any activity a test left open.
 */
package tv.melnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.melnolia.android.TestSupport.currentPage;
import static tv.melnolia.android.TestSupport.idle;
import static tv.melnolia.android.TestSupport.visible;
import static tv.melnolia.android.TestSupport.waitUntil;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tv.melnolia.android.activity.EpgActivity;
import tv.melnolia.android.activity.MainActivity;
import tv.melnolia.android.activity.PairingActivity;
import tv.melnolia.android.entity.Channel;
import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EpgForDay;
import tv.melnolia.android.fragment.EpgFragment;
import tv.melnolia.android.grid.GridItem;
import tv.melnolia.android.grid.GridLine;
import tv.melnolia.android.grid.GridView;
import tv.melnolia.android.utils.DateUtils;
import tv.melnolia.android.view.EpgCalendarItem;
import tv.melnolia.android.view.EpgGridView;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * As a JUnit rule, the backend wraps every test, so each test gets it answering the guide's
     * requests.
     */
    @Rule
    public final TestSupport.Backend backend = new TestSupport.Backend();

    private ActivityController<EpgActivity> controller;
    private EpgActivity activity;

    @After
    public void leaveScreen() {
        // This skips tests that never opened the guide and activities that already finished, for
        // example after the second back press.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * The backend's answers passed on unchanged, but without channel 3's programmes (epg id 103),
     * as a server sends them for a channel without a guide.
     */
    private void serveGuideWithoutChannelThree() throws Exception {
        // Channel ids in the request are joined by an encoded @ (%40), so removing "103%40" drops
        // channel 3 from what is asked while the answer is relayed unchanged.
        backend.relay(request -> request.replace("103%40", ""), (request, body) -> body);
    }

    private View view(int gId) {
        return activity.findViewById(gId);
    }

    private void openGuide() {
        // A known pairing code must be stored before setup, or the guide would send the device to
        // pairing.
        MyApplication.getInstance().getConf().setSecurePairingCode(TestSupport.PAIRED_DEVICE);
        controller = Robolectric.buildActivity(EpgActivity.class).setup();
        activity = controller.get();
        // setup only starts loading, so the test waits until the grid is visible.
        waitUntil("the guide", () -> visible(view(R.id.epg)));
    }

    private List<GridLine> lines() {
        return ((EpgGridView) view(R.id.grid)).getLines();
    }

    /** A day's programmes of one channel, asked from the backend directly. */
    private List<EPGItem> programmes(Calendar gDay, long gEpgId) throws Exception {
        // The day is formatted as a date, an encoded space and the zone offset, with the offset's
        // + encoded as %2B so it is not read as a space.
        String day = new SimpleDateFormat("yyyy-MM-dd'%20'Z", Locale.UK).format(gDay.getTime()).replace("+", "%2B");
        // The request is made with the paired device code and a single epg id, so the answer holds
        // one channel's programmes.
        String json = backend.get("/py/epg/getdatabyday/?mac=" + TestSupport.PAIRED_DEVICE + "&day=" + day
                + "&channels=" + gEpgId + "&v=ma");
        List<EPGItem> items = new ArrayList<>();
        // Plain Gson is used here, not the app's transformer; only the title, times and
        // descriptions read from these items are compared.
        for (EPGItem item : new Gson().fromJson(json, EpgForDay.class).data) {
            items.add(item);
        }
        return items;
    }

    private String selectedDay() {
        return ((TextView) view(R.id.selected_day)).getText().toString();
    }

    private EpgCalendarItem chip(int gIndex) {
        return (EpgCalendarItem) ((LinearLayout) view(R.id.calendar_layout)).getChildAt(gIndex);
    }

    /**
     * Today's chip is found by its date rather than by a fixed index, so the tests do not depend
     * on where the window starts.
     */
    private int todayChip() {
        LinearLayout calendar = (LinearLayout) view(R.id.calendar_layout);
        Calendar today = DateUtils.dayStart(Calendar.getInstance());
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (chip(i).getDate().equals(today)) {
                return i;
            }
        }
        throw new AssertionError("no chip for today");
    }

    private void openDetail(int gLine, int gItem) {
        // Only a cell in sight has a view to click; after the click, 600 ms of idling pass before
        // the detail is read.
        lines().get(gLine).getItems().get(gItem).view.performClick();
        idle(600);
    }

    /** Another day opens at its midday: the first cell of a line that is on screen. */
    private int shownItem(int gLine) {
        List<GridItem> items = lines().get(gLine).getItems();
        int shown = 0;
        // Cells off screen have no view, so the first cell with one is the first cell in sight; if
        // a line has none, the index runs past the end and the test fails.
        while (items.get(shown).view == null) {
            shown++;
        }
        return shown;
    }

    private String detail(int gId) {
        // Pages beside the current one are built too, so text is read only from the page the pager
        // shows now.
        return ((TextView) currentPage((ViewPager) view(R.id.detail_pager)).findViewById(gId)).getText().toString();
    }

    private View playButton() {
        return currentPage((ViewPager) view(R.id.detail_pager)).findViewById(R.id.play_button);
    }

    /**
     * This returns the programme whose start and end strictly surround the current second, and the
     * test fails if the day has none.
     */
    private int airingNow(List<EPGItem> gItems) {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < gItems.size(); i++) {
            if (gItems.get(i).start < now && now < gItems.get(i).end) {
                return i;
            }
        }
        throw new AssertionError("nothing on now");
    }

    @Test
    public void guideShowsALinePerChannelWithTheDaysProgrammesTimelineAndDay() throws Exception {
        openGuide();
        Calendar today = DateUtils.dayStart(Calendar.getInstance());

        // The backend serves five channels, so both the programme grid and the logo grid hold five
        // lines.
        assertEquals(5, lines().size());
        assertEquals(5, ((GridView) view(R.id.channel_grid)).getLines().size());
        List<EPGItem> one = programmes(today, 101);
        assertEquals(one.size(), lines().get(0).getItems().size());
        // It opens around now.
        int now = airingNow(one);
        // Only cells in sight have views, so the programme airing now having a view with its title
        // shows where the grid opened.
        assertEquals(one.get(now).title, ((TextView) lines().get(0).getItems().get(now).view.findViewById(R.id.name)).getText());
        assertEquals(programmes(today, 105).size(), lines().get(4).getItems().size());

        List<GridItem> marks = ((GridView) view(R.id.timeline_grid)).getLines().get(0).getItems();
        // Forty-eight half-hour marks span the day, and each mark's id is its time in ms: the
        // second mark is 1 800 000 ms after midnight.
        assertEquals(48, marks.size());
        assertEquals(today.getTimeInMillis(), marks.get(0).id);
        assertEquals(today.getTimeInMillis() + 30 * 60 * 1000, marks.get(1).id);
        assertEquals("today", selectedDay());
    }

    @Test
    public void calendarShowsTheWindowAndLoadsOtherDaysOrTakesThemFromTheCache() throws Exception {
        openGuide();
        LinearLayout calendar = (LinearLayout) view(R.id.calendar_layout);
        // 48 hours back and 72 forward span six days.
        assertEquals(6, calendar.getChildCount());
        // Today's chip starts selected.
        int today = todayChip();
        assertTrue(chip(today).isSelected());

        // A tap on the next chip loads that day and moves the selection to it.
        chip(today + 1).performClick();
        waitUntil("tomorrow", () -> "tomorrow".equals(selectedDay()) && visible(view(R.id.epg)));
        assertTrue(chip(today + 1).isSelected());
        assertFalse(chip(today).isSelected());

        // Scrolled to the grid's start, dragging on to the right goes to the day before.
        View scrollView = view(R.id.horizontal_grid_scrollview);
        scrollView.scrollTo(0, 0);
        long downTime = SystemClock.uptimeMillis();
        // The touch goes down at x 100 and moves to 140, 150 and 260, 20 ms apart, then lifts at
        // 260: a 160 px drag rightwards with y held at 100.
        int[] xs = {100, 140, 150, 260};
        for (int i = 0; i < xs.length; i++) {
            scrollView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 20,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xs[i], 100, 0));
        }
        scrollView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100, MotionEvent.ACTION_UP, 260, 100, 0));
        assertTrue(chip(today).isSelected());
        assertFalse(chip(today + 1).isSelected());

        // Today was loaded before: it shows without the backend.
        backend.stop();
        // With the backend stopped, today coming back with five lines can only come from the
        // cache.
        waitUntil("today", () -> "today".equals(selectedDay()) && visible(view(R.id.epg)));
        assertEquals(5, lines().size());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void aTappedDayOpensAroundItsMiddayAfterANarrowerDayWasShown() {
        openGuide();
        int today = todayChip();
        // The window cuts the first day and the last one at the time of day now: show the
        // narrower one, then tomorrow.
        int narrow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12 ? 0 : today + 3;
        // The window cuts both end days at the current hour: at 15:00 the first day runs 9 hours
        // from 15:00 to midnight, and at 09:00 the last day runs 9 hours from midnight to 09:00.
        chip(narrow).performClick();
        waitUntil("the narrow day", () -> visible(view(R.id.epg)));
        idle(100);
        chip(today + 1).performClick();
        waitUntil("tomorrow", () -> "tomorrow".equals(selectedDay()) && visible(view(R.id.epg)));
        idle(100);

        View scrollView = view(R.id.horizontal_grid_scrollview);
        // Midday is 43 200 s into the day, divided by GRID_SECONDS_PER_PIXEL to give its x;
        // subtracting half the view's width centres 12:00 on screen.
        int midday = 12 * 3600 / EpgFragment.GRID_SECONDS_PER_PIXEL - scrollView.getWidth() / 2;
        assertEquals(midday, scrollView.getScrollX());
        // The timeline must sit at the same x as the grid.
        assertEquals(midday, view(R.id.timeline_scrollview).getScrollX());
    }

    @Test
    public void tappingAProgrammeOpensItsDetailThatPagesWithTheGridAndCloses() throws Exception {
        openGuide();
        List<EPGItem> sport = programmes(DateUtils.dayStart(Calendar.getInstance()), 102);
        view(R.id.horizontal_grid_scrollview).scrollTo(0, 0);
        idle(100);
        openDetail(1, 0);
        ViewPager pager = (ViewPager) view(R.id.detail_pager);
        assertTrue(visible(pager));
        assertEquals(sport.get(0).title, detail(R.id.name));
        assertEquals(sport.get(0).getDuration(), detail(R.id.duration));
        // Its first programme has no second description.
        assertEquals(sport.get(0).description + "\n", detail(R.id.text));

        // Paging to the next programme must scroll the grid until that cell's left edge is at the
        // view's left.
        pager.setCurrentItem(1, true);
        waitUntil("the next programme", () -> {
            // computeScroll is called on each poll to advance the pager's smooth scroll.
            pager.computeScroll();
            return pager.getCurrentItem() == 1 && view(R.id.horizontal_grid_scrollview).getScrollX()
                    == lines().get(1).getItems().get(1).left;
        });
        assertEquals(sport.get(1).title, detail(R.id.name));

        // A light fling on the timeline moves the grid a little: it snaps back to the programme
        // and the detail stays open on it.
        ((HorizontalScrollView) view(R.id.timeline_scrollview)).fling(400);
        // Fifty steps of 16 ms each, with the grid's scroll advanced every step, let the fling run
        // out before the snap is checked.
        for (int i = 0; i < 50; i++) {
            idle(16);
            view(R.id.horizontal_grid_scrollview).computeScroll();
        }
        idle(600);
        assertTrue(visible(pager));
        assertEquals(sport.get(1).title, detail(R.id.name));

        // The same cell closes the detail.
        lines().get(1).getItems().get(1).view.performClick();
        // Idling 600 ms before checking that the pager is hidden.
        idle(600);
        assertFalse(visible(pager));

        openDetail(1, 1);
        // A touch down on the detail's glass view closes the detail as well.
        view(R.id.detail_pager_glass).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(600);
        assertFalse(visible(pager));

        openDetail(1, 1);
        // The first back press only closes the detail; the second one finishes the activity.
        activity.onBackPressed();
        idle(600);
        assertFalse(visible(pager));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playFromTheGuideOpensTheMainScreenOnTheProgrammeAiringNow() throws Exception {
        openGuide();
        List<EPGItem> kids = programmes(DateUtils.dayStart(Calendar.getInstance()), 103);
        int now = airingNow(kids);
        openDetail(2, now);
        // The programme airing now is playable, whatever the channel records.
        assertTrue(playButton().isEnabled());

        playButton().performClick();
        // The click starts MainActivity, and the intent carries the channel and the programme.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // setup runs through onPostCreate, where an intent with a programme starts playback; a
        // programme that has not ended plays the channel's live stream rather than an archive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        assertEquals("http://localhost:18089/stream/3/live.m3u8",
                shadowOf((VideoView) main.findViewById(R.id.surface_video)).getVideoURIString());
        assertEquals(kids.get(now).title, ((TextView) main.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void playButtonIsOnlyForStartedProgrammesOfRecordingChannelsOrTheOneAiringNow() {
        openGuide();
        int today = todayChip();

        // Yesterday, channel 101's programme can play but channel 103's cannot, which matches the
        // test's name: recording channels allow started programmes.
        chip(today - 1).performClick();
        waitUntil("yesterday", () -> "yesterday".equals(selectedDay()) && visible(view(R.id.epg)));
        openDetail(0, shownItem(0));
        assertTrue(playButton().isEnabled());
        activity.onBackPressed();
        idle(600);
        openDetail(2, shownItem(2));
        assertFalse(playButton().isEnabled());
        // The disabled button's arrow is dimmed to an alpha of 0.13.
        assertEquals(0.13f, currentPage((ViewPager) view(R.id.detail_pager)).findViewById(R.id.play_button_arrow).getAlpha(), 0.001f);
        activity.onBackPressed();
        idle(600);

        // Tomorrow's programmes have not started, so even channel 101's cannot play.
        chip(today + 1).performClick();
        waitUntil("tomorrow", () -> "tomorrow".equals(selectedDay()) && visible(view(R.id.epg)));
        openDetail(0, shownItem(0));
        assertFalse(playButton().isEnabled());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void aChannelWithoutProgrammesLeavesItsRowEmptyAndEveryOtherOnItsOwn() throws Exception {
        // The relay has to be in place before the guide opens, so its first load already lacks
        // channel 3.
        serveGuideWithoutChannelThree();
        openGuide();
        GridView channels = (GridView) view(R.id.channel_grid);
        assertTrue(lines().get(2).getItems().isEmpty());
        assertEquals(programmes(DateUtils.dayStart(Calendar.getInstance()), 105).size(), lines().get(4).getItems().size());
        assertEquals(channels.getLines().get(4).getTop(), lines().get(4).getTop());
        // Every line must still fit inside the grid's measured height.
        assertTrue(lines().get(4).getBottom() <= view(R.id.grid).getHeight());

        // The rows below an open detail, the empty one among them, stay beside their logos.
        view(R.id.horizontal_grid_scrollview).scrollTo(0, 0);
        idle(100);
        openDetail(1, 0);
        assertEquals(channels.getLines().get(3).getTop(), lines().get(3).getTop());
        activity.onBackPressed();
        idle(600);
        // Channel 4 records: its first programme has started and plays.
        openDetail(3, 0);
        assertTrue(playButton().isEnabled());
        assertEquals(channels.getLines().get(4).getTop(), lines().get(4).getTop());
        activity.onBackPressed();
        idle(600);

        openDetail(4, shownItem(4));
        playButton().performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The last line's programme is played with channel id "5", so row indices still map to
        // channels despite the empty row.
        assertEquals("5", started.<Channel>getParcelableExtra("channel").id);
    }

    @Test
    public void guideSendsUnknownDevicesToPairing() {
        // The backend does not know this code.
        MyApplication.getInstance().getConf().setSecurePairingCode("stranger");
        controller = Robolectric.buildActivity(EpgActivity.class).setup();
        activity = controller.get();
        // waitUntil polls because the pairing activity may be started only after the guide hears
        // from the server.
        waitUntil("pairing", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PairingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
