package com.wellerix.server.cmf.actionables;

import java.util.List;

/**
 * Translation/conversion of error codes into user-facing messages.
 */
public interface ActionablesProvider {
  /**
   * Retrieve all actionables.
   */
  List<Actionable> getActionables();

  /**
   * Retrieve actionables by cluster.
   */
  List<Actionable> getActionablesForCluster(String clusterName);

  /**
   * Force recalculation of actionables - for things like cluster changes, etc.
   */
  void recalculateActionables();

  /**
   * Retrieve filtered subset of actionables that relate to the service.
   */
  List<Actionable> getActionablesForService(String serviceName);

  /**
   * Retrieve subset of actionables that relate to hosts in a given cluster.
   */
  List<Actionable> getActionablesForHostsInCluster(String clusterName);

}
