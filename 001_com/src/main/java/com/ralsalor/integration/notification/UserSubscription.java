package com.ralsalor.integration.notification;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pushworks.server.core.api.PushService;
import com.ibm.pushworks.server.entities.PushSubscription;
import com.ralsalor.adapters.rest.api.push.IDeviceSubscription;
import com.ralsalor.adapters.rest.api.push.IUserSubscription;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.js.util.JSUtils;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.Services;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.server.integration.api.EventSourceQName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/**
 * Ralsalor Server internal implementation for {@link IUserSubscription}
 */
public class UserSubscription implements IUserSubscription {

	/**
	 * The user ID
	 */
	private String userId;


	/**
	 * Event Source ID 
	 */
	private String eventSource;

	/**
	 * State
	 */
	private String state;
	
	/**
	 * The property name of the {@link PushSubscription} that stores the event
	 * source
	 */
	static final String EVENT_SOURCE_PROPERTY_NAME = "eventSource";

	
	public UserSubscription() { }
	
	/**
	 * Constructs a new user subscription
	 * 
	 * @param userId the user ID
	 * @param eventSource the event source QName
	 */
	public UserSubscription(String userId, EventSourceQName eventSource) {
		super();
		this.userId = userId;
		// Only the canonical name string is kept, and getEventSource parses it back on every call.
		// eventSource must not be null.
		this.eventSource = eventSource.getCanonicalName();
		// Starts as an empty JSON object, so asScriptable can parse it and save has a baseline to
		// compare against.
		this.state = "{}";
	}

	/**
	 * Constructs an user subscription
	 * 
	 * @param userId the user ID
	 * @param eventSource the event source QNamne
	 * @param state the state (JSON object, formatted as String)
	 */
	public UserSubscription(String userId, EventSourceQName eventSource, String state) {
		super();
		this.userId = userId;
		this.eventSource = eventSource.getCanonicalName();
		this.state = state;
	}


	@Override
	public String getUserId() {
		return userId;
	}

	public EventSource getEventSource() {
		// Look up event source from adapter manager
		EventSourceQName name = EventSourceQName.parse(eventSource);
		AdapterManager adapterMgr = (AdapterManager)RssBrokerUtils.getBeanFactory().getBean("adapterManager");
		Adapter adapter = adapterMgr.getAdapter(name.getAdapterName());
		// Returns null when the adapter is not found, so callers must handle a missing event
		// source.
		return (adapter == null ? null : adapter.getEventSources().get(name.getEventSourceName()));
	}
	

	@Override
	public String getEventSourceId() {
		return eventSource;
	}

	public Scriptable asScriptable() {
		try {
			JSONObject jsonUserSubscription = new JSONObject();
			jsonUserSubscription.put("userId", this.userId);
			// state must be valid JSON text. A parse IOException is rethrown unchecked.
			jsonUserSubscription.put("state", JSONObject.parse(this.state));
			Scriptable res = com.ralsalor.common.js.util.JSObjectConverter.jsonToScriptable(jsonUserSubscription);
			// Exposes this Java object to script code under "delegate", on the same scriptable
			// that holds userId and state.
			res.put("delegate", res, this);
			return res;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Scriptable getDeviceSubscriptions() {
		PushService pushService = Services.getPushService();
		List<PushSubscription> subscriptions = pushService.getUserSubscriptions(userId, eventSource);
        JSONArray jsonDeviceSubscriptions = new JSONArray();
        // A null or empty result gives an empty JSON array, not null.
        if (subscriptions != null && !subscriptions.isEmpty()) {
            for(int i = 0; i < subscriptions.size(); i++){
            	jsonDeviceSubscriptions.add(i,  subscriptions.get(i).asJSON());
            }
        }
        return com.ralsalor.common.js.util.JSObjectConverter.jsonToScriptable(jsonDeviceSubscriptions);
	}
	
	public List<PushSubscription> getDeviceSubscriptionsRaw() {
		PushService pushService = Services.getPushService();
		List<PushSubscription> subscriptions = pushService.getUserSubscriptions(userId, eventSource);
        // Callers get a read-only view of the list.
        return Collections.unmodifiableList(subscriptions);
	}
	
    @Override
    public List<IDeviceSubscription> getAllDeviceSubscriptions() {
        ArrayList<IDeviceSubscription> lst = new ArrayList<IDeviceSubscription>();
        // Each call queries the push service again. No list is cached on this object.
        for(PushSubscription ps : this.getDeviceSubscriptionsRaw()) {
            lst.add(new DeviceSubscription(ps));
        }
        
        return lst;
    }

    // Saves the user subscription to the Push database, if the subscription state has changed
	public void save(Scriptable obj) {
		String newState = com.ralsalor.common.js.util.JSObjectConverter.toFormattedJSONString((Scriptable)JSUtils.getValue(obj, "state", false));
		// Doing string compare vs. parsing/comparing JSON
		if (!newState.equals(this.state)) {
			PushService pushService = Services.getPushService();
			List<PushSubscription> subscriptions = pushService.getUserSubscriptions(userId, eventSource);
			if (subscriptions != null) {
				for (PushSubscription subscription : subscriptions) {
					subscription.setState(newState);
					pushService.update(subscription);
				}
			}
			// The local state is updated even when no subscriptions were found, so a later save
			// with the same state does nothing.
			this.state = newState;
		}
	}

}
