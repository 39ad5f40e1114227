/*
 * Stand-in for the SAP Java connector (no SAP system or connector library can be had here): the
 * description of a remote function, from which calls are made.
 */
package com.sap.mw.jco;

public interface IFunctionTemplate {

	JCO.Function getFunction();
}
