package com.ralsalor.server.integration.api;

/**
 * Names a procedure within its adapter; its text form is "adapter.procedure".
 */
public class ProcedureQName extends AdapterMemberQName {

	public ProcedureQName(String adapterName, String procedureName) {
		super(adapterName, procedureName);
	}

	/**
	 * Returns null unless the text is two non-empty names joined by one dot.
	 */
	public static ProcedureQName parse(String qualifiedName) {
		String[] parts = split(qualifiedName);
		return parts == null ? null : new ProcedureQName(parts[0], parts[1]);
	}

	public String getProcedureName() {
		return getMemberName();
	}
}
