package com.ralsalor.gadgets.utils;

import com.ralsalor.applications.bean.RalsalorApplicationEnvironmentRuntime;
import com.ralsalor.common.type.ApplicationEnvironmentAccessRule;
import com.ralsalor.common.type.ApplicationEnvironmentId;
import com.ralsalor.common.type.RemoteDisableAction;
import com.ralsalor.applications.api.ApplicationManagementService;
import com.ralsalor.core.auth.api.AuthenticationService;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.GFWProps;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder.GadgetRequestInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

import com.ralsalor.gadgets.api.AppVersionAccessService;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.bean.GadgetDAO;

/**
 * Helpers of application serving: the application environment that a request reaches, the serving
 * settings, the authentication service and the server's own page resources.
 */
public class GadgetUtils {

	private static final Pattern URL_PATTERN = Pattern.compile("^https?://[^\\s/?#<>\"']+(/[^\\s<>\"']*)?$");

	private GadgetUtils() {
	}

	/**
	 * @throws GadgetRuntimeException when the request reaches no deployed application environment
	 */
	public static RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentFrom(HttpServletRequest request) {
		return getApplicationEnvironmentFrom(GadgetAPIRequestCoder.decodeGadgetRequestInfo(request));
	}

	/**
	 * @throws GadgetRuntimeException when the request reaches no deployed application environment
	 */
	public static RalsalorApplicationEnvironmentRuntime getApplicationEnvironmentFrom(GadgetRequestInfo info) {
		RalsalorApplicationEnvironmentRuntime appEnv = findApplicationEnvironment(info);
		if (appEnv == null) {
			throw new GadgetRuntimeException("There is no deployed application environment " + info.getGadgetUniqueName() + "-"
					+ (info.getGadgetEnvironment() == null ? null : info.getGadgetEnvironment().getId()) + "-" + info.getVersion());
		}
		return appEnv;
	}

	/**
	 * Whether the application environment that the request reaches is blocked by its access rule.
	 */
	public static boolean isBlockedApp(GadgetRequestInfo info) {
		RalsalorApplicationEnvironmentRuntime appEnv = findApplicationEnvironment(info);
		ApplicationEnvironmentAccessRule rule = appEnv == null ? null : appEnv.getAccessRule();
		return rule != null && rule.getAction() == RemoteDisableAction.BLOCK;
	}

	public static WidgetService getWidgetService() {
		return (WidgetService) RssBrokerUtils.getBeanFactory().getBean("widgetService");
	}

	public static GadgetDAO getGadgetDAO() {
		return GadgetDAO.getInstance();
	}

	public static AppVersionAccessService getAppVersionAccessService() {
		return (AppVersionAccessService) RssBrokerUtils.getBeanFactory().getBean(AppVersionAccessService.BEAN_ID);
	}

	public static GadgetApplication getGadgetApplicationFrom(GadgetRequestInfo info) {
		return getWidgetService().getGadgetApplication(info.getGadgetUniqueName(), info.getGadgetEnvironment().getId(), info.getVersion());
	}

	public static GFWProps getProps() {
		return new GFWProps();
	}

	public static AuthenticationService getAuthService() {
		return (AuthenticationService) RssBrokerUtils.getBeanFactory().getBean("ralsalorAuthenticationService");
	}

	/**
	 * The id of the push environment that sends an application's SMS notifications.
	 */
	public static String getSMSApplicationId(String applicationName) {
		return applicationName + "-sms";
	}

	/**
	 * Whether two application environment ids, such as a device's and a request's, name the same
	 * version.
	 */
	public static boolean isSameVersion(String environmentId, String otherEnvironmentId) {
		return environmentId == null ? otherEnvironmentId == null : environmentId.equals(otherEnvironmentId);
	}

	/**
	 * The value without the characters that could end an HTML attribute or a script string.
	 */
	public static String cleanXSS(String value) {
		return value == null ? null : value.replaceAll("[<>\"'()\\\\;`]", "");
	}

	public static boolean isURLPattern(String value) {
		return value != null && URL_PATTERN.matcher(value).matches();
	}

	/**
	 * The last part of a path, after its last "/" or "\".
	 */
	public static String parseFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	/**
	 * The text of a resource of the class path, in UTF-8.
	 */
	public static String copyFileToString(String classPathResource) throws IOException {
		return new String(copyFileToByteArray(new ClassPathResource(classPathResource)), "UTF-8");
	}

	public static byte[] copyFileToByteArray(ClassPathResource resource) throws IOException {
		InputStream in = resource.getInputStream();
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	private static RalsalorApplicationEnvironmentRuntime findApplicationEnvironment(GadgetRequestInfo info) {
		if (info.getGadgetUniqueName() == null) {
			return null;
		}
		ApplicationManagementService applications = (ApplicationManagementService) RssBrokerUtils.getBeanFactory().getBean(
				"applicationManagementService");
		return applications.getApplicationEnvironment(
				new ApplicationEnvironmentId(info.getGadgetUniqueName(), info.getGadgetEnvironment(), info.getVersion()));
	}
}
