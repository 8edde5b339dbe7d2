/*
 * A calendar-day cell that inflates its layout into itself, binds the child views with
 * ButterKnife, and shows a date as weekday, day number, month and a yesterday, today or tomorrow
 * label. Selection recolours the weekday and day number and shows or hides the calendar icon.
 * setDate keeps a copy of the date for getDate.
 */
package tv.melnolia.android.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import tv.melnolia.android.R;
import tv.melnolia.android.utils.DateUtils;
import tv.melnolia.android.utils.Units;

public class EpgCalendarItem extends RelativeLayout {

    @InjectView(R.id.day_relative)
    protected TextView dayRelativeView;

    @InjectView(R.id.day_week)
    protected TextView dayWeekView;

    @InjectView(R.id.day_month)
    protected TextView dayMonthView;

    @InjectView(R.id.month)
    protected TextView monthView;

    @InjectView(R.id.calendar)
    protected ImageView calendarView;

    /**
     * Starts true so that the setSelected(false) at the end of init differs from it and applies
     * the unselected colours and the hidden icon.
     */
    private boolean selected = true;
    private Calendar date;

    public EpgCalendarItem(Context context) {
        super(context);
        init(context);
    }

    public EpgCalendarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EpgCalendarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true must come before ButterKnife.inject, which finds the
        // children inside this view.
        inflater.inflate(R.layout.fragment_epg_calendar_item, this, true);

        setPadding(Units.toPx(5), 0, Units.toPx(5), Units.toPx(5));

        ButterKnife.inject(this, this);

        // MULTIPLY tints the icon image with the icon colour.
        calendarView.setColorFilter(getResources().getColor(R.color.icon), PorterDuff.Mode.MULTIPLY);

        setSelected(false);
    }

    @Override
    public void setSelected(boolean selected) {
        // Nothing is done when the state does not change. Selected uses the icon text colour and a
        // visible icon; unselected uses the headline colour and an invisible icon that still keeps
        // its space.
        if (selected != this.selected) {
            dayWeekView.setTextColor(selected ?
                    getResources().getColor(R.color.icon_text) : getResources().getColor(R.color.headline_text));
            dayMonthView.setTextColor(selected ?
                    getResources().getColor(R.color.icon_text) : getResources().getColor(R.color.headline_text));
            calendarView.setVisibility(selected ? VISIBLE : INVISIBLE);
            this.selected = selected;
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setDate(Calendar date) {
        // The clone keeps later changes to the caller's Calendar out of the stored date.
        this.date = (Calendar)date.clone();

        DateFormat weekFormatter = new SimpleDateFormat("EE"); // например: сб
        DateFormat monthFormatter = new SimpleDateFormat("MMMM"); // например:  января
        DateFormat dayFormatter = new SimpleDateFormat("d"); // например: 11

        // Weekday and month names follow the default locale and are lowercased; the day number has
        // no leading zero.
        dayWeekView.setText(weekFormatter.format(date.getTime()).toLowerCase());
        monthView.setText(monthFormatter.format(date.getTime()).toLowerCase());
        dayMonthView.setText(dayFormatter.format(date.getTime()));

        // расчитываем отличие между текущим днем и показываемым в этой строке
        int dayMillis = 1000 * 60 * 60 * 24;
        Calendar c = DateUtils.dayStart(Calendar.getInstance());
        // Local days between the two day starts, rounded over a shorter or longer day of a clock
        // change. Example: a date one day after today's start gives 1, which shows "tomorrow".
        int difference = (int) Math.round((DateUtils.dayStart((Calendar) date.clone()).getTimeInMillis()
                - c.getTimeInMillis()) / (double) dayMillis);

        // Only a difference of -1, 0 or 1 gets a label; any other day clears the text.
        switch (difference) {
        case -1:
            dayRelativeView.setText(R.string.epg_day_relative_yesterday);
            break;
        case 0:
            dayRelativeView.setText(R.string.epg_day_relative_today);
            break;
        case 1:
            dayRelativeView.setText(R.string.epg_day_relative_tommorow);
            break;
        default:
            dayRelativeView.setText("");
        }

    }

    public Calendar getDate() {
        return date;
    }
}
