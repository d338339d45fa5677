package com.mivenex.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local date and time text. format() takes letter tokens: Y year (4 digits), m month, d day,
 * h hour (24-hour), i minutes, s seconds (2 digits each); any other character is copied as it
 * stands, so "Ymd his" gives "20240131 142305". Timestamps are epoch seconds throughout.
 * parser() and fomatGmtDate() take java.text.SimpleDateFormat patterns.
 */
public class DateTime {
	/** The current local time, e.g. format("Ymd") gives "20240131". */
	public static String format(String pattern) {
		return format(Calendar.getInstance(), pattern);
	}

	/**
	 * The local time of an epoch-seconds timestamp given as text ("1706700000", "1.7067E9").
	 * Empty or bad text gives "". The last argument is 0 at every caller and is not used.
	 */
	public static String format(String time, String pattern, int x) {
		try {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis((long) (Double.parseDouble(time.trim()) * 1000));
			return format(c, pattern);
		} catch (Exception e) {
			return "";
		}
	}

	private static String format(Calendar c, String pattern) {
		StringBuilder sb = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			switch (ch) {
				case 'Y': sb.append(String.format(Locale.US, "%04d", c.get(Calendar.YEAR))); break;
				case 'm': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.MONTH) + 1)); break;
				case 'd': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.DAY_OF_MONTH))); break;
				case 'h': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY))); break;
				case 'i': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.MINUTE))); break;
				case 's': sb.append(String.format(Locale.US, "%02d", c.get(Calendar.SECOND))); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Local time text in a SimpleDateFormat pattern to epoch seconds; throws on bad text. */
	public static long parser(String text, String javaPattern) throws ParseException {
		return new SimpleDateFormat(javaPattern, Locale.US).parse(text).getTime() / 1000;
	}

	/** An epoch-seconds timestamp (UTC based) as local time in a SimpleDateFormat pattern. */
	public static String fomatGmtDate(long t, String javaPattern) {
		return new SimpleDateFormat(javaPattern, Locale.US).format(new Date(t * 1000));
	}

	/** The local offset from UTC now, in minutes east (480 for UTC+8, -300 for UTC-5). */
	public static int timezone() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}
}
