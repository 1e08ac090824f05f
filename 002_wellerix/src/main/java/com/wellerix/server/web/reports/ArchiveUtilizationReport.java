/*
 * Gathers one archive run's utilization results into three two-level maps, one per report kind,
 * each keyed by tenant type and then by cluster or service name. The add methods all go through
 * put, and the getters hand back the live maps, so callers see later additions and their own
 * changes affect the report.
 */
package com.wellerix.server.web.reports;

import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiYarnUtilization;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Collects the utilization reports of one archive run. Each kind of report is kept by tenant type,
 * then by cluster or service name.
 */
public class ArchiveUtilizationReport {

  private final UtilizationReportMetadata metadata;
  /**
   * Linked maps keep tenant types and names in the order they were first added.
   */
  private final Map<String, Map<String, ApiClusterUtilization>> clusterUtilizations =
      Maps.newLinkedHashMap();
  private final Map<String, Map<String, ApiYarnUtilization>> yarnUtilizations =
      Maps.newLinkedHashMap();
  private final Map<String, Map<String, ApiImpalaUtilization>> impalaUtilizations =
      Maps.newLinkedHashMap();

  public ArchiveUtilizationReport(UtilizationReportMetadata metadata) {
    this.metadata = metadata;
  }

  public UtilizationReportMetadata getMetadata() {
    return metadata;
  }

  public void addClusterUtilization(String tenantType, String clusterName,
      ApiClusterUtilization utilization) {
    put(clusterUtilizations, tenantType, clusterName, utilization);
  }

  public void addYarnUtilization(String tenantType, String yarnServiceName,
      ApiYarnUtilization utilization) {
    put(yarnUtilizations, tenantType, yarnServiceName, utilization);
  }

  public void addImpalaUtilization(String tenantType, String impalaServiceName,
      ApiImpalaUtilization utilization) {
    put(impalaUtilizations, tenantType, impalaServiceName, utilization);
  }

  public Map<String, Map<String, ApiClusterUtilization>> getClusterUtilizations() {
    return clusterUtilizations;
  }

  public Map<String, Map<String, ApiYarnUtilization>> getYarnUtilizations() {
    return yarnUtilizations;
  }

  public Map<String, Map<String, ApiImpalaUtilization>> getImpalaUtilizations() {
    return impalaUtilizations;
  }

  private static <T> void put(Map<String, Map<String, T>> byTenantType, String tenantType,
      String name, T utilization) {
    // The inner map is created on a tenant type's first entry; for example, adding ("A", "yarn1")
    // then ("A", "yarn2") gives {A={yarn1, yarn2}}.
    Map<String, T> byName = byTenantType.get(tenantType);
    if (byName == null) {
      byName = Maps.newLinkedHashMap();
      byTenantType.put(tenantType, byName);
    }
    // A repeated name under the same tenant type replaces the earlier utilization.
    byName.put(name, utilization);
  }
}
