package com.ralsalor.integration.model;

/**
 * Adapter state that must release what it holds when its session ends.
 */
public interface Destroyable {

	void destroy();
}
