/*
 * Holds one push registration: application and environment ids, token, platform, key, and the
 * optional alias, tag name, options and user id. The eight-argument constructors call the shorter
 * ones and then fill alias, tag name and options through setters. When the nested Device is
 * non-null, the getters for id, token, platform, key, application id and environment id read from
 * it instead of the own fields. Alias, tag name, options and user id always come from the own
 * fields. Device compares and hashes by id alone.
 */
package com.ibm.pushworks.server.beans;

import com.ibm.pushworks.server.common.Platform;

import java.util.Objects;

public class NotificationDevice {
	
	private Long id;                
	private String applicationId;
	private String environmentId;
	private String token;
	private Platform platform;
	private String key;
	private String alias;
	private String tagName;
	private String options;
	/**
	 * Starts null, so every getter that checks it returns this object's own fields until a Device
	 * is present.
	 */
	private Device device = null;
	private String userId;

	/**
	 * Delegates to the six-argument constructor, so userId stays null here.
	 */
	public NotificationDevice(Long id, String applicationId,
			String environmentId, String token, Platform platform, String key,
			String alias, String tagName, String options) {
		this(id, applicationId, environmentId, token, platform, key);
		this.setAlias(alias);
		this.setTagName(tagName);
		this.setOptions(options);
        }
    
	
	/**
	 * The only constructor that sets userId; alias, tagName and options are left null.
	 */
	public NotificationDevice(Long id, String applicationId,
			String environmentId, String token, Platform platform, String key, String userId) {
		this.id = id;
		this.applicationId = applicationId;
		this.environmentId = environmentId;
		this.token = token;
		this.platform = platform;
		this.key = key;
		this.userId = userId;
	}
	
	
	/**
	 * Leaves userId, alias, tagName and options null.
	 */
	public NotificationDevice(Long id, String applicationId,
			String environmentId, String token, Platform platform, String key) {
		this.id = id;
		this.applicationId = applicationId;
		this.environmentId = environmentId;
		this.token = token;
		this.platform = platform;
		this.key = key;
	}
	
	/**
	 * Takes no id, so id stays null until setId is called, and getId returns null unless a Device
	 * is present.
	 */
	public NotificationDevice(String applicationId,
			String environmentId, String token, Platform platform, String key,
			String alias, String tagName, String options) {
		
		this(applicationId, environmentId, token, platform, key);
		this.setAlias(alias);
		this.setTagName(tagName);
		this.setOptions(options);
	}

	public NotificationDevice(String applicationId,
			String environmentId, String token, Platform platform, String key) {
		this.applicationId = applicationId;
		this.environmentId = environmentId;
		this.token = token;
		this.platform = platform;
		this.key = key;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public void setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setPlatform(Platform platform) {
		this.platform = platform;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Alias, tag name and options have no Device counterpart, so their getters never consult the
	 * nested object.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setOptions(String options) {
		this.options = options;
	}
	
	public String getAlias() {
		return alias;
	}


	public String getTagName() {
		return tagName;
	}


	public String getOptions() {
		return options;
	}


	/**
	 * The first of six getters that prefer the nested Device, so a value passed to the constructor
	 * is hidden once a Device is present.
	 */
	public String getToken() {
		return device != null ? device.getToken() : token;
	}

	public Long getId() {
		return device != null ? device.getId() : id;
	}

	public Platform getPlatform() {
		return device != null ? device.getPlatform() : platform;
	}

	public String getKey() {
		return device != null ? device.getKey() : key;
	}

	public String getApplicationId() {
		return device != null ? device.getApplicationId() : applicationId;
	}

	public String getEnvironmentId() {
		return device != null ? device.getEnvironmentId() : environmentId;
	}


	/**
	 * Carries the six core fields of a registration; its getters are private but reachable from
	 * the outer class, which reads them through the getters above.
	 */
	public static class Device {
		private Long id;
		private String applicationId;
		private String environmentId;
		private String token;
		private Platform platform;
		private String key;

		public void setId(Long id) {
			this.id = id;
		}

		public void setApplicationId(String applicationId) {
			this.applicationId = applicationId;
		}

		public void setEnvironmentId(String environmentId) {
			this.environmentId = environmentId;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public void setPlatform(Platform platform) {
			this.platform = platform;
		}

		public void setKey(String key) {
			this.key = key;
		}

		private Long getId() {
			return id;
		}

		private Platform getPlatform() {
			return platform;
		}

		private String getKey() {
			return key;
		}

		private String getApplicationId() {
			return applicationId;
		}

		private String getEnvironmentId() {
			return environmentId;
		}

		private String getToken() {
			return token;
		}

		/**
		 * Another Device or a NotificationDevice counts as equal when the ids match through
		 * Objects.equals, so two null ids compare equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Device) {
				return Objects.equals(((Device) obj).getId(), getId());
			}
			if (!(obj instanceof NotificationDevice)) {
				return false;
			}
			NotificationDevice nd = (NotificationDevice) obj;
			// nd.getId() may itself come from nd's own nested Device rather than nd's id field.
			return Objects.equals(nd.getId(), getId());
		}

		/**
		 * Uses only the id, in line with equals; a null id hashes to 0.
		 */
		@Override
		public int hashCode() {
			return Objects.hashCode(getId());
		}

	}
	
}
