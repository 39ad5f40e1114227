/*
 * Runs VitalityServlet directly in the running web application's context instead of over HTTP.
 * Dynamic proxies implement ServletConfig, the request and the response with only the answers the
 * servlet asks for. An in-memory ServletOutputStream collects the bytes the servlet writes. The
 * servlet is initialised and asked with doGet while the test project is entered. The collected XML
 * is then checked for its server, adapter, application and build entries.
 */
package com.ralsalor.gadgets.serving;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

import com.ralsalor.test.TestApplications;
import com.ralsalor.test.TestProject;
import com.ralsalor.test.WebAppServer;

/**
 * VitalityServlet, which no path of the code maps, started in the running web application's context and
 * asked for the status of a deployed application and an adapter: the vitality XML through vitality.xsl.
 */
public class VitalityServletTest {

	/**
	 * Every method of the given interface goes to the handler; the proxy is defined in this test
	 * class's loader.
	 */
	private static Object proxy(Class<?> type, InvocationHandler handler) {
		return Proxy.newProxyInstance(VitalityServletTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	public void answersTheStatusOfTheServerApplicationAdapterAndBuild() throws Exception {
		TestApplications.deploy("servingvitality");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies each byte into out; isReady always answers true and the write listener is
		// ignored.
		final ServletOutputStream stream = new ServletOutputStream() {
			public void write(int b) {
				out.write(b);
			}
			public boolean isReady() {
				return true;
			}
			public void setWriteListener(WriteListener listener) {
			}
		};
		// getServletContext answers the started web application's context and
		// getInitParameterNames an empty enumeration. Any other call answers the string
		// "vitality".
		ServletConfig config = (ServletConfig) proxy(ServletConfig.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				return method.getName().equals("getServletContext") ? WebAppServer.start().getServletContext()
						: method.getName().equals("getInitParameterNames") ? Collections.enumeration(Collections.emptyList()) : "vitality";
			}
		});
		// getParameter("app") answers servingvitality, and any other parameter name answers
		// NoSuchAdapter, so the adapter entry reports an error. Other request methods answer null.
		HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getParameter") ? (args[0].equals("app") ? "servingvitality" : "NoSuchAdapter") : null;
			}
		});
		// Only getOutputStream answers; everything the servlet writes lands in out.
		HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("getOutputStream") ? stream : null;
			}
		});
		VitalityServlet servlet = new VitalityServlet();
		// The project stays entered for both init and doGet and is left in finally.
		TestProject.enter();
		try {
			servlet.init(config);
			servlet.doGet(request, response);
		} finally {
			TestProject.leave();
		}
		String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("<server name=\"RalsaLor\" status=\"ok\""));
		assertTrue(xml, xml.contains("<adapter name=\"NoSuchAdapter\" status=\"error\"") && xml.contains("Adapter 'NoSuchAdapter' is not deployed"));
		assertTrue(xml, xml.contains("<application name=\"servingvitality\" status=\"ok\"") && xml.contains("<build name=\"Server build number\" status=\"ok\""));
	}
}
