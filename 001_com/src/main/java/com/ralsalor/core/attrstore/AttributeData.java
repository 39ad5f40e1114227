package com.ralsalor.core.attrstore;

import java.io.Serializable;

/**
 * A value of the attribute store with the time it expires at (milliseconds since the epoch; a
 * negative time never expires) and whether it outlives the session that set it.
 */
public class AttributeData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object data;
	private final long expiryTime;
	private final boolean keepAcrossSessions;

	public AttributeData(Object data, long expiryTime, boolean keepAcrossSessions) {
		this.data = data;
		this.expiryTime = expiryTime;
		this.keepAcrossSessions = keepAcrossSessions;
	}

	public Object getData() {
		return data;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public boolean isKeepAcrossSessions() {
		return keepAcrossSessions;
	}

	/** Whether the value has expired at that time. */
	public boolean isExpired(long time) {
		return expiryTime >= 0 && expiryTime <= time;
	}
}
