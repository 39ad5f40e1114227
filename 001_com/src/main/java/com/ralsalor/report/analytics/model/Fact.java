/*
 * Maps one row of the FACT_ACTIVITIES table to a JPA entity that records an activity count for a
 * given date, app, device and environment. Because the mapping annotations sit on the fields, the
 * persistence provider reads and writes the fields directly, so the upper-case accessor names play
 * no part in the column mapping. Callers build a row with the no-argument constructor and setters,
 * and toString prints every column.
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
 * The persistent class for the FACT_ACTIVITIES database table.
 */
@Entity
@Table(name="FACT_ACTIVITIES")
public class Fact {
	/**
	 * Primary key, filled by the provider's table-based generator when the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.TABLE)
	@Column(name="AID")
	private String aID;
	
	@Column(name="ACTIVITY_DATE")
	private Date activityDate;
	
	@Column(name="APP_VERSION")
	private String appVersion;

	@Column(name="APP_NAME")
	private String appName;
	
	@Column(name="DEVICE_ID")
	private String deviceID;
	
	@Column(name="DEVICE_OS")
	private String deviceOs;
	
	@Column(name="DEVICE_MODEL")
	private String deviceModel;
	
	@Column(name="ENVIRONMENT")
	private String environment;
	
	/**
	 * A primitive int, so a new Fact holds 0 here until it is set.
	 */
	@Column(name="TOTAL_ACTIVITY")
	private int totalActivity;	

	/**
	 * JPA needs this no-argument constructor to create instances when it loads rows.
	 */
	public Fact() {
	}

	public String getAID() {
		return this.aID;
	}

	public void setAID(String ID) {
		this.aID = ID;
	}
	
	public int getTOTAL_ACTIVITY() {
		return this.totalActivity;
	}

	public void setTOTAL_ACTIVITY(int totalActivity) {
		this.totalActivity = totalActivity;
	}
	
	public Date getACTIVITY_DATE() {
		return this.activityDate;
	}

	public void setACTIVITY_DATE(Date activityDate) {
		this.activityDate = activityDate;
	}
	
	/**
	 * Gives the date in java.sql.Date's yyyy-mm-dd form, and throws NullPointerException when no
	 * date has been set.
	 */
	public String getACTIVITY_DATEStr() {
		return this.activityDate.toString();
	}
	
	public String getAPPVERSION() {
		return this.appVersion;
	}

	public void setAPPVERSION(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getAPPNAME() {
		return this.appName;
	}

	public void setAPPNAME(String appName) {
		this.appName = appName;
	}

	public String getDEVICE_ID() {
		return this.deviceID;
	}

	public void setDEVICE_ID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	public String getDEVICE_OS() {
		return this.deviceOs;
	}

	public void setDEVICE_OS(String deviceOs) {
		this.deviceOs = deviceOs;
	}
	
	public String getDEVICE_MODEL() {
		return this.deviceModel;
	}

	public void setDEVICE_MODEL(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getENVIRONMENT() {
		return this.environment;
	}

	public void setENVIRONMENT(String environment) {
		this.environment = environment;
	}
	
	/**
	 * Fields that are null print as the word null.
	 */
	@Override
	public String toString() {
		return "Fact [aID=" + aID + ", activityDate=" + activityDate
				+ ", appVersion=" + appVersion + ", appName=" + appName
				+ ", deviceID=" + deviceID + ", deviceOS=" + deviceOs + ", deviceModel=" + deviceModel + ", environment="
				+ environment + ", totalActivity=" + totalActivity + "]";
	}
	
}
