package com.ralsalor.console.application;

import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.wink.common.internal.runtime.RuntimeDelegateImpl;
import org.jboss.resteasy.core.ThreadLocalResteasyProviderFactory;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * The JVM's JAX-RS runtime when RESTEasy (the console) and Wink (the other JAX-RS applications)
 * share the web application: RESTEasy's, which RESTEasy requires, with Wink's header delegates for
 * the header types that only Wink knows.
 */
public class SharedRuntimeDelegate extends ThreadLocalResteasyProviderFactory {

	private final RuntimeDelegate wink = new RuntimeDelegateImpl();

	public SharedRuntimeDelegate(ResteasyProviderFactory resteasy) {
		super(resteasy);
	}

	@Override
	public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
		HeaderDelegate<T> delegate = super.createHeaderDelegate(type);
		return delegate != null ? delegate : wink.createHeaderDelegate(type);
	}
}
