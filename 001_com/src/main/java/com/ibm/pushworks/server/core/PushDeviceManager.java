package com.ibm.pushworks.server.core;

import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.beans.NotificationDevice;
import com.ibm.pushworks.server.common.Platform;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushDevice;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.List;

/**
 * This class manages the registration and de-registration of devices.
 * In addition, it provides helper methods to find registered devices.
 * It can be accessed by calling {@link PushService#getDeviceManager()}
 */
public class PushDeviceManager extends PushManager {

	private static final PushWorksLogger logger = new PushWorksLogger(PushDeviceManager.class, BaseLogger.MessagesBundles.CORE);

	protected PushDeviceManager(PushService pushService) {
		super(pushService);
	}

	/**
	 * Registers the device.
	 * The following are validated: environmentId, device_id, token, platform 
	 * 
	 * A subscription for Push.ALL is also created for that device. 
	 * 
	 * @param device - PushDevice 
	 * @return boolean result of the registration
	 */
	public boolean registerDevice(String environmentId, PushDevice device) throws PushWorksException {
		final String SOURCEMETHOD = "registerDevice";
		logger.entering(SOURCEMETHOD);
		return registerDevice(environmentId, device, true, true);
	}
	/**
	 * Validation runs before any field is set, so a rejected device is left unchanged. With
	 * enableBroadcast true this method never calls helper.create itself: the result is whatever
	 * subscribeTag returns for the Push.ALL subscription. The public two-argument overload always
	 * passes true for both flags.
	 */
	public boolean registerDevice(String environmentId, PushDevice device, boolean enableBroadcast, boolean validateEnvironment) throws PushWorksException {

		final String SOURCEMETHOD = "registerDevice";
		logger.entering(SOURCEMETHOD);
		if(validateEnvironment){
			verifyIfEnvironmentExists(environmentId);
		}
		verifyDevice(device);

		// deleteDevices later reads this field back and passes it as the application id for the
		// subscription lookup.
		device.setEnvironmentId(environmentId);
		// Set before the subscription is built, so both paths carry the same created and
		// last-updated time.
		addMetadata(device);

		if(enableBroadcast) {
			PushSubscription deviceSubscription = new PushSubscription();
			deviceSubscription.setTagName("Push.ALL");
			deviceSubscription.setDevice(device);		
			deviceSubscription.setUserId(device.getUserId());		

			return pushService.getSubscriptionManager().subscribeTag(deviceSubscription);
		}
		// Reached only when enableBroadcast is false.
		logger.debug("PushDeviceManager.registerDevice()", "The device to be registered is: " + device.toString());
		return helper.create(device);

	}

	/**
	 * Update the device
	 * @param device - PushDevice 
	 * @return PushDevice
	 */
	public PushDevice updateDevice(String applicationId, PushDevice inputDevice) throws PushWorksException {

		final String SOURCEMETHOD = "updateDevice()";
		logger.entering(SOURCEMETHOD);

		// The stored device is only read. inputDevice is what gets written.
		String deviceId = inputDevice.getDeviceId();
		PushDevice device= getDevice(applicationId, deviceId);
		if(device == null){
			// Device not found
			throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
		}

		// Platform is always taken from the stored device, so an update cannot change it.
		inputDevice.setPlatform(device.getPlatform());
		// Created mode and time come from the stored record; only the last-updated time is
		// refreshed.
		updateMetadata(device, inputDevice);

		logger.debug("PushDeviceManager.updateDevice()", "Updating device with device details " + inputDevice.toString());
		return (PushDevice) helper.update(inputDevice);
	}

	/* Updates the device as given, without changing its metadata */
	public PushDevice updateDevice(PushDevice device){
		return (PushDevice) helper.update(device);
	}

	public void delete(PushDevice device) throws PushWorksException{
		helper.delete(device);
	}

	/**
	 * Updates the device status
	 * @param deviceId - The device ID
	 * @param status - The status to be assigned
	 */
	public void updateDeviceStatus(String deviceId, int status) {
		// Only the device id is passed, and the named query differs from the one in the
		// three-argument overload, so matches are not limited to one application.
		helper.update("PushDevice.updateDevicesStatus", status, deviceId);
	}

	/**
	 * Updates the device status
	 * @param applicationId- The application ID
	 * @param deviceId - The device ID
	 * @param status - The status to be assigned
	 */
	public void updateDeviceStatus(String applicationId, String deviceId, int status) {
		helper.update("PushDevice.updateDeviceStatus", status,deviceId, applicationId);
	}

	/**
	 * Returns the device belonging to an application. 
	 * @param applicationId The ID of the application
	 * @param deviceId the device ID 
	 * @return PushDevice An instance of PushDevice
	 * @throws PushWorksException
	 */
	public PushDevice getDevice(String applicationId, String deviceId) throws PushWorksException {
		final String SOURCEMETHOD = "getDevice";
		logger.entering(SOURCEMETHOD);
		// Same named query as findDevices. This form returns a single result.
		return (PushDevice) helper.get("PushDevice.getById", applicationId, deviceId);
	}

