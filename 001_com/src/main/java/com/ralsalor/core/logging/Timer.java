package com.ralsalor.core.logging;

/**
 * Measures how long a piece of work takes, from getTimer on.
 */
public class Timer {

	private final long start = System.currentTimeMillis();

	public static Timer getTimer() {
		return new Timer();
	}

	public long getEllapsedMillis() {
		return System.currentTimeMillis() - start;
	}
}
