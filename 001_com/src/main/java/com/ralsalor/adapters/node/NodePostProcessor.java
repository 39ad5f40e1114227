/*
 * Turns a node invocation result into an error unless its response headers mark success. A result
 * with no headers object passes through unchanged; when headers are present, only an
 * "is-successful" value equal to the string "true" keeps the original result.
 */
package com.ralsalor.adapters.node;

import com.ralsalor.integration.model.InvocationPostProcessor;
import com.ralsalor.server.integration.api.InvocationResult;

import org.mozilla.javascript.Scriptable;

public class NodePostProcessor extends InvocationPostProcessor {

	private static final String HEADERS_KEY = "responseHeaders"; //$NON-NLS-1$
	private static final String IS_SUCCESSFUL_KEY = "is-successful"; //$NON-NLS-1$
	private static final String ERR_MESSAGE_KEY = "err-message"; //$NON-NLS-1$
	
	@Override
	public InvocationResult process(InvocationResult res) {
		Scriptable headers = getHeaders(res);
		if (headers == null) {
			return res;
		}
		String isSuccessful = getString(headers, IS_SUCCESSFUL_KEY);
		if ("true".equals(isSuccessful)) {
			return res;
		}
		
		// Otherwise a new result replaces the original and drops its data: it carries the
		// err-message header as an error, or is only flagged unsuccessful when that header is
		// absent.
		InvocationResult errResult = new InvocationResult();
		
		String errMessage = getString(headers, ERR_MESSAGE_KEY);
		if (errMessage != null) {
			errResult.addErrorMessage(errMessage);
		} else {
			errResult.setSuccess(false);
		}
		
		return errResult;
	}
	
	private Scriptable getHeaders(InvocationResult res) {
		Object objHeaders = res.toScriptable().get(HEADERS_KEY, res.toScriptable());
		
		if (!(objHeaders instanceof Scriptable)) {
			return null;
		}
		
		return (Scriptable)objHeaders;
	}
	
	private String getString(Scriptable scriptable, String key) {
		Object objValue = scriptable.get(key, scriptable);
		
		// Missing keys and values that are not strings read as null, so a boolean true for
		// is-successful still counts as failure.
		if (!(objValue instanceof String)) {
			return null;
		}
		
		return (String)objValue;
	}

}
