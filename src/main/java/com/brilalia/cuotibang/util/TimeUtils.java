package com.brilalia.cuotibang.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Formats a time in ms with a SimpleDateFormat pattern, e.g. "yyyy.MM.dd".
	 */
	public static String formatTime(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Time relative to now: 刚刚 under a minute (or in the future), n分钟前, n小时前 within a day,
	 * otherwise the date as yyyy-MM-dd.
	 */
	public static String convertTime(long time) {
		long diff = System.currentTimeMillis() - time;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return (diff / MINUTE) + "分钟前";
		} else if (diff < DAY) {
			return (diff / HOUR) + "小时前";
		}
		return formatTime(time, "yyyy-MM-dd");
	}
}
