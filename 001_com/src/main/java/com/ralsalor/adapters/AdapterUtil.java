/*
 * Static helpers for adapter code that share no state. One logs a warning for each named parameter
 * outside an allowed list. One runs an adapter procedure using beans taken from the broker's
 * Spring bean factory. One rewrites zero values written in scientific notation inside a JSON
 * string.
 */
package com.ralsalor.adapters;

import com.ibm.json.java.JSONArray;
import com.ralsalor.common.js.util.JSObjectConverter;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.integration.model.Adapter;
import com.ralsalor.integration.services.api.AdapterManager;
import com.ralsalor.integration.services.impl.DataAccessServiceImpl;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Scriptable;
import org.springframework.beans.factory.BeanFactory;

/**
 * The AdapterUtil class that contains only utility methods
 */
public class AdapterUtil {

    /**
     * Matches a colon, optional whitespace, then a zero written as 0E with an explicit sign and
     * exponent, e.g. ": 0E-7" or ":0E+12". A lowercase e, an unsigned exponent or a digit before
     * the 0 does not match.
     */
    private static final String ZERO_NUMBER_PATTERN = ":\\s*0E(\\+|\\-)[0-9]+";

	/**
	 * In case any unknown parameter is passed to the adapter, we log it (as a warning) which is immediately visible to the administrator.
	 * 
	 * @param parameters - The parameters scriptable object from the adapter call.
	 * @param logger - The adapter's logger object.
	 * @param allowedParameters - List containing the "official" names for the expected parameters.
	 */
	public static void warnAboutIgnoredParameters(Scriptable parameters, RalsalorServerLogger logger, List<String> allowedParameters ) {
		// Ids that aren't Strings, such as numeric indices, are skipped, so only named properties
		// are checked; each unknown name logs its own warning.
		Object[] ids = parameters.getIds();
		for (Object object : ids) {
			if (object instanceof String){
				String  param= (String) object;
				if (!allowedParameters.contains(param))
				{
					logger.warn("warnAboutIgnoredParameters", Messages.logger.parameterUnknown, param );	
				}
			}
	    }
	}
	
	public static InvocationResult invokeProcedure(ProcedureQName procedureQName, long requestId, Object... args) {
		BeanFactory factory = RssBrokerUtils.getBeanFactory();
		AdapterManager mgr = (AdapterManager)factory.getBean("adapterManager");
		Adapter adapter = mgr.getAdapter(procedureQName.getAdapterName());
		// An adapter name that isn't registered ends the call with a RuntimeException before any
		// bean is used for invocation.
		if(adapter == null){
			throw new RuntimeException("Adapter "+procedureQName.getAdapterName()+" doesn't exist.");
		}
		String functionName = procedureQName.getProcedureName();
		DataAccessServiceImpl srv = (DataAccessServiceImpl)factory.getBean("dataAccessService");
		Scriptable parameters = null;
		// With null or empty args, parameters stays null. Otherwise the args, in order, become a
		// JSON array converted to a Scriptable, and a conversion error is rethrown as a
		// RuntimeException.
		if(args != null && args.length > 0){
			try{
				List<Object> list = Arrays.asList(args);
				JSONArray array = new JSONArray();
				array.addAll(list);
				parameters = JSObjectConverter.jsonToScriptable(array);
			}catch(Exception e){
				throw new RuntimeException("Failed to create parameters array",e);
			}
		}
		return srv.invokeDynamicProcedure(functionName, adapter, requestId, adapter.instantiateProcedureInvoker(functionName), parameters, null);
	}
        public static String replaceZeroScientificNotation(String jsonStr) {
          Pattern  numberPattern = Pattern.compile(ZERO_NUMBER_PATTERN);
          Matcher  numberMatcher = numberPattern.matcher(jsonStr);
          
          while (numberMatcher.find()) {
              System.out.print(numberMatcher.start());
              System.out.println (" - " + numberMatcher.end());
            }
           
          // The loop above only prints match positions. replaceAll resets the matcher and replaces
          // each match, so {"a": 0E-5} becomes {"a":0.0}.
          return numberMatcher.replaceAll(":0.0");
        }

}
