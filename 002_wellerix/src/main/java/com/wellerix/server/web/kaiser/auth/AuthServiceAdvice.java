/*
 * Maps the unique name of the auth login failure health test to its HealthAdvice, built from an
 * advice key and the test's description key.
 */
package com.wellerix.server.web.kaiser.auth;

import com.wellerix.cmon.kaiser.auth.AuthTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

public class AuthServiceAdvice {
  private static HealthAdvice LOGIN_FAILURE_ADVICE = new HealthAdvice(
      "advice.auth_login_failure", AuthTestDescriptors.AUTH_LOGIN_FAILURE.getDescriptionKey());

  /**
   * The advice field is declared above so it is set first; ImmutableMap.of rejects a null value.
   */
  public static final ImmutableMap<String, HealthAdvice> all = ImmutableMap.of(
      AuthTestDescriptors.AUTH_LOGIN_FAILURE.getUniqueName(), LOGIN_FAILURE_ADVICE);
}
