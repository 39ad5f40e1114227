/*
 * Sends one push notification at a time to the Google GCM HTTP endpoint for a single sender key
 * and turns the reply into a retry hint for the mediator. sendAndVerify calls sendNoRetry, which
 * posts the JSON body, checks the HTTP status and the single per-message result, and throws
 * GCMException with a retry delay when the service asks to wait. sendAndVerify then updates the
 * mediator's counters, device records and reports, and returns that delay or -1. A 401 reply sets
 * a flag that makes later sends fail at once until registerApplication clears it. A TimeoutQueue
 * per sender holds notifications that are waiting for quota.
 */
package com.ralsalor.integration.notification.gcm;

import com.ibm.pushworks.server.exceptions.GCMException;
import com.ibm.pushworks.server.notification.gcm.GCMErrorMessage;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.bundle.CoreServiceManager;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.server.report.api.GadgetReportsService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class GCMSender {

  private static final RalsalorServerLogger logger = new RalsalorServerLogger(GCMSender.class,
      RalsalorLogger.MessagesBundles.CORE);

  /**
   * Limits given to the sender's TimeoutQueue: at most 50000 entries and a wait of 60 * 10 = 600
   * seconds.
   */
  private static final int MAX_SENDER_QUEUE_LENGTH = 50000;
  private static final int MAX_SENDER_WAIT_SEC = 60 * 10;

  public static final String GCM_SEND_ENDPOINT = "https://android.googleapis.com/gcm/send";

  private final GCMMediator mediator;
  private final String senderAPIKey;
  /**
   * A 401 reply in sendNoRetry sets this, and only registerApplication clears it. While it is
   * true, sendAndVerify rejects every notification without contacting the service.
   */
  private boolean failedAuthentication = false;
  private final TimeoutQueue senderQuota;

  /**
   * Application ids that share this sender key. unregisterApplication uses it to report when the
   * last one is gone.
   */
  private Set<String> registeredApplications = new HashSet<String>();

  public GCMSender(final GCMMediator mediator, final String senderAPIKey) {
    this.mediator = mediator;
    this.senderAPIKey = senderAPIKey;
    // The queue is named from the first eight characters of the key, the same prefix the 401 log
    // shows. Its resend action hands queued notifications back to the mediator's sendOrWait with
    // false as the second argument.
    senderQuota = new TimeoutQueue("GCM-sender-" + senderAPIKey.substring(0, 8), MAX_SENDER_QUEUE_LENGTH, MAX_SENDER_WAIT_SEC,
        new TimeoutQueue.ResendAction() {
          @Override
          public void resend(GCMNotification notification, TimeoutQueue queue) {
            mediator.sendOrWait(notification, false);
          }
        });
  }

  public void destroy() {
    senderQuota.destroy();
  }

  public boolean isClear(GCMNotification sendable) {
    return senderQuota.isClear(sendable);
  }

  /**
   * Returns a delay in seconds when the GCMException says a retry is possible. Otherwise it
   * returns -1, which covers both a delivered message and one that will not be delivered.
   */
  public int sendAndVerify(HttpClient httpClient, GCMNotification sendable) {

    if(failedAuthentication) {
      // Do not try to resend since there is a problem with authentication!
      mediator.incrementMessageErrorsCount(sendable.getApplicationId(), MediatorType.Google.name(),
      		sendable.getEventSourceId(), "previousAuthenticationFailed");

      logger.info("sendAndVerify", "logger.errorSendingGCMPushAuthError", sendable.getRegistrationId());
      return -1;
    }

    try {
        GCMMessage message = sendable.getMessage();
      GCMResult result = sendNoRetry(message, sendable.getRegistrationId(), httpClient);
      GCMErrorMessage error = result.getErrorCode();
      // An error in the per-message result means the request reached the service but this
      // registration failed. It is counted under the error's name.
      if(error != null) {
        mediator.incrementMessageErrorsCount(sendable.getApplicationId(), MediatorType.Google.name(),
        		sendable.getEventSourceId(), error.toString());

        switch (error) {
          // These errors mean the registration id cannot receive messages from this sender, so the
          // device is dropped and no retry delay is returned.
          case InvalidRegistration:
          case NotRegistered:
          case MismatchSenderId:
          case MissingRegistration:
            logger.error("sendAndVerify", "logger.deviceRegistrationID", sendable.getRegistrationId(), error);
            mediator.invalidDevice(sendable.getRegistrationId());
            return -1;
          // Payload errors leave the device in place. These and any other error code reach the
          // error log below and end with -1.
          case InvalidTtl:
          case MessageTooBig:
            logger.error("sendAndVerify", "logger.errorSendingGCMPushToRegistrationId", sendable.getRegistrationId(), error);
            break;
            default:
        }

        logger.error("sendAndVerify", "logger.errorSendingGCMPushToRegistrationId", sendable.getRegistrationId(), error);
      } else {
        mediator.incrementMessageSentCount(sendable.getApplicationId(), MediatorType.Google.name(), sendable.getEventSourceId());

        String newRegId = result.getCanonicalRegistrationId();
        if (StringUtils.isNotEmpty(newRegId)) {
          // same device has more than one registrationId: update it
          mediator.updateDeviceSubsciption(sendable.getRegistrationId(), newRegId);
        }

        // log notification activity
        try {
            // Any failure while logging the report is swallowed, so a message that was sent still
            // counts as sent.
            GadgetReportsService gadgetReportService = CoreServiceManager.getGadgetsReportService();
            if(gadgetReportService != null) {
              gadgetReportService.logNotificationActivity(null, null, sendable.getEventSourceId(), sendable.getApplicationId(), null, "GCM", 1);
            }
        } catch (Exception e) {
            // no op
        }
      }
    } catch (GCMException e) {
      // Exceptions built from a Retry-After header carry its delay, which is passed back so the
      // caller can pause before resending.
      if(e.isRetryPossible()) {
        logger.infoNoExternalization("sendAndVerify", e.getLocalizedMessage());
        return e.getRetryAfter();
      }
      logger.error(e, "sendAndVerify", "logger.invokeGCMFailed");
    }

    return -1;
  }

  public void registerApplication(final String applicationId) {
    // The next send then contacts the service again, even if the key failed authentication before.
    failedAuthentication = false;
    registeredApplications.add(applicationId);
  }

  public boolean unregisterApplication(String applicationId) {
    // Removing an unknown id changes nothing. The result is true only when no application uses
    // this sender any more.
    registeredApplications.remove(applicationId);
    return registeredApplications.isEmpty();
  }

  private GCMResult sendNoRetry(GCMMessage message, String registrationId, HttpClient httpClient) throws GCMException {

    // The body targets a single registration id, which is why the reply must hold exactly one
    // result.
    String jsonRequest = message.toJson(registrationId).toString();
    logger.debug("sendNoRetry", "Sending JSON to GCM server: " + jsonRequest);
    HttpPost httpPostRequest = new HttpPost(GCM_SEND_ENDPOINT);
    HttpEntity entity;

    try {
      // The JVM must support UTF-8, so the UnsupportedEncodingException branch is not expected to
      // run.
      entity = new StringEntity(jsonRequest, "application/json", "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    httpPostRequest.setEntity(entity);
    // GCM identifies the sender by an Authorization header of the form key=<API key>.
    httpPostRequest.setHeader("Authorization", "key="+senderAPIKey);

    HttpResponse httpResponse = null;
    try {
      try {
        // Both kinds of transport failure become a GCMException with a retry delay of zero.
        httpResponse = httpClient.execute(httpPostRequest);
      } catch (ClientProtocolException e) {
        throw new GCMException(0, "Error while invoking request. " + e.getMessage(), e);
      } catch (IOException e) {
        throw new GCMException(0, "Error while invoking request. " + e.getMessage(), e);
      }

      StatusLine httpStatusLine = httpResponse.getStatusLine();

      // Handle response
      switch(httpStatusLine.getStatusCode()) {
        case 200:
          InputStream is = null;
          try {
            is = httpResponse.getEntity().getContent();
          } catch (IllegalStateException e) {
            throw new GCMException(0, "Error while retrieving server response", e);
          } catch (IOException e) {
            throw new GCMException(0, "Error while retrieving server response", e);
          }
          GCMMulticastResult multicastResult = null;

          try {
            multicastResult = GCMMulticastResult.parse(is);
          } catch (IOException e) {
            throw new GCMException(0, "Error parsing server response json", e);
          }
          int total = multicastResult.getTotal();
          // A total of 0 or of more than 1 cannot match a one-recipient request, so the reply is
          // rejected as malformed.
          if(total > 1 || total == 0) {
            throw new GCMException(0, "Expected exactly one message result but received " + total);
          }

          GCMResult gcmResult = multicastResult.getResults().get(0);
          GCMErrorMessage error = gcmResult.getErrorCode();
          if(error != null) {
            switch(error) {
              // These per-message errors are temporary conditions on the server side. They are
              // raised as retryable with the Retry-After delay instead of being returned to
              // sendAndVerify.
              case InternalServerError:
              case Unavailable:
                throw new GCMException(parseRetryAfterHeader(httpResponse), "GCM Service unavailable ('" + httpStatusLine.toString() + "') retrying");
              default:
            }
          }
          return gcmResult;
        case 401:
          // This marks the whole sender as unusable for every application on this key. Only the
          // key's first eight characters go into the log and the message.
          failedAuthentication = true;
          logger.error("sendNoRetry", "logger.invokeGcmService", senderAPIKey.substring(0, 8));
          throw new GCMException("Authentication has failed for sender key starting with '" + senderAPIKey.substring(0, 8) + "'");
        case 503:
          // service unavailable, parse retry after and throw GCMException
          throw new GCMException(parseRetryAfterHeader(httpResponse),  httpStatusLine.toString());
        default:
          throw new GCMException(0, "Unexpected response code " + httpResponse.getStatusLine().toString() + " when invoking Google GCM push service.");
      }
    } finally {
      // The entity is consumed on every path, including the ones that throw, so its connection
      // goes back to the HTTP client.
      if (httpResponse != null) {
        HttpEntity entityToClose = httpResponse.getEntity();
        try {
          entityToClose.consumeContent();
        } catch (IOException e) {
            logger.error(e, "sendNoRetry", "logger.errorSendingGCMPush", e.getLocalizedMessage());
        }
      }
    }
  }

  /**
   * Reads Retry-After either as seconds or as an HTTP date. For example, "120" gives 120, and a
   * date 90 seconds ahead gives 90. A date in the past gives a negative value, and a missing or
   * unparseable header gives 0.
   */
  private int parseRetryAfterHeader(HttpResponse httpResponse) {
    Header[] retryAfterHeaders = httpResponse.getHeaders("Retry-After");
    String retryAfterHeaderStr = retryAfterHeaders == null || retryAfterHeaders.length == 0
        ? null : retryAfterHeaders[0].getValue();
    if(retryAfterHeaderStr != null) {
      try {
        // Try to parse it as a int
        return Integer.parseInt(retryAfterHeaderStr);
      } catch (NumberFormatException e) {
        try {
          // Try to parse it as a date
          SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
          httpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
          Date retryDate = httpDateFormat.parse(retryAfterHeaderStr);
          // Converts the absolute time into whole seconds from now; integer division drops any
          // fraction.
          return (int) ((retryDate.getTime() - System.currentTimeMillis())/1000);
        } catch (ParseException parseException) {
          logger.warn("parseRetryAfterHeader", "logger.unableParseHeader", retryAfterHeaderStr);
        }
      }
    }
    return 0;
  }
}
