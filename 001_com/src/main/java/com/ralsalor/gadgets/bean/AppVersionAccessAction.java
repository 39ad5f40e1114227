package com.ralsalor.gadgets.bean;

/**
 * What an application version access rule does: NOTIFY shows a message the user can dismiss,
 * BLOCK refuses the application.
 */
public enum AppVersionAccessAction {
	NOTIFY("notify"), BLOCK("block");

	private final String id;

	AppVersionAccessAction(String id) {
		this.id = id;
	}

	/**
	 * @return the name the console sends for this action
	 */
	public String getId() {
		return id;
	}
}
