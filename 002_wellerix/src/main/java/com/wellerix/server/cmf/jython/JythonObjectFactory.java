package com.wellerix.server.cmf.jython;

/**
 * Helper class for creating Java objects from jython modules.
 */
public interface JythonObjectFactory {

  /**
   * Creates a java object from a jython module.
   * @param javaType The java interface of the object
   * @param jythonModuleName The name of the jython module and class
   * @param args The args necessary to construct the object.
   * 
   * @return The java object, implementing the class from {@code javaType}
   * 
   * @param <T> The class from {@code javaType}
   */
  <T> T createObject(Class<T> javaType, String jythonModuleName,
      String... args);
}
