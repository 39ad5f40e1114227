/*
 * Holds a name-to-Class map obtained through the "classCache" bean; get and put are synchronized
 * on the instance, and put returns the class previously stored under that name.
 */
package com.ralsalor.core.attrstore;

import com.ralsalor.core.util.RssBrokerUtils;

import java.util.HashMap;

public class ClassCache {
  public static final String BEAN_ID = "classCache";
  private HashMap<String, Class<?>> classCache;

  public ClassCache() {
    classCache = new HashMap<String, Class<?>>();
  }

  public static ClassCache getInstance() {
    return (ClassCache) RssBrokerUtils.getBeanFactory().getBean(BEAN_ID);
  }

  public synchronized Class<?> get(String name) {
    return classCache.get(name);
  }

  public synchronized Class<?> put(String name, Class<?> aClass) {
    return classCache.put(name, aClass);
  }

}
