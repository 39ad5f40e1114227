/*
 * Holds messages waiting to be resent, ordered by deadline, and runs a named thread that hands
 * each one to ResendAction once its timeoutEnd has passed. addMessage and destroy share the
 * queue's monitor and call notifyAll. This wakes the loop, so a new earlier deadline or a shutdown
 * is seen at once. The queue length is capped, and overflow is removed from the head.
 */
package com.ibm.pushworks.server.notification.windows;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class WindowsRetryQueue {
	private static final PushWorksLogger logger = new PushWorksLogger(WindowsRetryQueue.class, BaseLogger.MessagesBundles.CORE);
	private BlockingQueue<WindowsMessage> queue = new PriorityBlockingQueue<WindowsMessage>();
	private ResendAction resendAction;
	private String name;
	private int maxQueueLength;
	private boolean isDestroyed;
	
	public WindowsRetryQueue(String name, int maxQueueLength, ResendAction resendAction) {
		this.resendAction = resendAction;
		this.name = name;
		this.maxQueueLength = maxQueueLength;
		
		// The resend thread starts in the constructor, so the loop runs as soon as the queue
		// exists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				WindowsRetryQueue.this.resendLoop();
			}
		}, name).start();
	}

	public synchronized void addMessage(WindowsMessage message) {
		queue.add(message);
		adjustQueue();
		notifyAll();
	}
	
	public synchronized void destroy() {
		isDestroyed = true;
		notifyAll();
	}
	
	/**
	 * poll removes the head, the message with the smallest timeoutEnd. With a cap of 100 and 103
	 * entries, it logs 3 and drops the three messages due soonest.
	 */
	private void adjustQueue() {
		if(queue.size() > maxQueueLength) {
			int size = queue.size() - maxQueueLength;
			
			logger.warn("adjustQueue", "logger.windowsDeleted", size, name);
			
			while(queue.size() > maxQueueLength) {
				queue.poll();
			}
		}
	}
	
	private void resendLoop() {
		while(!isDestroyed) {
			WindowsMessage message = null;

			synchronized(this) {				
				if(!queue.isEmpty()) {
					WindowsMessage tempMessage = queue.peek();
					
					if(tempMessage != null) {
						long timeToWait = tempMessage.getTimeoutEnd() - System.currentTimeMillis();
						
						if(timeToWait < 0) {
							timeToWait = 0;
						}
						
						// wait(0) would block with no timeout, so a due message is taken at once
						// instead of waiting.
						if(timeToWait == 0 && !queue.isEmpty()) {
							message = queue.poll();
							
						} else {
							try {
								// Releases the monitor until the deadline or a notifyAll; the loop
								// then peeks again, because the head may have changed.
								wait(timeToWait);
							
							} catch (InterruptedException e) {
								// do nothing
							}
						}
					}
					
				} else {
					try {
						wait();
					
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}

			if(message != null) {
				// Runs outside the lock, so addMessage and destroy are not blocked while a resend
				// runs.
				resendAction.resend(message);
			}
		}
	}

	public interface ResendAction {
		public void resend(WindowsMessage message);
	}
}
