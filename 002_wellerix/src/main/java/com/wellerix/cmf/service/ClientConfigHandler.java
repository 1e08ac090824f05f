package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * This interface is for client config related tasks.
 */
public interface ClientConfigHandler {
  /**
   * Check if client config generation is available. This is customizable so
   * services can disable their client config generation for some role/host
   * states.
   *
   * @param cmfEM The cmf entity manager
   * @param service The service for which to check
   * @return true if available, false otherwise
   */
  boolean isCreateClientConfigAvailable(CmfEntityManager cmfEM,
      DbService service);

  /**
   * Get whether this service has a downloadable client config.
   *
   * @param cmfEM The CMF Entity manager
   * @param service The DB service
   * @return true if downloadable, false otherwise
   */
  boolean isDownloadable(CmfEntityManager cmfEM, DbService service);

  /**
   * Create a new archived client configuration for a service.
   *
   * @param service The service
   * @return the newly created DbClientConfig instance
   * @throws ConfigGenException on error
   */
  DbClientConfig createClientConfig(DbService service)
      throws ConfigGenException;

  /**
   * Create a new client config for a role instance in a service.
   */
  DbClientConfig createClientConfig(DbRole role)
      throws ConfigGenException;


  /**
   * Build the client config of a service.
   * @param service The service
   * @return the built client config as a byte array of a zip file
   * @throws ConfigGenException on error
   */
  byte[] buildClientConfig(DbService service)
      throws ConfigGenException;

  /**
   * Return a set of files to put into the client config zip for a particular
   * evaluation context.  You can use the evaluation context to get the
   * service, role, or config.
   * @throws ConfigGenException on error
   */
  Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(
      ConfigEvaluationContext context) throws ConfigGenException;

  /**
   * Return a set of files to put into the client config zip. This is for the
   * given service. Any global service configuration should be used
   * in the generation of these files.
   *
   * @param service The service
   * @throws ConfigGenException on error
   */
  Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(
      DbService service) throws ConfigGenException;

  /**
   * Returns a set of files to put into the client config zip. This is for the
   * given role. Only the role's configuration should be used in the generation
   * of these files.
   *
   * @param role The role
   * @throws ConfigGenException on error
   */
  Map<ConfigFile, ConfigFileGenerator> buildClientConfigFiles(
      DbRole role) throws ConfigGenException;

  /**
   * This returns the client config metadata for role and non-role based
   * generated client configs.
   */
  ClientConfigMetadata getClientConfigMetadata(DbService dbService,
      @Nullable DbRole currentFollowerRole);

  /**
   * Builds the resources for the service's client config. The follower role may be null, as in
   * getClientConfigMetadata.
   */
  List<ResourceUnion> buildResources(DbService service,
      DbRole currentFollowerRole);
}
