/*
 * Turns a millisecond count into minutes and zero-padded seconds with integer arithmetic only.
 */
package com.mivorio.dev627090.app652671;

/** Formats player positions and durations for the time labels. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", minutes not capped at an hour: 61500 gives "1:01", 3723000 gives
	 * "62:03".
	 */
	static String format(int millis) {
		// Integer division truncates, so 1999 ms is 1 second and shows as "0:01".
		int seconds = millis / 1000;
		int remainder = seconds % 60;
		return (seconds / 60) + (remainder < 10 ? ":0" : ":") + remainder;
	}
}
