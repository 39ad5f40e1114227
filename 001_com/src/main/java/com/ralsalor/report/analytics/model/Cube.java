/*
 * Maps ACTIVITIES_CUBE rows, each holding a date, application name and version, device,
 * environment and an activity total. Callers fill the fields through setters named after the
 * columns.
 */
package com.ralsalor.report.analytics.model;

import java.math.BigInteger;
import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The persistent class for the ACTIVITIES_CUBE database table: one row per slice of the facts of
 * the last 30 days, rebuilt on each processing run.
 */
@Entity
@Table(name="ACTIVITIES_CUBE")
public class Cube {
	/**
	 * The key is drawn from a JPA table generator rather than set by callers, so no setter exists
	 * for it.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE)
	@Column(name="AID")
	private String aID;

	@Column(name="ACTIVITY_DATE")
	private Date activityDate;

	@Column(name="APP_NAME")
	private String appName;

	@Column(name="APP_VERSION")
	private String appVersion;

	@Column(name="DEVICE_ID")
	private String deviceID;

	@Column(name="ENVIRONMENT")
	private String environment;

	/**
	 * A BigInteger holds totals without the overflow limit of int or long.
	 */
	@Column(name="TOT_ACTIVITY")
	private BigInteger totActivity;

	public Cube() {
	}

	/**
	 * Setter names follow the column names rather than the field names. Any mapping that relies on
	 * JavaBean property names must use these forms.
	 */
	public void setACTIVITY_DATE(Date activityDate) {
		this.activityDate = activityDate;
	}

	public void setAPP_NAME(String appName) {
		this.appName = appName;
	}

	public void setAPP_VERSION(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setDEVICE_ID(String deviceID) {
		this.deviceID = deviceID;
	}

	public void setENVIRONMENT(String environment) {
		this.environment = environment;
	}

	public void setTotActivity(BigInteger totActivity) {
		this.totActivity = totActivity;
	}
}
