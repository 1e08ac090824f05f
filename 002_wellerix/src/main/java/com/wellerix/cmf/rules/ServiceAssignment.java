package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbService;

/**
 * Fact that indicates service config auto assignment should run on a service.
 *
 */
public class ServiceAssignment {
  /**
   * Inserted per service; the service it wraps may be detached from persistence.
   */
  private final DbService service;

  public ServiceAssignment(DbService service) {
    this.service = service;
  }

  public DbService getService() {
    return service;
  }
}
