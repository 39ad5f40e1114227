/*
 * JPA entity for one access rule, keyed in its table by a generated id and found through QUERY_GET
 * by gadget name, environment id and version. AppVersionAccessServiceBean runs that query. The
 * constructor fills every column from a gadget, an environment and the rule's values, and the
 * setters let the service change a loaded rule and store it again.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;

import java.text.MessageFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The access rule of one application version: its action, the default message, the messages by
 * locale (a JSON array of {locale, language, message}), a download link and when it was set.
 */
@Entity
@Table(name = "APP_VERSION_ACCESS")
@NamedQueries({ @NamedQuery(name = AppVersionAccessData.QUERY_GET,
	query = "SELECT d FROM AppVersionAccessData d WHERE d.gadgetName = ?1 AND d.environmentId = ?2 AND d.version = ?3") })
public class AppVersionAccessData {

	// Takes three positional parameters in this order: gadget unique name, environment id,
	// version; the service reads only the first row it returns.
	public static final String QUERY_GET = "AppVersionAccessData.get";

	// Stays null until the entity is first persisted;
	// AppVersionAccessServiceBean.storeAppVersionAccessData uses that null to choose persist over
	// merge.
	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "GADGET_NAME", nullable = false)
	private String gadgetName;

	@Column(name = "ENVIRONMENT", nullable = false)
	private String environmentId;

	// The only one of the three lookup columns that may be null.
	@Column(name = "VERSION")
	private String version;

	@Column(name = "MESSAGE", length = 4000)
	private String message;

	@Enumerated(EnumType.STRING)
	@Column(name = "ACCESS_ACTION", nullable = false)
	private AppVersionAccessAction action;

	@Column(name = "DOWNLOAD_LINK", length = 2048)
	private String downloadLink;

	// Stored as a large object, so the per-locale JSON is not held to the 4000-character limit of
	// the single message.
	@Lob
	@Column(name = "MESSAGES_JSON")
	private String multiLanguageMessagesJSON;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "CREATED_TIME")
	private Date createdTime;

	public AppVersionAccessData() {
	}

	public AppVersionAccessData(Gadget gadget, Environment environment, String version, String message,
			AppVersionAccessAction action, String downloadLink, String multiLanguageMessagesJSON) {
		// Keeps only the names of the gadget and environment as plain strings, so the row holds no
		// mapped relation to a Gadget.
		this.gadgetName = gadget.getUniqueName();
		this.environmentId = environment.getId();
		this.version = version;
		this.message = message;
		this.action = action;
		this.downloadLink = downloadLink;
		this.multiLanguageMessagesJSON = multiLanguageMessagesJSON;
		// Each new rule is stamped with the time it was built, not the time it is persisted.
		this.createdTime = new Date();
	}

	public Long getId() {
		return id;
	}

	public AppVersionAccessAction getAction() {
		return action;
	}

	public void setAction(AppVersionAccessAction action) {
		this.action = action;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getMultiLanguageMessagesJSON() {
		return multiLanguageMessagesJSON;
	}

	public void setMultiLanguageMessagesJSON(String multiLanguageMessagesJSON) {
		this.multiLanguageMessagesJSON = multiLanguageMessagesJSON;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	@Override
	public String toString() {
		// Prints, for example, "app1 env1 2.0: BLOCK", the enum appearing by its constant name.
		return MessageFormat.format("{0} {1} {2}: {3}", gadgetName, environmentId, version, action);
	}
}
