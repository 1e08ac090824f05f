package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;

/**
 * Gives access to a connected service, its handler and the connector type.
 */
public interface ServiceConnector {

  /**
   * Builds connectors of one type for a given service.
   */
  static interface Factory<T extends ServiceConnector> {
    public T create(DbService service);
    public ServiceConnectorType<T> getType();
  }

  public DbService getService();

  public ServiceConnectorType<? extends ServiceConnector> getConnectorType();

  public ServiceHandler getServiceHandler();

}
