/*
 * Stand-in for the data grid client (ObjectGrid): the server-side map that a loader fills.
 */
package com.ibm.websphere.objectgrid;

public interface BackingMap {
}
