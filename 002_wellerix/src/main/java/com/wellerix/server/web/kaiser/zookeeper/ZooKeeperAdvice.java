package com.wellerix.server.web.kaiser.zookeeper;

import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperTestDescriptors;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.google.common.collect.ImmutableMap;

/**
 * Registry of health advice for ZooKeeper tests, keyed by each test descriptor's unique name. The
 * servers-healthy and file descriptor tests are common tests, whose advice {@code AdviceMap}
 * builds for every service and role type.
 */
public class ZooKeeperAdvice {

  public static final ImmutableMap<String, HealthAdvice> all;

  static {
    ImmutableMap.Builder<String, HealthAdvice> b = ImmutableMap.builder();

    b.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_CONNECTION_COUNT.getUniqueName(),
      new HealthAdvice("advice.zookeeper_server_connection_count",
        ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_CONNECTION_COUNT.getDescriptionKey(),
        MonitoringParams.ZOOKEEPER_SERVER_CONNECTION_COUNT_THRESHOLDS,
        MonitoringParams.ZOOKEEPER_SERVER_CONNECTION_COUNT_WINDOW));

    b.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY.getUniqueName(),
      new HealthAdvice("advice.zookeeper_server_max_latency",
        ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY.getDescriptionKey(),
        MonitoringParams.ZOOKEEPER_MAX_LATENCY_THRESHOLDS));

    b.put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS.getUniqueName(),
      new HealthAdvice("advice.zookeeper_server_outstanding_requests",
        ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS.getDescriptionKey(),
        MonitoringParams.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_THRESHOLDS,
        MonitoringParams.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_WINDOW));

    all = b.build();
  }

}
