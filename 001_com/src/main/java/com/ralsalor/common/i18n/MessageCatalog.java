package com.ralsalor.common.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the message catalogs. A catalog declares public static MessageId fields, directly or in
 * nested classes, and binds them by calling initializeMessages from its static initializer. The
 * key of a field is the path of nested class names below the catalog and the field name, joined
 * by dots, with each '_' of the field name read as '.': Messages.logger.ssl_keystore has the key
 * "logger.ssl.keystore".
 */
public abstract class MessageCatalog {

	protected MessageCatalog() {
	}

	/**
	 * Binds every public static MessageId field of catalogClass and of its nested classes to its
	 * key in the bundle bundleBaseName, and returns the number of fields bound.
	 */
	protected static int initializeMessages(String bundleBaseName, Class<?> catalogClass) {
		return bind(bundleBaseName, catalogClass, catalogClass, "");
	}

	private static int bind(String bundleBaseName, Class<?> catalogClass, Class<?> c, String prefix) {
		int count = 0;
		for (Field field : messageFields(c)) {
			try {
				field.set(null, new MessageId(prefix + field.getName().replace('_', '.'), bundleBaseName, catalogClass));
				count++;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		for (Class<?> nested : c.getDeclaredClasses()) {
			count += bind(bundleBaseName, catalogClass, nested, prefix + nested.getSimpleName() + ".");
		}
		return count;
	}

	private static List<Field> messageFields(Class<?> c) {
		List<Field> result = new ArrayList<Field>();
		for (Field field : c.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (field.getType() == MessageId.class && Modifier.isPublic(mod) && Modifier.isStatic(mod)) {
				result.add(field);
			}
		}
		return result;
	}

	/**
	 * Finds the MessageId of catalogClass (or of its nested classes) whose field name or key is
	 * name; null if there is none.
	 */
	public static Object reflectiveLookup(String name, Class<?> catalogClass) {
		for (Field field : messageFields(catalogClass)) {
			try {
				MessageId id = (MessageId) field.get(null);
				if (field.getName().equals(name) || (id != null && id.getKey().equals(name))) {
					return id;
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		for (Class<?> nested : catalogClass.getDeclaredClasses()) {
			Object id = reflectiveLookup(name, nested);
			if (id != null) {
				return id;
			}
		}
		return null;
	}
}
