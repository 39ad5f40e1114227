package com.ralsalor.server.notification.sms.jaxb;

/**
 * One SMS gateway of the runtime's SMS configuration (conf/SMSConfig.xml), read by the push
 * service's SMS configuration parser.
 */
public class Gateway extends com.ibm.pushworks.server.notification.sms.jaxb.Gateway {

	/**
	 * A copy of a gateway that the push service's parser read; unset attributes take their
	 * defaults.
	 */
	public Gateway(com.ibm.pushworks.server.notification.sms.jaxb.Gateway gateway) {
		setId(gateway.getId());
		setHostname(gateway.getHostname());
		setPort(gateway.getPort());
		setProgramName(gateway.getProgramName());
		setToParamName(gateway.getToParamName());
		setTextParamName(gateway.getTextParamName());
		setFromParamName(gateway.getFromParamName());
		getParameter().addAll(gateway.getParameter());
	}
}
