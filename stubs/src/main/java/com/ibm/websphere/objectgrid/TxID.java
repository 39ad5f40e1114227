/*
 * Stand-in for the data grid client (ObjectGrid): the transaction a loader call belongs to.
 */
package com.ibm.websphere.objectgrid;

public interface TxID {
}
