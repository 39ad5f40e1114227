/*
 * Runs one adapter procedure invocation as a Callable, either on the connection manager's executor
 * or inline on the calling thread. submit records the caller's authentication, analytics, request
 * and response state and opens a connection for the request id. If that connection differs from
 * the one in this thread's ThreadLocal, the task goes to a pooled thread, which call primes with
 * the recorded state. call also maps the thread context into ProjectLocal under the request id, so
 * setCurrentContextFromRequestId can restore it on other threads. It then invokes the procedure,
 * post-processes the result, closes the connection and removes itself from
 * InvocationContextManager.
 */
package com.ralsalor.integration.model;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.core.auth.impl.AuthenticationContext;
import com.ralsalor.integration.services.model.AnalyticsContext;
import com.ralsalor.server.auth.api.RalsaLorAuthenticationException;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.util.ProjectLocal;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mozilla.javascript.Scriptable;

public class InvocationContext implements Callable<InvocationResult> {
		private static final RalsalorServerLogger logger = new RalsalorServerLogger(InvocationContext.class,
				RalsalorLogger.MessagesBundles.CORE);

		/**
		 * Key under which InvocationContextManager stores this context; call passes it back to
		 * remove itself.
		 */
		private final long key;
		private final InvocationContextManager manager;
		private Procedure procedure;
		private Scriptable parameters;
		private Long requestId;
		private AuthenticationContext authenticationContext;
		private HttpServletRequest currentRequest;
		private HttpServletResponse currentResponse;
		private ProtectedResource currentResource;
		private AnalyticsContext currentContext;
		/**
		 * Set by the first submit; later submits return this same future without resubmitting.
		 */
		private Future<InvocationResult> future;
		private ConnectionManager connectionManager;
		/**
		 * Decided in submit and read in call: true means call runs on a pooled thread and must
		 * install and later clear thread state.
		 */
		private boolean useNewThread;
		/**
		 * Per-thread record of the running invocation. submit compares currentConnection against
		 * the request's connection to choose inline or pooled execution.
		 */
		private static final ThreadLocal<Object> currentConnection = new ThreadLocal<Object>();
	    private static final ThreadLocal<Long> currentRequestId = new ThreadLocal<Long>();
		private static final ThreadLocal<Procedure> currentProcedure = new ThreadLocal<Procedure>();
		private ProjectLocal projectLocal;

		/**
		 * Returns the id installed by submit, call or setCurrentContextFromRequestId on this
		 * thread.
		 */
		public static long getCurrentRequestId(){
			return currentRequestId.get();
		}
		public static Procedure getCurrentProcedure(){
			return currentProcedure.get();
		}
		
		/**
		 * With useIt true, opens the request's connection and records it as this thread's
		 * connection, so a later submit for the same request id runs inline. With false, clears
		 * all three ThreadLocals and closes the connection; a close failure is logged, not thrown.
		 */
		public static void useCurrentThread(ConnectionManager manager, long requestId, boolean useIt) {
			if (useIt) {
				manager.openConnection(requestId, false);
				currentConnection.set(manager.getOpenConnection(requestId));
			} else {
				currentProcedure.remove();
				currentRequestId.remove();
				currentConnection.remove();
				try {
					manager.closeConnection(requestId, false);
				} catch (Exception e) {
					logger.error(e, "useCurrentThread","logger.closeConnectionFailed");
				}
			}
		}

		public InvocationContext(long key, InvocationContextManager manager, ProjectLocal projectLocal) {
			super();
			this.key = key;
			this.manager = manager;
			this.projectLocal = projectLocal;
		}

