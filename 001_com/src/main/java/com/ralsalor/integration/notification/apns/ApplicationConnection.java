/*
 * Wraps one APNS service for a single application. The constructor loads a PKCS12 certificate into
 * an SSL context, picks the sandbox or production destination, disables reconnection and applies
 * an optional proxy. Callers must call connect before sending and disconnect to stop the service.
 * sendNotification builds the APNS payload from an APNSNotification and either pushes it or, in
 * simulation mode, only sleeps for a random delay. getInactiveDevices returns the tokens the
 * service reports as inactive.
 */
package com.ralsalor.integration.notification.apns;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.ApnsServiceBuilder;
import com.notnoop.apns.PayloadBuilder;
import com.notnoop.apns.ReconnectPolicy;
import com.notnoop.apns.internal.Utilities;
import com.notnoop.exceptions.InvalidSSLConfig;
import com.notnoop.exceptions.RuntimeIOException;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.bundle.CoreServiceManager;
import com.ralsalor.integration.notification.Dispatcher;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;

/**
 * Encapsulates APNS service class, send notification request to APNS, retrieves
 * inactive device list.
 * 
 */
public class ApplicationConnection {

	private static final String KEYSTORE_TYPE = "PKCS12";
	private static final String KEY_ALGORITHM_SUN = "sunx509";
	/**
	 * Tried first; KEY_ALGORITHM_SUN is the fallback when the runtime does not provide it.
	 */
	private static final String KEY_ALGORITHM_IBM = "IbmX509";

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(ApplicationConnection.class, RalsalorLogger.MessagesBundles.CORE);

	private final ApnsService service;
	private final boolean isSimulationMode;

	public ApplicationConnection(String certificatePath, String password, boolean isSandbox, boolean isSimulationMode, Proxy proxy) {

		this.isSimulationMode = isSimulationMode;

		try {
			ApnsServiceBuilder builder = createBuilderWirtCertificate(certificatePath, password);
			builder = isSandbox ? builder.withSandboxDestination() : builder.withProductionDestination();

			// Disable auto-reconnect.
			builder.withReconnectPolicy(ReconnectPolicy.Provided.NEVER);
			if (proxy != null) {
				builder.withProxy(proxy);
			}

			service = builder.build();
		}

		catch (InvalidSSLConfig e) {
			// A bad certificate or password surfaces as an unchecked exception, so the mediator
			// never stores a connection for this application.
			throw new RuntimeException("Failed to validate certificate " + certificatePath, e);
		}
	}

	public void connect() {
		service.start();
	}

	public void disconnect() {
		service.stop();
	}

	public void sendNotification(APNSNotification notification) {

		PayloadBuilder builder = APNS.newPayload().badge(notification.getBadge()).alertBody(notification.getAlert())
				.sound(notification.getSound()).actionKey(notification.getActionKey());

		// A null or empty payload string adds no custom field.
		if (notification.getPayload() != null && !notification.getPayload().equals("")) {

			StringBuilder strippedValue = new StringBuilder();
			// Splitting on newline, tab and space and rejoining compacts the formatted JSON: "{\n
			// \"k\": 1\n}" becomes "{\"k\":1}". Every space is removed, including any inside
			// string values.
			String[] split = notification.getPayload().split("\n|\t| ");
			for (String s : split) {
				strippedValue.append(s);
			}
			builder.customField("payload", strippedValue.toString());
		}

		String payloadStr = builder.build();

		// In simulation mode nothing is pushed and no report is logged; only the delay below is
		// spent.
		if (isSimulationMode) {
			logger.info("sendNotification", "logger.simulationMode", notification.getToken());
			try {
				final int min = Dispatcher.getInstance().getNotificationsSimulationManager().getMediatorManager(MediatorType.Apple).getMin();
				final int max = Dispatcher.getInstance().getNotificationsSimulationManager().getMediatorManager(MediatorType.Apple).getMax();
				// The delay is drawn between the Apple simulation minimum and maximum and passed
				// to Thread.sleep, so it is taken as milliseconds.
				int delayTimeout = Dispatcher.getInstance().getNotificationsSimulationManager().getRandomDelayTimeout(min, max);
				Thread.sleep(delayTimeout);
			} catch (InterruptedException e) {
				// An interrupt only ends the wait early; the method still returns normally.
				logger.debug(e, "sendNotification", "Error while waiting the delay timeout before returning.");
			}
		} else {
			service.push(notification.getToken(), payloadStr);
			logger.debug("sendNotification",
					"Notification through Apple Push Notification Service (APNS) was sent to token " + notification.getToken());
			
			//Report notification
			try {
				// Reporting is skipped when no reports service is available, and any exception
				// from it is swallowed, so it never reaches the mediator, which counts the message
				// as sent after this method returns.
				GadgetReportsService reportsService = CoreServiceManager.getGadgetsReportService();
				if(reportsService != null) {							
					reportsService.logNotificationActivity(null, null, notification.getEventSourceId(), notification.getApplicationId(), null, "APNS", 1);
				}
			} catch(Exception e) { }
		}
	}

	/**
	 * Return inactive devices
	 * 
	 * @return inactive tokens
	 */
	public Set<String> getInactiveDevices() {
		// The tokens are the keys of the map that the service returns.
		Set<String> res = service.getInactiveDevices().keySet();
		// The log text is only built when there is at least one token and info logging is on; each
		// token is followed by ", ".
		if (!res.isEmpty() && logger.isInfoEnabled()) {
			String txt = logger.getFormatter().format("logger.inactiveDevices");
			for (String token : res) {
				txt += token + ", ";
			}
			logger.infoNoExternalization("getInactiveDevices", txt);
		}
		return res;
	}

	private ApnsServiceBuilder createBuilderWirtCertificate(String certificatePath, String password) {

		String keyAlgorithm;
		try {
			keyAlgorithm = KEY_ALGORITHM_IBM;
			// getInstance is called only to check that the algorithm is available; the factory it
			// returns is discarded.
			javax.net.ssl.KeyManagerFactory.getInstance(keyAlgorithm);
		} catch (final NoSuchAlgorithmException e) {
			try {
				keyAlgorithm = KEY_ALGORITHM_SUN;
				javax.net.ssl.KeyManagerFactory.getInstance(keyAlgorithm);
			} catch (final NoSuchAlgorithmException e1) {
				throw new RuntimeException(e1);
			}
		}

		ApnsServiceBuilder builder = APNS.newService();
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(certificatePath);
			// The stream is closed in finally whether or not the SSL context was built; a missing
			// file becomes RuntimeIOException.
			return builder.withSSLContext(Utilities.newSSLContext(stream, password, KEYSTORE_TYPE, keyAlgorithm));
		} catch (final FileNotFoundException e) {
			throw new RuntimeIOException(e);
		} finally {
			Utilities.close(stream);
		}
	}

}
