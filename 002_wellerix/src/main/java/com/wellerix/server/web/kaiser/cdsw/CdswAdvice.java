/*
 * Builds at class load an immutable map with one CDSW health advice entry, published through the
 * public field.
 */
package com.wellerix.server.web.kaiser.cdsw;

import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

public class CdswAdvice {
  public static final ImmutableMap<String, HealthAdvice> all;
  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    // The map key is a literal string rather than a descriptor's unique name, so a lookup must use
    // exactly this string.
    HealthAdvice statusAdvice = new HealthAdvice("advice.cdsw_canary_health", null);
    b.put("CDSW_STATUS_HEALTH", statusAdvice);

    all = b.build();
  }
}
