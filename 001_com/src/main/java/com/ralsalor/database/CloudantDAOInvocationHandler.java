/*
 * Forwards every call made on a dynamic proxy to one DAO object built on first use: the class
 * named at construction is loaded by reflection, autowired by the Spring bean factory, initialized
 * if it is an InitializableDAO, then cached for later calls.
 */
package com.ralsalor.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class CloudantDAOInvocationHandler implements InvocationHandler {

	private final String			cloudantClassName;
	private final AutowireCapableBeanFactory beanFactory;
	private Object					daoInstance	= null;

	public CloudantDAOInvocationHandler(String cloudantClassName,
		AutowireCapableBeanFactory beanFactory) {
		this.cloudantClassName = cloudantClassName;
		this.beanFactory = beanFactory;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(getDaoInstance(), args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers get the exception the DAO method itself
			// threw.
			throw e.getCause();
		}
	}

	public Object getDaoInstance() throws ClassNotFoundException, IllegalAccessException,
			InstantiationException {
		if (daoInstance != null) {
			return daoInstance;
		} else {
			Object dao = Class.forName(cloudantClassName).newInstance();
			
			beanFactory.autowireBean(dao);
			if(dao instanceof InitializableDAO){
				((InitializableDAO) dao).init();
			}
			
			// The cache is filled only after autowiring and init finish, so if either throws, the
			// field stays null and the next call builds the DAO again.
			daoInstance = dao;
			return daoInstance;
		}
	}
}
