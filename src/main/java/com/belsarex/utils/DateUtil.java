/*
 * Works through the units from largest to smallest and picks the first one that fits at least once
 * into the elapsed seconds.
 */
package com.belsarex.utils;

import java.util.Date;

/**
 * Dates as the kill stream shows them: how long ago, in the largest whole unit.
 */
public final class DateUtil {
	/**
	 * A month counts as 30 days and a year as 365, so the output is approximate: 45 days reads "1
	 * month".
	 */
	private static final long[] UNIT_SECONDS = { 365L * 24 * 3600, 30L * 24 * 3600, 7L * 24 * 3600, 24 * 3600, 3600, 60, 1 };
	private static final String[] UNIT_NAMES = { "year", "month", "week", "day", "hour", "minute", "second" };

	/**
	 * For example "5 minutes ago" or "1 day ago"; without the suffix "5 minutes". Less than a
	 * second, or a date in the future, reads "just now".
	 */
	public static String formatDateForStream(Date date, boolean withSuffix) {
		long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
		for (int i = 0; i < UNIT_SECONDS.length; i++) {
			// Integer division truncates: 119 seconds gives 119/60 = 1, which reads "1 minute
			// ago". A negative difference never gives a positive count, so it falls through.
			long count = seconds / UNIT_SECONDS[i];
			if (count > 0) {
				return count + " " + UNIT_NAMES[i] + (count == 1 ? "" : "s") + (withSuffix ? " ago" : "");
			}
		}
		return "just now";
	}
}
