/*
 * Walks JAX-RS resource classes from an entry point to find every endpoint method. Each method's
 * path is built by joining @Path values with "/" through sub-resource locator methods whose return
 * types the filter accepts. The found methods are sorted by path and then by verb order, and
 * methods that share a path with a HEAD method are marked as supporting HEAD.
 */
package com.ibm.ralsalor.rest.doc;

import com.ibm.ralsalor.rest.doc.annotations.RDBaseURL;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.ws.rs.Path;

public class RestMethodCollector {
  /**
   * An empty array until the constructor replaces it with the sorted result.
   */
  RestMethod[] methods = new RestMethod[0];
  RestServiceClassFilter filter;
  private String baseUrl;

  public RestMethodCollector(Class<?> entryPoint, RestServiceClassFilter classFilter) {
    filter = classFilter;
    ArrayList<RestMethod> list = new ArrayList<RestMethod>();
    // Read before collecting because every RestMethod receives the base URL.
    baseUrl = getBaseURL(entryPoint);
    collect(entryPoint, "", list);
    methods = sortMethods(list);
    // The sorted array holds the same objects as the list, so marks set here are visible through
    // getMethods.
    markHeadSupport(list);
  }

  public RestMethod[] getMethods() {
    return methods;
  }

  private String getBaseURL(Class<?> clazz) {
    RDBaseURL baseAnnotation = clazz.getAnnotation(RDBaseURL.class);
    if (baseAnnotation == null) {
      // Used when the entry point class has no @RDBaseURL annotation.
      return "https://www.example.com/worklightadmin";
    } else {
      return baseAnnotation.baseURL();
    }
  }

  private void collect(Class<?> clazz, String path, ArrayList<RestMethod> list) {
    // getMethods includes inherited public methods, so endpoints declared in superclasses are
    // found too.
    Method[] methods = clazz.getMethods();
    for (int i=0; i< methods.length; i++) {
      Method m = methods[i];
      RestMethod.Verb v = RestMethod.Verb.fromAnnotation(m);
      if (v != null) {
        String mypath = path;
        Path p = m.getAnnotation(Path.class);
        if (p != null) {
          // For example, path "/admin" with @Path("apps") gives "/admin/apps"; with @Path("/apps")
          // the result is "/admin//apps".
          mypath = path + "/" + p.value();
        }
        list.add(new RestMethod(m, mypath, baseUrl));
      } else {
        // A method with @Path but no HTTP verb is a sub-resource locator; its return type is
        // searched only if the filter accepts it.
        Path p = m.getAnnotation(Path.class);
        if (p != null) {
          Class<?> rt = m.getReturnType();
          if (filter.isRestServiceClass(rt)) {
            String mypath = path + "/" + p.value();
            collect(rt, mypath, list);
          }
        }
      }
    }
  }
  
  private RestMethod[] sortMethods(ArrayList<RestMethod> methodList) {
    RestMethod[] ms = methodList.toArray(new RestMethod[methodList.size()]);

    Comparator<RestMethod> c = new Comparator<RestMethod>() {
      @Override
      public int compare(RestMethod o1, RestMethod o2) {
        // Same path: ordered by the verb's sort key. Different paths: ordered by plain String
        // comparison, so "/a/b" comes before "/ab".
        if (o1.getPath().equals(o2.getPath())) {
          int x1 = RestMethod.Verb.sortKeyFromVerb(o1.getVerb());
          int x2 = RestMethod.Verb.sortKeyFromVerb(o2.getVerb());
          return x1-x2;
        } else {
          return o1.getPath().compareTo(o2.getPath());
        }
      }
      
    };
    
    Arrays.sort(ms, c);
    return ms;
  }
  
  /**
   * For each HEAD method, marks every non-HEAD method on the same path; this compares every pair
   * of methods in the list.
   */
  private void markHeadSupport(ArrayList<RestMethod> list) {
    for (RestMethod hm : list) {
      if (hm.getVerb().equals(RestMethod.Verb.HEAD)) {
        String path = hm.getPath();
        for (RestMethod nm : list) {
          if (nm.getPath().equals(path) && !nm.getVerb().equals(RestMethod.Verb.HEAD)) {
            nm.markSupportsHead();
          }
        }
      }
    }
  }


}
