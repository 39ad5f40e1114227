/*
 * Runs submitted tasks on a fixed-size pool of daemon threads named PushRequestProcessor-pool-1,
 * -2 and so on. shutdown stops new submissions while already queued tasks still run.
 */
package com.ibm.pushworks.server.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PushServiceThreadPool {
	
	private ExecutorService requestProcessorThreadPool;
	
	public PushServiceThreadPool( int numThreads) {
		requestProcessorThreadPool =  Executors.newFixedThreadPool(numThreads,
				new ThreadFactory() {
			        private int count;
			        @Override
			        public Thread newThread(Runnable r) {
			            Thread thread = new Thread(r, "PushRequestProcessor-pool-" + ++count);
			            // Daemon threads do not keep the JVM alive, so tasks still running at exit
			            // can be cut off.
			            thread.setDaemon(true);
			            return thread;
			        }
			    });
	}
	
	public void submit(Runnable r) {
		requestProcessorThreadPool.submit(r);
	}

	public void shutdown() {
		requestProcessorThreadPool.shutdown();
	}
}
