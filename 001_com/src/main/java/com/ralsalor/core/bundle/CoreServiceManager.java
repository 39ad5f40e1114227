/*
 * Fetches the gadget reports service by bean id from the RssBrokerUtils bean factory on every
 * call. The cast throws ClassCastException if that bean has another type.
 */
package com.ralsalor.core.bundle;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.bundle.api.ServiceManager;
import com.ralsalor.server.report.api.GadgetReportsService;

/**
 * The core's services, looked up in the project's bean factory.
 */
public class CoreServiceManager extends ServiceManager {

	public static final String GADGETS_REPORT_SERVICE_BEAN_ID = "gadgetReportsService";

	public static GadgetReportsService getGadgetsReportService() {
		return (GadgetReportsService) RssBrokerUtils.getBeanFactory().getBean(GADGETS_REPORT_SERVICE_BEAN_ID);
	}
}
