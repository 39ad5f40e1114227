package com.ibm.pushworks.server.notification.gcm;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.LinkedList;

/**
 * A queue of pending GCM tasks, processed by its own thread.
 * It will delay/suspend resending until the provided timeout is passed.
 * 
 *
 */
public class TimeoutQueue {
	
	public static interface ResendAction {
		public void resend(GCMNotification notification, TimeoutQueue queue);
	}

	private static final PushWorksLogger logger = new PushWorksLogger(TimeoutQueue.class, BaseLogger.MessagesBundles.CORE);;

	/**
	 * human readable name. Gets used as the thread's name.
	 */
	private String name;
	/**
	 * indicates if the thread is listening for new requests and will resend on timeout.
	 */
	private boolean isDestroyed;
	/**
	 * maximum number of items queued for resend before deleting pending resend requests.
	 */
	private int maxQueueLength;
	/**
	 * queue for the the resend messages.
	 */
	private LinkedList<GCMNotification> queue = new LinkedList<GCMNotification>();
	/**
	 * maximum number of seconds to wait for resend action before deleting pending resend requests.
	 */
	private int maxWaitSec;
	/**
	 * resending will be delayed or postponed until the given time stamp.
	 */
	private long timeoutEnd;
	/**
	 * Resend action used/applied by this queue.
	 */
	private ResendAction resendAction;


	/**
	 * A thread named after the queue starts here and runs until destroy() is called.
	 */
	public TimeoutQueue(String name, int maxQueueLength, int maxWaitSec, ResendAction resendAction) {
		this.resendAction = resendAction;
		this.name = name;
		this.maxQueueLength = maxQueueLength;
		this.maxWaitSec = maxWaitSec;

		new Thread(new Runnable() {
			@Override
			public void run() {
				resendLoop();
			}
		}, name).start();
	}

	/**
	 * Returns true if the item can be immediately processed, otherwise it is added to a queue to resend later.
	 */
	public synchronized boolean isClear(GCMNotification notification) {
		//queue is empty once the timeout has passed *and* the queue was drained.
		if (! isEmptyNoTimeout()) {
			// When not clear, the caller must not send; this queue owns the notification and
			// resends it later.
			queue.add(notification);
			adjustQueue();
			notifyAll();
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the queue is empty after the time out.
	 */
	public synchronized boolean isEmptyNoTimeout() {
		return timeoutEnd <= System.currentTimeMillis() && queue.isEmpty();
	}

	/**
	 * Delay resending by the provided amount of seconds and add the item to the resend queue.
	 */
	public synchronized void setTimeout(int timeoutSec, GCMNotification notification) {
		// For example, 30 seconds sets the end 30000 ms from now. The notification is queued
		// before trimming, so it can be dropped too.
		timeoutEnd = System.currentTimeMillis() + (timeoutSec * 1000);
		queue.add(notification);
		adjustQueue();
		notifyAll();
	}

	/**
	 * destroy the queue and it's thread.
	 */
	public synchronized void destroy() {
		isDestroyed = true;
		notifyAll();
	}

	/**
	 * Checks if the queue needs to be trimmed or cleaned out.
	 */
	private void adjustQueue() {
		//if the timeout exceeds the maximum wait, all pending messages are dropped instead of queued.
		if (timeoutEnd - System.currentTimeMillis() > maxWaitSec * 1000) {
			logger.warn("adjustQueue", "logger.gcmDeleted", queue.size(), name, maxWaitSec);
			queue.clear();
		} else if (queue.size() > maxQueueLength) {
			int size = queue.size() - maxQueueLength;
			logger.warn("adjustQueue", "logger.gcmDeleted", size, name, maxQueueLength);
			while(queue.size() > maxQueueLength) {
				// Removes from the head, so the oldest items are dropped first.
				queue.remove(0);
			}
		}
	}

	private void resendLoop() {
		while (! isDestroyed) {
			GCMNotification notification = null;
			synchronized (this) {
				long timeToWait = timeoutEnd - System.currentTimeMillis();
				if (timeToWait < 0) timeToWait = 0;
				// wait(0) blocks until notifyAll, so an empty queue sleeps until an item arrives
				// or destroy is called.
				if (timeToWait != 0 || queue.isEmpty()) {
					try {
						wait(timeToWait);
					} catch (InterruptedException e1) {
						// After an interrupt the loop checks isDestroyed again.
						continue;
					}
				} else {
					// Resending happens outside the lock, so other threads can keep queuing while
					// a resend is in progress.
					notification = queue.remove(0);
				}
			}
			if (notification != null) {
				resendAction.resend(notification, this);
			}
		}
	}

}
