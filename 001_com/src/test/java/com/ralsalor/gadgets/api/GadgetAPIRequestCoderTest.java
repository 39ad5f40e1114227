/*
 * Passes proxied requests with varying servlet paths and path infos to
 * ApplicationMetadataServiceBean and GadgetAPIRequestCoder, and checks what they read from the
 * path, the headers and the remote address. Under /apps/services/api, path info reads as
 * application, optional instance id, environment and method. /invoke names no application. A path
 * without a method, or with an unknown environment, raises an exception.
 */
package com.ralsalor.gadgets.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralsalor.common.type.Environment;
import com.ralsalor.core.auth.api.ApplicationMetadata;
import com.ralsalor.gadgets.bean.ApplicationMetadataServiceBean;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.OldAPIRequestException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** How a request's path and headers name the application, environment, API method and client. */
public class GadgetAPIRequestCoderTest {

	private static HttpServletRequest request(final String servletPath, final String pathInfo) {
		final Map<String, Object> attributes = new HashMap<String, Object>();
		// Header lookups are case-sensitive: only the exact spellings put below are found.
		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-wl-app-version", "1.0");
		headers.put("X-WL-Session", "s1");
		headers.put("User-Agent", "agent");
		return (HttpServletRequest) Proxy.newProxyInstance(GadgetAPIRequestCoderTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getServletPath")) return servletPath;
						if (name.equals("getPathInfo")) return pathInfo;
						if (name.equals("getHeader")) return headers.get(args[0]);
						if (name.equals("getRemoteAddr")) return "127.0.0.1";
						if (name.equals("getAttribute")) return attributes.get(args[0]);
						// setAttribute stores into the map, so a value the coder saves on the
						// request can be read back through getAttribute.
						if (name.equals("setAttribute")) attributes.put((String) args[0], args[1]);
						return null;
					}
				});
	}

	@Test
	public void apiPathNamesApplicationEnvironmentAndMethod() {
		// For /bank/android/init, bank is the application name and the version comes from the
		// x-wl-app-version header.
		ApplicationMetadata metadata = new ApplicationMetadataServiceBean().getApplicationMetadata(request("/apps/services/api", "/bank/android/init"));
		assertEquals("bank", metadata.getName());
		assertEquals("1.0", metadata.getVersion());

		// The same path splits into bank, environment android and method init. Session id and user
		// agent come from headers, and the address from getRemoteAddr.
		GadgetAPIRequestCoder.GadgetRequestInfo info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request("/apps/services/api", "/bank/android/init"));
		assertEquals("bank", info.getGadgetUniqueName());
		assertEquals(Environment.ANDROID, info.getGadgetEnvironment());
		assertEquals("init", info.getHandlerPath());
		assertEquals("1.0", info.getVersion());
		assertEquals("s1", info.getSessionId());
		assertEquals("agent", info.getUserAgent());
		assertEquals("127.0.0.1", info.getIpAddress());
		assertFalse(info.urlHasInstanceId());
		// copy keeps the other fields and replaces the method path, here with query.
		assertEquals("query", info.copy("query").getHandlerPath());

		// With four parts, i1 sits between application and environment, so urlHasInstanceId is
		// true.
		info = GadgetAPIRequestCoder.decodeGadgetRequestInfo(request("/apps/services/api", "/bank/i1/iphone/authentication"));
		assertEquals(Environment.IPHONE, info.getGadgetEnvironment());
		assertEquals("authentication", info.getHandlerPath());
		assertTrue(info.urlHasInstanceId());
	}

	@Test
	public void otherRequestsNameNoApplication() {
		// /invoke has no path info. The full decode still reads the version header but finds no
		// application, and the basic decode answers null.
		HttpServletRequest invoke = request("/invoke", null);
		assertNull(GadgetAPIRequestCoder.decodeGadgetRequestInfo(invoke).getGadgetUniqueName());
		assertEquals("1.0", GadgetAPIRequestCoder.decodeGadgetRequestInfo(invoke).getVersion());
		assertNull(GadgetAPIRequestCoder.decodeBasicGadgetRequestInfo(invoke));
	}

	@Test
	public void oldAndUnknownPathsAreRefused() {
		try {
			// With only application and environment and no method, the request counts as an old
			// API call; the exception still carries bank and ANDROID.
			GadgetAPIRequestCoder.decodeGadgetRequestInfo(request("/apps/services/api", "/bank/android"));
			fail();
		} catch (OldAPIRequestException e) {
			assertEquals("bank", e.getGadgetId());
			assertEquals(Environment.ANDROID, e.getGadgetEnv());
		}
		// The basic decode accepts the same two-part path that the full decode refuses.
		assertEquals("bank", GadgetAPIRequestCoder.decodeBasicGadgetRequestInfo(request("/apps/services/api", "/bank/android")).getGadgetUniqueName());
		try {
			// nosuch is no Environment, so decoding fails; only the exception type is checked.
			GadgetAPIRequestCoder.decodeGadgetRequestInfo(request("/apps/services/api", "/bank/nosuch/init"));
			fail();
		} catch (GadgetRuntimeException e) {
		}
	}
}
