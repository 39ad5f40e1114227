/*
 * Keeps a user's preference value under a key for an application, and maps the same class both to
 * the USER_PREF table through JPA and to Cloudant documents. JPA ignores the transient _id, _rev
 * and entity type fields that the Cloudant documents use. getIndexFields turns the IndexFields
 * enum into the field names the Cloudant queries use, so the enum's order fixes the order of that
 * list.
 */
package com.ralsalor.gadgets.bean;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A preference that a user keeps for an application environment, by key: a row of USER_PREF, or a
 * Cloudant document indexed by appName and userId.
 */
@Entity
@Table(name = "USER_PREF")
@NamedQueries({
	// The positional parameters take the application name as ?1 and the user id as ?2, in the
	// order the JPA DAO passes them.
	@NamedQuery(name = UserPref.QUERY_GET_USER_PREFS, query = "SELECT u FROM UserPref u WHERE u.appName = ?1 AND u.userId = ?2") })
public class UserPref {

	public static final String QUERY_GET_USER_PREFS = "UserPref.getUserPrefs";

	public enum IndexFields {
		appName, userId
	}

	@Id
	@GeneratedValue
	@Column(name = "ID")
	private Long id;

	@Column(name = "APP_NAME", nullable = false)
	private String appName;

	@Column(name = "USER_ID", nullable = false)
	private String userId;

	@Column(name = "PREF_KEY", nullable = false)
	private String prefKey;

	// The column holds at most 4096 characters of value.
	@Column(name = "PREF_VALUE", length = 4096)
	private String value;

	// Cloudant document fields
	@Transient
	private String _id;

	@Transient
	private String _rev;

	// Every new instance sets this to the simple class name, "UserPref", including instances made
	// by either constructor.
	@Transient
	private String mfpEntityType = UserPref.class.getSimpleName();

	public UserPref() {
	}

	public UserPref(String appName, String userId, String prefKey, String value) {
		this.appName = appName;
		this.userId = userId;
		this.prefKey = prefKey;
		this.value = value;
	}

	public String getPrefKey() {
		return prefKey;
	}

	public String getValue() {
		return value;
	}

	public static List<String> getIndexFields() {
		List<String> list = new ArrayList<String>();
		for (IndexFields field : IndexFields.values()) {
			list.add(field.name());
		}
		return list;
	}
}
