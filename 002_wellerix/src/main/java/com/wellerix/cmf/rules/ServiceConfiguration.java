package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbService;

/**
 * Fact that indicates service config auto configuration should run on a
 * service.
 *
 */
public class ServiceConfiguration {
  /**
   * Inserted alongside ServiceAssignment for each service the optimize command loads.
   */
  private final DbService service;

  public ServiceConfiguration(DbService service) {
    this.service = service;
  }

  public DbService getService() {
    return service;
  }
}
