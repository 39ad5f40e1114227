/*
 * Loads an SMS gateway configuration from raw bytes: decodes them as UTF-8 text, runs
 * SMSConfigParser over it with schema validation on, and keeps the parsed descriptor for gateway
 * lookups. A read failure or a parse that yields no model is only logged, and config then stays
 * null.
 */
package com.ibm.pushworks.server.notification.sms;

import com.ibm.pushworks.server.common.StringReaderFactory;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.notification.sms.jaxb.ConfigDescriptor;
import com.ibm.pushworks.server.notification.sms.jaxb.Gateway;
import com.ibm.pushworks.server.schema.notification.sms.SMSConfigParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SMSConfiguration {

	private static final PushWorksLogger logger = new PushWorksLogger(SMSConfiguration.class, BaseLogger.MessagesBundles.CORE);
	private ConfigDescriptor config;

	public SMSConfiguration(byte[] file) {
		InputStream inputStream = getSMSConfiguration(file);
		try {
			setConfig(inputStream);
		} catch (IOException e) {
			logger.error(e, "SMSConfiguration()", "logger.smsConfigFailed");
		}
	}

	// get the InputStream associated with the resource
	private InputStream getSMSConfiguration(byte[] file) {
		InputStream in = new ByteArrayInputStream(file);
		return in;
	}

	// read the config and set it in our config member
	private void setConfig(InputStream inputStream) throws IOException {
		SMSConfigParser parser = new SMSConfigParser();
		// The returned Status is not examined; success is judged only by whether getModel returns
		// a non-null descriptor.
		parser.parse(new StringReaderFactory(IOUtils.toString(inputStream, "UTF-8")), true);
		ConfigDescriptor configDescr = parser.getModel();

		if (configDescr == null) {
			logger.error("setConfig()", "logger.smsConfigNull");
		} else {
			this.config = configDescr;
		}
	}

	public List<Gateway> getGateways() {
		List<Gateway> gatewayList = config.getGateway();
		return gatewayList;
	}
	
	/**
	 * Linear search comparing the requested id with each gateway's id; a null id or no match gives
	 * null, and when ids repeat the first in list order wins.
	 */
	public Gateway getGateway(String gatewayId) {
		if (gatewayId == null) {
			return null;
		}
		
		List<Gateway> gatewayList = config.getGateway();
		
		for (Gateway gateway: gatewayList) {
			if (gatewayId.equals(gateway.getId())) {
				return gateway;
			}
		}
		
		return null;
	}
}
