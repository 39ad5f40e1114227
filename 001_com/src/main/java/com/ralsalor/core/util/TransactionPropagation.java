/*
 * Each constant carries Spring's TransactionDefinition code: REQUIRED joins a running transaction
 * or starts one, REQUIRES_NEW suspends the running one and starts its own.
 */
package com.ralsalor.core.util;

import org.springframework.transaction.TransactionDefinition;

/**
 * How RssBrokerUtils.doInTransaction joins a transaction that is already running.
 */
public enum TransactionPropagation {
	REQUIRED(TransactionDefinition.PROPAGATION_REQUIRED),
	REQUIRES_NEW(TransactionDefinition.PROPAGATION_REQUIRES_NEW);

	private final int propagationBehavior;

	private TransactionPropagation(int propagationBehavior) {
		this.propagationBehavior = propagationBehavior;
	}

	public int getPropagationBehavior() {
		return propagationBehavior;
	}
}
