package com.ralsalor.server.bundle.api;

import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.server.notification.sms.jaxb.Gateway;

import java.io.InputStream;
import java.util.Collection;

/**
 * The runtime's SMS configuration: the gateways of conf/SMSConfig.xml in the project's bundles,
 * parsed by the push service's SMS configuration.
 */
public class SMSConfiguration extends com.ibm.pushworks.server.notification.sms.SMSConfiguration {

	private static final String SMS_CONFIG_FILE = "conf/SMSConfig.xml";

	public SMSConfiguration(byte[] file) {
		super(file);
	}

	/**
	 * Reads the configuration again on every call. Returns null when no bundle holds one.
	 */
	public static SMSConfiguration getInstance() {
		Collection<InputStream> resources = RalsalorBundles.getInstance().lookupInBundles(SMS_CONFIG_FILE);
		if (resources == null || resources.isEmpty()) {
			return null;
		}
		return new SMSConfiguration(GeneralUtil.getFileBlobForPush(resources));
	}

	/**
	 * Null when no gateway has this id.
	 */
	@Override
	public Gateway getGateway(String gatewayId) {
		com.ibm.pushworks.server.notification.sms.jaxb.Gateway gateway = super.getGateway(gatewayId);
		return gateway == null ? null : new Gateway(gateway);
	}
}
