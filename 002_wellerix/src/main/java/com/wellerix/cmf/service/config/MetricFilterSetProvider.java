package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.google.common.collect.ImmutableSet;

/**
 * Provides the set of metrics associated with a role that are used by different aspects of the role - such as health tests
 * and dashboards
 */
public interface MetricFilterSetProvider {

  ImmutableSet<Integer>  getHealthTestMetricSet(DbService service, DbRole role);

  ImmutableSet<Integer> getDashboardMetricSet(DbService service, DbRole role);
}
