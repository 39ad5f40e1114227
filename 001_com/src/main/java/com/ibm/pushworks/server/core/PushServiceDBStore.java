/*
 * Stores push resources through JPA and gives each calling thread its own lazily created
 * EntityManager from one shared factory. Each write runs in a single local transaction, which a
 * finally block rolls back whenever it is still active. Reads take the selector chosen by
 * PushServiceDBQuery and bind every params() entry with dots replaced by underscores. getResult
 * runs that selector as inline JPQL when a filter is set and as a named query otherwise. The
 * predicate builders created here are the SQL types that PushServiceDBQuery casts filter() to.
 * clear() releases the current thread's manager, and destroy() closes the factory.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.beans.Message;
import com.ibm.pushworks.server.entities.PushMessageStatus;
import com.ibm.pushworks.server.entities.PushResource;
import com.ibm.pushworks.server.logger.BaseLogger;
import com.ibm.pushworks.server.logger.PushWorksLogger;
import com.ibm.pushworks.server.result.filter.ANDSearchFilter;
import com.ibm.pushworks.server.result.filter.PredicateBuilder;
import com.ibm.pushworks.server.result.filter.sql.DevicePredicateSQLBuilder;
import com.ibm.pushworks.server.result.filter.sql.SubscriptionPredicateSQLBuilder;
import com.ibm.pushworks.server.result.filter.sql.TagPredicateSQLBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

class PushServiceDBStore extends PushServiceStore {

	private static final PushWorksLogger logger = new PushWorksLogger(PushServiceImpl.class,BaseLogger.MessagesBundles.CORE);
	private EntityManagerFactory emf = null;
	/**
	 * Keeps one EntityManager per thread, since an EntityManager is not meant to be shared across
	 * threads. getEntityManager creates it on first use and clear() releases it.
	 */
	private ThreadLocal<EntityManager> em = new ThreadLocal<EntityManager>();

	PushServiceDBStore(EntityManagerFactory emf) {
		this.emf = emf;
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#create(com.ibm.pushworks.server.entities.PushResource)
	 */
	@Override
	public final void create(PushResource entity) {
		EntityManager entityManager = getEntityManager();
		EntityTransaction transaction = entityManager.getTransaction();
		// If prepareForCreate, persist or commit throws, the transaction may still be active, and
		// the finally block rolls it back; the exception still propagates to the caller.
		try {
			transaction.begin();
			prepareForCreate(entity);
			entityManager.persist(entity);
			transaction.commit();
		} finally {
			if (transaction.isActive()){
				transaction.rollback();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#update(T, T)
	 */
	@Override
	public final <T> T update(T entity, T existing) {
		EntityManager entityManager = getEntityManager();
		EntityTransaction transaction = entityManager.getTransaction();
		T e = null;
		try {
			// prepareForUpdate runs before begin, so if it throws, no transaction is opened. The
			// value returned is the managed copy from merge, not the argument.
			prepareForUpdate((PushResource)entity, (PushResource)existing);
			transaction.begin();
			e = entityManager.merge(entity);
			transaction.commit();
		} finally {
			if (transaction.isActive()){
				transaction.rollback();
			}
		}
		return e;
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#update(java.util.List)
	 */
	@Override
	final <T> List<T> update(List<T> entities) {
		EntityManager entityManager = getEntityManager();
		EntityTransaction transaction = entityManager.getTransaction();
		List<T> l = new ArrayList<T>();
		try {
			// All merges share one transaction, so a failure on any element rolls back the whole
			// batch. The result list holds the merged copies in input order.
			transaction.begin();
			for (T e : entities) {
				T entity = entityManager.merge(e);
				l.add(entity);
			}
			transaction.commit();
		} finally {
			if (transaction.isActive()){
				transaction.rollback();
			}
		}
		return l;
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#delete(com.ibm.pushworks.server.entities.PushResource)
	 */
	@Override
	final void delete(PushResource entity) {
		EntityManager entityManager = getEntityManager();
		EntityTransaction transaction = entityManager.getTransaction();
		try {
			transaction.begin();
			// JPA remove throws IllegalArgumentException for a detached entity, so the argument
			// has to be managed by this thread's EntityManager.
			entityManager.remove(entity);
			transaction.commit();
		} finally {
			if (transaction.isActive())
				transaction.rollback();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#delete(java.util.List)
	 */
	@Override
	public final void delete(List<PushResource> entities) {
		EntityManager entityManager = getEntityManager();
		EntityTransaction transaction = entityManager.getTransaction();
		try {
			// One transaction covers the whole list, so either every entity is removed or none is.
			transaction.begin();
			for (PushResource p: entities) {
				entityManager.remove(p);
			}
			transaction.commit();
		} finally {
			if (transaction.isActive())
				transaction.rollback();
		}	
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#queryBuilder(java.lang.Class)
	 */
	@Override
	public <F> PushServiceQueryBuilder<F> queryBuilder(Class<F> find) {
		new PushServiceDBQueryBuilder<F>().find(find);
		// Returns a fresh builder with the entity class set; its build() yields a
		// PushServiceDBQuery.
		return new PushServiceDBQueryBuilder<F>().find(find);
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#getResult(com.ibm.pushworks.server.core.PushServiceQuery)
	 */
	@Override
	public <F> List<F> getResult(PushServiceQuery<F> pushServiceQuery) {
		String sourceMethod = "getResult";
		String queryStr = pushServiceQuery.selector();
		EntityManager entityManager = getEntityManager();
		Query query;
		// A filter means the selector is an inline JPQL string completed by a predicate builder,
		// so createQuery is used; otherwise the selector is taken as a named-query name.
		if (pushServiceQuery.filter() != null)
		{
			logger.debug(sourceMethod, "Query with filter "+ queryStr );
			query = entityManager.createQuery(queryStr);
		}
		else
		{
			query = entityManager.createNamedQuery(queryStr);
		}
		Map<String,Object> params = pushServiceQuery.params();
		Set<Map.Entry<String,Object>> paramEntries = params.entrySet();
		for (Map.Entry<String,Object> param : paramEntries) {
			// Named parameters cannot contain dots, so the key device.applicationId binds to
			// :device_applicationId, matching the inline JPQL built in PushServiceDBQuery.
			String paramName = param.getKey().replace(".", "_");
			query.setParameter(paramName, param.getValue());
		}
		// offset() is the index of the first row. A size() of zero or less leaves the count
		// unlimited; for example, offset 20 and size 0 return every row from the 21st on.
		query.setFirstResult(pushServiceQuery.offset());
		int size = pushServiceQuery.size();
		if (size > 0) {
			query.setMaxResults(size);
		}
		logger.debug(sourceMethod, "Query SQL db with size "+size + " and offset "+ pushServiceQuery.offset() );
		return query.getResultList();
	}
	
	@Override
	public void manageMessageStatusDocs(PushResource createEntity, List<PushResource> deleteEntities) {
		return;
	}
          
	@Override
	public List<PushMessageStatus> getMessageByStatus(String appId,String messageStatus, int offset, int size) {
		return null;
	}
	
	@Override
	public Long getMessagesStatusCount(String appId, String messageStatus) {
		return 0L;
	}
	
	@Override
	public void updateMessageStatus(String appId, String messageId, int batchNumber, Message message) 
	{
		return;
	}
	
	
	@Override
	public List<PushMessageStatus> getMessageStatus(String appId, String messageId) {
		List<PushMessageStatus> pushMessageStatus = new ArrayList<PushMessageStatus>();
		
		return pushMessageStatus;
	}
	
	@Override
	public List<PushMessageStatus> getMessageStatus(String appId, String messageId,int batchNumber) {
		List<PushMessageStatus> pushMessageStatus = new ArrayList<PushMessageStatus>();
		
		return pushMessageStatus;
	}
	
	

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#getResult(com.ibm.pushworks.server.core.PushServiceQuery, long, int)
	 */
	@Override
	<F> List<F> getResult(PushServiceQuery<F> pushServiceQuery, long offset, int size) {
		String queryStr = pushServiceQuery.selector();
		EntityManager entityManager = getEntityManager();
		// This overload always runs a named query, filter or not. The offset is bound as a
		// parameter named offset instead of through setFirstResult, so the named query must
		// declare :offset.
		Query query = entityManager.createNamedQuery(queryStr);
		Map<String,Object> params = pushServiceQuery.params();
		Set<Map.Entry<String,Object>> paramEntries = params.entrySet();
		for (Map.Entry<String,Object> param : paramEntries) {
			String paramName = param.getKey().replace(".", "_");
			query.setParameter(paramName, param.getValue());
		}
		query.setParameter("offset", offset);
		if (size > 0) {
			query.setMaxResults(size);
		}
		return query.getResultList();
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#getNumRows(com.ibm.pushworks.server.core.PushServiceQuery)
	 */
	@Override
	<F> Long getNumRows(PushServiceQuery<F> query) {
		// The selector has to be a count query: JPQL COUNT yields a Long, and any other result
		// type fails this cast.
		return (Long) getSingleResult(query);
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#clear()
	 */
	@Override
	final void clear() {
		// Closes and forgets only the calling thread's EntityManager; the next getEntityManager on
		// this thread creates a new one.
		EntityManager eMgr = em.get();
		if (eMgr != null) {
			if (eMgr.isOpen()) {
				eMgr.close();
			}
			em.remove();
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#destroy()
	 */
	@Override
	final void destroy() {
		// Once the factory is closed, getEntityManager fails on any thread that has no cached
		// manager, because createEntityManager throws on a closed factory.
		if (emf != null) {
			if (emf.isOpen()) {
				emf.close();
			}
		}
	}

	private final EntityManager getEntityManager() {
		EntityManager eMgr = em.get();
		if (eMgr == null) {
			eMgr = emf.createEntityManager();
			em.set(eMgr);
		}
		return eMgr;
	}

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#supportsAutoCascade()
	 */
	@Override
	boolean supportsAutoCascade() {
		return true;
	}

	/** (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#createDevicePredicateBuilder(com.ibm.pushworks.server.result.filter.ANDSearchFilter)
	 */
	@Override
	PredicateBuilder createDevicePredicateBuilder(ANDSearchFilter searchFilter) {
		// Returns the SQL builder type that buildDeviceSelector casts filter() to.
		return new DevicePredicateSQLBuilder(searchFilter);
	}

	/** (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#createTagPredicateBuilder(com.ibm.pushworks.server.result.filter.ANDSearchFilter)
	 */
	@Override
	public PredicateBuilder createTagPredicateBuilder(ANDSearchFilter searchFilter) {
		// Returns the SQL builder type that buildTagSelector casts filter() to.
		return new TagPredicateSQLBuilder(searchFilter);
	}

	/** (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceStore#createSubscriptionPredicateBuilder(com.ibm.pushworks.server.result.filter.ANDSearchFilter)
	 */
	@Override
	public PredicateBuilder createSubscriptionPredicateBuilder(ANDSearchFilter searchFilter) {
		// Returns the SQL builder type that buildSubscriptionSelector casts filter() to.
		return new SubscriptionPredicateSQLBuilder(searchFilter);
	}
}