		/**
		 * synchronized with the null check, so concurrent submits on one context start at most one
		 * task.
		 */
		public synchronized Future<InvocationResult> submit(long requestId, Procedure procedure, Scriptable parameters) {
			if (future == null) {
				this.procedure = procedure;
				this.parameters = parameters;
				this.authenticationContext = AuthenticationContext.getCurrentContext();
				this.currentRequest = AuthenticationContext.getCurrentRequest();
				this.currentResponse = AuthenticationContext.getCurrentResponse();
				this.currentResource = AuthenticationContext.getCurrentResource();
				this.currentContext = AnalyticsContext.getCurrent();
				this.requestId = requestId;

				// get or reuse a connection to the adapter
                connectionManager = procedure.getAdapter().getConnectionManager();
				connectionManager.openConnection(requestId, procedure.isConnectAsActiveUser());
				// Compared by reference. If the thread already holds connection C for request 7
				// (via useCurrentThread), submit for 7 gets C back, useNewThread is false, and the
				// procedure runs inline.
				useNewThread = connectionManager.getOpenConnection(requestId) != currentConnection.get();
				// Only the outermost inline invocation sets these, so a nested inline call keeps
				// the outer request id and procedure.
				if (!useNewThread && currentProcedure.get() == null) {
					currentRequestId.set(requestId);
					currentProcedure.set(procedure);
				}

				// AbstractExecutorService.submit wraps call in a FutureTask. With
				// DirectExecutorService that task runs before submit returns, so the future is
				// already done.
				ExecutorService executor = useNewThread ? connectionManager.getExecutor() : new DirectExecutorService();
				future = executor.submit(this);
			}
			return future;
		}

		/*
		 * Runs submitted tasks synchronously on the calling thread.
		 */
		private static class DirectExecutorService extends AbstractExecutorService {

			/**
			 * Each instance serves one submit and is then dropped, so the lifecycle methods are
			 * unsupported.
			 */
			@Override
			public void shutdown() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isShutdown() {
				throw new UnsupportedOperationException();
			}

			@Override
			public List<Runnable> shutdownNow() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isTerminated() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
				throw new UnsupportedOperationException();
			}

