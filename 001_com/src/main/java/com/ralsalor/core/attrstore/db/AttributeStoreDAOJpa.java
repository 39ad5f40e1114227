/*
 * Stores each client's serialized attribute store as an AttributeStoreEntity row through named JPA
 * queries, with writes run inside transactions started through RssBrokerUtils. saveOrUpdate reads
 * the row inside the transaction and either creates a new entity or updates the one it found,
 * retrying once on optimistic locking or JPA system errors. get rethrows failures, while
 * saveOrUpdate, delete and deleteStale log them and return normally. deleteStale bulk-deletes rows
 * whose expiration is earlier than now minus the stale period.
 */
package com.ralsalor.core.attrstore.db;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.core.Messages;
import com.ralsalor.core.attrstore.AttributeStoreUtils;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.database.api.JpaDaoHelper;

import java.security.PrivilegedAction;
import java.util.List;

import org.springframework.orm.jpa.JpaOptimisticLockingFailureException;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.orm.jpa.support.JpaDaoSupport;

/**
 * This class is the JPA implementation of the {@link IAttributeStoreDAO}. It is
 * responsible for managing the persistent storage of session attributes between
 * requests.
 */
public class AttributeStoreDAOJpa extends JpaDaoSupport implements
		IAttributeStoreDAO {

	public static final String BEAN_ID = "attributeStoreDAOJpa";
	private static final RalsalorServerLogger logger = new RalsalorServerLogger(
			AttributeStoreDAOJpa.class, RalsalorLogger.MessagesBundles.CORE);

	@Override
	public AttributeStoreEntity get(final String tenantId,
			final String consumerId, final String clientId) {

		String methodName = "get";
		try {
			// query the DB for a tenant, consumer, client key
			List<AttributeStoreEntity> ret = JpaDaoHelper.executeQuery(
					getJpaTemplate(),
					"AttributeStoreEntity.getByTenantConsumerClient",
					tenantId, consumerId, clientId);

			logger.debug("get", "key "
					+ AttributeStoreUtils.getClientKey(tenantId, consumerId,
							clientId)
					+ " attempting to get an AttributeStore entity, found : "
					+ ret.size() + " entities found");

			// Only the first row is used when several match the key.
			return ret.size() > 0 ? ret.get(0) : null;

		} catch (Exception e) {

			// Errors are logged and rethrown, so a failed read is not mistaken for a missing row.
			logger.error(e, methodName, Messages.logger.attrStore_DB_error);
			throw e instanceof RuntimeException ? (RuntimeException) e
					: new RuntimeException(e);

		}

	}

	@Override
	public void saveOrUpdate(final String tenantId, final String consumerId,
			final String clientId, final byte[] attributeStore,
			final long expirationTime) {

		String methodName = "saveOrUpdate";

		// if locking exceptions occurs, we try twice for a successful update
		for (int ntrial = 1; ntrial <= 2; ntrial++) {
			try {
				// The lookup and the save run inside the same transaction callback.
				RssBrokerUtils.doInTransaction(
						TransactionPropagation.REQUIRED,
						new PrivilegedAction<Void>() {

							public Void run() {
								// get (if needed - create) the row representing
								// the (client) attributestore document
								AttributeStoreEntity entity = get(tenantId,
										consumerId, clientId);
								// The lookup is repeated on each attempt, so a retry can update a
								// row that another writer created meanwhile instead of inserting a
								// second one.
								if (entity == null) {
									// no row represent the attrib store: create
									// new
									entity = new AttributeStoreEntity(tenantId,
											consumerId, clientId,
											attributeStore, expirationTime);

								} else {
									// found row: update
									entity.setSerializedAttributeStore(attributeStore);
									entity.setExpiration(expirationTime);
								}

								JpaDaoHelper.saveOrUpdate(getJpaTemplate(),
										entity);

								logger.debug(
										"saveOrUpdate",
										"key "
												+ AttributeStoreUtils
														.getClientKey(tenantId,
																consumerId,
																clientId)
												+ " was saved to the AttributeStore Table");

								return null;
							}
						});

				// Success on either attempt ends the method.
				return;

			} catch (JpaOptimisticLockingFailureException e) {
				// A lock failure on the first attempt is silent and leads to the second attempt;
				// only a second failure is logged, as a warning, and the method then returns
				// without throwing.
				if (ntrial == 2) {
					logger.warn("saveOrUpdate",
							Messages.logger.attrStore_DB_lock_warning);
				}

			} catch (JpaSystemException e) {
				// JPA system errors follow the same pattern but are logged as errors.
				if (ntrial == 2) {
					logger.error(e, "saveOrUpdate",
							Messages.logger.attrStore_DB_error);
				}
			} catch (Exception e) {
				logger.error(e, "saveOrUpdate",
						Messages.logger.attrStore_DB_error);
				// Any other exception is logged and ends the method without a retry.
				return;
			}
		}

	}

	@Override
	public void delete(final String tenantId, final String consumerId,
			final String clientId) {

		String methodName = "delete";

		try {
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED,
					new PrivilegedAction<Void>() {

						public Void run() {

							// Deletes with a bulk named query, so no entity is loaded first.
							JpaDaoHelper
									.bulkUpdate(
											getJpaTemplate(),
											"AttributeStoreEntity.deleteByTenantConsumerClient",
											tenantId, consumerId, clientId);

							logger.debug(
									"delete",
									"key "
											+ AttributeStoreUtils
													.getClientKey(tenantId,
															consumerId,
															clientId)
											+ " was deleted from the AttributeStore table");

							return null;

						}

					});

		} catch (JpaOptimisticLockingFailureException e) {
			// Neither a lock failure nor any other exception is retried or rethrown; both are only
			// logged.
			logger.warn("delete", Messages.logger.attrStore_DB_lock_warning);
		} catch (Exception e) {
			logger.error(e, "delete", Messages.logger.attrStore_DB_error);

		}

	}

	@Override
	public void deleteStale(final float stalePeriodDays) {

		String methodName = "deleteStale";
		// if locking exceptions occurs, we'll try a second time to do the
		// clean-up
		for (int ntrial = 1; ntrial <= 2; ntrial++) {
			try {

				RssBrokerUtils.doInTransaction(
						TransactionPropagation.REQUIRED,
						new PrivilegedAction<Void>() {
							public Void run() {
								// Example: 1.5 days gives 129,600,000 ms, and rows whose
								// expiration is earlier than now minus that are removed.
								long stalePeriodMillis = (long) (stalePeriodDays
										* 24 * 60 * 60 * 1000);

								JpaDaoHelper
										.bulkUpdate(
												getJpaTemplate(),
												"AttributeStoreEntity.deleteWhereExpired",
												System.currentTimeMillis()
														- stalePeriodMillis);
								return null;

							}
						});

				// if successful, all done
				return;

			} catch (JpaOptimisticLockingFailureException e) {

				// Only a lock failure on the second attempt is reported as a failed cleanup.
				if (ntrial == 2) {

					logger.warn("deleteStale",
							Messages.logger.attrStore_cleanup_failed);
				}
			} catch (Exception e) {
				// Other exceptions are logged on each attempt, and since there is no return here,
				// the loop still makes its second attempt.
				logger.error(e, "deleteStale",
						Messages.logger.attrStore_DB_error);

			}
		}

	}

}
