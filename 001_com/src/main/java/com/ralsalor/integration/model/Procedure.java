package com.ralsalor.integration.model;

import com.ralsalor.adapters.notp.schema.TransformationOptions;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.server.integration.api.InvocationResult;
import com.ralsalor.server.integration.api.ProcedureQName;

import org.mozilla.javascript.Scriptable;

/**
 * A procedure of an adapter, as its descriptor declares it or as a script builds it for one
 * backend call. It runs through its invoker, and while it runs it is the current procedure of
 * its thread.
 */
public class Procedure {

	private static final ThreadLocal<Procedure> currentProcedure = new ThreadLocal<Procedure>();

	private String name;
	private String displayName;
	private String description;
	private boolean connectAsActiveUser;
	private boolean isPublic;
	private long requestTimoutInMillis;
	private boolean audit;
	private TransformationOptions transformationType;
	private ProcedureInvoker procedureInvoker;
	private Adapter adapter;
	private String securityTest;
	private Scriptable options;

	/**
	 * The procedure now running on this thread, or null.
	 */
	public static Procedure getCurrentProcedure() {
		return currentProcedure.get();
	}

	/**
	 * Runs the invoker with this procedure as the current one, and restores the one before it
	 * afterwards, so that procedures may call each other.
	 */
	public InvocationResult invoke(Scriptable parameters, Object connection) {
		Procedure previous = currentProcedure.get();
		currentProcedure.set(this);
		try {
			return procedureInvoker.invokeProcedure(parameters, connection);
		} finally {
			if (previous == null) {
				currentProcedure.remove();
			} else {
				currentProcedure.set(previous);
			}
		}
	}

	public ProcedureQName getQualifiedName() {
		return new ProcedureQName(adapter == null ? null : adapter.getName(), name);
	}

	/**
	 * The resource that the procedure's security test protects. It is built on each call,
	 * because the security test may change between calls.
	 */
	public ProtectedResource getProtectedResource() {
		return ProtectedResource.createDynamicProtectedResource(getQualifiedName().getCanonicalName(), securityTest, null, ProtectedResource.Type.MOBILE);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isConnectAsActiveUser() {
		return connectAsActiveUser;
	}

	public void setConnectAsActiveUser(boolean connectAsActiveUser) {
		this.connectAsActiveUser = connectAsActiveUser;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	/**
	 * Zero, the default, leaves the backend's own timeouts in force.
	 */
	public long getRequestTimoutInMillis() {
		return requestTimoutInMillis;
	}

	public void setRequestTimoutInMillis(long requestTimoutInMillis) {
		this.requestTimoutInMillis = requestTimoutInMillis;
	}

	public boolean isAudit() {
		return audit;
	}

	public void setAudit(boolean audit) {
		this.audit = audit;
	}

	public void setTransformationType(TransformationOptions transformationType) {
		this.transformationType = transformationType;
	}

	public void setProcedureInvoker(ProcedureInvoker procedureInvoker) {
		this.procedureInvoker = procedureInvoker;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
	}

	public String getSecurityTest() {
		return securityTest;
	}

	public void setSecurityTest(String securityTest) {
		this.securityTest = securityTest;
	}

	/**
	 * The parameters that a script passed to a backend call built for it, such as the options of
	 * an HTTP request and its transformation.
	 */
	public Scriptable getOptions() {
		return options;
	}

	public void setOptions(Scriptable options) {
		this.options = options;
	}
}
