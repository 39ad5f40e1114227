package com.ralsalor.report.analytics.model;

/**
 * Notification rows of one day, event source and mediator, with the number of rows folded into it.
 */
public class NotificationMap {
	private final String date;
	private int count;
	private final String eventSource;
	private final String mediator;

	public NotificationMap(String date, int count, String eventSource, String mediator) {
		this.date = date;
		this.count = count;
		this.eventSource = eventSource;
		this.mediator = mediator;
	}

	public String getDate() {
		return date;
	}

	public int getCount() {
		return count;
	}

	public void incrementCount() {
		count++;
	}

	public String getEventSource() {
		return eventSource;
	}

	public String getMediator() {
		return mediator;
	}
}
