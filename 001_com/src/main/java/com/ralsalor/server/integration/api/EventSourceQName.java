package com.ralsalor.server.integration.api;

/**
 * Names an event source within its adapter; its text form is "adapter.eventSource".
 */
public class EventSourceQName extends AdapterMemberQName {

	public EventSourceQName(String adapterName, String eventSourceName) {
		super(adapterName, eventSourceName);
	}

	/**
	 * Returns null unless the text is two non-empty names joined by one dot.
	 */
	public static EventSourceQName parse(String qualifiedName) {
		String[] parts = split(qualifiedName);
		return parts == null ? null : new EventSourceQName(parts[0], parts[1]);
	}

	public String getEventSourceName() {
		return getMemberName();
	}
}
