/*
 * Declares one named Auth health test, for hosts, and returns it in an immutable list.
 */
package com.wellerix.cmon.kaiser.auth;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * The Auth health tests that the code names.
 */
public class AuthTestDescriptors {

  public static final HealthTestDescriptor AUTH_LOGIN_FAILURE =
      new HealthTestDescriptor.Builder("AUTH_LOGIN_FAILURE",
          MonitoringTypes.HOST_SUBJECT_TYPE).setNextGen().build();

  /**
   * ALL must stay below AUTH_LOGIN_FAILURE. Static fields initialize in source order, and
   * ImmutableList.of rejects the null it would otherwise get.
   */
  private static final ImmutableList<HealthTestDescriptor> ALL = ImmutableList.of(
      AUTH_LOGIN_FAILURE);

  private AuthTestDescriptors() {
  }

  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return ALL;
  }
}