	/**
	 * Finds the instances of PushDevice with the specified deviceId in the specified application.
	 * 
	 * @param deviceId 
	 * @return list of PushDevice
	 * @throws PushWorksException
	 */
	public List<PushDevice> findDevices(String applicationId, String deviceId) throws PushWorksException {
		final String SOURCEMETHOD = "findDevices";
		logger.entering(SOURCEMETHOD);
		return helper.getAll("PushDevice.getById", new Object[] {applicationId, deviceId});
	}

	/**
	 * Unregisters the specified device.
	 * 
	 * @param applicationId 
	 * @param deviceId - The ID of the device
	 * @throws PushWorksException - If a device corresponding to the deviceId is not found 
	 * 
	 */
	public void unregisterDevice(String applicationId, String deviceId) throws PushWorksException {

		final String SOURCEMETHOD = "unregisterDevice";
		logger.entering(SOURCEMETHOD);

		// Deletes only the device row. Unlike delete(String), no subscriptions are removed here
		// and no listener is notified.
		PushDevice device = getDevice(applicationId, deviceId);
		if(device == null){
			throw new PushWorksEntityNotFoundException("PushDevice", deviceId);
		}

		// Device found. Delete the device.
		helper.delete(device);
	}

	/**
	 * Returns instances of {@link PushDevice} belonging to an application
	 * @param applicationId
	 * @return list of instances of {@link PushDevice}
	 * @throws PushWorksException
	 */
	public List<PushDevice> getDevices(String applicationId, String consumerId, int offset, int size) throws PushWorksException {
		final String SOURCEMETHOD = "getDevicesOfApplication";
		logger.entering(SOURCEMETHOD);

		// No consumer id	 
		if(Utils.isStringEmpty(consumerId)){
			return getDevices(applicationId, offset, size);
		}
		return getDevicesByConsumerId(applicationId, consumerId, offset, size);
	}

	/* Getter methods for devices. */

	/**
	 * 
	 * @param applicationId
	 * @param deviceIds
	 * @return List<NotificationDevice>
	 */
	public List<NotificationDevice> getDevices(String applicationId, List<String> deviceIds) {
		return helper.getAll(0, 0, "PushDevice.getByIds", new Object[] {applicationId, deviceIds});

	}

	/**
	 * 
	 * @param applicationId
	 * @param offset
	 * @param size
	 * @return List<PushDevice>
	 */
	public List<PushDevice> getDevices(String applicationId, int offset, int size) {
		return helper.getAll(offset, size, "PushDevice.getAll", new Object[] {applicationId});

	}

	/**
	 * 
	 * @param applicationId
	 * @param consumerIds
	 * @return List<NotificationDevice>
	 */
	public List<NotificationDevice> getDevicesByConsumerIds(String applicationId, List<String> consumerIds) {
		return helper.getAll(0, 0, "PushDevice.getByConsumerIds", new Object[] {applicationId, consumerIds});

	}

	/**
	 * 
	 * @param applicationId
	 * @param consumerId
	 * @param offset
	 * @param size
	 * @return
	 */
	public List<PushDevice> getDevicesByConsumerId(String applicationId, String consumerId, int offset, int size) {
		return helper.getAll(offset, size, "PushDevice.getByConsumerId", new Object[] {applicationId, consumerId});
	}

	/**
	 * 
	 * @param applicationId
	 * @param environments
	 * @return List<NotificationDevice>
	 */
	public List<NotificationDevice> getDevicesByPlatforms(String applicationId, List<Platform> environments) {
		return helper.getAll(0, 0, "PushDevice.getByPlatforms", new Object[] {applicationId, environments});
	}

	/**
	 * Deletes device by provided device ID. 
	 * If there are  consumers subscribed to devices provided, then those consumers are notified individually.
	 * 
	 * @param deviceId
	 * @throws PushWorksException
	 */
	public void delete(String deviceId) throws PushWorksException {
		final String SOURCEMETHOD = "delete";
		logger.entering(SOURCEMETHOD);
		// Only the device id is given, so devices with that id in every application are deleted.
		deleteDevices(getDevices(deviceId));
	}

	/**
	 * Deletes device by provided token ID. 
	 * If there are  consumers subscribed to devices provided, then those consumers are notified individually.
	 * 
	 * @param token
	 * @throws PushWorksException
	 */
	public void deleteDeviceByToken(String token) throws PushWorksException {
		final String SOURCEMETHOD = "deleteDeviceByToken";
		logger.entering(SOURCEMETHOD);
		// Matches by token alone, across all applications.
		deleteDevices(getDevicesByToken(token));
	}

	/**
	 * Deletes devices by provided Application ID. 
	 * 
	 * @param applicationId
	 * @throws PushWorksException
	 */
	public void deleteDeviceByAppId(String applicationId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteDeviceByAppId";
		logger.entering(SOURCEMETHOD);
		// Bulk named update. Subscriptions are not walked and the listener is not called, unlike
		// deleteDevices.
		helper.update("PushDevice.deleteDeviceByAppId", applicationId);
	}

