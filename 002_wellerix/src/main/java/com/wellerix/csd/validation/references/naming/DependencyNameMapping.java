package com.wellerix.csd.validation.references.naming;

/**
 * Names of the variables that refer to a service the service depends on: the namespace, a colon
 * and the service type, as in "${dependency:ZOOKEEPER}".
 */
public class DependencyNameMapping {

  public static final String NAMESPACE = "dependency";

  private DependencyNameMapping() {
  }
}
