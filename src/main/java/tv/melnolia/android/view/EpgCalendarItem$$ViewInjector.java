/*
 * Binds the five child views of an EpgCalendarItem by resource id into its fields, and clears them
 * again.
 */
package tv.melnolia.android.view;

import android.view.View;

import butterknife.ButterKnife;

import tv.melnolia.android.R;

public class EpgCalendarItem$$ViewInjector {
    /**
     * Each findRequiredView looks the id up in source and fails with the quoted field name when it
     * is absent; the view is then cast to that field's widget type.
     */
    public static void inject(ButterKnife.Finder finder, final tv.melnolia.android.view.EpgCalendarItem target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.day_relative, "field 'dayRelativeView'");
        target.dayRelativeView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.day_week, "field 'dayWeekView'");
        target.dayWeekView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.day_month, "field 'dayMonthView'");
        target.dayMonthView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.month, "field 'monthView'");
        target.monthView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.calendar, "field 'calendarView'");
        target.calendarView = (android.widget.ImageView) view;
    }

    /**
     * Nulls every bound field, so the item no longer holds its views.
     */
    public static void reset(tv.melnolia.android.view.EpgCalendarItem target) {
        target.dayRelativeView = null;
        target.dayWeekView = null;
        target.dayMonthView = null;
        target.monthView = null;
        target.calendarView = null;
    }
}
