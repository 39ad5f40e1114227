package com.ralsalor.common.i18n;

/**
 * Names one message of a {@link MessageCatalog}: its key and the resource bundle that holds its
 * text. Instances are created by {@link MessageCatalog#initializeMessages(String, Class)}.
 */
public final class MessageId {

	private final String key;
	private final String bundleBaseName;
	private final Class<?> catalogClass;

	MessageId(String key, String bundleBaseName, Class<?> catalogClass) {
		this.key = key;
		this.bundleBaseName = bundleBaseName;
		this.catalogClass = catalogClass;
	}

	public String getKey() {
		return key;
	}

	public String getBundleBaseName() {
		return bundleBaseName;
	}

	/**
	 * The catalog class whose class loader finds the bundle.
	 */
	public Class<?> getCatalogClass() {
		return catalogClass;
	}

	@Override
	public String toString() {
		return key;
	}
}
