/*
 * Maps FACT_NOTIFICATIONS rows, each holding a date, event source, mediator and a notification
 * total. They are written through setters named after the columns.
 */
package com.ralsalor.report.analytics.model;

import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The persistent class for the FACT_NOTIFICATIONS database table: the number of notifications of
 * one day, event source and mediator.
 */
@Entity
@Table(name="FACT_NOTIFICATIONS")
public class NotificationEntity {
	/**
	 * The AID key comes from a JPA table generator, so callers never set it.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE)
	@Column(name="AID")
	private String aID;

	@Column(name="NOTIFICATION_DATE")
	private Date notificationDate;

	@Column(name="EVENT_SOURCE")
	private String eventSource;

	@Column(name="MEDIATOR")
	private String mediator;

	/**
	 * The total is a primitive int, so an unset row persists as 0 rather than null.
	 */
	@Column(name="TOTAL_NOTIFICATIONS")
	private int totalNotifications;

	public NotificationEntity() {
	}

	/**
	 * The setters use column-style names, so property-based mapping cannot use the field names.
	 */
	public void setNOTIFICATION_DATE(Date notificationDate) {
		this.notificationDate = notificationDate;
	}

	public void setEVENT_SOURCE(String eventSource) {
		this.eventSource = eventSource;
	}

	public void setMEDIATOR(String mediator) {
		this.mediator = mediator;
	}

	public void setTOTAL_NOTIFICATIONS(int totalNotifications) {
		this.totalNotifications = totalNotifications;
	}
}
