package com.ralsalor.common.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A map that a key can enter more than once, as a nested call does with its request id: put
 * stacks the value over the one it hides, remove takes off only the latest, and get and the views
 * see the latest value of each key.
 */
public class ReentrantMap<K, V> extends AbstractMap<K, V> {

	private final Map<K, LinkedList<V>> stacks = new HashMap<K, LinkedList<V>>();

	@Override
	public V put(K key, V value) {
		LinkedList<V> stack = stacks.get(key);
		if (stack == null) {
			stack = new LinkedList<V>();
			stacks.put(key, stack);
		}
		V previous = stack.peek();
		stack.push(value);
		return previous;
	}

	@Override
	public V get(Object key) {
		LinkedList<V> stack = stacks.get(key);
		return stack == null ? null : stack.peek();
	}

	@Override
	public boolean containsKey(Object key) {
		return stacks.containsKey(key);
	}

	@Override
	public V remove(Object key) {
		LinkedList<V> stack = stacks.get(key);
		if (stack == null) {
			return null;
		}
		V value = stack.pop();
		if (stack.isEmpty()) {
			stacks.remove(key);
		}
		return value;
	}

	@Override
	public void clear() {
		stacks.clear();
	}

	/**
	 * A snapshot of the latest value of each key.
	 */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		Map<K, V> latest = new HashMap<K, V>();
		for (Map.Entry<K, LinkedList<V>> e : stacks.entrySet()) {
			latest.put(e.getKey(), e.getValue().peek());
		}
		return latest.entrySet();
	}
}
