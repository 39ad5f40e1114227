package com.ibm.license.metric;

import java.util.Date;

/**
 * One measurement of licence use: its type and subtype, its value, and the period it covers.
 */
public class Metric {

	private final String type;
	private final String subType;
	private final Long value;
	private final Date periodStart;
	private final Date periodEnd;

	public Metric(String type, String subType, Long value, Date periodStart, Date periodEnd) {
		this.type = type;
		this.subType = subType;
		this.value = value;
		this.periodStart = periodStart;
		this.periodEnd = periodEnd;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public Long getValue() {
		return value;
	}

	public Date getPeriodStart() {
		return periodStart;
	}

	public Date getPeriodEnd() {
		return periodEnd;
	}
}
