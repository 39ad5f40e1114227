package com.ralsalor.common.util.jmx;

import com.ralsalor.common.util.server.runtime.RuntimeDetector;

/**
 * Gives the register that suits the application server.
 */
public class MBeanRegisterServiceFactory {

	public static JMXBeanRegister createJMXRegister(String contextPath) {
		return RuntimeDetector.isLiberty() ? new LibertyJMXRegister() : new JMXBeanRegister();
	}
}