	/**
	 * Deletes devices by provided Environment ID. 
	 * 
	 * @param environmentId
	 * @throws PushWorksException
	 */
	public void deleteDeviceByEnvId(String environmentId) throws PushWorksException {
		final String SOURCEMETHOD = "deleteDeviceByEnvId";
		logger.entering(SOURCEMETHOD);
		helper.update("PushDevice.deleteDeviceByEnvId", environmentId);
	}

	/**
	 * Gets devices by provided token. 
	 * 
	 * @param token
	 * @return List of PushDevice
	 * @throws PushWorksException
	 */
	public List<PushDevice> getDevicesByToken(String token) throws PushWorksException {
		final String SOURCEMETHOD = "getDevicesByToken";
		logger.entering(SOURCEMETHOD);
		return (List<PushDevice>) helper.getAll("PushDevice.getByToken", token);
	}

	/**
	 * Gets device by provided token and appId. 
	 * 
	 * @param appId
	 * @param token
	 * @return corresponding PushDevice
	 * @throws PushWorksException
	 */
	public PushDevice getDeviceByAppIdAndToken(String appId, String token) throws PushWorksException {
		final String SOURCEMETHOD = "getDeviceByAppIdAndToken";
		logger.entering(SOURCEMETHOD);
		return (PushDevice) helper.get("PushDevice.getDeviceByAppIdAndToken", appId, token);
	}

	/**
	 * Gets count of devices by provided appId.
	 *
	 * @param appId
	 * @return count
	 * @throws PushWorksException
	 */
	public long getDevicesByAppIdCount(String appId) throws PushWorksException {
		final String SOURCEMETHOD = "getDevicesByAppIdCount";
		logger.entering(SOURCEMETHOD);
		// Takes the first row of the count query. An empty result list would throw.
		return (Long) helper.getAll(0, 0, "PushDevice.getCountOfDeviceByAppId", new Object[] {appId}).get(0);
	}

	/**
	 * newBadRequestException always throws, so only the first missing field (deviceId, then token,
	 * then platform) is reported.
	 */
	private void verifyDevice(PushDevice device){
		final String sourceMethod = "verifyDevice";
		if(Utils.isStringEmpty(device.getDeviceId())){
			newBadRequestException(sourceMethod, "deviceId");
		}

		if(Utils.isStringEmpty(device.getToken())){
			newBadRequestException(sourceMethod, "token");
		}

		Platform platform = device.getPlatform();
		if(platform == null || Utils.isStringEmpty(platform.name())){
			newBadRequestException(sourceMethod, "platform");
		}
	}

	protected void verifyIfEnvironmentExists(String environmentId) {
		if(!pushService.getApplicationManager().environmentExists(environmentId)){
			// Environment not found
			throw new PushWorksEntityNotFoundException("PushEnvironment", environmentId);
		}
	}

	/**
	 * Gets devices by deviceId.
	 */
	@SuppressWarnings("unchecked")
	private List<PushDevice> getDevices(String deviceId) throws PushWorksException {
		return (List<PushDevice>) helper.getAll("PushDevice.getDevicesByDeviceID", deviceId);
	}

	/**
	 * Delete the user subscriptions of each device and then the device itself. 
	 * @param devices
	 */
	private void deleteDevices(List<PushDevice> devices){

		PushSubscriptionManager subscriptionManager = pushService.getSubscriptionManager();
		PushServiceListener listener = pushService.getPushServiceListener();
		for(PushDevice device : devices){
			String deviceId = device.getDeviceId();
			String applicationId = device.getEnvironmentId();

			List<PushSubscription> subscriptions = subscriptionManager.getSubscriptionsByDevice(applicationId, deviceId, 0, 0);

			if(subscriptions != null && listener != null){
				for (PushSubscription subscription : subscriptions) {
					if(subscription.getAlias() != null){
						String userId = subscription.getUserId();
						// Counted before the delete below, so a size of 1 means the subscription
						// being removed is the user's last one for this tag. That is the true flag
						// passed to onUnsubscribe.
						List<PushSubscription> subscriptionsOfUser = subscriptionManager.getSubscriptionsByConsumerIdAndTag(subscription.getUserId(), subscription.getTagName());
						// Both JSON forms are built before the subscription is deleted.
						JSONObject userJSON = subscription.getUserSubscriptionJSON(); 
						JSONObject deviceJSON = subscription.asJSON();
						logger.debug("unsubscribe", "Deleting user subscription - " + userId);
						helper.delete(subscription);
						if(subscriptionsOfUser.size() == 1){
							listener.onUnsubscribe(userJSON, deviceJSON, true);
						}else{
							listener.onUnsubscribe(userJSON, deviceJSON, false);
						}

					}
				}
			}
			logger.debug("deleteDevices", "Deleting device device - " + deviceId);
			helper.delete(device);
		}
	}
}
