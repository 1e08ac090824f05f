/*
 * Records a change to a service and keeps its cluster, name and type, taken from whichever side of
 * the change is present.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;

@SuppressWarnings("serial")
public class ServiceChange extends EntityChange<DbService> {
  private final DbCluster cluster;
  private final String name;
  private final String serviceType;

  public ServiceChange(DbService oldService, DbService newService) {
    super(oldService, newService);
    // The old service wins when both sides exist; on creation it is null, so the new one is used.
    // If both are null, a NullPointerException is thrown.
    DbService notNullService = oldService == null ? newService : oldService;
    cluster = notNullService.getCluster();
    name =  notNullService.getName();
    serviceType = notNullService.getServiceType();
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public String getServiceName() {
    return name;
  }

  public String getServiceType() {
    return serviceType;
  }
}
