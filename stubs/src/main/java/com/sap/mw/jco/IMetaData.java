/*
 * Stand-in for the SAP Java connector (no SAP system or connector library can be had here): the field
 * description of a parameter list, structure or table row.
 */
package com.sap.mw.jco;

public interface IMetaData {

	int TYPE_CHAR = 0;
	int TYPE_DATE = 1;
	int TYPE_TIME = 3;
	int TYPE_STRING = 29;
	int TYPE_STRUCTURE = 17;
	int TYPE_TABLE = 99;

	int getFieldCount();

	int getType(int index);

	String getName(int index);
}
