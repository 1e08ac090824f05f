package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceConnector implements ServiceConnector {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractServiceConnector.class);

  private final ServiceConnectorType<? extends ServiceConnector> type;
  private final DbService service;
  private final ServiceHandler handler;

  protected <T extends ServiceConnector> AbstractServiceConnector(ServiceConnectorType<T> type, DbService service,
      ServiceHandler handler) {
    this.type = type;
    this.service = service;
    this.handler = handler;
  }

  @Override
  public ServiceConnectorType<? extends ServiceConnector> getConnectorType() {
    return type;
  }

  @Override
  public DbService getService() {
    return service;
  }

  @Override
  public ServiceHandler getServiceHandler() {
    return handler;
  }

  /**
   * Reads the value from the service's own config map, parsed for the service's version.
   */
  protected <T> T getParamValue(ParamSpec<T> ps) {
    try {
      return ps.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
    } catch (ParamParseException e) {
      // It's a systems error to get a param parse error because our params are shared between
      // the service and this code. It indicates that either the service defined a list of
      // connectors that does not match the types, or the types are incorrect.
      throw new RuntimeException(e);
    }
  }

  /**
   * Factories keep only the connector type; subclasses build the connector itself.
   */
  public static abstract class Factory<T extends ServiceConnector> implements ServiceConnector.Factory<T> {
    private final ServiceConnectorType<T> connectorType;

    public Factory(ServiceConnectorType<T> connectorType) {
      this.connectorType = connectorType;
    }

    @Override
    public ServiceConnectorType<T> getType() {
      return connectorType;
    }
  }
}
