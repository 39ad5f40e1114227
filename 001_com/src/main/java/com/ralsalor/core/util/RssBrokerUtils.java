package com.ralsalor.core.util;

import java.security.PrivilegedAction;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.server.auth.api.UserIdentity;
import com.ralsalor.server.util.ProjectLocal;

/**
 * Reaches the current project's bean factory and runs work in its transactions.
 */
public class RssBrokerUtils {

	public static final String TRANSACTION_MANAGER_BEAN_ID = "transactionManager";

	private static final Audit audit = new Audit();

	public static Audit getAudit() {
		return audit;
	}

	/** The bean factory of the project that the current thread works for. */
	public static BeanFactory getBeanFactory() {
		BeanFactory beanFactory = getBeanFactoryOrNull();
		if (beanFactory == null) {
			throw new IllegalStateException("No project is set on this thread, or its bean factory is not built yet");
		}
		return beanFactory;
	}

	public static BeanFactory getBeanFactoryOrNull() {
		return ProjectLocal.getCoreBeanFactoryS();
	}

	/** The project's authentication service (bean ralsalorAuthenticationService). */
	public static AuthenticationServiceBean getAuthenticationService() {
		return (AuthenticationServiceBean) getBeanFactory().getBean("ralsalorAuthenticationService");
	}

	/** The identity of the current request's user realm. */
	public static UserIdentity getUserRealmIdentity() {
		return getAuthenticationService().getUserRealmIdentity();
	}

	/** Runs the action in a transaction of the project's transaction manager, propagated as asked. */
	public static <T> T doInTransaction(TransactionPropagation propagation, final PrivilegedAction<T> action) {
		TransactionTemplate template = new TransactionTemplate(
				(PlatformTransactionManager) getBeanFactory().getBean(TRANSACTION_MANAGER_BEAN_ID));
		template.setPropagationBehavior(propagation.getPropagationBehavior());
		return template.execute(new TransactionCallback<T>() {
			public T doInTransaction(TransactionStatus status) {
				return action.run();
			}
		});
	}
}
