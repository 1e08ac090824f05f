package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for a Cluster. Provides functionality for interacting with the cluster.
 */
public interface Cluster {

  /**
   * Compute mapping of services to (roles, hosts).
   */
  public void computeServiceRoleHostMap();

  /**
   * Assign a ServiceRole to a host.
   */
  public void assignRole(String serviceTypeName, String roleTypeName, DbHost host);

  /**
   * Assign the display name of a service.
   */
  public void assignServiceDisplayName(String serviceTypeName, String name);

  /**
   * Retrieves the services with the mapping to roles and hosts.
   */
  public Map<String, List<ServiceRoleHost>> getServiceRoleHostListByServiceType();

  /**
   * Returns a list of all ServiceRoleHost entries.
   */
  public List<ServiceRoleHost> getServiceRoleHostList();

  /**
   * Apply to CMF.
   * 1. creating services and roles for these services
   * 2. configure services
   */
  void createAndConfigureServices(CmfEntityManager cmfEM, OperationsManager opsMgr);

  /**
   * Returns an immutable list of the AutoConfigs that were generated
   * for the cluster.
   *
   * @return A List of AutoConfigs.
   */
  ImmutableList<AutoConfig> getAutoConfigs();

  /**
   * Cleans the AutoConfigCollection for the cluster.
   */
  void clearAutoConfigs();

  /**
   * Returns a list of created service ids based on the services and roles in Cluster instance.
   */
  public List<Long> getCreatedServiceIds(CmfEntityManager cmfEM);

  /**
   * Returns the list of cluster hostnames.
   */
  public Collection<String> getHostNames();
}
