package com.ralsalor.server.task.api;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.server.util.ProjectLocal;

/**
 * A task that runs its step over and over for the project that registered it: the first step at
 * once, each next one a delay after the end of the last. A step may change the delay, or
 * unregister the task. A task bean registers itself when it is built, and unregisters when its
 * bean factory is destroyed.
 */
public abstract class TaskBase implements InitializingBean, DisposableBean {

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(TaskBase.class, RalsalorLogger.MessagesBundles.CORE);

	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Ralsalor task");
			thread.setDaemon(true);
			return thread;
		}
	});

	/** The delay between two steps, when neither the bean definition nor a step sets it. */
	public static final long DEFAULT_DELAY_IN_SECONDS = 60;

	private volatile long delayInSeconds = DEFAULT_DELAY_IN_SECONDS;
	private ProjectLocal projectLocal;
	private ScheduledFuture<?> next;

	public abstract void step();

	public void setDelayInSeconds(long delayInSeconds) {
		this.delayInSeconds = delayInSeconds;
	}

	public void afterPropertiesSet() throws Exception {
		registerTask();
	}

	public void destroy() {
		unregisterTask();
	}

	/** Starts the task for the project of the current thread; its first step runs at once. */
	public synchronized void registerTask() {
		if (next == null) {
			projectLocal = ProjectLocal.get();
			schedule(0);
		}
	}

	/** Stops the task; a step that runs now ends normally. */
	public synchronized void unregisterTask() {
		if (next != null) {
			next.cancel(false);
			next = null;
		}
	}

	private void schedule(long delay) {
		next = scheduler.schedule(new Runnable() {
			public void run() {
				runStep();
			}
		}, Math.max(delay, 0), TimeUnit.SECONDS);
	}

	private void runStep() {
		boolean setByMe = ProjectLocal.set(projectLocal);
		try {
			step();
		} catch (Throwable t) {
			logger.errorNoExternalization(t, "runStep", "The step of task " + getClass().getName() + " failed");
		} finally {
			if (setByMe) {
				ProjectLocal.unset();
			}
		}
		synchronized (this) {
			if (next != null) {
				schedule(delayInSeconds);
			}
		}
	}
}
