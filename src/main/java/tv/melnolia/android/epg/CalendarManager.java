/*
 * Fills a LinearLayout with one selectable item for each calendar day in the window set by the
 * configured hours back and forward. It tracks the selected day and a time the listener should
 * scroll to. Selection changes when a day is tapped or when the guide overscrolls past either
 * edge. Each change updates selectedDay and timeToScrollTo before calling showDay, so the listener
 * should read both getters from there. The selection survives recreation through the
 * saved-instance Bundle.
 */
package tv.melnolia.android.epg;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import tv.melnolia.android.Config;
import tv.melnolia.android.MyApplication;
import tv.melnolia.android.utils.DateUtils;
import tv.melnolia.android.view.EpgCalendarItem;
import tv.melnolia.android.view.OverscrollListener;

public class CalendarManager implements OverscrollListener {

    private static final String CURRENT_DAY_INSTANCE = "calendar-manager-current-day";

    private LinearLayout calendarLayout;
    private Calendar today;
    private Calendar selectedDay;
    private Calendar timeToScrollTo;
    CalendarManagerListener calendarManagerListener;

    public CalendarManager(LinearLayout gLayout, CalendarManagerListener gListener) {
        calendarLayout = gLayout;
        calendarManagerListener = gListener;
        updateToday();
        selectedDay = today;
        timeToScrollTo = Calendar.getInstance();
    }

    /**
     * Normalises now through DateUtils.dayStart and returns true only when the result differs from
     * the stored today. This is what lets onFragmentResume rebuild the strip once the date has
     * changed.
     */
    private boolean updateToday() {
        Calendar now = Calendar.getInstance();
        DateUtils.dayStart(now);

        if (today == null || !today.equals(now)) {
            today = now;
            return true;
        } else {
            return false;
        }
    }

    public void setCalendarLayout(LinearLayout calendarLayout) {
        this.calendarLayout = calendarLayout;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(CURRENT_DAY_INSTANCE, selectedDay);
    }

    public void onFragmentResume() {
        if (updateToday()) {
            timeToScrollTo = Calendar.getInstance();
            showCalendar();
            calendarManagerListener.showDay();
        }
    }

    @Override
    public void onOverscrollRight() {
        boolean stop = false;
        // Stops one short of the last child, so the item after the selected one always exists.
        // When the last day is selected, nothing happens.
        for (int i = 0; i < calendarLayout.getChildCount() - 1 && !stop; i++) {
            EpgCalendarItem calItem = (EpgCalendarItem) calendarLayout.getChildAt(i);
            if (calItem.isSelected()) {
                calItem.setSelected(false);
                EpgCalendarItem newItem = (EpgCalendarItem) calendarLayout.getChildAt(i + 1);
                newItem.setSelected(true);
                selectedDay = newItem.getDate();
                // Moving forward targets the start of the new day, while moving back targets its
                // end. Either way, the guide continues from the edge that was crossed.
                timeToScrollTo = DateUtils.dayStart(newItem.getDate());
                calendarManagerListener.showDay();
                stop = true;
            }
        }
    }

    @Override
    public void onOverscrollLeft() {
        boolean stop = false;
        // Starts at 1, so the previous child always exists. When the first day is selected,
        // nothing happens.
        for (int i = 1; i < calendarLayout.getChildCount() && !stop; i++) {
            EpgCalendarItem calItem = (EpgCalendarItem) calendarLayout.getChildAt(i);
            if (calItem.isSelected()) {
                calItem.setSelected(false);
                EpgCalendarItem newItem = (EpgCalendarItem) calendarLayout.getChildAt(i - 1);
                newItem.setSelected(true);
                selectedDay = newItem.getDate();
                timeToScrollTo = DateUtils.dayEnd((Calendar) newItem.getDate().clone());
                calendarManagerListener.showDay();
                stop = true;
            }
        }
    }

    public void showCalendar(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            selectedDay = (Calendar) savedInstanceState.getSerializable(CURRENT_DAY_INSTANCE);
        }

        showCalendar();
    }

    public void showCalendar() {

        Config conf = MyApplication.getInstance().getConf();

        int hoursBack = conf.getEpgHoursBack();
        int hoursForward = conf.getEpgHoursForward();

        // If either value is zero or negative, no day items are built and the strip is hidden, but
        // showDay still runs.
        if (hoursBack > 0 && hoursForward > 0) {

            Calendar start = Calendar.getInstance();
            start.add(Calendar.HOUR_OF_DAY, -hoursBack);

            Calendar end = Calendar.getInstance();
            end.add(Calendar.HOUR_OF_DAY, hoursForward);

            calendarLayout.removeAllViews();

            // A selection older than the window moves to the first day inside it.
            if (selectedDay.before(start)) {
                selectedDay.setTimeInMillis(start.getTimeInMillis());
                DateUtils.dayStart(selectedDay);
            }

            // Example: hoursBack 24 and hoursForward 48 at 10:00 span yesterday 10:00 to two days
            // ahead at 10:00. Each pass snaps to day start, adds an item and steps one day, giving
            // four items.
            Calendar day = (Calendar) start.clone();
            while (day.before(end)) {
                day = DateUtils.dayStart(day);
                // An item is marked only when its day-start Calendar equals selectedDay, so
                // selectedDay must sit at day start for any item to appear selected.
                addCalendarItem(day, day.equals(selectedDay));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }

            calendarLayout.setVisibility(View.VISIBLE);
            calendarManagerListener.showDay();
        } else {
            calendarLayout.setVisibility(View.INVISIBLE);
            calendarManagerListener.showDay();
        }
    }

    private void addCalendarItem(Calendar gDay, boolean gSelected) {
        EpgCalendarItem calItem = new EpgCalendarItem(calendarLayout.getContext());
        calItem.setDate(gDay);
        calItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCalendarItemClicked(v);
            }
        });
        calItem.setSelected(gSelected);
        calendarLayout.addView(calItem);
    }

    /**
     * Tapping the day that is already selected does nothing. Otherwise every item is cleared
     * first, and the scroll target becomes midday on a clone, so selectedDay itself is not moved.
     */
    private void onCalendarItemClicked(View v) {
        EpgCalendarItem calItem = (EpgCalendarItem) v;
        if (!calItem.isSelected()) {
            for (int i = 0; i < calendarLayout.getChildCount(); i++) {
                EpgCalendarItem item = (EpgCalendarItem) calendarLayout.getChildAt(i);
                item.setSelected(false);
            }
            calItem.setSelected(true);
            selectedDay = calItem.getDate();
            timeToScrollTo = DateUtils.midday((Calendar) selectedDay.clone());
            calendarManagerListener.showDay();
        }
    }

    public void setCalendarManagerListener(CalendarManagerListener gListener) {
        calendarManagerListener = gListener;
    }

    public Calendar getSelectedDay() {
        return selectedDay;
    }

    public Calendar getTimeToScrollTo() {
        return timeToScrollTo;
    }

    public interface CalendarManagerListener {
        void showDay();
    }
}
