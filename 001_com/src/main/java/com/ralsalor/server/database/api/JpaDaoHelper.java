package com.ralsalor.server.database.api;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;

/**
 * Runs the named queries of the entities through a JpaTemplate, each parameter bound to its
 * position (?1, ?2, ...).
 */
public class JpaDaoHelper {

	@SuppressWarnings("unchecked")
	public static <T> List<T> executeQuery(JpaTemplate template, String queryName, Object... parameters) {
		return (List<T>) template.findByNamedQuery(queryName, parameters);
	}

	/** Runs a named update or delete query; returns the number of rows it changed. */
	public static int bulkUpdate(JpaTemplate template, final String queryName, final Object... parameters) {
		return template.execute(new JpaCallback<Integer>() {
			public Integer doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createNamedQuery(queryName);
				for (int i = 0; i < parameters.length; i++) {
					query.setParameter(i + 1, parameters[i]);
				}
				return query.executeUpdate();
			}
		});
	}

	/** Inserts the entity, or updates the row of its key; returns the managed copy. */
	public static <T> T saveOrUpdate(JpaTemplate template, T entity) {
		return template.merge(entity);
	}
}
