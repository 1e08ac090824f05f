/*
 * Declares the read-only counters exposed over JMX: a version string, per-service counts keyed by
 * service name, and per-plugin production and consumption rates over one, five and fifteen minute
 * windows.
 */
package com.wellerix.navigator;

import java.util.Map;

/**
 * MXBean interface for Navigator counters.
 */
public interface NavigatorCountersMXBean {
  /**
   * ObjectName string in domain:key=value form, used to register an implementation with a JMX
   * server.
   */
  public static final String NAME =
    "com.wellerix.navigator:type=NavigatorCountersMXBean";

  public String getVersion();

  public Map<String, Long> getCoalesceCount();

  public Map<String, Long> getParseErrorCount();

  public Map<String, Long> getAuditFilterCount();

  public Map<String, Long> getPipelineExceptionCount();

  public Map<String, Long> getQueueFullCount();

  public Map<String, Double> getOneMinProductionRatesPerPlugin();

  public Map<String, Double> getFiveMinProductionRatesPerPlugin();

  public Map<String, Double> getFifteenMinProductionRatePerPlugin();

  public Map<String, Double> getOneMinConsumptionRatePerPlugin();

  public Map<String, Double> getFiveMinConsumptionRatePerPlugin();

  public Map<String, Double> getFifteenMinConsumptionRatePerPlugin();

  public Map<String, Long> getFailedRequestsCount();
}
