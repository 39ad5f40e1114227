/*
 * Reads and writes notification subscription data through Spring's JpaTemplate: user subscriptions
 * per event source, device subscriptions by token, device or event source, registered applications
 * per mediator type, and per-mediator settings. Most lookups hand a named query and its positional
 * parameters to JpaDaoHelper. A few call JpaTemplate.findByNamedQuery directly and then filter the
 * rows in memory by user id. Writes either persist, merge or remove entities, or run bulk update
 * queries keyed by id or device id.
 */
package com.ralsalor.integration.notification;

import com.ralsalor.server.database.api.JpaDaoHelper;
import com.ralsalor.server.integration.api.EventSourceQName;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class NotificationDAO extends JpaDaoSupport{

	
	public static final String BEAN_ID = "notificationDAO";
	
	/**
	 * Looks up the one subscription of userId to the event source's canonical name. With no match,
	 * it persists and returns a new UserSubscription only when doCreate is true, and otherwise
	 * returns null. More than one match throws a RuntimeException rather than picking one of them.
	 */
	public UserSubscription getOrCreateUserSubscription(String userId, EventSourceQName eventSource, boolean doCreate){
		List<?> list = JpaDaoHelper.executeQuery(getJpaTemplate(), "UserSubscription.getOrCreate", userId, eventSource.getCanonicalName());
		UserSubscription res;
		if (list.size() == 1){
			res = (UserSubscription)list.get(0);
		}
		else if (list.size() > 1){
			throw new RuntimeException("Found " + list.size() + " subscriptions to " + eventSource + " for user " + userId);
		}
		else {
			if (doCreate) {
				res = new UserSubscription(userId, eventSource);
				getJpaTemplate().persist(res);
			} else {
				res = null;
			}
		}
		return res;
	}
	
	public List<DeviceSubscription> findDeviceSubscriptionsByToken(String token) {
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "DeviceSubscription.getByToken", token);
	}

	public List<DeviceSubscription> findDeviceSubscriptionsByDeviceId(String deviceId) {
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "DeviceSubscription.getByDevice", deviceId);
	}

	public List<DeviceSubscription> findDeviceSubscriptionsByEventSource(String eventSourceQName) {
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "DeviceSubscription.getByEventSource", eventSourceQName);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<DeviceSubscription> findUserDeviceSubscriptions(String userId, String deviceId){
		// Copies the query result into a new Vector so entries can be removed without changing the
		// returned list. Entries whose parent belongs to another user are then dropped: three
		// subscriptions on the device, one of them owned by userId, leave a list of one.
		List<DeviceSubscription> list = new Vector<DeviceSubscription>(findDeviceSubscriptionsByDeviceId(deviceId));
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			DeviceSubscription subscription = (DeviceSubscription)iter.next();
			if (!subscription.getParent().getUserId().equals(userId)) {
			  iter.remove();
			}
		}
	    return list;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<UserSubscription> findOtherUserSubscription(String userId, String applicationId, String deviceId) {
		JpaTemplate template = getJpaTemplate();
		// Collects the parent user subscriptions of device subscriptions that match the
		// application and device. It keeps only those of users other than userId, working on a
		// copy of the query result.
		List<UserSubscription> temp = template.findByNamedQuery("DeviceSubscription.getParent", applicationId, deviceId);
		List<UserSubscription> list = new Vector<UserSubscription>(temp);
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			UserSubscription usr = (UserSubscription)iter.next();
			if (usr.getUserId().equals(userId)) 
			{
			  iter.remove();
			}
		}
	    return list;
	}

	public void saveUserSubscriptionState(Long id, String state){
		// Parameters follow the named query's placeholder order: the new state first, the id last.
		JpaDaoHelper.bulkUpdate(getJpaTemplate(), "UserSubscription.updateState", state, id);
	}

	public void updateDeviceToken(String deviceId, String token) {
		JpaDaoHelper.bulkUpdate(getJpaTemplate(), "DeviceSubscription.updateToken", token, deviceId);
	}

	public void updateDeviceSubscriptionDetails(String appId, String token, String alias, String options, String deviceId, Long id){
		// Parameter order must match the named query's placeholders, with deviceId and id last to
		// select the row.
		JpaDaoHelper.bulkUpdate(getJpaTemplate(), "DeviceSubscription.updateDetails", appId, token, alias, options, deviceId, id);
	}

	public void deleteUserSubscription(UserSubscription userSubscription){
		getJpaTemplate().remove(userSubscription);
	}
	
	public void saveDeviceSubscription(DeviceSubscription deviceSubscription) {
		getJpaTemplate().persist(deviceSubscription);
	}

	public void deleteDeviceSubscription(DeviceSubscription deviceSubscription) {
		getJpaTemplate().remove(deviceSubscription);
	}

	public void saveRegisteredApplication(RegisteredApplication app) {
		JpaDaoHelper.saveOrUpdate(getJpaTemplate(),app);
	}

	/**
	 * Removes each application matching the id and mediator. A failed removal is printed and
	 * skipped, so the remaining matches are still removed.
	 */
	public void deleteRegisteredApplication(String applicationId, MediatorType type){
		List<RegisteredApplication> registeredApplications = getRegisteredApplications(applicationId, type);
		for (RegisteredApplication registeredApp : registeredApplications) {
			try {
				getJpaTemplate().remove(registeredApp);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public List<RegisteredApplication> getRegisteredApplications(String applicationId, MediatorType type){
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "RegisteredApplication.getByApplicationIdAndMediator", applicationId, type.toString());
	}

	public List<RegisteredApplication> getRegisteredApplications(MediatorType type){
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "RegisteredApplication.getByPlatformStr", type.toString());
	}

	public List<RegisteredApplication> getRegisteredApplications(){
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "RegisteredApplication.getAll");
	}

	public List<MediatorData> getMediatorData(){
		return JpaDaoHelper.executeQuery(getJpaTemplate(), "MediatorData.getAll");
	}

	public void saveMediatorData(MediatorData data){
		// A row counts as existing when stored MediatorData has the same type string. In that case
		// the entity is merged, otherwise it is persisted, so a repeated save of one type updates
		// instead of inserting.
		List<MediatorData> existing = JpaDaoHelper.executeQuery(getJpaTemplate(), "MediatorData.getByMediatorStr", data.getType().toString());
		if (existing == null || existing.size() == 0) {
			getJpaTemplate().persist(data);
		} else {
			getJpaTemplate().merge(data);
		}
	}

	public int getNumberOfSubscribedUsersForEventSource(EventSourceQName eventSourceName) {
		List<?> list = getJpaTemplate().findByNamedQuery("UserSubscription.getCountByEventSource", eventSourceName.getCanonicalName());
		// The count query yields one Long row. intValue keeps only its low 32 bits.
		return ((Long)list.get(0)).intValue();
	}
	
	public Subscriptions getSubscriptionsForAppIds(Collection<String> appIds) {
		// An empty appIds collection skips the query and returns zero counts. Otherwise the first
		// row's two Long columns become the counts, and an empty result also returns zeros.
		if (!appIds.isEmpty()) {
			List<Object[]> result = JpaDaoHelper.executeQuery(getJpaTemplate(), "DeviceSubscription.getDistinctByAppId", appIds);
			if (!result.isEmpty()) {
				Object[] obj = result.get(0);
				return new Subscriptions((Long) obj[0], (Long) obj[1]);
			}
		}
		return new Subscriptions(0L, 0L);
	}
	
	public MediatorSubscriptions getSubscriptionsForAppIdsAndMediator(Collection<String> appIds, String mediator) {
		// Same flow as getSubscriptionsForAppIds, also filtered by mediator, which is kept in the
		// result even when both counts are zero.
		if (!appIds.isEmpty()) {
			List<Object[]> result = JpaDaoHelper.executeQuery(getJpaTemplate(), "DeviceSubscription.getDistinctByAppIdAndMediator", appIds, mediator);
			if (!result.isEmpty()) {
				Object[] obj = result.get(0);
				return new MediatorSubscriptions((Long) obj[0], (Long) obj[1], mediator);
			}
		}
		return new MediatorSubscriptions(0L, 0L, mediator);
	}
	
	public void setEnabled(String applicationUniqueName, boolean enable){
	    // The application must exist: an unknown name gives null here, and the next line then
	    // throws NullPointerException. Merging writes the changed flag back.
	    RegisteredApplication app = getRegisteredApplication(applicationUniqueName);
	    app.setEnabled(enable);
	    getJpaTemplate().merge(app);
	  }
	  
	  @SuppressWarnings({"rawtypes"})
	  public RegisteredApplication getRegisteredApplication(String applicationUniqueName){
	    JpaTemplate template = getJpaTemplate();
	    // If several applications share the name, the first row is used; no rows gives null.
	    List findByCriteria = template.findByNamedQuery("RegisteredApplication.getByApplicationId", applicationUniqueName);
	    if(findByCriteria.size() > 0){
	      return (RegisteredApplication) findByCriteria.iterator().next();
	    }
	    return null;
	  }
}
