/*
 * Wraps the JPA EntityManager obtained from a PushService for persisting, merging and removing
 * push entities, reading them with named queries, and running bulk named-query updates. Each write
 * begins a transaction, commits, and in finally rolls back any transaction still active, so a
 * failed persist, merge, remove or commit never leaves an open transaction on the manager. Reads
 * bind their varargs to positional parameters 1..n, can page the result, and get returns only the
 * first row or null.
 */
package com.ibm.pushworks.server.core;

import com.ibm.pushworks.server.entities.PushResource;

import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.RollbackException;

public class PushServiceEntityHelper {
    
    /**
     * Supplies the EntityManager for every call; set once by the constructor and never reassigned.
     */
    private PushService pushService = null;
    
    PushServiceEntityHelper(PushService anInstance) {
        pushService = anInstance;
    }
    
    /**
     * Returns true when the insert commits, and false when the entity already exists, whether
     * persist reports it directly or commit reports it as the cause of a rollback; any other
     * rollback failure is rethrown.
     */
    final boolean create(PushResource anEntity) {

        EntityManager em = pushService.getEntityManager();
        EntityTransaction txn = em.getTransaction();

        try { 
            txn.begin();
            em.persist(anEntity);
            txn.commit();
            return true; 
        } catch (EntityExistsException e) { 
        	; // NOP
            return false; 
        } catch (RollbackException e) {
            // A duplicate key can surface only at commit, wrapped in a RollbackException, so its
            // cause is inspected to tell a duplicate from a real failure.
            if (isEntityExistsException(e.getCause()))
                return false;
            else
                throw e;
        } finally {
            // A successful commit leaves the transaction inactive, so this rollback runs only when
            // persist or commit threw.
            if (txn.isActive())
                txn.rollback();
        }
    }
    
    /**
     * Returns the managed copy produced by merge, not the argument; if merge or commit throws, the
     * exception propagates and nothing is returned.
     */
    final PushResource update(PushResource anEntity) {
        EntityManager em = pushService.getEntityManager();
        EntityTransaction txn = em.getTransaction();

        PushResource updatedEntity = null;
        try { 
            txn.begin();
            updatedEntity = em.merge(anEntity);
            txn.commit();
        } finally {
            if (txn.isActive())
                txn.rollback();
        }
        return updatedEntity;
    }
    
    final void delete(PushResource anEntity) {
        EntityManager em = pushService.getEntityManager();
        EntityTransaction txn = em.getTransaction();

        try { 
            txn.begin();
            em.remove(anEntity);
            txn.commit();
        } finally {
            if (txn.isActive())
                txn.rollback();
        }
    }
    
    /**
     * Runs the named query with no parameters and no paging.
     */
    final List getAll(String aQueryName) {
        EntityManager em = pushService.getEntityManager();        
        Query q = em.createNamedQuery(aQueryName);
        return q.getResultList();
    }
    
    final List getAll(String aQueryName, Object... theArguments) {
        
        // Position 0 and row count 0 mean start at the first row with no row limit.
        return getAll(0, 0, aQueryName, theArguments);
    }
    
    final List getAll(int aPosition, int aRowCount, String aQueryName, Object... theArguments) {
        EntityManager em = pushService.getEntityManager();        
        Query q = em.createNamedQuery(aQueryName);
        int itemCnt = theArguments.length;
        // Parameters are 1-based and positional: arguments ("app1", "tagA") bind to ?1 and ?2, so
        // their order must match the named query.
        for (int i=0; i<itemCnt; i++)
            q.setParameter(i+1, theArguments[i]);
        
        q.setFirstResult(aPosition);
        
        // A row count of zero or less leaves the result unlimited; for example, position 20 and
        // row count 10 return rows 21 to 30.
        if (aRowCount > 0)
            q.setMaxResults(aRowCount);
        
        return q.getResultList();
    }
    
    /**
     * Fetches every matching row, then returns the first one, or null when the list is empty.
     */
    final Object get(String aQueryName, Object... theArguments) {
        List items = this.getAll(0, 0, aQueryName, theArguments);
        return items.isEmpty() ? null : items.get(0);
    }

    final void update(String aQueryName, Object... theArguments) {
        EntityManager em = pushService.getEntityManager();
        EntityTransaction txn = em.getTransaction();

        // Parameters are bound before the transaction begins; only executeUpdate and commit run
        // inside it.
        Query q = em.createNamedQuery(aQueryName);
        int itemCnt = theArguments.length;
        for (int i=0; i<itemCnt; i++)
            q.setParameter(i+1, theArguments[i]);

        try { 
            txn.begin();
            q.executeUpdate();
            txn.commit(); 
        } finally {
            if (txn.isActive())
                txn.rollback();
        }
    }
    
    /**
     * Treats an error as a duplicate when it is an EntityExistsException, or a
     * PersistenceException whose cause message contains the unique-constraint text.
     */
    private boolean isEntityExistsException(Throwable e) {
        
        if (e instanceof EntityExistsException)
            return true;
        else if (e instanceof PersistenceException) {
            Throwable c = e.getCause();
            if ( (c != null) && (c.getMessage() != null) && (c.getMessage().contains("unique constraint or index violation") ) )
                return true;
        }
        
        
        return false;
    }
    
}
