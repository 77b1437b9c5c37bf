/*
 * Converts between Date values and the forms used by the UI, the database, vCard birthdays and
 * XMPP timestamps, and formats elapsed times. Database times map null to -1 on write and any
 * non-positive value back to null on read. vCard birthdays use the yyyyMMdd pattern, and
 * getAgeFromVCard parses one and then derives whole years of age from it. UI methods take their
 * date and time patterns from the device settings through the Context, while call and duration
 * formats are computed from milliseconds.
 */
package com.quarano.vega.utils;

import android.content.Context;
import android.database.Cursor;

import com.quarano.vega.R;
import com.quarano.vega.utils.logging.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Utility class that provides some common functionality for Date operations.
 */
public class DateUtils {

	/**
	 * Under one hour prints minutes:seconds, otherwise hours:minutes:seconds with hours not
	 * wrapped at 24; e.g. 65000 gives 01:05 and 3725000 gives 01:02:05.
	 */
	public static String formatTime(int millis) {
		if (TimeUnit.MILLISECONDS.toHours(millis) == 0) {
			return String.format("%02d:%02d", TimeUnit.MILLISECONDS
					.toMinutes(millis)
					% TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS
					.toSeconds(millis)
					% TimeUnit.MINUTES.toSeconds(1));
		}
		return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS
				.toHours(millis), TimeUnit.MILLISECONDS.toMinutes(millis)
				% TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS
				.toSeconds(millis)
				% TimeUnit.MINUTES.toSeconds(1));
	}
	
	/**
	 * The text is read as whole seconds, so "90" becomes 90000 ms and prints 01:30; the product is
	 * narrowed to int, so only results up to Integer.MAX_VALUE milliseconds fit, and non-numeric
	 * text throws NumberFormatException.
	 */
	public static String formatTime(String millisTimeString) {
		return formatTime((int) (Long.valueOf(millisTimeString).longValue() * 1000));
	}

	public static String formatDateTimeValue(Context context, Date dateTime) {
		if (dateTime == null) {
			return "";
		}
		// Both patterns follow the device locale and its 12/24-hour setting, and the two parts are
		// joined by a single space.
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(context);

		return dateFormat.format(dateTime) + " " + timeFormat.format(dateTime);
	}

	/**
	 * Writes -1 for a missing date; getDBDateTimeValue(Long) reads any value at or below 0 back as
	 * null, so the epoch instant itself does not round-trip.
	 */
	public static long formatDBDateTimeValue(Date dateTime) {
		if (dateTime == null) {
			return -1;
		}
		return dateTime.getTime();
	}

	public static Date getDBDateTimeValue(Long time) {
		if (time == null) {
			return null;
		}
		if (time <= 0) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return cal.getTime();
	}

	/**
	 * Locale.ENGLISH keeps ASCII digits whatever the device locale, and a new SimpleDateFormat per
	 * call avoids sharing that non-thread-safe class.
	 */
	public static String formatVCardValue(Date dateOfBirth) {
		if (dateOfBirth == null) {
			return null;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
					Locale.ENGLISH);
			return sdf.format(dateOfBirth);
		} catch (Exception e) {
			Log.i(DateUtils.class.getSimpleName(), e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Inverse of formatVCardValue; empty or unparsable text yields null, with the parse failure
	 * logged at info level.
	 */
	public static Date getVCardValue(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
					Locale.ENGLISH);
			return sdf.parse(value);
		} catch (Exception e) {
			Log.i(DateUtils.class.getSimpleName(), e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Create data date from the cursor with db value
	 * 
	 * @param c
	 * @param fieldName
	 */
	public static Date getDBDateTimeValue(Cursor c, String fieldName) {
		// A failed column lookup or read is logged at debug level and yields null, the same result
		// as a missing or non-positive stored value.
		try {
			return DateUtils.getDBDateTimeValue(c.getLong(c
					.getColumnIndex(fieldName)));
		} catch (Exception e) {
			Log.d(DateUtils.class.getSimpleName(), e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Accepts two forms: a literal trailing Z is read as GMT, anything else must end in a numeric
	 * offset matched by the Z pattern letter; text matching neither throws ParseException to the
	 * caller.
	 */
	public static Date parseXmppDate(String str) throws ParseException {
		if (str == null || str.isEmpty()) {
			return null;
		}
		if (str.endsWith("Z")) {
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
			dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
			return dateFormatGmt.parse(str);
		} else {
			SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			return df.parse(str);
		}
	}

	public static String formatXmppDate(Date date) {
		if (date == null) {
			return null;
		}
		// Writes the default time zone as a numeric offset and drops milliseconds, so the result
		// is read back by the non-Z branch of parseXmppDate.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
				Locale.ENGLISH);
		return sdf.format(date);
	}

	/**
	 * Format date and time for user
	 * 
	 * @param context
	 * @param dateTime
	 */
	public static String formatUIDateTime(Context context, Date dateTime) {
		// Same output as formatDateTimeValue: medium date, a space, then the time.
		if (dateTime == null) {
			return "";
		}
		java.text.DateFormat dateFormat = android.text.format.DateFormat
				.getMediumDateFormat(context);
		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(context);

		return dateFormat.format(dateTime) + " " + timeFormat.format(dateTime);
	}

	public static String formatUIDate(Context context, Date date) {
		if (date == null) {
			return "";
		}

		// Compares calendar year and day of year in the default time zone rather than a 24-hour
		// distance, so a time late yesterday evening still counts as yesterday.
		java.util.Calendar calTargetDT = java.util.Calendar.getInstance();
		calTargetDT.setTime(date);
		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);

		if ((calTargetDT.get(java.util.Calendar.YEAR) == today
				.get(java.util.Calendar.YEAR))
				&& (calTargetDT.get(java.util.Calendar.DAY_OF_YEAR) == today
						.get(java.util.Calendar.DAY_OF_YEAR))) {
			// Today and yesterday both get an abbreviated relative phrase at day resolution; any
			// other day falls through to the short numeric date format.
			return android.text.format.DateUtils
					.getRelativeTimeSpanString(date.getTime(),
							new Date().getTime(),
							android.text.format.DateUtils.DAY_IN_MILLIS,
							android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE)
					.toString();
		} else if ((calTargetDT.get(java.util.Calendar.YEAR) == yesterday
				.get(java.util.Calendar.YEAR))
				&& (calTargetDT.get(java.util.Calendar.DAY_OF_YEAR) == yesterday
						.get(java.util.Calendar.DAY_OF_YEAR))) {
			return android.text.format.DateUtils
					.getRelativeTimeSpanString(date.getTime(),
							new Date().getTime(),
							android.text.format.DateUtils.DAY_IN_MILLIS,
							android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE)
					.toString();
		} else {
			return android.text.format.DateFormat.getDateFormat(context)
					.format(date).toString();
		}
	}

	/**
	 * True when both instants fall on one calendar day in the default time zone, e.g. 00:05 and
	 * 23:50 of that day.
	 */
	public static boolean isSameDay(Date startTime, Date endTime) {
		java.util.Calendar calTargetDT1 = java.util.Calendar.getInstance();
		java.util.Calendar calTargetDT2 = java.util.Calendar.getInstance();
		calTargetDT1.setTime(startTime);
		calTargetDT2.setTime(endTime);
		return (calTargetDT1.get(java.util.Calendar.YEAR) == calTargetDT2
				.get(java.util.Calendar.YEAR))
				&& (calTargetDT1.get(java.util.Calendar.DAY_OF_YEAR) == calTargetDT2
						.get(java.util.Calendar.DAY_OF_YEAR));
	}

	/**
	 * Format time for user
	 * 
	 * @param context
	 * @param dateTime
	 */
	public static String formatUITime(Context context, Date dateTime) {
		java.text.DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(context);
		return timeFormat.format(dateTime);
	}

	public static String formatCallTime(long timeInMillis) {

		Date date = new Date(timeInMillis);
		String formattedTime = "";
		String format = "";

		// At 3600000 ms or more the hours go in as quoted literal text, because HH on a Date would
		// wrap at 24; e.g. 3725000 ms gives 01:02:05 and 125000 ms gives 02:05.
		if (timeInMillis >= 1000 * 60 * 60) {
			format = "'" + String.format("%02d", TimeUnit.MILLISECONDS.toHours(timeInMillis)) + "':mm:ss";
		} else {
			format = "mm:ss";
		}

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// UTC makes the Date's epoch offset read as the plain duration, so the device zone offset
		// cannot shift the minutes or seconds.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		formattedTime = sdf.format(date);

		return formattedTime;
	}

	/**
	 * Shows the largest non-zero unit and the next one down: 90061000 ms is 1 d 1 h 1 m 1 s and
	 * uses duration_short_d_h with 1 and 1; anything under one second returns null.
	 */
	public static String formatDurationShort(Context context, long milis) {
		long ms = milis % 1000;
		long s = milis / 1000 % 60;
		long m = milis / 1000 / 60 % 60;
		long h = milis / 1000 / 60 / 60 % 24;
		long d = milis / 1000 / 60 / 60 / 24;

		if (d > 0) {
			return context.getString(R.string.duration_short_d_h, d, h);
		}

		if (h > 0) {
			return context.getString(R.string.duration_short_h_m, h, m);
		}

		if (m > 0) {
			return context.getString(R.string.duration_short_m_s, m, s);
		}

		if (s > 0) {
			return context.getString(R.string.duration_short_s, s);
		}

		return null;
	}

	/**
	 * A date that getVCardValue cannot read comes back as null, which getAge passes straight
	 * through.
	 */
	public static Integer getAgeFromVCard(String dob) {
		if (dob == null || dob.isEmpty()) {
			return null;
		}
		try {
			Date dobDate = getVCardValue(dob);
			return getAge(dobDate);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The age is lowered by one while the birthday (month and day) has not yet come this year. A future
	 * date gives a negative age.
	 */
	private static Integer getAge(Date year) {
		if (year == null) {
			return null;
		}
		Calendar now = Calendar.getInstance();
		Calendar dob = Calendar.getInstance();
		dob.setTime(year);

		// Calendar.MONTH is 0-based, but only the order of months matters; e.g. a year difference
		// of 30 with the current month before the birth month gives 29.
		int age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}

		return new Integer(age);
	}
}
