package com.ralsalor.common.util;

/**
 * The project that the current thread works for. A thread holds at most one; set installs one
 * only where none is held yet.
 */
public class BaseProjectLocal {

	private static final ThreadLocal<BaseProjectLocal> current = new ThreadLocal<BaseProjectLocal>();

	private String projectName;

	public static BaseProjectLocal get() {
		return current.get();
	}

	/**
	 * Returns true if this call installed projectLocal; false if the thread already holds one,
	 * which then stays, or if projectLocal is null.
	 */
	public static boolean set(BaseProjectLocal projectLocal) {
		if (projectLocal == null || current.get() != null) {
			return false;
		}
		current.set(projectLocal);
		return true;
	}

	public static void unset() {
		current.remove();
	}

	public static boolean isSet() {
		return current.get() != null;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * The name of the current thread's project, or null when none is set.
	 */
	public static String getProjectNameS() {
		return isSet() ? get().getProjectName() : null;
	}
}
