/*
 * Chooses the DAO implementation when init runs. With Cloudant enabled, it builds a JDK dynamic
 * proxy for the interface named by daoInterfaceClassName and routes its calls to a
 * CloudantDAOInvocationHandler for cloudantClassName. Otherwise Spring instantiates jpaClassName,
 * autowires it by name and receives the EntityManagerFactory. All setters must be called before
 * init, getDAO returns null until then, and a class that cannot be found is rethrown as an Error.
 */
package com.ralsalor.database;

import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.lang.reflect.Proxy;

import javax.persistence.EntityManagerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class DAOFactory  {

	@Autowired
	private AutowireCapableBeanFactory beanFactory;   

    private String daoInterfaceClassName;
    private String jpaClassName;
    private String cloudantClassName;
    private EntityManagerFactory entityManagerFactory;
    private Object dao;
    
    public void init() {
    	try {
    		if (RalsalorConfiguration.getInstance().isUsingCloudant()) {
	    		dao = Proxy.newProxyInstance(DAOFactory.class.getClassLoader(), 
	    				new Class[] { Class.forName(daoInterfaceClassName)}, 
	    				new CloudantDAOInvocationHandler(cloudantClassName, beanFactory));
	    		beanFactory.autowireBean(dao);
    		} else {
    			// The JPA class must extend JpaDaoSupport, or the cast on the next line throws
    			// ClassCastException.
    			dao = beanFactory.autowire(Class.forName(jpaClassName), AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
    			((JpaDaoSupport) dao).setEntityManagerFactory(entityManagerFactory);
    		}
    	} catch (ClassNotFoundException e) {
    		throw new Error(e);   
    	}
    }
    
    public Object getDAO() {
    	return dao;
    }
            
    public void setJpaClassName(String className) {
        this.jpaClassName = className;
    }
    
    public void setCloudantClassName(String className) {
    	this.cloudantClassName = className;
    }
    
    public void setEntityManagerFactory(EntityManagerFactory emf) {
    	this.entityManagerFactory = emf;
    }    
    
    public void setDaoInterfaceClassName(String daoInterfaceClassName) {
		this.daoInterfaceClassName = daoInterfaceClassName;
	}

}
