/*
 * Answers a gadget-properties request with JSON: doPost logs the activity, then sends what
 * getJSONResponse builds. The properties come from the deployer that the factory returns for the
 * environment of the request's application.
 */
package com.ralsalor.gadgets.serving.handler;

import com.ibm.json.java.JSONObject;
import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.applications.deployers.base.EnvironmentDeployer;
import com.ralsalor.applications.deployers.optimization.EnvironmentDeployerFactory;
import com.ralsalor.gadgets.GadgetProps;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder.GadgetRequestInfo;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetGadgetPropsHandler extends APIMethodHandler {

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp, GadgetRequestInfo info) throws ServletException, IOException {
		logGadgetActivity(info,"getgadgetprops");
		setJSONResponse(req, getJSONResponse(getParameters(req), info));
	}

	@Override
	@SuppressWarnings("unchecked")
	public JSONObject getJSONResponse(Map<String, String> parameters, GadgetRequestInfo info) {
		RalsalorApplicationEnvironmentRuntime appEnv = GadgetUtils.getApplicationEnvironmentFrom(info);
		
		// The deployer is looked up on every call from the environment of the application found in
		// the request info.
		EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(appEnv.getEnvironment());			
		GadgetProps gadgetProps = null;
		
		gadgetProps = deployer.getGadgetProps( info );			
		
		return gadgetProps.toJSONObject();
	}
}
