/*
 * Spring transaction manager whose begin, commit and rollback hooks do nothing, so code marked
 * transactional runs without any underlying transaction. Because doGetTransaction returns null and
 * isExistingTransaction is not overridden, the base class always treats a call as having no
 * existing transaction. It still runs its propagation and synchronization handling around the
 * empty hooks. There is no resource factory, and the InitializingBean and BeanFactoryAware
 * callbacks are empty.
 */
package com.ralsalor.database;

import java.io.Serializable;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.Aware;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.ResourceTransactionManager;

/**
 * A null transaction manager that doesn't perform transactional
 * operations.
 * 
 */
public class NullTransactionManager extends AbstractPlatformTransactionManager implements Serializable, Aware, BeanFactoryAware, InitializingBean, PlatformTransactionManager, ResourceTransactionManager {

	private static final long serialVersionUID = 1L;

	@Override
	public Object getResourceFactory() {
		return null;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {

	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) throws TransactionException {
		
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) throws TransactionException {
		
	}

	@Override
	protected Object doGetTransaction() throws TransactionException {

		// This null is the transaction object the base class passes back into doBegin, doCommit
		// and doRollback, none of which read it.
		return null;
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) throws TransactionException {
		
	}

}
