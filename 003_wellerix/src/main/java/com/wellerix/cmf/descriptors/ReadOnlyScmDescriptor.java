package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.ProductState;

import java.util.SortedMap;

/**
 * Read-only descriptor for SCM.
 */
public interface ReadOnlyScmDescriptor extends ReadOnlyConfigDescriptor {

  /**
   * All three maps are sorted, so iteration follows key order. Clusters are keyed by their numeric
   * cluster id.
   */
  SortedMap<Long, ReadOnlyClusterDescriptor> getClusters();

  SortedMap<String, ReadOnlyServiceDescriptor> getServices();

  SortedMap<String, ReadOnlyHostDescriptor> getHosts();

  /**
   * @return the principal for the given role of the given service.  Will be
   * null if there is not and Kerberos principal for the given pair or if
   * Kerberos is not enabled.
   */
  String getPrincipalForRole(String roleName, String serviceName);

  boolean hasFeature(ProductState.Feature feature);

  String getMetricSchemaHash();

  /**
   * @param serviceName
   * @return client config hash for combined deploy of client configs which are, or would be on each host.
   */
  byte[] getClientConfigForService(String serviceName);

  /**
   * @param serviceName
   * @return role ID for the single JobTracker corresponding to the serviceName
   */
  Long getJobTrackerId(String serviceName);

}