			@Override
			public void execute(Runnable command) {
				command.run();
			}

		}

		/**
		 * ProjectLocal is set only if absent, and unset only by the call that set it. Thread state
		 * is installed and cleared only for pooled threads, because inline the caller already owns
		 * it. RalsaLorAuthenticationException propagates; any other exception becomes an error
		 * result.
		 */
		@Override
		public InvocationResult call() throws Exception {
			InvocationResult result = null;
			boolean projectLocalIsSetByMe = false;
			boolean requestContextIsMappedByMe = false;
			try {
                if (! ProjectLocal.isSet()) {
                    ProjectLocal.set(projectLocal);
                    projectLocalIsSetByMe = true;
                }
			    // Fetched here rather than kept from submit because call may be running on a
			    // different thread.
			    Object connection = connectionManager.getOpenConnection(requestId);
				if (useNewThread) {
					// Installs the state that submit captured on the caller's thread, so the
					// pooled thread sees the same user, request and analytics context.
					AuthenticationContext.setInvocationThreadContext(authenticationContext, currentResource, currentRequest, currentResponse);
					AnalyticsContext.setThreadContext(currentContext);
					currentConnection.set(connection);
					currentRequestId.set(requestId);
					currentProcedure.set(procedure);
					logger.entering("call");
				}
		        // Lets other threads restore this context through setCurrentContextFromRequestId
		        // while the procedure runs. A nested call keeps the outer mapping; only the call
		        // that mapped it unmaps it in finally.
		        if (ProjectLocal.get().getRequestContext(requestId) == null) {
		            mapCurrentContextToRequestId(requestId);
		            requestContextIsMappedByMe = true;
		        }
				result = procedure.invoke(parameters, connection);
			} catch(Exception e) {
				// Either exception is stored in the FutureTask, and Future.get reports it as an
				// ExecutionException; other exceptions become a normal error result instead.
				if (e instanceof RalsaLorAuthenticationException) {
					throw (RalsaLorAuthenticationException) e;
				} else {
					logError(e);
					result = InvocationResult.createFromException(e);
				}
			} finally {
                if (requestContextIsMappedByMe) {
                    ProjectLocal.get().unmapRequestContextFromRequestId(requestId);
                }
                // Runs on every path. When an authentication exception is propagating, result is
                // still null at this point.
                result = procedure.getAdapter().getInvocationPostProcessor().process(result, authenticationContext);
				// Inline, these ThreadLocals belong to the caller and are left as they are.
				if (useNewThread) {
					currentProcedure.remove();
					currentRequestId.remove();
					currentConnection.remove();
					logger.exiting("call");
					AuthenticationContext.clearThreadContext();
					AnalyticsContext.clearThreadContext();
				}
				// Uses the same connect-as-active-user flag as the open in submit.
				connectionManager.closeConnection(requestId, procedure.isConnectAsActiveUser());
				// Removes the finished context from the manager's map, whatever the outcome.
				manager.remove(key);
                if (projectLocalIsSetByMe) {
                    ProjectLocal.unset();
                }
			}
			return result;
		}
		
		/**
		 * Reads the current thread's state. On a pooled thread this is the state call just
		 * installed. The connection is this thread's ThreadLocal value, not the local in call.
		 */
		private void mapCurrentContextToRequestId(long requestId) {
		    RequestInvocationContext currentContext = new RequestInvocationContext();
		    currentContext.authenticationContext = AuthenticationContext.getCurrentContext();
		    currentContext.currentResource = AuthenticationContext.getCurrentResource();
		    currentContext.analyticsContext = AnalyticsContext.getCurrent();
		    currentContext.currentRequest = AuthenticationContext.getCurrentRequest();
		    currentContext.currentResponse = AuthenticationContext.getCurrentResponse();
		    currentContext.currentConnection = currentConnection.get();
		    currentContext.currentProcedure =  procedure;
		    ProjectLocal.get().mapRequestContextToRequestId(requestId, currentContext);
		}
		
		private static class RequestInvocationContext {
		    public AuthenticationContext authenticationContext;
		    public HttpServletRequest currentRequest;
		    public HttpServletResponse currentResponse;
		    public ProtectedResource currentResource;
		    public AnalyticsContext analyticsContext;
		    public Object currentConnection;
		    public Procedure currentProcedure;
		}
		
		/**
		 * Valid only while the mapped invocation's call is running, between the mapping and the
		 * unmapping in its finally. Pair it with clearThreadContext.
		 */
		public static void setCurrentContextFromRequestId(long requestId) {
		    InvocationContext.RequestInvocationContext context = (RequestInvocationContext) ProjectLocal.get().getRequestContext(requestId);
		    AuthenticationContext.setInvocationThreadContext(context.authenticationContext, 
		            context.currentResource, context.currentRequest, context.currentResponse);
            AnalyticsContext.setThreadContext(context.analyticsContext);
            currentConnection.set(context.currentConnection);
            currentRequestId.set(requestId);
            currentProcedure.set(context.currentProcedure);
		}
		
		public static void clearThreadContext() {
            AuthenticationContext.clearThreadContext();
            AnalyticsContext.clearThreadContext();
            currentConnection.remove();
            currentRequestId.remove();
            currentProcedure.remove();
		}

		/**
		 * Log the procedure invocation error to the error handler
		 */
		private void logError(Exception e) {
			// create details for error logging
			StringBuilder errorBuilder = new StringBuilder();
			errorBuilder.append(logger.getFormatter().format("logger.invokingProcedureError"));
			errorBuilder.append(procedure.getQualifiedName().toString());
			errorBuilder.append(logger.getFormatter().format("logger.parameters"));
			errorBuilder.append("\n");
			// Error message std error
			errorBuilder.append(e.getMessage());
			errorBuilder.append("\n");
			// get cause for message
			errorBuilder.append(logger.getFormatter().format("logger.causedBy") + e.getCause());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			errorBuilder.append(sw.toString());
			String errorDescription = errorBuilder.toString();
			logger.errorToErrorHandler("logError", errorDescription);
		}
	}
