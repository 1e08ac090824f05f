package com.wellerix.api.filter;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;

class AnnotationUtils {

  /**
   * Returns the first annotation found in the order the types are given, so earlier types take
   * precedence; null if none is present.
   */
  private static Annotation getAnnotation(AnnotatedElement elem,
      Class<? extends Annotation>... annTypes) {
    Annotation ann = null;
    for (Class<? extends Annotation> type: annTypes) {
      ann = elem.getAnnotation(type);
      if (ann != null) {
        break;
      }
    }
    return ann;
  }

  /**
   * Do a recursive search on the parameter class, its parent classes and
   * its parent interfaces, for a method that matches the parameter types.
   * First look for the annotations on the methods, and, failing that, on
   * the classes.
   */
  static Annotation findAnnotation(
      Class<?> klass, String method, Class<?>[] params,
      Class<? extends Annotation>... annTypes) {
    Annotation ann = null;
    Method m = null;
    try {
      // Only methods declared directly on this class are seen here; inherited ones are reached by
      // the recursion below.
      m = klass.getDeclaredMethod(method, params);
    } catch (NoSuchMethodException ignored) {
      // Do nothing.
    }

    if (m != null) {
      ann = getAnnotation(m, annTypes);
    }
    if (ann == null) {
      // A class-level annotation on this class wins over one on the same method in a superclass or
      // interface.
      ann = getAnnotation(klass, annTypes);
    }
    if (ann == null) {
      Class<?> superclass = klass.getSuperclass();
      // Object is skipped because it carries none of the annotations searched for.
      if (superclass != null && !superclass.equals(Object.class)) {
        ann = findAnnotation(superclass, method, params, annTypes);
      }
    }
    if (ann == null) {
      // Interfaces are tried in declaration order and the first match wins.
      for (Class<?> iface: klass.getInterfaces()) {
        ann = findAnnotation(iface, method, params, annTypes);
        if (ann != null) {
          break;
        }
      }
    }
    return ann;
  }

  private AnnotationUtils() {
  }


}
