package com.wellerix.cmf.rman;

import com.wellerix.cmf.model.DbService;
import com.google.common.base.Preconditions;

/**
 * Represents a service name and the percentage of resources between 0-100
 * that it should be allocated in relation to the total resource on the hosts
 * that have roles from that service running on them.
 */
public class ServiceResourceShare {
  private final DbService service;
  private final int percentage;

  public ServiceResourceShare(DbService service, int percentage) {
    // The percentage must lie in 0 to 100 inclusive; anything else throws
    // IllegalArgumentException.
    Preconditions.checkArgument(percentage >= 0 && percentage <= 100);
    this.service = service;
    this.percentage = percentage;
  }

  public DbService getService() {
    return service;
  }

  public int getPercentage() {
    return percentage;
  }
}
