package com.ralsalor.integration.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the ids under which a procedure call shares its backend connection. All generators
 * draw from one sequence, so ids never repeat across them; it starts far above the thread ids
 * that event routing uses as request ids.
 */
public class RequestIdGenerator {

	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis() << 16);

	public long getNextRequestId() {
		return nextId.incrementAndGet();
	}
}
