/*
 * Reads or sets the friendly name of the device in the current mobile-client context. A request
 * carrying a getFriendlyName parameter, whatever its value, gets the stored name back as JSON;
 * otherwise the friendlyName parameter must hold a JSON object whose "friendlyName" field is saved
 * for the device through the platform usage service. With no context device, the update is skipped
 * and a read returns an empty name.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.integration.services.api.PlatformUsageService;
import com.ralsalor.integration.services.impl.PlatformUsageServiceImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles requests of friendly name for a specific device
 * 
 *
 */
public class FriendlyNameHandler extends APIMethodHandler {

	private final static String FRIENDLY_NAME = "friendlyName";
	private final static String GET_FRIENDLY_NAME = "getFriendlyName";

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {

		String getFriendlyName = req.getParameter(GET_FRIENDLY_NAME);
		// Presence alone selects the read path, so getFriendlyName=false still reads.
		if(getFriendlyName != null){
		    getFriendlyName(req, resp, info);
		    return;
		}
		
		final String friendlyNameStr = req.getParameter(FRIENDLY_NAME);

		if (friendlyNameStr == null || friendlyNameStr.length() == 0) {
			throw new GadgetRuntimeException("Invalid request for " + FriendlyNameHandler.class + ". Missing parameter '" + FRIENDLY_NAME.toLowerCase() + "'");
		}

		// The parameter must be a JSON object, for example {"friendlyName":"Office tablet"}, whose
		// field of the same name holds the new value.
		JSONObject json = JSONObject.parse(friendlyNameStr);
		Device device = MobileClientData.getContextDevice();
		if(device != null) {
		  String deviceId = device.getId();
		  String friendlyName = (String) json.get("friendlyName");
		  PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
		  platformUsageService.updateFriendlyNameByDeviceId(deviceId,friendlyName);		  
		}
		
		resp.setStatus(HttpServletResponse.SC_OK);
		resp.flushBuffer();
	}
	
	private void getFriendlyName(HttpServletRequest req, HttpServletResponse resp, GadgetAPIRequestCoder.GadgetRequestInfo info) throws ServletException, IOException {		
	    Device device = MobileClientData.getContextDevice();
	    JSONObject json = new JSONObject();
	    // This empty-string default is what the client receives when there is no context device.
	    String friendlyName = "";
	    if(device != null) {
	        String deviceId = device.getId();
	        PlatformUsageService platformUsageService = (PlatformUsageService) RssBrokerUtils.getBeanFactory().getBean("platformUsageService");
	        // The stored device comes from the implementation class's DAO, so the
	        // platformUsageService bean must be a PlatformUsageServiceImpl for the cast to
	        // succeed.
	        com.ralsalor.gadgets.bean.Device storedDevice = ((PlatformUsageServiceImpl)platformUsageService).getDeviceDAO().getDevice(deviceId);
	        friendlyName = storedDevice.getFriendlyName();
	    }
	    json.put("friendlyName", friendlyName);
	    setJSONResponse(req, json);
	}
}
