package com.ralsalor.core.attrstore;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An implementation of ObjectInputStream that overrides the resolveClass()
 * method to work with class caching: it first looks-up in the class-cache to
 * see if the requested class has already been loaded. If not: first try to load
 * the class using the Thread context class loader (which is commonly available
 * in distributedJ2EE environments) and latest: fall back to orginal
 * implementation (resolved, just like java behaves by default, by the calling
 * class context)
 * 
 * If a class has been initially deserialized from a classLoader available as a
 * Thread context classLoader, full deserialize cycle will follow this path
 * (first try to load class from thread context classLoader and retrieve thread
 * local cache)
 */
public class ObjectInputStreamWithCache extends ObjectInputStream {
	
	public ObjectInputStreamWithCache(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * Set after super(in) returns; the superclass constructor only reads the stream header and
	 * resolves no classes.
	 */
	private ClassCache classCache = ClassCache.getInstance();

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc)
			throws ClassNotFoundException, IOException {
		// The cache is keyed by class name alone, so the first class loaded under a name is reused
		// whatever loader later applies.
		String className = desc.getName();
		// try get from cache
		Class<?> theClass = this.classCache.get(className);
		
		// if not, previously loaded, load it...
		if (theClass == null) {
			// A missing class or a null context class loader lands in the catch; classes found by
			// the fallback are not cached and are resolved again each time.
			try {
				// try load under the Thread calling context
				theClass = Thread.currentThread().getContextClassLoader()
						.loadClass(desc.getName());
				if (theClass != null) {
					this.classCache.put(className, theClass);
				}
			} catch (Exception e) {
				// if all else fails: fall back to super (which would fall-back
				// to 'calling-context`)
				theClass = super.resolveClass(desc);
			}
		}
		return theClass;
	}
}
