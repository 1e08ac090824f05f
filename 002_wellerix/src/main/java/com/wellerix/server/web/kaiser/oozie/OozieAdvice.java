package com.wellerix.server.web.kaiser.oozie;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.oozie.OozieTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

/**
 * Registry of health advice for Oozie tests, keyed by each test descriptor's unique name. The
 * callable queue test is a next-generation test: {@code HealthAdviceManager} adds its enable
 * parameter to the advice.
 */
public class OozieAdvice {

  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    b.put(OozieTestDescriptors.OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH.getUniqueName(),
      new HealthAdvice("advice.oozie_server_callablequeue_size_health",
        OozieTestDescriptors.OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH.getDescriptionKey(),
        MonitoringParams.OOZIE_SERVER_CALLABLE_QUEUE_THRESHOLDS,
        MonitoringParams.OOZIE_SERVER_CALLABLE_QUEUE_WINDOW));

    all = b.build();
  }

}
