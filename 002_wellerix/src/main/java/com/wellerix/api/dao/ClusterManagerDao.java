package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterFilterType;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHdfsUpgradeDomainList;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.model.ApiOzoneS3GatewayInfo;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceTypeList;

import java.util.List;

/**
 * APIs relevant to cluster management operations.
 */
public interface ClusterManagerDao {

  /**
   * Creates a list of clusters.
   *
   * @param clusters List of clusters to add
   * @return The list of created clusters.
   */
  ApiClusterList createClusters(ApiClusterList clusters, boolean refreshAgents);

  /**
   * Deletes a cluster from the system.
   *
   * @param clusterName The cluster name
   * @return The deleted cluster.
   */
  ApiCluster deleteCluster(String clusterName);

  /**
   * Returns detailed information about a cluster
   *
   * @param clusterName The cluster name
   * @return The loaded cluster.
   */
  ApiCluster getCluster(String clusterName);

  /**
   * Returns a list of all clusters in the system.
   *
   * @param view How much information to include in the response
   * @return A list of all clusters in the system.
   */
  ApiClusterList listClusters(DataView view);

  /**
   * Returns a list of the clusters in the system matching a filter type.
   *
   * @param view How much information to include in the response
   * @return A list of the matching clusters.
   */
  ApiClusterList listClusters(DataView view, ApiClusterFilterType filterType);

  /**
   * Updates the information for a cluster.
   *
   * @param clusterName The clusterName of the cluster to be updated.
   * @param cluster     The info for the cluster.
   * @return The updated cluster.
   */
  ApiCluster updateCluster(String clusterName, ApiCluster cluster);

  /**
   * Put the specified cluster into maintenance mode.
   *
   * @param clusterName The cluster name
   * @return A command
   */
  ApiCommand enterMaintenanceMode(String clusterName);

  /**
   * Take the specified cluster out of maintenance mode.
   *
   * @param clusterName The cluster name
   * @return A command
   */
  ApiCommand exitMaintenanceMode(String clusterName);

  /**
   * Returns the list of hosts in the specified cluster.
   *
   * @param clusterName The cluster name
   * @return A list of the references to hosts in this cluster
   */
  ApiHostRefList listHosts(String clusterName);

  /**
   * Returns the list of hosts for a given service and role type in the
   * specified cluster.
   *
   * @param clusterName The cluster name
   * @param serviceName The service name
   * @param roleType    The role type
   * @return A list of the references to hosts in this cluster
   */
  ApiHostRefList listHosts(String clusterName, String serviceName, String roleType);

  /**
   * Returns the list of hosts in the specified cluster.
   *
   * @param clusterName The cluster name
   * @param view How much information to include in the response
   * @return A list of the hosts in this cluster
   */
  List<ApiHost> listHosts(String clusterName, DataView view);

  /**
   * Returns the list of hosts for a given service and role type in the
   * specified cluster.
   *
   * @param clusterName The cluster name
   * @param serviceName The service name
   * @param roleType    The role type
   * @param view How much information to include in the response
   * @return A list of the hosts in this cluster
   */
  List<ApiHost> listHosts(String clusterName, String serviceName, String roleType, DataView view);

  /**
   * Add a list of hosts to the specified cluster.
   *
   * @param clusterName The cluster name
   * @param apiHostList The list of hosts to add
   * @return A list of the references to hosts in this cluster
   */
  ApiHostRefList addHosts(String clusterName, ApiHostRefList apiHostList);

  /**
   * Remove a specified host from the cluster.
   *
   * @param clusterName The cluster name
   * @param hostId      The unique id for the host
   * @return The removed host
   */
  ApiHostRef removeHost(String clusterName, String hostId);

  /**
   * Remove all hosts from the cluster.
   *
   * @param clusterName The cluster name
   * @return The list of hosts which were removed from the cluster
   */
  ApiHostRefList removeAllHosts(String clusterName);

  /**
   * List the configured HDFS Upgrade Domains for a cluster.
   *
   * @param clusterName The cluster name
   * @return The list of HDFS Upgrade Domains configured for a cluster.
   */
  ApiHdfsUpgradeDomainList listUpgradeDomains(String clusterName);

  /**
   * Lists the service types supported by this CM instance for a cluster.
   *
   * @param clusterName The cluster name
   * @return A list of the supported service types.
   */
  ApiServiceTypeList getServiceTypes(String clusterName);

  /**
   * Automatically assigns roles to the hosts of a cluster.
   *
   * @param clusterName The cluster name
   */
  void autoAssignRoles(String clusterName);

  /**
   * Automatically configures the services of a cluster.
   *
   * @param clusterName The cluster name
   */
  void autoConfigureServices(String clusterName);

  /**
   * Returns the client configuration of the cluster.
   *
   * @param clusterName The cluster name
   * @return Client configuration
   */
  DownloadableClientConfig getClientConfig(String clusterName);

  /**
   * Exports a template of the cluster specification.
   *
   * @param clusterName The cluster name
   * @param exportAutoConfig if set, autoconfigure specific configuration will
   *                         also be exported
   * @return A template describing the cluster.
   */
  ApiClusterTemplate exportTemplate(String clusterName, boolean exportAutoConfig);


  /**
   * Get the dfs services in the provided cluster.
   *
   * @param clusterName  The cluster name
   * @param viewType     How much information to include in the response
   * @return  The DFS services of the cluster.
   */
  ApiServiceList listDfsServices(String clusterName, DataView viewType);

  /**
   * Get the Kerberos configuration info associated with a cluster.
   *
   * @return the Kerberos configuration info associated with a cluster
   */
  ApiKerberosInfo getKerberosInfo(String clusterName);


  /**
   * Provides utilization report data for the cluster
   *
   * @param clusterName The cluster name
   * @param from The beginning of the time period to gather data from
   * @param to The end of the time period to gather data for
   * @param filter The filter text to apply to get the data for
   * @param sortBy the attributes to use to sort by
   * @param offset number of elements to skip
   * @param limit limit on the number of elements returned
   * @return utilization report data for the cluster
   */
  ApiClusterUtilization getUtilizationReport(String clusterName,
      String from,
      String to,
      String filter,
      List<String> sortBy,
      int offset,
      int limit);

  // Whether TLS is enabled for the given cluster.
  boolean isTlsEnabled(String clusterName);

  /**
   * Return details about an Ozone instance needed to configure S3 Gateway access.
   *
   * @param clusterName The cluster name
   * @param serviceName The Ozone service name
   * @return details about S3 gateway and access implementation
   */
  ApiOzoneS3GatewayInfo getOzoneS3GatewayInfo(String clusterName, String serviceName);

}
