/*
 * Wraps each JAX-RS resource call in OAuth validation and analytics logging. handleRequest finds
 * the required scope in an OAuthSecurity annotation on the method, or on its declaring class when
 * the method has none. It passes that scope and a callback to the shared OAuth validator. The
 * callback runs the real resource action and then, even if the action throws, reports the elapsed
 * time, security context, tracking header and method name to the analytics service. The adapter
 * name, analytics service and validator are fixed at construction and shared by every request this
 * interceptor handles.
 */
package com.ralsalor.adapters.rest;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.OAuthSecurity;
import com.ralsalor.core.auth.impl.OAuthValidatorFilter;
import com.ralsalor.core.logging.Timer;
import com.ralsalor.core.oauth.api.OAuthSecurityContext;
import com.ralsalor.integration.services.api.AnalyticsService;
import com.ralsalor.integration.services.impl.WinkFrameworkSharedClassloaderBean;

import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JAXRSAdapterRequestInterceptor implements IWinkRequestInterceptor{
	private OAuthValidatorFilter oauthValidator;
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(WinkFrameworkSharedClassloaderBean.class, RalsalorLogger.MessagesBundles.CORE);
	private String adapterName;
	private AnalyticsService analytics;
	
	public JAXRSAdapterRequestInterceptor(String adapterName, AnalyticsService analtics, OAuthValidatorFilter oauthValidator) {
		this.oauthValidator = oauthValidator;
		this.adapterName = adapterName;
		this.analytics = analtics;
	}
	
	@Override
	public void handleRequest(final HttpServletRequest req, final HttpServletResponse resp, final Method method, final Object resourceInstance,
			final PrivilegedExceptionAction<Void> accessResourceAction) throws Throwable {
		String scopeStr = null;
		OAuthSecurity scopeAnnotation = null;
		logger.debug("handleRequest", "handleRequest(" + req + "," + resp + "," + method + "," + resourceInstance + "," + accessResourceAction + ")");
		
		// check if we got the OAuthSecurity from the method
		scopeAnnotation = method.getAnnotation(OAuthSecurity.class);
		logger.debug("handleRequest", "method scopeAnnotation=" + scopeAnnotation);
				
		// check if we got the OAuthSecurity from the Adapter (class)
		if (scopeAnnotation == null) {
			scopeAnnotation = method.getDeclaringClass().getAnnotation(OAuthSecurity.class);
			logger.debug("handleRequest", "trying to get from class: scopeAnnotation=" + scopeAnnotation);
		}
		scopeStr = "";	// if no scope exist on method or class then its the default scope - set ""
		// The resulting scope is "" when there is no annotation, scope() for an enabled
		// annotation, and null for enabled=false even when a scope is set. For example, an
		// unannotated method in a class annotated with scope "accounts" gives "accounts".
		if (scopeAnnotation != null) {
			scopeStr = scopeAnnotation.scope();
			if (!scopeAnnotation.enabled()) {
				logger.debug("handleRequest", "scopeAnnotation.enabled()=false");
				scopeStr = null;	// protection disabled for this resource
			}
		}
		logger.debug("handleRequest", "scopeStr=" + scopeStr);
		
		logger.debug("handleRequest", "calling oauthValidator.filterRequest");
		// The resource is not invoked here. It runs only if the validator calls run() on this
		// action, so the validator decides whether the request reaches the resource.
		oauthValidator.filterRequest(req, resp, scopeStr, new PrivilegedExceptionAction<Void>() {
			@Override
			public Void run() throws Exception {
				accessTheResourceWithIdentity(req, resp, method, resourceInstance, accessResourceAction);
				return null;
			}
		});
		
	}
	
	/**
	 * Runs the resource action and sends one analytics event per call, labelled "query" and tagged
	 * with this interceptor's adapter name.
	 */
	private void accessTheResourceWithIdentity(final HttpServletRequest req, final HttpServletResponse resp, final Method method, final Object resourceInstance,
			final PrivilegedExceptionAction<Void> accessResourceAction) throws Exception
	{
		logger.debug("accessTheResourceWithIdentity", "accessTheResourceWithIdentity(" + req + "," + resp + "," + method + "," + resourceInstance + ","+accessResourceAction);
		// The timer is taken before the resource runs, so the reported millis cover the resource
		// call.
		Timer timer = Timer.getTimer();
		
		try {	
			logger.debug("accessTheResourceWithIdentity", "calling accessResourceAction.run();");
			
			accessResourceAction.run();
		} finally {
			// The security context is read after the resource ran, from the same validator that
			// handleRequest used.
			OAuthSecurityContext securityContext = oauthValidator.getSecurityContext();
			
			logger.debug("accessTheResourceWithIdentity", "securityContext=" + securityContext);
						
			String trackingId = getHeaderValue(req, "x-wl-analytics-tracking-id");
			
			logger.debug("accessTheResourceWithIdentity", "trackingId=" + trackingId);
			// Uses the runtime class of the resource instance, not the method's declaring class,
			// e.g. "a.b.OrderResource.list".
			String methodFullName = resourceInstance.getClass().getName() + "." + method.getName();
			logger.debug("accessTheResourceWithIdentity", "methodFullName=" + methodFullName);
			
			analytics.logGadgetActivity(securityContext, "query", adapterName, methodFullName,
					timer.getEllapsedMillis(), trackingId, req.getPathInfo());
		}
	}
	
	/**
	 * Turns a missing or empty header into null, so an empty tracking id is reported as null.
	 */
	private String getHeaderValue(HttpServletRequest req, String header) {
		String val = req.getHeader(header);
		if (val != null && !val.isEmpty()) {
			return val;
		}
		return null;
	}
}
