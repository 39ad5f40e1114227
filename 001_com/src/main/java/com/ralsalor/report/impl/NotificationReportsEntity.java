/*
 * Maps one notification activity row. Every column except the id has a setter, but only the event
 * source and the mediator have getters, so the entity is mostly written and rarely read back.
 */
package com.ralsalor.report.impl;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One row per notification activity reported by the push service.
 */
@Entity
@Table(name = "NOTIFICATION_ACTIVITY_REPORT")
public class NotificationReportsEntity {

	/**
	 * Has no setter; the persistence provider fills it from a generator table when the row is
	 * persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE)
	@Column(name = "ID")
	private Long id;

	@Column(name = "NOTIFICATION_TIMESTAMP")
	private Timestamp notificationTimestamp;

	@Column(name = "DEST_NUMBER")
	private String destNumber;

	@Column(name = "SENDER_ID")
	private String senderId;

	@Column(name = "EVENT_SOURCE")
	private String eventSource;

	@Column(name = "APPLICATION_NAME")
	private String applicationName;

	/**
	 * The only column given an explicit length, since subscription properties may be long; the
	 * bound applies where the schema is generated from this mapping.
	 */
	@Column(name = "SUBSCRIPTION_PROPERTIES", length = 4000)
	private String subscriptionProperties;

	@Column(name = "MEDIATOR")
	private String mediator;

	/**
	 * A primitive int, so a count that was never set is persisted as 0, not as null.
	 */
	@Column(name = "MESSAGE_COUNT")
	private int messageCount;

	public void setNotificationTimestamp(Timestamp notificationTimestamp) {
		this.notificationTimestamp = notificationTimestamp;
	}

	public void setDestNumber(String destNumber) {
		this.destNumber = destNumber;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public String getEventSource() {
		return eventSource;
	}

	public void setEventSource(String eventSource) {
		this.eventSource = eventSource;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public void setSubscriptionProperties(String subscriptionProperties) {
		this.subscriptionProperties = subscriptionProperties;
	}

	public String getMediator() {
		return mediator;
	}

	public void setMediator(String mediator) {
		this.mediator = mediator;
	}

	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
}
