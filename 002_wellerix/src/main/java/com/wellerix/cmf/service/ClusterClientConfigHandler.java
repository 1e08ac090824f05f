package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;

import java.util.Set;

/**
 * This interface is for client config related tasks.
 */
public interface ClusterClientConfigHandler {
  /**
   * Check if client config generation is available. This is customizable so
   * services can disable their client config generation for some role/host
   * states.
   *
   * @param cmfEM The cmf entity manager
   * @param cluster The cluster to check.
   * @return true if available, false otherwise
   */
  boolean isCreateClientConfigAvailable(
      CmfEntityManager cmfEM, DbCluster cluster);

  /**
   * Returns a boolean indicating whether the client config for this specific
   * cluster is downloadable or not.
   *
   * @param cmfEM The cmf entity manager
   * @param cluster The cluster to check.
   * @return true if downloadable, false otherwise
   */
  boolean isDownloadable(CmfEntityManager cmfEM, DbCluster cluster);

  /**
   * Create a client configuration for the cluster.
   *
   * @param cluster The cluster to check.
   * @return the newly created DbClientConfig instance
   * @throws ConfigGenException on error
   */
  DbClientConfig createClientConfig(DbCluster cluster)
      throws ConfigGenException;

  /**
   * Build the client config of a cluster.
   * @param cluster The cluster to check.
   * @return the built client config as a byte array of a zip file
   * @throws ConfigGenException on error
   */
  byte[] buildClientConfig(DbCluster cluster)
      throws ConfigGenException;


  /**
   * Get a set of ConfigFileGenerator for the cluster.
   * Return empty set if there is no client config generated for this cluster.
   * @return a list of client config file generators (empty or non-empty)
   */
  Set<ConfigFileGenerator> getConfigFileGenerators();
}
