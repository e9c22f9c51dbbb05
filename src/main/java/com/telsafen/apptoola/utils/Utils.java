/*
 * Holds time-length constants and shared locale date formatters. Its helpers render a date as the
 * localized word for today plus a short time, or as a medium-length date otherwise.
 */
package com.telsafen.apptoola.utils;

import android.content.Context;

import com.telsafen.apptoola.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	/** Time definitions */
	public static final long MINUTE_MILLIS = 60 * 1000L;
	public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
	public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
	public static final long WEEK_MILLIS = 7 * DAY_MILLIS - 15L;
	/**
	 * Adding six hours makes this 365.25 days, spreading the leap day across four years.
	 */
	public static final long YEAR_MILLIS = 365 * DAY_MILLIS + 6 * HOUR_MILLIS;

	public static DateFormat timeFormatter = DateFormat
			.getTimeInstance(DateFormat.SHORT);
	public static DateFormat shortDateFormatter = DateFormat
			.getDateInstance(DateFormat.SHORT);
	public static DateFormat mediumDateFormatter = DateFormat
			.getDateInstance(DateFormat.MEDIUM);
	public static DateFormat longDateFormatter = DateFormat
			.getDateInstance(DateFormat.LONG);

	public static boolean isToday(Date date) {

		Calendar calendar = Calendar.getInstance();
		// Year times 366 plus day of year gives a distinct number for each calendar day, because
		// DAY_OF_YEAR never exceeds 366. Year Y, day 5 becomes Y*366+5, and matching it from year
		// Y+1 would need a day of year of 5-366, which cannot occur.
		int today = calendar.get(Calendar.YEAR) * 366
				+ calendar.get(Calendar.DAY_OF_YEAR);

		calendar.setTime(date);
		int someDay = calendar.get(Calendar.YEAR) * 366
				+ calendar.get(Calendar.DAY_OF_YEAR);

		return today == someDay;
	}

	public static String getFormattedTimeString(Context context, Date date) {

		String relativeTimeSpanString;
		if (isToday(date)) {
			relativeTimeSpanString = context.getString(R.string.today) + ", "
					+ timeFormatter.format(date);
		} else {
			relativeTimeSpanString = mediumDateFormatter.format(date);
		}

		return relativeTimeSpanString;
	}
}
