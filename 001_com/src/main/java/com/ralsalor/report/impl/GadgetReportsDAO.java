package com.ralsalor.report.impl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.report.ReportsRuntimeException;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class GadgetReportsDAO extends JpaDaoSupport implements
		IGadgetReportsDAO {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			GadgetReportsServiceImpl.class, RalsalorLogger.MessagesBundles.CORE);

	/**
	 * These are the maximum lengths, in characters, kept for each stored text field. For example,
	 * a 4500-character activity is stored as its first 4000 characters.
	 */
	private static final int ACTIVITY_MAX_LENGTH = 4000;
	private static final int USER_AGENT_MAX_LENGTH = 200;
	private static final int APP_CONTEXT_MAX_LENGTH = 4000;

	private static final int ACCESS_POINTS_MAX_LENGTH = 4000;
	private static final int SSID_MAX_LENGTH = 32;
	private static final int MAC_MAX_LENGTH = 20;

	private String truncateActivity(String activity) {
		return truncate(activity, ACTIVITY_MAX_LENGTH, "an activity");
	}

	private String truncateUserAgent(String userAgent) {
		return truncate(userAgent, USER_AGENT_MAX_LENGTH, "a user agent");
	}

	private String truncateApplicationContext(String applicationContext) {
		return truncate(applicationContext, APP_CONTEXT_MAX_LENGTH, "an application context");
	}
	
	private String truncateWifiAccessPoints(String accessPoints) {
		return truncate(accessPoints, ACCESS_POINTS_MAX_LENGTH, "wifi access points");
	}
	
	private String truncateWifiSSID(String ssid) {
		return truncate(ssid, SSID_MAX_LENGTH, "a wifi acceess point SSID");
	}
	
	private String truncateWifiMAC(String mac) {
		return truncate(mac, MAC_MAX_LENGTH, "a wifi access point MAC");
	}
	
	/**
	 * Null, or a string no longer than maxLength, comes back unchanged. A longer string is cut to
	 * its first maxLength characters, and a warning holds the type, the limit, and both the old
	 * and the new text. For example, a 40-character SSID against the limit of 32 keeps its first
	 * 32 characters.
	 */
	private String truncate(String strToTruncate, int maxLength, String logType) {
		if ((strToTruncate != null) && (strToTruncate.length() > maxLength)) {
			String oldStrToTruncate = strToTruncate;
			strToTruncate = strToTruncate.substring(0,
					Math.min(strToTruncate.length(), maxLength));
			logger.warn("truncate", Messages.logger.activityLogReceived, logType, maxLength,
					oldStrToTruncate,
					strToTruncate);
		}
		return strToTruncate;
	}
	
	/**
	 * Parses the value's text, so both a Number and a string such as "48.85" give 48.85.
	 * Unparsable text gives null and a debug log line.
	 */
	private Double toDouble(Object o) {
		if (o == null) {
			return null;
		}
		try {
			return Double.parseDouble(o.toString());
		} catch (NumberFormatException e) {
			logger.debug(e, "toDouble", e.getMessage());
			return null;
		}
	}

	/**
	 * Reads the value as epoch milliseconds: 1000 or "1000" gives one second after the epoch. Text
	 * with a decimal point or exponent, such as "1.5E12", fails Long.parseLong and gives null.
	 */
	private Timestamp toTimestamp(Object o) {
		if (o == null) {
			return null;
		}
		try {
			return new Timestamp(Long.parseLong(o.toString()));
		} catch (NumberFormatException e) {
			logger.debug(e, "toTimestamp", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Converts the given object to a String.
	 * If the given object is null, this method returns null.
	 * If the given object is not a String, this method returns null.
	 * If the given object is a String, this method returns the given object cast to String.
	 * 
	 * @param o An object to be converted to a String.
	 * @return A String object; either the given object cast to a String, or null.
	 */
	private String convertToString(Object o) {
		if ( o == null ) {
			return null;
		}
		if ( ! (o instanceof String) ) {
			return null;
		}
		return (String)o;
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void logGadgetActivity(final Calendar calendar,
			final String gadgetName,
			final String gadgetVersion, final String environment,
			String activity, final String source, final String adapter,
			final String procedure, String useragent, final String sessionId,
			final String ipAddress, final String deviceId,
			final String deviceOs, final String deviceModel,
			JSONObject event, JSONObject deviceContext, JSONObject applicationContext) {
		// Only these two parameters are reassigned to truncated values. The other plain string
		// arguments are stored exactly as passed.
		activity = truncateActivity(activity);
		useragent = truncateUserAgent(useragent);
		ReportsEntity entity = new ReportsEntity();
		// calendar must not be null. Its milliseconds become the activity timestamp.
		ReportsEntity.pcSetactivityTimestamp(entity,
				new Timestamp(calendar.getTimeInMillis()));
		ReportsEntity.pcSetgadgetName(entity, gadgetName);
		ReportsEntity.pcSetgadgetVersion(entity, gadgetVersion);
		ReportsEntity.pcSetactivity(entity, activity);
		ReportsEntity.pcSetenvironment(entity, environment);
		ReportsEntity.pcSetsource(entity, source);
		ReportsEntity.pcSetadapter(entity, adapter);
		ReportsEntity.pcSetproc(entity, procedure);
		ReportsEntity.pcSetuserAgent(entity, useragent);
		ReportsEntity.pcSetsessionId(entity, sessionId);
		ReportsEntity.pcSetipAddress(entity, ipAddress);
		ReportsEntity.pcSetdeviceId(entity, deviceId);
		ReportsEntity.pcSetdeviceOs(entity, deviceOs);
		ReportsEntity.pcSetdeviceModel(entity, deviceModel);
		// These start as null and stay null unless found in the expected shape: Geo with timestamp
		// and coords.latitude/longitude, and Wifi with timestamp, an accessPoints array and
		// connectedAccessPoint.SSID/MAC.
		Double latitude = null;
		Double longitude = null;
		Timestamp positionUserTime = null;
		String wifiAPs = null;
		String wifiConnectedSSID = null;
		String wifiConnectedMAC = null;
		Timestamp wifiUserTime = null;
		try {
			// A deviceContext entry inside event wins over the deviceContext parameter. If that
			// entry is not a JSONObject, the cast fails, the outer catch handles it, and no
			// location or wifi data is kept.
			JSONObject outDeviceContext = deviceContext;
			if((event != null ) && (event.containsKey("deviceContext"))) {
				outDeviceContext = (JSONObject) event.get("deviceContext");
			}
			if(outDeviceContext != null) {
				// Geo and Wifi each have their own try block, so a wrongly typed Geo does not
				// discard Wifi. Values already read before a failing cast in the same block are
				// kept.
				try {
					final JSONObject geo = (JSONObject) outDeviceContext.get("Geo");
					if (geo != null) {
						positionUserTime = toTimestamp(geo.get("timestamp"));
						final JSONObject coords = (JSONObject) geo.get("coords");
						if (coords != null) {
							latitude = toDouble(coords.get("latitude"));
							longitude = toDouble(coords.get("longitude"));
						}
					}
				} catch(ClassCastException e) {
					logger.debug(e, "logGadgetActivity", e.getMessage());
				}
				
				try {
					final JSONObject wifi = (JSONObject) outDeviceContext.get("Wifi");
					if (wifi != null) {
						wifiUserTime = toTimestamp(wifi.get("timestamp"));
						final JSONArray aps = (JSONArray) wifi
								.get("accessPoints");
						if (aps != null) {
							// The whole array is stored as its JSON text. Later it is cut to
							// ACCESS_POINTS_MAX_LENGTH, so a long list keeps only its first 4000
							// characters.
							wifiAPs = aps.toString();						
						}
						final JSONObject connected = (JSONObject) wifi
								.get("connectedAccessPoint");
						if (connected != null) {
							wifiConnectedSSID = convertToString(connected.get("SSID"));
							wifiConnectedMAC = convertToString(connected.get("MAC"));
						}
					}
				} catch(ClassCastException e) {
					logger.debug(e, "logGadgetActivity", e.getMessage());
				}
	
			}
		} catch(ClassCastException e) {
			logger.debug(e, "logGadgetActivity", e.getMessage());
		}
		ReportsEntity.pcSetlatitude(entity, latitude);
		ReportsEntity.pcSetlongitude(entity, longitude);
		ReportsEntity.pcSetpositionUserTime(entity, positionUserTime);
		// Truncation happens only after parsing. Null values pass through truncate unchanged.
		ReportsEntity.pcSetwifiAccessPoints(entity, truncateWifiAccessPoints(wifiAPs));
		ReportsEntity.pcSetwifiConnectedSSID(entity, truncateWifiSSID(wifiConnectedSSID));
		ReportsEntity.pcSetwifiConnectedMAC(entity, truncateWifiMAC(wifiConnectedMAC));
		ReportsEntity.pcSetwifiUserTime(entity, wifiUserTime);
		// The application context is stored as its JSON text, cut to 4000 characters.
		if(applicationContext != null) {
			ReportsEntity.pcSetapplicationContext(entity, truncateApplicationContext(applicationContext.toString()));
		} else {
			ReportsEntity.pcSetapplicationContext(entity, null);
		}
		try {
			// The callback begins and ends its own transaction on the EntityManager the template
			// supplies, so each call stores exactly one row.
			getJpaTemplate().execute(new JpaCallback() {
				@Override
				public Object doInJpa(EntityManager em)
						throws PersistenceException {
					EntityTransaction tx = em.getTransaction();
					tx.begin();
					try {
						// A failed persist is rolled back and rethrown, so the caller gets an
						// exception for it.
						em.persist(entity);
					} catch (Throwable t) {
						logger.debug(t, "logGadgetActivity", t.getMessage());
						tx.rollback();
						throw new PersistenceException(t);
					} finally {
						// a rolled back transaction is no longer active and must not be committed
						if (tx.isActive()) {
							tx.commit();
						}
					}
					return null;
				}
			});
		} catch (Throwable t) {
			// Errors in begin, persist, commit or the template itself reach the
			// caller as ReportsRuntimeException.
			throw new ReportsRuntimeException(
					"Adding a gadget activity report failed: " + t.getMessage(), t);
		}
	}

}
