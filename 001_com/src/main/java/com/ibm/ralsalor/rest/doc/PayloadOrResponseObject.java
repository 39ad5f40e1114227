/*
 * Holds the documented attributes of one payload object, each pairing an RDAttr with a category
 * that says how it is rendered. Attributes come from @RDAttr-annotated fields of implementation
 * classes, superclasses first, and from explicit add calls; ignore removes them by key.
 * MutableRDAttr lets code build RDAttr values at runtime without an annotation.
 */
package com.ibm.ralsalor.rest.doc;

import com.ibm.ralsalor.rest.doc.annotations.RDAttr;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class PayloadOrResponseObject {
  /**
   * A TreeMap, so attributes iterate in alphabetical key order; adding an existing key replaces
   * its entry.
   */
  private TreeMap<String, Attr> attributes = new TreeMap<String, Attr>();

  PayloadOrResponseObject(Class<?>[] clazzes) {
    if (clazzes != null) {
      for (Class<?> clazz : clazzes) {
        collectAttrFromImplementationClass(clazz);
      }
    }
  }

  /**
   * The copy has its own map, but each entry keeps the same RDAttr reference as the original.
   */
  PayloadOrResponseObject copyMe() {
    PayloadOrResponseObject c = new PayloadOrResponseObject(null);
    Iterator<Map.Entry<String, Attr>> iter = attributes();
    while (iter.hasNext()) {
      Map.Entry<String,Attr> e = iter.next();
      c.add(e.getKey(), e.getValue().attr, e.getValue().type);
    }
    return c;
  }

  void add(String key, RDAttr attr, AttrType tp) {
    Attr a = new Attr();
    a.attr = attr;
    a.type = tp;
    attributes.put(key, a);
  }

  void ignore(String key) {
    attributes.remove(key);
  }

  Iterator<Map.Entry<String, Attr>> attributes() {
    return attributes.entrySet().iterator();
  }

  boolean hasAttributes() {
    return attributes.entrySet().size() > 0;
  }

  /**
   * Superclasses are handled before the class itself, so a subclass field with the same name
   * replaces the parent's entry. Recursion stops at null or Object.
   */
  private void collectAttrFromImplementationClass(Class<?> clazz) {
    if (clazz == null) return;
    if (clazz == Object.class) return;
    collectAttrFromImplementationClass(clazz.getSuperclass());

    Field[] fields = clazz.getDeclaredFields();
    for (Field f : fields) {
      RDAttr attr = f.getAnnotation(RDAttr.class);
      if (attr != null) {
        add(f.getName(), attr, getAttrType(f.getType()));
      }
    }
  }

  private AttrType getAttrType(Class<?> clazz) {
    // Date and enum fields are documented as strings, like String fields.
    if (clazz == String.class || clazz == Date.class || clazz.isEnum()) {
      return AttrType.STRING;
    } else if (clazz.isArray()) {
      Class<?> componentClass = clazz.getComponentType();
      if (componentClass == String.class || componentClass == Integer.class || componentClass == Long.class || componentClass == Boolean.class || componentClass == Double.class ||
          componentClass == Integer.TYPE || componentClass == Long.TYPE || componentClass == Boolean.TYPE || componentClass == Double.TYPE) {
        if (componentClass == String.class) {
          return AttrType.STRINGARRAY;
        } else {
          return AttrType.BASIC;
        }
      }
      else {
        return AttrType.ARRAY;
      }
    } else if (clazz == Collection.class) {
      return AttrType.ARRAY;
    } else if (clazz == String.class || clazz == Integer.class || clazz == Long.class || clazz == Boolean.class || clazz == Double.class ||
        clazz == Integer.TYPE || clazz == Long.TYPE || clazz == Boolean.TYPE || clazz == Double.TYPE) {
      return AttrType.BASIC;
    } else {
      return AttrType.OBJECT;
    }    
  }

  enum AttrType { BASIC, STRING, STRINGARRAY, STRINGARRAYFULLSPEC, OBJECT, ARRAY }

  static class Attr {
    RDAttr attr;
    AttrType type;
  }
  
  static class MutableRDAttr implements RDAttr {
    String mkey;
    String mtype;
    String mdescr;
    String msampleval;
    String mreference;
    
    /**
     * Arguments in order: key, type string, description, sample value, and the name of a
     * referenced rule ("" when there is none).
     */
    MutableRDAttr(String key, String type, String descr, String sampleval, String reference) {
      mkey = key;
      mtype = type;
      mdescr = descr;
      msampleval = sampleval;
      mreference = reference;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
      return MutableRDAttr.class;
    }

    @Override
    public String key() {
      return mkey;
    }

    @Override
    public String type() {
      return mtype;
    }

    @Override
    public String descr() {
      return mdescr;
    }

    @Override
    public String sampleval() {
      return msampleval;
    }

    @Override
    public String reference() {
      return mreference;
    }
  }
}
