package com.ralsalor.integration.notification.gcm;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;

import java.util.LinkedList;

/**
 * A sender's queue of notifications that wait for the ones before them: while the queue holds a
 * notification, a new one is queued too, and a thread of its own, named after the queue, hands
 * them back in order to the resend action. The oldest ones are dropped past maxQueueLength, and
 * those that waited longer than maxWaitSec.
 */
public class TimeoutQueue {
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(TimeoutQueue.class, RalsalorLogger.MessagesBundles.CORE);

	public static interface ResendAction {
		public void resend(GCMNotification notification, TimeoutQueue queue);
	}

	private final String name;
	private final int maxQueueLength;
	private final int maxWaitSec;
	private final ResendAction resendAction;
	private final LinkedList<GCMNotification> queue = new LinkedList<GCMNotification>();
	private final LinkedList<Long> queuedAt = new LinkedList<Long>();
	private boolean isDestroyed;

	public TimeoutQueue(String name, int maxQueueLength, int maxWaitSec, ResendAction resendAction) {
		this.name = name;
		this.maxQueueLength = maxQueueLength;
		this.maxWaitSec = maxWaitSec;
		this.resendAction = resendAction;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				resendLoop();
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * True when the notification can be sent now; otherwise it is queued to be resent later.
	 */
	public synchronized boolean isClear(GCMNotification notification) {
		if (queue.isEmpty()) {
			return true;
		}
		queue.add(notification);
		queuedAt.add(System.currentTimeMillis());
		if (queue.size() > maxQueueLength) {
			queue.removeFirst();
			queuedAt.removeFirst();
			logger.warnNoExternalization("isClear", "Queue " + name + " is full; its oldest notification is dropped.");
		}
		notifyAll();
		return false;
	}

	public synchronized void destroy() {
		isDestroyed = true;
		notifyAll();
	}

	private void resendLoop() {
		while (true) {
			GCMNotification notification;
			synchronized (this) {
				while (!isDestroyed && queue.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (isDestroyed) {
					return;
				}
				notification = queue.removeFirst();
				if (System.currentTimeMillis() - queuedAt.removeFirst() > maxWaitSec * 1000L) {
					logger.warnNoExternalization("resendLoop", "Queue " + name + " drops a notification that waited more than " + maxWaitSec + " seconds.");
					continue;
				}
			}
			resendAction.resend(notification, this);
		}
	}
}
