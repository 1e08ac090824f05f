package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiKerberosInfo;
import com.wellerix.api.model.ApiPrincipalList;
import com.wellerix.api.model.ApiScmDbInfo;
import com.wellerix.api.model.ApiVersionInfo;
import com.wellerix.cmf.command.ClusterTemplate;

/**
 * APIs relevant to Cloudera Manager configuration.
 */
public interface ClouderaMasterServerDao {

  /**
   * Retrieve Cloudera Manager configuration.
   *
   * @param view        determines the view type
   * @param fullDetails whether to get all configuration item details
   * @return A list of configuration properties
   */
  ApiConfigList getConfig(DataView view, boolean fullDetails);

  /**
   * Overwrites the Cloudera Manager configuration with the one passed in.
   *
   * @param config the configuration to use
   * @param lenient whether to throw on invalid configuration items
   * @return the configuration passed in
   */
  @Deprecated
  ApiConfigList updateConfig(ApiConfigList config, boolean lenient);

  /**
   * Overwrites the Cloudera Manager configuration with the one passed in.
   *
   * @param config the configuration to use
   * @param lenient whether to throw on invalid configuration items
   * @param message the reason for modification (if applicable).
   * @return the configuration passed in
   */
  ApiConfigList updateConfig(ApiConfigList config, boolean lenient, String message);

  /**
   * Retrieve the database info for Cloudera Manager.
   *
   * @return The database info for Cloudera Manager
   */
  ApiScmDbInfo getScmDbInfo();

  /**
   * Retrieve the Kerberos principals of Cloudera Manager.
   *
   * @return The list of principals
   */
  ApiPrincipalList getKerberosPrincipals(boolean expected);

  /**
   * Returns the keytab file for the Kerberos credentials for the given principals.
   *
   * @param principals the principals
   * @return The keytab file as a byte array
   */
  byte[] retrieveKeytab(ApiPrincipalList principals);

  /**
   * Returns the URL of the telemetry publisher.
   *
   * @return The telemetry publisher URL
   */
  String getTelemetryPublisherUrl();

  /**
   * Import cluster templates
   *
   * @param clusterTemplate the cluster template to be imported
   * @param addRepositories whether to add repositories or not
   * @return The command importing the template.
   */
  ApiCommand importClusterTemplate(ClusterTemplate clusterTemplate, boolean addRepositories);

  /**
   * Get the Kerberos configuration info associated with Cloudera Manager.
   *
   * @return the Kerberos configuration info associated with Cloudera Manager
   */
  ApiKerberosInfo getKerberosInfo();

  /**
   * Retrieves info about the deployment of cluster, services, roles and their config.
   *
   * @return deployment tree including all the elements of the deployment.
   */
  ApiDeployment getDeployment(DataView dataView);

  /**
   * Updates the information for the deployment managed by this CM.
   *
   * @param deployment     The info for the deployment.
   * @return The updated deployment.
   */
  ApiDeployment updateDeployment(ApiDeployment deployment, boolean domainExpected);

  /**
   * Returns the version information.
   *
   * @return the version information
   */
  ApiVersionInfo getVersion();

  /**
   * Retrieves info about the deployment of cluster, services, roles and their config.
   *
   * @return deployment tree including all the elements of the deployment.
   */
  ApiDeployment2 getDeployment2(DataView dataView);

  /**
   * Updates the information for the deployment managed by this CM.
   *
   * @param deployment     The info for the deployment.
   * @return The updated deployment.
   */
  ApiDeployment2 updateDeployment2(ApiDeployment2 deployment, boolean domainExpected);

}
