/*
 * Turns a message and its target devices into platform-specific notifications, collected per
 * platform in a map the caller supplies. Devices whose platform allows multicast are batched by
 * platform type, environment and tag, up to the platform's multicast size; every other device gets
 * its own notification. The notification-key variant first pulls out GCM devices that share a
 * notification key and builds one synced notification per shared key. It then passes every
 * remaining device to the ordinary multicast grouping.
 */
package com.ibm.pushworks.server.notification;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.notification.apns.APNSNotification;
import com.ibm.pushworks.server.notification.gcm.GCMNotification;
import com.ibm.pushworks.server.notification.mpns.MPNSNotification;
import com.ibm.pushworks.server.notification.sms.SMSNotification;
import com.ibm.pushworks.server.notification.wns.WNSNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationFactory {
	private NotificationFactory() {

	}

	/**
	 * Maps the platform to its notification class; only the GCM notification takes the sync flag,
	 * and any platform value outside the five cases leaves the result null.
	 */
	private static Notification buildNotification(Platform mediatorType, List<NotificationDevice> devices, Message message, boolean shouldSync) {
		Notification notification = null;
		switch (mediatorType) {
			case G:
				notification = new GCMNotification(devices, message, shouldSync);
				break;
			case A:
				notification = new APNSNotification(devices, message);
				break;
			case S:
				notification = new SMSNotification(devices, message);
				break;
			case M:
				notification = new MPNSNotification(devices, message);
				break;
			case W:
				notification = new WNSNotification(devices, message);
				break;
			default:
				break;
			}
		return notification;
	}

	private static void append(Map<Platform, List<Notification>> map, Platform platform, Notification notification) {
		List<Notification> list = map.get(platform);
		if (null == list) {
			list = new ArrayList<Notification>();
			map.put(platform, list);
		}
		list.add(notification);
	}


	public static void buildMulticastNotifications(Map<Platform, List<Notification>> multicastNotificationsByPlatform, List<NotificationDevice> notificationDevices, Message message) {

		// Holds groups still being filled; a key is removed as soon as its group reaches the
		// multicast size, so the next matching device starts a fresh list.
		Map<String, List<NotificationDevice>> notificationDevicesByPlatformAndTag =
				new HashMap<String, List<NotificationDevice>>();

		for (NotificationDevice notificationDevice : notificationDevices) {
			List<NotificationDevice> groupedNotificationDevices = null;
			Platform platform = notificationDevice.getPlatform();
			// if multicast size is 1, just send as is.
			if (platform.getMulticastSize() > 1) {
				// Devices that differ in platform type, environment id or tag name get different
				// keys and so never share a notification.
				String key = platform.getType();
				key += "_" + notificationDevice.getEnvironmentId();
				if (notificationDevice.getTagName() != null) {
					key += "_" + notificationDevice.getTagName();
				}

				groupedNotificationDevices = notificationDevicesByPlatformAndTag.get(key);
				if (groupedNotificationDevices == null) {
					groupedNotificationDevices = new ArrayList<NotificationDevice>();
					notificationDevicesByPlatformAndTag.put(key, groupedNotificationDevices);
				}
				groupedNotificationDevices.add(notificationDevice);
				// if reached the size of a multicast bulk, build its notification
				if (groupedNotificationDevices.size() == platform.getMulticastSize()) {
					notificationDevicesByPlatformAndTag.remove(key);
				} else {
					// bulk not full yet, keep collecting
					groupedNotificationDevices = null;
				}
			} else {
				// create a group to keep the code consistent, but with only 1 subscription in the list
				groupedNotificationDevices = new ArrayList<NotificationDevice>();
				groupedNotificationDevices.add(notificationDevice);
			}
			// build a notification for a completed group
			if (groupedNotificationDevices != null) {
				Notification notification = buildNotification(platform, groupedNotificationDevices, message, false);
				append(multicastNotificationsByPlatform, platform, notification);
			}

		} // end for
		// build notifications for the remaining partial groups
		for (String key : notificationDevicesByPlatformAndTag.keySet()) {
			List<NotificationDevice> groupedNotificationDevices = notificationDevicesByPlatformAndTag.get(key);
			Platform platform = groupedNotificationDevices.get(0).getPlatform();
			Notification notification = buildNotification(platform, groupedNotificationDevices, message, false);
			append(multicastNotificationsByPlatform, platform, notification);
		}
	}

	public static void buildMulticastNotificationsForNotificationKey(Map<Platform, List<Notification>> multicastNotificationsByPlatform, List<NotificationDevice> notificationDevices, Message message) {


		Map<String, List<NotificationDevice>> notificationDevicesByNotificationKey = new HashMap<String, List<NotificationDevice>>();
		List<NotificationDevice> otherNotificationDevices = new ArrayList<NotificationDevice>();

		// group GCM devices that have a notification key by key and tag
		for (NotificationDevice notificationDevice : notificationDevices) {
			String key = notificationDevice.getKey();

			// Only GCM devices with a non-null notification key are grouped here; the tag is
			// appended to the key, so one notification key used with two tags yields two groups.
			if ((notificationDevice.getPlatform() == Platform.G) && (key != null)) {
				List<NotificationDevice> groupedNotificationDevices = null;

				if (notificationDevice.getTagName() != null) {
					key += "_" + notificationDevice.getTagName();
				}

				groupedNotificationDevices = notificationDevicesByNotificationKey.get(key);
				if (groupedNotificationDevices == null) {
					groupedNotificationDevices = new ArrayList<NotificationDevice>();
					notificationDevicesByNotificationKey.put(key, groupedNotificationDevices);
				}
				groupedNotificationDevices.add(notificationDevice);
			} else {
				otherNotificationDevices.add(notificationDevice);
			}
		}

		for (String key : notificationDevicesByNotificationKey.keySet()) {
			List<NotificationDevice> groupedNotificationDevices = notificationDevicesByNotificationKey.get(key);

			// A key shared by just one device gets no synced notification; that device goes
			// through normal multicast grouping instead.
			if (groupedNotificationDevices.size() == 1) {
				otherNotificationDevices.add(groupedNotificationDevices.get(0));
			} else {
				Notification notification = buildNotification(Platform.G, groupedNotificationDevices, message, true);
				append(multicastNotificationsByPlatform, Platform.G, notification);
			}
		}

		// Receives non-GCM devices, GCM devices without a key, and single-device key groups.
		buildMulticastNotifications(multicastNotificationsByPlatform, otherNotificationDevices, message);
	}
}
