/*
 * Periodic task that forwards queued analytics data. On its first step it reads the forwarding URL
 * and interval from configuration. It unregisters itself if the URL is null or empty or the
 * interval is -1, and otherwise sets its own delay to the interval. Each later step only asks the
 * shared service to send whatever data is queued.
 */
package com.ralsalor.analytics;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;
import com.ralsalor.server.task.api.TaskBase;

public class AnalyticsForwardingTask extends TaskBase {

  public final static String BEAN_ID = "analyticsForwardingTask";

  private final static RalsalorServerLogger logger = new RalsalorServerLogger(
      AnalyticsForwardingTask.class, RalsalorLogger.MessagesBundles.CORE);

  /**
   * Set once configuration has been checked, so later steps skip straight to sending.
   */
  private boolean interval_initialized = false;

  public static final int DEFAULT_INTERVAL = -1;
  public static final int DISABLE_FORWARD_INTERVAL = -1;

  @Override
  public void step() {
    if (!interval_initialized) {
      String analyticsForwardUrl = RalsalorConfiguration.getInstance()
          .getStringProperty("wl.analytics.url");

      // Stays -1 when the property cannot be read, which equals the disabled value and so removes
      // the task.
      int analyticsForwardingInterval = DEFAULT_INTERVAL;

      try {
        analyticsForwardingInterval = RalsalorConfiguration.getInstance()
            .getIntProperty("wl.analytics.forwardIntervalInSeconds");
      } catch (Exception e) {
        // maybe interval disabled - will be checked with == and not with <=
      }

      if (analyticsForwardUrl == null || analyticsForwardUrl.isEmpty() || analyticsForwardingInterval == DISABLE_FORWARD_INTERVAL) {
        unregisterTask();
        return;
      }

      this.setDelayInSeconds((long) analyticsForwardingInterval);
      interval_initialized = true;
    }

    AnalyticsHttpServiceImpl service = AnalyticsHttpServiceImpl.getInstance();
    service.performSendIfDataInQueue();
  }

}
