package com.ralsalor.gadgets.serving;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.ConfigProfile;
import com.ralsalor.core.auth.ext.Device;
import com.ralsalor.core.auth.ext.MobileClientData;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.ConfigProfileDAO;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * The configuration profiles of the clients: the first profile that fits a request, in the order
 * of ConfigProfileDAO (device profiles, then by priority), goes back to the client with the
 * response. A profile fits when each of its application, version, environment, device, model and
 * operating system is unset or equals the request's.
 */
public class ClientConfigProfileServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final String CONFIG_PROFILE = "configProfile";

	public JSONObject piggybackConfigProfile(HttpServletRequest req, JSONObject json) {
		GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(req);
		String environmentId = info.getGadgetEnvironment() == null ? null : info.getGadgetEnvironment().getId();
		Device device = MobileClientData.getContextDevice();
		for (ConfigProfile profile : ConfigProfileDAO.getInstance().getAllProfiles()) {
			if (fits(profile.getApplication(), info.getGadgetUniqueName()) && fits(profile.getVersion(), info.getVersion())
					&& fits(profile.getDeviceEnvironment(), environmentId)
					&& fits(profile.getDevice(), device == null ? null : device.getId())
					&& fits(profile.getDeviceModel(), device == null ? null : device.getModel())
					&& fits(profile.getDeviceOs(), device == null ? null : device.getOs())) {
				json.put(CONFIG_PROFILE, profile.getConfig());
				break;
			}
		}
		return json;
	}

	private static boolean fits(String profileValue, String requestValue) {
		return profileValue == null || profileValue.equals(requestValue);
	}
}
