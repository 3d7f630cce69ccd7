package com.pg.helper.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in memory for the life of the process, such as the "404_" + user marks of unmapped users.
 */
public class MemoryStore {

	private static final Map<Object, Object> STORE = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static List<Object> keys() {
		return new ArrayList<>(STORE.keySet());
	}

	public static Object get(Object key) {
		return STORE.get(key);
	}
}
