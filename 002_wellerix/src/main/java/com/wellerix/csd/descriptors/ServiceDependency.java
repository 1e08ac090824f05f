package com.wellerix.csd.descriptors;

public interface ServiceDependency {

  /** The service type depended on. */
  String getName();

  boolean isRequired();
}
