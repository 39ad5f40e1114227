package com.ibm.pushworks.server.notification.apns;

import com.notnoop.apns.ApnsDelegate;
import com.notnoop.apns.ReconnectPolicy;

import java.net.Proxy;

import javax.net.ssl.SSLContext;

/**
 * The APNS client library's service builder with an idle connection timeout: the settings that
 * ApplicationConnection chains keep this type, and the timeout is handed on as the read timeout of
 * the connections' sockets.
 */
class ApnsServiceBuilder extends com.notnoop.apns.ApnsServiceBuilder {

	private int idleConnectionTimeout;

	@Override
	public ApnsServiceBuilder withSSLContext(SSLContext sslContext) {
		super.withSSLContext(sslContext);
		return this;
	}

	@Override
	public ApnsServiceBuilder withAppleDestination(boolean isProduction) {
		super.withAppleDestination(isProduction);
		return this;
	}

	@Override
	public ApnsServiceBuilder withReconnectPolicy(ReconnectPolicy rp) {
		super.withReconnectPolicy(rp);
		return this;
	}

	@Override
	public ApnsServiceBuilder withProxy(Proxy proxy) {
		super.withProxy(proxy);
		return this;
	}

	@Override
	public ApnsServiceBuilder withDelegate(ApnsDelegate delegate) {
		super.withDelegate(delegate);
		return this;
	}

	@Override
	public ApnsServiceBuilder asPool(int maxConnections) {
		super.asPool(maxConnections);
		return this;
	}

	/**
	 * @param milliseconds how long a connection may stay idle
	 */
	public ApnsServiceBuilder withIdleConnectionTimeout(int milliseconds) {
		this.idleConnectionTimeout = milliseconds;
		super.withReadTimeout(milliseconds);
		return this;
	}

	@Override
	public String toString() {
		return "ApnsServiceBuilder [idleConnectionTimeout=" + idleConnectionTimeout + "]";
	}
}
