/*
 * Static helpers that turn a seconds count into seconds within its day, and move a Calendar in
 * place to the start, noon or end of its day.
 */
package tv.melnolia.android.utils;

import java.util.Calendar;

public class DateUtils {

	public static int secondsFromMidnight(long gSecs){

		// Remainder of a whole day of 86400 seconds with no time zone applied; for example 90061
		// gives 3661, and a negative input gives a negative result.
		int seconds = (int) (gSecs % 86400);

		return seconds;

	}

	public static Calendar dayStart(Calendar gCalendar){

		// The Calendar passed in is changed and then returned, so any caller holding it sees the
		// new time.
		gCalendar.set(Calendar.HOUR_OF_DAY, 0);
		gCalendar.set(Calendar.MINUTE, 0);
		gCalendar.set(Calendar.SECOND, 0);
		gCalendar.set(Calendar.MILLISECOND, 0);

		return gCalendar;

	}

	public static Calendar midday(Calendar gCalendar){

		gCalendar.set(Calendar.HOUR_OF_DAY, 12);
		gCalendar.set(Calendar.MINUTE, 0);
		gCalendar.set(Calendar.SECOND, 0);
		gCalendar.set(Calendar.MILLISECOND, 0);

		return gCalendar;

	}

	public static Calendar dayEnd(Calendar gCalendar){

		gCalendar.set(Calendar.HOUR_OF_DAY, 23);
		gCalendar.set(Calendar.MINUTE, 59);
		gCalendar.set(Calendar.SECOND, 59);
		// Milliseconds stay 0, so the end of day is 23:59:59.000 and not the day's last instant.
		gCalendar.set(Calendar.MILLISECOND, 0);

		return gCalendar;

	}

}
