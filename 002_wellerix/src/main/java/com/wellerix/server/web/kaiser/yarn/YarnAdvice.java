package com.wellerix.server.web.kaiser.yarn;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.yarn.YarnTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

/**
 * Registry of health advice for YARN tests, keyed by each test descriptor's unique name. The
 * node managers' and job history server's tests are common tests, whose advice {@code AdviceMap}
 * builds for every service type.
 */
public class YarnAdvice {

  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    // Like the HBase master test, the test looks at the active and the standby resource manager.
    b.put(YarnTestDescriptors.YARN_RESOURCEMANAGERS_HEALTH.getUniqueName(),
      new HealthAdvice("advice.yarn_resourcemanagers_health",
        YarnTestDescriptors.YARN_RESOURCEMANAGERS_HEALTH.getDescriptionKey(),
        MonitoringParams.YARN_RESOURCEMANAGERS_HEALTH_ENABLED,
        MonitoringParams.YARN_STANDBY_RESOURCEMANAGER_HEALTH_ENABLED,
        MonitoringParams.YARN_ACTIVE_RESOURCEMANAGER_DETECTION_WINDOW,
        MonitoringParams.YARN_RESOURCEMANAGER_ACTIVATION_STARTUP_TOLERANCE));

    all = b.build();
  }

}
