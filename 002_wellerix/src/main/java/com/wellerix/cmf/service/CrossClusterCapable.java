package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implemented by service handlers whose service config files might
 * contain references that can only be resolved by examining other
 * services in other clusters managed by this CM instance.
 */
public interface CrossClusterCapable {

  /**
   * Given a service, return the other services (typically in other
   * clusters) that should be considered when evaluating the config file
   * references in the given service.
   */
  @Nonnull
  List<DbService> getServicesConnectedBy(DbService svc);

}
