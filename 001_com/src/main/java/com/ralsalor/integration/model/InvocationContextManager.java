/*
 * Creates one InvocationContext per submitted invocation and stores it in a concurrent map under a
 * random long key. Each context gets the ProjectLocal captured in init and removes itself from the
 * map when its call finishes.
 */
package com.ralsalor.integration.model;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.ProjectLocal;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.mozilla.javascript.Scriptable;

public class InvocationContextManager{
		public static final String BEAN_ID = "invocationContextManager";
		private final ConcurrentHashMap<Long, InvocationContext> invocationContextMap = new ConcurrentHashMap<Long, InvocationContext>();
		private final Random random = new Random();
		private RssBrokerUtils rssBrokerUtils;
		ProjectLocal projectLocal;
			
		public void setRssBrokerUtils(RssBrokerUtils rssBrokerUtils) {
			this.rssBrokerUtils = rssBrokerUtils;
		}
		
		/**
		 * Must run before submitInvocation; it captures the ProjectLocal of the initializing
		 * thread for all contexts.
		 */
		public void init() {
		    projectLocal = ProjectLocal.get();
		}
	    
		public void remove(Long key) {
			invocationContextMap.remove(key);
		}

		public Future<InvocationResult> submitInvocation(long requestId, Procedure procedure, Scriptable parameters) {
			// A fresh random key separates concurrent invocations, even ones for the same request
			// id.
			long key = random.nextLong();
			invocationContextMap.putIfAbsent(key, new InvocationContext(key, this, projectLocal));
			return invocationContextMap.get(key).submit(requestId, procedure, parameters);
		}
}
