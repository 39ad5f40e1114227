package com.ralsalor.report.analytics.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The persistent class for the NOTIFICATION_PROC_REPORT database table: one row per run that
 * totalled notification rows. The latest ACTIVITY_DATE is where the next run starts.
 */
@Entity
@Table(name="NOTIFICATION_PROC_REPORT")
public class NotificationProcReport {
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE)
	@Column(name="AID")
	private String aID;

	@Column(name="ACTIVITY_DATE")
	private Timestamp activityDate;

	@Column(name="NUM_PROCESSED")
	private int numProcessed;

	public NotificationProcReport() {
	}

	public void setACTIVITY_DATE(Timestamp activityDate) {
		this.activityDate = activityDate;
	}

	public void setNUM_PROCESSED(int numProcessed) {
		this.numProcessed = numProcessed;
	}
}
