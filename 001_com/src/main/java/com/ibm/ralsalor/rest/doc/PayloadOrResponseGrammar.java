/*
 * Builds a set of named object rules that describe a REST payload or response for generated
 * documentation, with the empty name "" holding the main rule. The constructor walks support
 * classes recursively and feeds each @RDResponse grammar on their declared methods into addRules.
 * addRules turns every @RDObjectRule into a PayloadOrResponseObject, either copied from an
 * existing rule or built from implementation classes, then removes ignored keys and adds the
 * listed attributes. addTransactionRules registers a fixed chain of rules (main, transaction,
 * description) and needs the TransactionEntity class to be loadable by name. A rule added under an
 * existing name replaces the earlier one.
 */
package com.ibm.ralsalor.rest.doc;

import com.ibm.ralsalor.rest.doc.annotations.RDAttr;
import com.ibm.ralsalor.rest.doc.annotations.RDObjectRule;
import com.ibm.ralsalor.rest.doc.annotations.RDResponse;
import com.ibm.ralsalor.rest.doc.annotations.RDResponseTransaction;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

class PayloadOrResponseGrammar {

  /**
   * Keyed by rule name; put replaces any earlier rule with the same name, so the last definition
   * wins.
   */
  private HashMap<String, PayloadOrResponseObject> rules = new HashMap<String, PayloadOrResponseObject>();
  private String description;
  private String xmlRoot;
  private boolean supportsXML;
  private boolean supportsJSON;
  /**
   * Static and shared by every instance; it is null while the class cannot be loaded, and every
   * constructor call resolves it again.
   */
  private static Class<?> transactionEntityClass = null;

  PayloadOrResponseGrammar(String descr, String xml, boolean supXML, boolean supJson, Class<?>[] supportClasses) {
    try {
      transactionEntityClass = Class.forName("com.ibm.ralsalor.admin.entity.TransactionEntity");
    } catch (ClassNotFoundException cnf) {
      transactionEntityClass = null;
    }
    description = descr;
    xmlRoot = xml;
    supportsXML = supXML;
    supportsJSON = supJson;  

    // A single set is shared across the whole recursive walk, so each support class is processed
    // once and cycles between support classes end.
    HashSet<String> handled = new HashSet<String>();

    if (supportClasses != null) {
      for (Class<?> clazz : supportClasses) {
        collectObjectRulesFromSupportClass(clazz, handled);
      }
    }
  }

  // recursively check for support classes
  private void collectObjectRulesFromSupportClass(Class<?> clazz, HashSet<String> handled) {
    // The name is recorded before recursing, so a chain A -> B -> A stops when it returns to A.
    if (handled.contains(clazz.getName())) {
      return;
    }

    handled.add(clazz.getName());

    Method[] methods = clazz.getDeclaredMethods();
    for (int i=0; i< methods.length; i++) {
      RDResponse resp = methods[i].getAnnotation(RDResponse.class);
      if (resp != null) {
        // Nested support classes are processed before this method's own grammar, so copyFrom in
        // that grammar can name rules they define.
        Class<?>[] supportClasses = resp.supportClass();
        if (supportClasses != null) {
          for (Class<?> sclazz : supportClasses) {
            collectObjectRulesFromSupportClass(sclazz, handled);
          }
        }
        RDObjectRule[] rules = resp.grammar();
        addRules(rules);
      }
    }
  }

  public void addRules(RDObjectRule[] rules) {
    if (rules != null) {
      for (RDObjectRule r : rules) {
        String  name = r.name();
        PayloadOrResponseObject obj;
        // copyFrom needs an existing rule: one from an earlier call, or one placed earlier in the
        // same array, because rules are added one at a time in array order.
        if (r.copyFrom().length() > 0) {
          obj = getRule(r.copyFrom());
          if (obj == null) {
            throw new RuntimeException("Cannot copy from " + r.copyFrom() + " since an @RDObjectRule with that name does not exist.");
          }
          // Copying gives the new rule its own attribute map, so ignore and add calls below leave
          // the source rule unchanged.
          obj = obj.copyMe();
        } else {
          Class<?>[] impClasses = r.implementationClass();
          obj = new PayloadOrResponseObject(impClasses);
        }

        // Ignores run before the explicit attributes are added, so they only remove keys that came
        // from the copy source or from implementation class fields.
        for (String  ig : r.ignore()) {
          obj.ignore(ig);
        }

        for (RDAttr p : r.p()) {
          // Maps the type string: "s" gives STRING, "s[]" gives STRINGARRAY, "s[]+" gives
          // STRINGARRAYFULLSPEC, and anything else, for example "b", gives BASIC.
          if ("s".equals(p.type())) {
            obj.add(p.key(), p, PayloadOrResponseObject.AttrType.STRING);
          } else if ("s[]".equals(p.type())) {
            obj.add(p.key(), p, PayloadOrResponseObject.AttrType.STRINGARRAY);
          } else if ("s[]+".equals(p.type())) {
            obj.add(p.key(), p, PayloadOrResponseObject.AttrType.STRINGARRAYFULLSPEC);
          } else {
            obj.add(p.key(), p, PayloadOrResponseObject.AttrType.BASIC);
          }
        }
        // Entries are added in the order p, a, o, so if the same key appears in p and o, the o
        // entry replaces it.
        for (RDAttr a : r.a()) {
          obj.add(a.key(), a, PayloadOrResponseObject.AttrType.ARRAY);
        }
        for (RDAttr o : r.o()) {
          obj.add(o.key(), o, PayloadOrResponseObject.AttrType.OBJECT);
        }
        addRule(name, obj);
      }
    }
  }

