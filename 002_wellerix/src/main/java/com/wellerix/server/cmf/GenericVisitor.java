package com.wellerix.server.cmf;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * A generic implementation of the visitor pattern that supports multiple methods
 * visiting objects of different types.
 *
 * This should be used whenever one wants the polymorphic behavior of the normal
 * visitor pattern without having to have each visited object implement an accept
 * method.
 *
 * To use, extend the class, with T being the result type of the visitors, and
 * annotate each visiting method with {@link Visitor}. Each such method takes
 * exactly one parameter, the type it visits.
 *
 * The method is chosen by the runtime class of the visited object. If there is
 * no method for that class, its superclass and interfaces are searched, going
 * up the class hierarchy. If nothing is found, visitorNotFound is called.
 */
public abstract class GenericVisitor<T> {
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface Visitor {};

  private final Map<Class<?>, Method> methods;

  /**
   * During construction, find all methods that use the {@link Visitor} annotation
   * and build a map from parameter type to method. This takes place during object
   * build time so that we only pay the reflection cost once.
   */
  public GenericVisitor() {
    ImmutableMap.Builder<Class<?>, Method> builder = ImmutableMap.builder();

    // getMethods returns only public methods, including inherited ones, so visitor methods must be
    // public to be found.
    for (Method m : getClass().getMethods()) {
      Visitor annotation = m.getAnnotation(Visitor.class);
      if (annotation != null) {
        Class<?>[] params = m.getParameterTypes();
        // A visitor method must take exactly one parameter; any other count fails at construction,
        // not at visit time.
        if (params.length != 1) {
          throw new IllegalStateException(
              String.format("A method %s is annotated Visitor but its "
                  + "parameter list != 1", m.getName()));
        }
        // make sure we can call private/protected/etc functions
        m.setAccessible(true);
        // ImmutableMap.Builder throws on a duplicate key at build, so two visitors for the same
        // parameter type cause construction to fail.
        builder.put(params[0], m);
      }
    }

    methods = builder.build();
  }

  /**
   * Visit an object. The visitor for the object's class is used; if there is
   * none, the closest visitor up the class hierarchy is used. If no visitor is
   * found at all, visitorNotFound is called.
   *
   * @param object Object to visit.
   * @return result of calling visitor.
   */
  public final T visit(Object object) {
    // A null object throws NullPointerException here, before any lookup.
    Method method = getMethod(object.getClass());
    if (method == null) {
      return visitorNotFound(object);
    }

    try {
      return (T) method.invoke(this, object);
    } catch (InvocationTargetException e) {
      // The exception thrown by the visitor method is unwrapped from the reflection wrapper and
      // rethrown unchecked.
      throw new RuntimeException(e.getTargetException());
    } catch (Exception e) {
      // If the signature is off, we throw an exception. All exceptions should
      // be unpacked into runtime exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Depth first: the superclass chain is searched fully before any interface, so a superclass
   * visitor wins over one for an interface.
   */
  private Method getMethod(Class<?> clazz) {
    // Look for this explicit method
    Method method = methods.get(clazz);
    if (method != null) {
      return method;
    }

    // Iterate in order over superclass followed by interfaces.
    for (Class<?> cls : Iterables.concat(
        clazz.getSuperclass() == null ?
            Collections.<Class<?>>emptyList() :
            Collections.singletonList(clazz.getSuperclass()),
        Arrays.asList(clazz.getInterfaces()))) {
      // Look for an explicit method for this superclass
      method = methods.get(cls);
      if (method != null) {
        return method;
      }

      // Search further up the hierarchy of this superclass
      method = getMethod(cls);
      if (method != null) {
        return method;
      }
    }

    // Object's superclass is null and it has no interfaces, which ends the recursion.
    return null;
  }

  protected abstract T visitorNotFound(Object object);
}
