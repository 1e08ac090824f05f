/*
 * Builds a fixed, read-only lookup from Hive health-test unique names to the advice shown for each
 * test, filled once in the static initializer. Callers only read the public map, and its keys come
 * from the test descriptors, so looking up a descriptor's unique name finds its entry.
 */
package com.wellerix.server.web.kaiser.hive;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.hive.llap.HiveLlapServiceHandler;
import com.wellerix.cmon.kaiser.hive.HiveTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.RoleHealthAdvice;
import com.google.common.collect.ImmutableMap;

public class HiveAdvice {

  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    // Hive

    b.put(HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH.getUniqueName(),
      new HealthAdvice("advice.hivemetastore_canary_health",
        HiveTestDescriptors.HIVEMETASTORE_CANARY_HEALTH.getDescriptionKey(),
        MonitoringParams.HIVEMETASTORE_CANARY_HEALTH_ENABLED));

    // Uses the role-scoped subtype, which also takes the LLAP proxy role's name from its
    // toString(), ahead of one threshold parameter and two startup-tolerance parameters.
    b.put(HiveTestDescriptors.LLAPD_READY_STATUS.getUniqueName(),
          new RoleHealthAdvice("advice.llapd_ready_status",
                           HiveTestDescriptors.LLAPD_READY_STATUS.getDescriptionKey(),
                           HiveLlapServiceHandler.RoleNames.LLAPPROXY.toString(),
                           MonitoringParams.LLAPD_READY_THRESHOLDS,
                           MonitoringParams.LLAPD_READY_STATUS_CHECK_ROLE_STARTUP_TOLERANCE,
                           MonitoringParams.LLAPD_READY_STATUS_CHECK_DAEMON_STARTUP_TOLERANCE));

    all = b.build();
  }

}