  /**
   * Every transaction response gets the same shape: the main rule refers to "transaction", which
   * refers to "description" and, through errors, to "error".
   */
  public void addTransactionRules(RDResponseTransaction r) {
    if (getTransactionEntityClass() != null) {
      // Main rule: productVersion and ok are plain attributes, and transaction is an object
      // attribute that points at the "transaction" rule; no array attributes.
      addRule("", 
          new RDAttr[] { 
              new PayloadOrResponseObject.MutableRDAttr("productVersion", "s",
                  "The exact product version.",
                  "7.1.0" ,""),
              new PayloadOrResponseObject.MutableRDAttr("ok", "b",
                  "Whether the transaction was successful.",
                  "false" , ""),
          },
          new RDAttr[] {
              new PayloadOrResponseObject.MutableRDAttr("transaction", "",
                  "The details of the transaction.",
                  "" , "transaction"),
          }, 
          null, null, null);

      // The TransactionEntity fields are collected first, so the explicit type, description and
      // errors attributes replace any field entries with the same key.
      addRule("transaction", 
          new RDAttr[] { 
              new PayloadOrResponseObject.MutableRDAttr("type","s",
                  "The type of the transaction, here always <code>" + r.type() + "</code>.",
                  r.type(), ""),
          },
          new RDAttr[] {
              new PayloadOrResponseObject.MutableRDAttr("description","",
                  r.detaildescr(),
                  "" , "description"),
          },
          new RDAttr[] {
              new PayloadOrResponseObject.MutableRDAttr("errors","",
                  "The errors occurred during the transaction.",
                  "" , "error"),
          },
          new Class<?>[] { getTransactionEntityClass() },
          null);  

      // The description rule is built only from descrImplClass fields, with
      // ignoreFromDescrImplClass keys removed.
      addRule("description", 
          null, null, null, r.descrImplClass(), r.ignoreFromDescrImplClass());

      // Additional rules are added last, so they can copy from or replace transaction, description
      // or the main rule.
      RDObjectRule[] rules = r.additionalRules();
      if (rules != null) {
        addRules(rules);
      }
    } else {
      // Thrown when TransactionEntity cannot be loaded, even after getTransactionEntityClass
      // retries.
      throw new RuntimeException("Cannot use @RDResponseTransaction since TransactionEntity.class is not found.");
    }
  }

  /**
   * The argument order is ps, os, as, but attributes are added in the order ps, as, os. Ignores
   * are applied first, so they only strip keys that came from impClasses.
   */
  private void addRule(String name, RDAttr[] ps, RDAttr[] os, RDAttr[] as, Class<?>[] impClasses, String[] ignores) {
    PayloadOrResponseObject obj = new PayloadOrResponseObject(impClasses);

    if (ignores != null) {
      for (String ig : ignores) {
        obj.ignore(ig);
      }
    }

     if (ps != null) {
       for (RDAttr p : ps) {
         if ("s".equals(p.type())) {
           obj.add(p.key(), p, PayloadOrResponseObject.AttrType.STRING);
         } else if ("s[]".equals(p.type())) {
           obj.add(p.key(), p, PayloadOrResponseObject.AttrType.STRINGARRAY);
         } else if ("s[]+".equals(p.type())) {
           obj.add(p.key(), p, PayloadOrResponseObject.AttrType.STRINGARRAYFULLSPEC);
         } else {
           obj.add(p.key(), p, PayloadOrResponseObject.AttrType.BASIC);
         }
       }
     }
     if (as != null) {
       for (RDAttr a : as) {
         obj.add(a.key(), a, PayloadOrResponseObject.AttrType.ARRAY);
       }
     }
     if (os != null) {
       for (RDAttr o : os) {
         obj.add(o.key(), o, PayloadOrResponseObject.AttrType.OBJECT);
       }
     }
     addRule(name, obj);
  }

  public void addRule(String name, PayloadOrResponseObject obj) {
    rules.put(name, obj);
  }

  /**
   * The main rule is the one stored under the empty name ""; this returns null until such a rule
   * is added.
   */
  public PayloadOrResponseObject getMainRule() {
    return getRule("");
  }

  public PayloadOrResponseObject getRule(String name) {
    return rules.get(name);
  }

  public String getDescription() {
    return description;
  }

  public String getXMLRoot() {
    return xmlRoot;
  }

  public boolean isXMLSupported() {
    return supportsXML;
  }

  public boolean isJSONSupported() {
    return supportsJSON;
  }

  /**
   * Retries the lookup whenever the cached value is null, so a class that becomes loadable later
   * is still picked up.
   */
  private Class<?> getTransactionEntityClass() { 
    if (transactionEntityClass == null) {
      try {
        transactionEntityClass = Class.forName("com.ibm.ralsalor.admin.entity.TransactionEntity");
      } catch (ClassNotFoundException cnf) {
        transactionEntityClass = null;
      }
    }
    return transactionEntityClass;
  }
}
