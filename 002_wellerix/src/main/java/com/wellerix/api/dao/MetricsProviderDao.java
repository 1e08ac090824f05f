/*
 * Declares time-series metric retrieval for hosts, roles, services, activities and nameservices.
 * Each call is bounded by a from and to Date and returns an ApiMetricList built for a DataView.
 * Host metrics filter by Sets of metric names, categories and entity names. The other four take a
 * List of metric names plus a scope made of a service name and some of role type, category and
 * entity name.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiMetricList;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Interface that defines the time series metrics discovery, data retrieval and
 * query functions supported by this CDH API Server.
 * 
 */
public interface MetricsProviderDao {

  // TODO: Fix the interfaces to use POJO's instead of multiple primitive types.
  //       The method signatures are getting unruly.

  public ApiMetricList getHostMetrics(String hostId,
                                      Date from,
                                      Date to,
                                      Set<String> metricNames,
                                      Set<String> categories,
                                      Set<String> entityNames,
                                      DataView view);

  /**
   * Shares its parameter order with getNameserviceMetrics: service name, role type, entity name,
   * time window, metric names, view.
   */
  public ApiMetricList getRoleMetrics(String serviceName,
                                      String roleType,
                                      String entityName,
                                      Date from,
                                      Date to,
                                      List<String> metricNames,
                                      DataView view);

  /**
   * Service-level metrics have no entity name; the scope is only the service and a category.
   */
  public ApiMetricList getServiceMetrics(String serviceName,
                                         String category,
                                         Date from,
                                         Date to,
                                         List<String> metricNames,
                                         DataView view);

  /**
   * Uses a category where getRoleMetrics uses a role type. The three leading String parameters
   * share one type, so a misordered call still compiles.
   */
  public ApiMetricList getActivityMetrics(String serviceName,
                                          String category,
                                          String entityName,
                                          Date from,
                                          Date to,
                                          List<String> metricNames,
                                          DataView view);

  /**
   * Same parameters as getRoleMetrics, in the same order.
   */
  public ApiMetricList getNameserviceMetrics(String serviceName,
      String roleType, String entityName, Date from, Date to,
      List<String> metricNames, DataView view);
}
