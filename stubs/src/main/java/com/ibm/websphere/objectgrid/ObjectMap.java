/*
 * Stand-in for the data grid client (ObjectGrid): a map of the grid. With a time to live, an entry is
 * evicted that many seconds after it was last read or written.
 */
package com.ibm.websphere.objectgrid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectMap {

	private static final class Entry {
		final Object value;
		long lastAccess = System.currentTimeMillis();

		Entry(Object value) {
			this.value = value;
		}
	}

	private final String name;
	private final Map<Object, Entry> entries = new HashMap<Object, Entry>();
	private int timeToLive;

	ObjectMap(String name) {
		this.name = name;
	}

	private void evict() {
		if (timeToLive > 0) {
			long oldest = System.currentTimeMillis() - timeToLive * 1000L;
			for (Iterator<Entry> it = entries.values().iterator(); it.hasNext();) {
				if (it.next().lastAccess < oldest) {
					it.remove();
				}
			}
		}
	}

	public synchronized Object get(Object key) {
		evict();
		Entry entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		entry.lastAccess = System.currentTimeMillis();
		return entry.value;
	}

	/** Inserts the value, or replaces the one of that key. */
	public synchronized void upsert(Object key, Object value) {
		evict();
		entries.put(key, new Entry(value));
	}

	/** Removes the entry; returns its value, or null. */
	public synchronized Object remove(Object key) {
		evict();
		Entry entry = entries.remove(key);
		return entry == null ? null : entry.value;
	}

	public synchronized void clear() {
		entries.clear();
	}

	/** Sets the seconds an unused entry lives (0: forever); returns the previous value. */
	public synchronized int setTimeToLive(int seconds) {
		int previous = timeToLive;
		timeToLive = seconds;
		return previous;
	}

	@Override
	public String toString() {
		return "ObjectMap " + name;
	}
}
