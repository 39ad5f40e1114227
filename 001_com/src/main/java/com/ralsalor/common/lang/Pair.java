/*
 * Holds two values of independent types, fixed at construction and read back through two getters.
 */
package com.ralsalor.common.lang;

/**
 * Two values held together.
 */
public class Pair<K1, K2> {

	private final K1 key1;
	private final K2 key2;

	public Pair(K1 key1, K2 key2) {
		this.key1 = key1;
		this.key2 = key2;
	}

	public K1 getKey1() {
		return key1;
	}

	public K2 getKey2() {
		return key2;
	}
}
