/*
 * Stand-in for the data grid client (ObjectGrid): makes the credential a client presents.
 */
package com.ibm.websphere.objectgrid.security.plugins;

public interface CredentialGenerator {
}
