/*
 * Bumps the metric schema generation when a service-level Impala or YARN aggregates setting
 * changes, so the work aggregate metric schemas can be rebuilt. It registers itself with the
 * operations manager on construction, with the postCommit flag set to true.
 */
package com.wellerix.cmon.components;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.config.ConfigChange;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles WorkAggregate config changes by incrementing the MetricSchemaGeneration.
 */
@Component
public class WorkAggregatesConfigListener implements ConfigUpdateListener {
  private final MetricSchemaGeneration schemaGeneration;

  @Autowired
  public WorkAggregatesConfigListener(OperationsManager om, MetricSchemaGeneration schemaGeneration) {
    this.schemaGeneration = schemaGeneration;
    boolean postCommit = true;
    om.addConfigUpdateListener(this, postCommit);
  }
  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM,
      Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    // The loop stops at the first matching change, so a batch with several aggregate changes
    // increments the generation only once. Changes at any scope other than SERVICE, and changes to
    // other parameters, are ignored.
    for (Map.Entry<ParamSpec<?>, ConfigChange> e : configChanges.entries()) {
      ParamSpec<?> ps = e.getKey();
      ConfigChange cc = e.getValue();
      if (cc.getConfigScope() == Enums.ConfigScope.SERVICE &&
          (ps.equals(MonitoringParams.IMPALA_AGGREGATES_CONFIG) || ps.equals(MonitoringParams.YARN_AGGREGATES_CONFIG))) {
        schemaGeneration.increment();
        break;
      }
    }
  }

}
