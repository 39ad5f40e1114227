/*
 * JPA entity that records one tag subscription of a push device, with an optional user id, state,
 * options text and alias. Its named queries look subscriptions up by tag, device and user. Most
 * are scoped by one application parameter that may match either the device's environment id or its
 * application id. Others return paged rows shaped for sending notifications, or counts per
 * application, platform or tag. asJSON merges the linked device's fields with the parsed options.
 * getUserSubscriptionJSON gives a smaller view of user, state and tag.
 */
package com.ibm.pushworks.server.entities;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * Each query name comes from a constant below, and several query strings are built by appending
 * one condition to a shared prefix, so those constants must stay compile-time strings for the
 * annotation to accept them. The table's unique constraint on DEVICE_ID and TAG_NAME lets a device
 * hold at most one subscription per tag, so a second insert for the same pair fails in the
 * database.
 */
@NamedQueries({
		// The get-all query uses the prefix without the trailing AND, so it returns every
		// subscription whose device belongs to the given application or environment.
		@NamedQuery(name = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_TAGNAME_AND_DEVICEID, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.tagName = :tagName AND s.device.deviceId = :device_deviceId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_TAGNAME_AND_DEVICEID_AND_USERID, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.tagName = :tagName AND s.device.deviceId = :device_deviceId AND s.userId = :userId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_TAGNAME_AND_USERID, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.tagName = :tagName AND s.userId = :userId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEID_AND_USERID, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.device.deviceId = :device_deviceId AND s.userId = :userId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEID, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.device.deviceId = :device_deviceId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_USERID, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.userId = :userId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_TAGNAME, query = PushSubscription.QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER + "s.tagName = :tagName"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEIDS_USERIDS_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE d.deviceId IN (:deviceIds) AND s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_DEVICEIDS_USERIDS_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE (d.environmentId = :device_applicationId OR d.applicationId = :device_applicationId) AND d.deviceId IN (:deviceIds) AND s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEIDS_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE d.deviceId IN (:deviceIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_DEVICEIDS_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE (d.environmentId = :device_applicationId OR d.applicationId = :device_applicationId) AND d.deviceId IN (:deviceIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset " +
				"ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_USERIDS_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset " +
				"ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_USERIDS_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE (d.environmentId = :device_applicationId OR d.applicationId = :device_applicationId) AND s.userId IN (:userIds) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset " +
				"ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset " +
				"ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_APPID_TAGS, query = "SELECT NEW com.ibm.pushworks.server.beans.NotificationDevice(" + 
				"d.id, " + 
				"d.applicationId, " + 
				"d.environmentId, " + 
				"d.token, " + 
				"d.platform, " + 
				"d.key, " +
				"s.alias, " +
				"s.tagName, " +
				"s.options) " +
				"FROM PushDevice d INNER JOIN d.subscriptions s " +
				"WHERE (d.environmentId = :device_applicationId OR d.applicationId = :device_applicationId) AND s.tagName IN (:tagNames) AND d.status = 0 AND d.id > :offset " +
				"ORDER BY d.id"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_USERID_AND_TAG, query = "SELECT s FROM PushSubscription s WHERE" + " s.userId = :userId AND s.tagName = :tagName"),
		@NamedQuery(name = PushSubscription.QUERY_GET_BY_DEVICEID_USERID_TAG, query = "SELECT s FROM PushSubscription s WHERE s.device.deviceId = :device_deviceId AND s.userId= :userId AND s.tagName = :tagName"),
		@NamedQuery(name = PushSubscription.QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM, query = "SELECT COUNT(DISTINCT s.device.deviceId) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.device.platform = :device_platform AND s.alias IS NOT NULL"),
		@NamedQuery(name = PushSubscription.QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM, query = "SELECT COUNT(DISTINCT s.userId) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.device.platform = :device_platform AND s.alias IS NOT NULL"),
		@NamedQuery(name = PushSubscription.QUERY_GET_DEVICES_COUNT_BY_APPIDS, query = "SELECT COUNT(DISTINCT s.device.deviceId) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.alias IS NOT NULL"),
		@NamedQuery(name = PushSubscription.QUERY_GET_USERS_COUNT_BY_APPIDS, query = "SELECT COUNT(DISTINCT s.userId) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND s.alias IS NOT NULL"),
		@NamedQuery(name = PushSubscription.QUERY_GET_USERS_OF_TAG_COUNT, query = "SELECT COUNT(DISTINCT s.userId) FROM PushSubscription s WHERE" + " s.tagName = :tagName AND s.alias IS NOT NULL"),
		@NamedQuery(name = PushSubscription.QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS, query = "SELECT COUNT(s.id) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId"),
		@NamedQuery(name = PushSubscription.QUERY_GET_SUBSCRIPTIONS_COUNT_BY_TAGS, query = PushSubscription.QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS_SQL_FILTER + "s.tagName = :tagName")
})		
@Table(name="PUSH_SUBSCRIPTIONS", uniqueConstraints = { @UniqueConstraint(columnNames={"DEVICE_ID", "TAG_NAME"}) })

@Entity
public class PushSubscription extends PushResource {

	// One parameter is compared against both the environment id and the application id. A caller
	// can pass either kind of id and get the same subscriptions.
	public static final String QUERY_GET_ALL_SUBSCRIPTIONS_SQL = "SELECT s FROM PushSubscription s WHERE (s.device.environmentId = :device_applicationId OR s.device.applicationId = :device_applicationId)";
	
	// Ends in "AND " so that exactly one condition can be appended. Unlike the prefix below, it
	// matches only the device's application id and never its environment id.
	public static final String QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS_SQL_FILTER = "SELECT COUNT(s.id) FROM PushSubscription s WHERE s.device.applicationId = :device_applicationId AND ";
	// The parentheses keep the OR together before the appended condition. Without them, "env = :x
	// OR app = :x AND tag = :t" would return every subscription in the environment, whatever its
	// tag.
	public static final String QUERY_GET_ALL_SUBSCRIPTIONS_SQL_FILTER = "SELECT s FROM PushSubscription s WHERE (s.device.environmentId = :device_applicationId OR s.device.applicationId = :device_applicationId) AND ";
	// Each of these values is the name a caller passes when creating a named query. It must match
	// the name in the annotation above and be unique among the persistence unit's queries.
	public static final String QUERY_GET_ALL_SUBSCRIPTIONS = "PushSubscription.getAll";

	// Device filters go through the relation path s.device.deviceId, so callers bind the device's
	// own id string to device_deviceId, not the database key.
	public static final String QUERY_GET_BY_TAGNAME_AND_DEVICEID = "PushSubscription.getByTagAndDevice";
	public static final String QUERY_GET_BY_TAGNAME_AND_DEVICEID_AND_USERID = "PushSubscription.getByTagAndDeviceAndUser";
	public static final String QUERY_GET_BY_TAGNAME_AND_USERID = "PushSubscription.getByTagAndUser";
	public static final String QUERY_GET_BY_DEVICEID_AND_USERID = "PushSubscription.getByDeviceAndUser";
	public static final String QUERY_GET_BY_DEVICEID = "PushSubscription.getByDevice";
	// A user-only filter still carries the application prefix, so the same user id in another
	// application is not matched.
	public static final String QUERY_GET_BY_USERID = "PushSubscription.getByUser";
	public static final String QUERY_GET_BY_TAGNAME = "PushSubscription.getByTag";
	// This and the following seven queries project one NotificationDevice per matching device and
	// subscription pair. Only devices with status 0 are included, and rows are ordered by d.id.
	// Paging relies on d.id > :offset, so the next page passes the last d.id seen. If a page ends
	// at id 57, the next call binds offset 57.
	public static final String QUERY_GET_BY_DEVICEIDS_USERIDS_TAGS = "PushSubscription.getByDeviceIdsAndUserIdsAndTags";
	// The APPID variants add the same environment-or-application match as the shared prefix. Their
	// list parameters still need at least one element each, since every IN clause is required.
	public static final String QUERY_GET_BY_APPID_DEVICEIDS_USERIDS_TAGS = "PushSubscription.getByAppIdAndDeviceIdsAndUserIdsAndTags";
	public static final String QUERY_GET_BY_DEVICEIDS_TAGS = "PushSubscription.getByDeviceIdsAndTags";
	public static final String QUERY_GET_BY_APPID_DEVICEIDS_TAGS = "PushSubscription.getByAppIdAndDeviceIdsAndTags";
	public static final String QUERY_GET_BY_USERIDS_TAGS = "PushSubscription.getByUserIdsAndTags";
	public static final String QUERY_GET_BY_APPID_USERIDS_TAGS = "PushSubscription.getByAppIdAndUserIdsAndTags";
	public static final String QUERY_GET_BY_TAGS = "PushSubscription.getByTags";
	public static final String QUERY_GET_BY_APPID_TAGS = "PushSubscription.getByAppIdAndTags";
    // Counts distinct device ids, but only among subscriptions whose alias is not null. It matches
    // the application id alone, with no environment fallback.
    public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS = "PushSubscription.getCountOfDevices";
    public static final String QUERY_GET_USERS_COUNT_BY_APPIDS = "PushSubscription.getCountOfUsers";
    // Has no application filter, so it counts distinct non-aliased-null users of the tag across
    // all applications.
    public static final String QUERY_GET_USERS_OF_TAG_COUNT = "PushSubscription.getCountOfUsersOfTagSubscription";
    // The platform parameter is compared with the device's platform field, so it must be bound
    // with the same type that field holds.
    public static final String QUERY_GET_DEVICES_COUNT_BY_APPIDS_AND_PLATFORM = "PushSubscription.getCountOfDevicesByPlatform";
    public static final String QUERY_GET_USERS_COUNT_BY_APPIDS_AND_PLATFORM = "PushSubscription.getCountOfUsersByPlatform";
    // No application scope: a user and tag pair matches in every application.
    public static final String QUERY_GET_BY_USERID_AND_TAG = "PushSubscription.getByUserIdAndTag";
    public static final String QUERY_GET_BY_DEVICEID_USERID_TAG = "PushSubscription.getDevicesByDeviceIdAndUserIdAndTag";
    // Unlike the device and user counts, this counts every subscription row, including those with
    // a null alias.
    public static final String QUERY_GET_SUBSCRIPTIONS_COUNT_BY_APPIDS = "PushSubscription.getCountOfSubscriptionByAppId";
    // Built from the application-only count prefix plus a tag condition, so it counts one tag's
    // subscriptions within one application.
    public static final String QUERY_GET_SUBSCRIPTIONS_COUNT_BY_TAGS = "PushSubscription.getCountOfSubscriptionByTag";

	// The key is generated on persist, so it stays null until the entity has been stored.
	@Id
	@GeneratedValue
	@Column(name = "ID", nullable = false)
	private Long id;

	// device_id
	@ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
	@JoinColumn(name = "DEVICE_ID", nullable = false)
	private PushDevice device;

	// tagName
	@Column(name = "TAG_NAME", nullable = false)
	private String tagName;

	// userId
	@Column(name = "USER_ID", length = 254)
	private String userId;
	
	// state
	@Column(name = "STATE", length = 254)
	private String state;

	// options
	@Column(name = "OPTIONS", length = 254)
	private String options;
	
	// alias
	@Column(name = "ALIAS", length = 254)
	private String alias;

	private final String mfpEntityType = "PushSubscription";
	
    /**
     * Construct.
     */
    public PushSubscription() {
    }

	public void setDevice(PushDevice device) {
		this.device = device;
	}

	public PushDevice getDevice() {
		return device;
	}
	
	// Delegates to the linked device, so it throws NullPointerException when no device has been
	// set.
	public String getDeviceId() {
		return device.getDeviceId();
	}


	public String getTagName() {
		return tagName;
	}


	public void setTagName(String tagName) {
		this.tagName = tagName;
	}


	public String getUserId() {
		return userId;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	public String getState() {
		return state;
	}
	
	public void setState(String state) {
		this.state = state;
	}


	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
	
	@Override
	public String toString() {
		// Also reads through the device and fails the same way for a subscription with no device
		// attached.
		return String.format("PushSubscription [tagName=%s, alias=%s, deviceId=%s]", this.tagName, this.alias, this.getDevice().getDeviceId());
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
	
    // Builds the client view in a fixed order. Device fields come first, then options, which may
    // replace applicationId, then alias and tag. applicationId starts as the device's environment
    // id, not its application id.
    public JSONObject asJSON() {
		JSONObject res = new JSONObject();
		res.put("applicationId", this.device.getEnvironmentId());
		res.put("userAgent", this.device.getUserAgent());
		// Calls toString on the platform, so a device with no platform throws here.
		res.put("platform", this.device.getPlatform().toString());
		res.put("device", this.device.getDeviceId());
		res.put("token", this.device.getToken());
		
		try {
			// Parsing failures surface as IOException and are rethrown unchecked, so a malformed
			// options string makes the whole call fail rather than leaving options out.
			JSONObject optionsObject = JSONObject.parse(this.options);
			if (optionsObject != null) {
				// an application id stored in the options overrides the device's one
				Object appId = optionsObject.get("wl.sms.app.id");
				if (appId != null) {
					res.put("applicationId", (String)appId);
					// The key is removed so the override does not also appear inside the emitted
					// options object.
					optionsObject.remove("wl.sms.app.id");
				}
				
			}
			
			// Whatever the parse returned is written under options, including null.
			res.put("options", optionsObject);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		res.put("alias", this.getAlias());
		// The tag name is exposed under the key eventSourceId, so clients reading this view look
		// for that key, not tagName.
		res.put("eventSourceId", this.getTagName());
		
		return res;
	}
	
	// Reads only this entity's own fields and never touches the device, so it also works when no
	// device is attached. Null fields are put as they are.
	public JSONObject getUserSubscriptionJSON() {
	    JSONObject res = new JSONObject();
        res.put("userId", this.getUserId());
        res.put("state", this.getState());
        res.put("tagName", this.getTagName());
        return res;
	}
}
