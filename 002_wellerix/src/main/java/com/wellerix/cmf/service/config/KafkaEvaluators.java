/*
 * Static factory for Kafka evaluators. Its one method combines the ZooKeeper quorum evaluator with
 * the Kafka znode parameter, which is found through a locator for the KAFKA service.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;

public final class KafkaEvaluators {
  private static final ConfigLocator KAFKA_SERVICE_LOCATOR =
      ConfigLocator.getConfigLocator("KAFKA", null);

  private KafkaEvaluators() {}

  public static ConfigEvaluator getKafkaZkQuorumEval(String propertyName) {
    return new CombinedEvaluator(propertyName,
        new ZKQuorumPeersEvaluator("unused"),
        new DynamicParamSpecEvaluator(KAFKA_SERVICE_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_ZNODE));
  }
}
