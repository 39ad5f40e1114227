/*
 * Base class for the manager types, holding the PushService and its entity helper, both captured
 * when the manager is built. Subclasses call its helpers to stamp creation and update metadata, to
 * throw a logged bad-request error, to switch notifications on or off for an environment through
 * the dispatcher, and to check that an application exists.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.common.Mode;
import com.ibm.pushworks.server.common.Utils;
import com.ibm.pushworks.server.entities.PushResource;
import com.ibm.pushworks.server.exceptions.PushWorksBadRequestException;
import com.ibm.pushworks.server.exceptions.PushWorksEntityNotFoundException;
import com.ibm.pushworks.server.exceptions.PushWorksException;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.Dispatcher;

public class PushManager {

	private static final PushWorksLogger logger = new PushWorksLogger(PushManager.class, BaseLogger.MessagesBundles.CORE);
	protected PushService pushService = null;
	protected PushServiceEntityHelper helper = null;

	protected PushManager(PushService pushService) {
		this.pushService = pushService;
		// The helper is read once here; if the service's init() has not run yet, getEntityHelper()
		// returns null and this field stays null.
		helper = pushService.getEntityHelper();
	}

	protected final void addMetadata(PushResource resource){
		// One timestamp feeds both fields, so a new resource has equal created and last-updated
		// times.
		String time = Utils.getCurrentTime_ISO8601();
		resource.setCreatedTime(time);
		resource.setLastUpdatedTime(time);
		// A created mode the caller already set is kept; only null falls back to API.
		if(resource.getCreatedMode()==null){
			resource.setCreatedMode(Mode.API.toString());
		}
	}

	/** created_mode and created_time are carried forward from the existing resource */
	protected final void updateMetadata(PushResource oldR, PushResource newR){
		// Only newR is changed; any created mode or time on newR is overwritten by oldR's values.
		newR.setCreatedMode(oldR.getCreatedMode());
		newR.setCreatedTime(oldR.getCreatedTime());
		newR.setLastUpdatedTime(Utils.getCurrentTime_ISO8601());
	}
	
	/**
	 * Always throws, so code after a call to it never runs on that path.
	 */
	protected final void newBadRequestException(String sourceMethod, String name) throws PushWorksBadRequestException {
		logger.error(sourceMethod, "logger.invalidRequest", name);
		throw new PushWorksBadRequestException("logger.invalidRequest", name);
	}
	
	protected void setNotificationsEnabled(String environmentId, boolean enabled) {
		Dispatcher dispatcher = pushService.getDispatcher();
		if( enabled ) {
			dispatcher.enableNotificationsFor(environmentId);
		}
		else {
			dispatcher.disableNotificationsFor(environmentId);
		}
	}
		
	public void verifyIfApplicationExists(String applicationId) throws PushWorksException {
		if(!pushService.getApplicationManager().applicationExists(applicationId)){
			// Application not found
			throw new PushWorksEntityNotFoundException("PushApplication", applicationId);
		}
	}
}
