/*
 * Builds PushServiceDBQuery instances from this builder, which pick JPA named-query or JPQL
 * selectors.
 */
package com.ibm.pushworks.server.core;

public class PushServiceDBQueryBuilder<F> extends PushServiceQueryBuilder<F> {

	/* (non-Javadoc)
	 * @see com.ibm.pushworks.server.core.PushServiceQueryBuilder#build()
	 */
	@Override
	public PushServiceQuery<F> build() {
		return new PushServiceDBQuery<F>(this);
	}

}
