/*
 * Robolectric tests of the guide's parts, with no backend involved. CalendarManager is checked for
 * its chips over the configured hours window, for moving the selection on overscroll or from a
 * saved Bundle, and for hiding without a window. EpgCalendarItem's relative day label is checked
 * in local time. GridView is checked for giving views only to cells in its visible rectangle and
 * reusing them. EPGList is checked for finding the programme on now, and Config for holding
 * transactional writes until commit.
 */
package tv.melnolia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import tv.melnolia.android.entity.EPGItem;
import tv.melnolia.android.entity.EPGList;
import tv.melnolia.android.epg.CalendarManager;
import tv.melnolia.android.grid.GridAdapter;
import tv.melnolia.android.grid.GridItem;
import tv.melnolia.android.grid.GridLine;
import tv.melnolia.android.grid.GridView;
import tv.melnolia.android.utils.DateUtils;
import tv.melnolia.android.view.EpgCalendarItem;

/** The rules under the guide: its calendar, its grid, the current programme and the settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideRulesTest {

    private final Context context = MyApplication.getInstance();

    /**
     * This is the start of today shifted by whole days, so it compares equal to the day starts
     * that CalendarManager reports.
     */
    private static Calendar day(int gOffset) {
        Calendar day = DateUtils.dayStart(Calendar.getInstance());
        day.add(Calendar.DAY_OF_MONTH, gOffset);
        return day;
    }

    @Test
    public void calendarSpansTheWindowAndMovesTheSelectionWithinIt() {
        Config conf = MyApplication.getInstance().getConf();
        // Twenty-four hours back and forward make a three-day window: yesterday, today and
        // tomorrow.
        conf.setEpgHoursBack(24);
        conf.setEpgHoursForward(24);
        LinearLayout layout = new LinearLayout(context);
        int[] shownDays = {0};
        // The listener counts every time the manager asks for a day to be shown.
        CalendarManager manager = new CalendarManager(layout, () -> shownDays[0]++);

        // With no saved state, today is selected, which is the middle chip of three, and one day
        // is shown.
        manager.showCalendar(null);
        assertEquals(3, layout.getChildCount());
        assertTrue(((EpgCalendarItem) layout.getChildAt(1)).isSelected());
        assertEquals(1, shownDays[0]);

        // Overscrolling right selects tomorrow and scrolls to its start; at the window's last day,
        // a second overscroll selects nothing new and shows nothing.
        manager.onOverscrollRight();
        assertEquals(day(1), manager.getSelectedDay());
        assertEquals(day(1), manager.getTimeToScrollTo());
        manager.onOverscrollRight();
        assertEquals(day(1), manager.getSelectedDay());
        assertEquals(2, shownDays[0]);

        // Overscrolling left returns to today and scrolls to today's end, the edge next to the day
        // just left.
        manager.onOverscrollLeft();
        Calendar todayEnd = DateUtils.dayEnd(day(0));
        assertEquals(day(0), manager.getSelectedDay());
        assertEquals(todayEnd, manager.getTimeToScrollTo());

        // A saved day before the window moves to the window's first day.
        Bundle saved = new Bundle();
        // The manager reads the selected day under this key, so a test Bundle can stand for
        // restored state.
        saved.putSerializable("calendar-manager-current-day", day(-5));
        // This fourth show raises shownDays to 4, and the saved day, five days back, is clamped to
        // the first chip.
        manager.showCalendar(saved);
        assertEquals(day(-1), manager.getSelectedDay());
        assertTrue(((EpgCalendarItem) layout.getChildAt(0)).isSelected());

        // Without a window the calendar hides, and the day is still shown.
        conf.setEpgHoursBack(0);
        manager.showCalendar();
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertEquals(5, shownDays[0]);

        // A chip counts local days: this morning is today two hours east of UTC too.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only inside this try, and finally restores it so later tests
        // see the original.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            Calendar morning = day(0);
            morning.set(Calendar.HOUR_OF_DAY, 8);
            EpgCalendarItem chip = new EpgCalendarItem(context);
            chip.setDate(morning);
            assertEquals("today", ((TextView) chip.findViewById(R.id.day_relative)).getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gridGivesViewsOnlyToCellsInTheVisibleRectangleAndReusesThem() {
        int[] created = {0};
        GridView grid = new GridView(context);
        // Zero-sized layout params let the check confirm that the grid sizes itself from its
        // lines: three cells of 100 wide and three lines of 100 tall give 300 by 300.
        grid.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        grid.setAdapter(new GridAdapter() {
            @Override
            public View createView(int itemType, ViewGroup gGridView) {
                created[0]++;
                return new TextView(context);
            }

            @Override
            public void fillView(long gId, int itemType, View view) {
                ((TextView) view).setText(String.valueOf(gId));
            }
        });
        List<GridLine> lines = new ArrayList<>();
        for (int l = 0; l < 3; l++) {
            List<GridItem> items = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                GridItem item = new GridItem();
                // The id l*10+i records each cell's line and column, so 22 is the last cell of the
                // last line.
                item.id = l * 10 + i;
                item.left = i * 100;
                item.right = item.left + 100;
                items.add(item);
            }
            GridLine line = new GridLine();
            line.setTop(l * 100);
            line.setHeight(100);
            line.setItems(items);
            lines.add(line);
        }
        // It draws before it has lines, and before the scroll views give it a visible rectangle.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        grid.draw(canvas);
        grid.setLines(lines);
        grid.draw(canvas);
        assertEquals(300, grid.getLayoutParams().width);
        assertEquals(300, grid.getLayoutParams().height);

        grid.onVisibleRectChanged(0, 0, 150, 100);
        assertShown(lines, "110", "000", "000");

        // A jump past the shown band gives views only to the lines now in sight.
        grid.onVisibleRectChanged(250, 0, 150, 300);
        assertShown(lines, "000", "000", "110");

        grid.onVisibleRectChanged(150, 0, 150, 250);
        assertShown(lines, "000", "110", "110");

        // Moving right makes column 0 leave and column 2 enter in both lines.
        grid.onVisibleRectChanged(150, 150, 300, 250);
        assertShown(lines, "000", "011", "011");
        // Cell 22's view, which may be a reused one, must be filled with its own id.
        assertEquals("22", ((TextView) lines.get(2).getItems().get(2).view).getText().toString());
        // Hidden cells give their views to the ones that come into sight.
        assertEquals(4, created[0]);
        // No more than four cells were ever in sight together, and only four views were made, so
        // every later cell took a view a hidden cell gave up.
        assertEquals(4, grid.getChildCount());
    }

    /**
     * Each line is encoded as a string of digits, one per cell, where 1 means the cell has a view
     * that is visible; a hidden reused view counts as 0.
     */
    private static void assertShown(List<GridLine> gLines, String... gShown) {
        for (int l = 0; l < gLines.size(); l++) {
            StringBuilder shown = new StringBuilder();
            for (GridItem item : gLines.get(l).getItems()) {
                shown.append(item.view != null && item.view.getVisibility() == View.VISIBLE ? '1' : '0');
            }
            assertEquals("line " + l, gShown[l], shown.toString());
        }
    }

    /**
     * Start and end are Unix seconds, the unit EPGList compares with the clock.
     */
    private static EPGItem programme(long gStart, long gEnd) {
        EPGItem item = new EPGItem();
        item.start = gStart;
        item.end = gEnd;
        return item;
    }

    @Test
    public void epgListFindsTheProgrammeOnNow() {
        // Seconds, matching EPGItem's start and end.
        long now = System.currentTimeMillis() / 1000;
        EPGList list = new EPGList();
        EPGItem onNow = programme(now - 3600, now + 3600);
        list.add(programme(now - 7200, now - 3600));
        list.add(onNow);
        list.add(programme(now + 3600, now + 7200));
        // The middle programme spans now, and one of its two hours has passed, so its progress is
        // 50.
        assertSame(onNow, list.getCurrent());
        assertEquals(50, onNow.getProgress());

        EPGList ended = new EPGList();
        ended.add(programme(now - 7200, now - 3600));
        // A list holding only a finished programme has no current one, so getCurrent returns null
        // rather than the last entry.
        assertNull(ended.getCurrent());
    }

    @Test
    public void configTransactionHoldsWritesUntilItIsCommitted() {
        Config conf = MyApplication.getInstance().getConf();
        // A second Config on the same context reads only what has been stored, so it reveals
        // whether the writes have reached storage yet.
        Config reader = new Config(context);
        conf.openTransaction();
        conf.setEpgHoursBack(6);
        conf.setEpgHoursForward(12);
        // Before commitTransaction, the reader still sees the default hours.
        assertEquals(Config.EPG_HOURS_BACK_TIMESTAMP_DEFAULT, reader.getEpgHoursBack());

        conf.commitTransaction();
        assertEquals(6, reader.getEpgHoursBack());
        assertEquals(12, reader.getEpgHoursForward());
        // Outside a transaction, a setter reaches the reader at once.
        conf.setLastEpgUrl("http://localhost/epg");
        assertEquals("http://localhost/epg", reader.getLastEpgUrl());
    }
}
