/*
 * Names a kind of connector by its Java class and is created only through create.
 */
package com.wellerix.cmf.service;

/**
 * Identifies a kind of {@link ServiceConnector} by its class.
 */
public class ServiceConnectorType<T extends ServiceConnector> {
  private final Class<T> connectorClass;

  public static <R extends ServiceConnector> ServiceConnectorType<R> create(Class<R> connectorClass) {
    // Equality is not overridden, so two calls with the same class give unequal objects.
    return new ServiceConnectorType<>(connectorClass);
  }

  private ServiceConnectorType(Class<T> connectorClass) {
    super();
    this.connectorClass = connectorClass;
  }

  public Class<T> getConnectorClass() {
    return connectorClass;
  }

  @Override
  public String toString() {
    // Uses the simple name, so a nested class Outer.Inner prints "Inner".
    return connectorClass.getSimpleName();
  }
}
