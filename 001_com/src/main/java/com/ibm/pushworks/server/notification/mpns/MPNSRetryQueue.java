package com.ibm.pushworks.server.notification.mpns;

import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * <p>   
 * This class manages messages that should be retried to send once the MPNS has problems.
 * </p>
 **/
public class MPNSRetryQueue
{
	private static final PushWorksLogger logger = new PushWorksLogger(MPNSRetryQueue.class, BaseLogger.MessagesBundles.CORE);

	private String name;

	/**
	 * The head of this priority queue is the message the resend loop waits on, so MPNSMessage's
	 * natural ordering decides both resend order and which messages adjustQueue drops first.
	 */
	private BlockingQueue<MPNSMessage> queue = new PriorityBlockingQueue<MPNSMessage>();

	private int maxQueueLength;
	
	private boolean isDestroyed;
	
	private ResendAction resendAction;

	/**
	 * To be implemented by classes that need to handle resend requests
	 */
	public interface ResendAction
	{
		public void resend(MPNSMessage message);
	}

	
	/**
	 * Constructor
	 * 
	 * @param name name this MPNS message retry queue.
	 * @param maxQueueLength Maximum queue length
	 * @param resendAction - the action to be performed on a resend request.
	 */
	public MPNSRetryQueue(String name, int maxQueueLength, ResendAction resendAction)
	{
		this.resendAction = resendAction;
		this.name = name;
		this.maxQueueLength = maxQueueLength;

		// Each instance starts its own thread, named after the queue, which runs resendLoop until
		// destroy is called.
		new Thread(new Runnable()
		{
			public void run()
			{
				resendLoop();
			}
		}, name).start();
	}

	/**
	 * Adds the give {@link MPNSMessage} to the queue.
	 * 
	 * @param message
	 */
	public synchronized void addMessage(MPNSMessage message)
	{
		queue.add(message);
		adjustQueue();
		notifyAll();
	}
	
	public synchronized void destroy()
	{
		isDestroyed = true;
		notifyAll();
	}

	/**
	 * Adjusts the length of the queue (Enforces the maximum queue length)
	 */
	private void adjustQueue()
	{
		if (queue.size() > maxQueueLength)
		{
			int size = queue.size() - maxQueueLength;
			logger.warn("adjustQueue", "logger.gcmDeleted", size, name, maxQueueLength);

			// Drops messages from the head until the limit is met; for example, a limit of 10 with
			// 13 queued polls and discards 3.
			while (queue.size() > maxQueueLength)
			{
				queue.poll();
			}
		}
	}
	

	private void resendLoop()
	{
		while (!isDestroyed)
		{
			MPNSMessage message = null;
			synchronized (this)
			{
				if (!queue.isEmpty())
				{
					MPNSMessage tempMessage = queue.peek();
					if (tempMessage != null)
					{
						// A deadline already past becomes 0, and the message is taken at once. A
						// zero wait must not reach wait(), because wait(0) blocks until notified.
						// A positive wait ends early on addMessage or destroy, and the loop then
						// re-checks the head.
						long timeToWait = tempMessage.getTimeoutEnd() - System.currentTimeMillis();
						if (timeToWait < 0L)
							timeToWait = 0L;
						if ((timeToWait == 0L) && (!queue.isEmpty()))
							message = queue.poll();
						else
							try
							{
								wait(timeToWait);
							}
							catch (InterruptedException e)
							{
							}
					}
				}
				else
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			// resend runs outside the lock, so addMessage and destroy are not blocked while it
			// runs.
			if (message != null)
			{
				resendAction.resend(message);
			}
		}
	}
}
