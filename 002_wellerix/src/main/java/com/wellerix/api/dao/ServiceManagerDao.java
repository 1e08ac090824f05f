package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.internal.ApiHBaseTable;
import com.wellerix.api.internal.ApiHdfsFile;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseReplicationSetupCommandArgs;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiNameservice;
import com.wellerix.api.model.ApiNameserviceList;
import com.wellerix.api.model.ApiRoleTypeList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiYarnUtilization;

import java.util.List;

/**
 * Data access contract for services within a cluster. Several operations come in two forms, a
 * positional-argument form and a spec-object form; the spec forms carry extra flags such as
 * lenient that the positional forms have no way to express.
 */
public interface ServiceManagerDao {
  /**
   * Create a Service in a cluster from a service definition.
   *
   * @param clusterName The cluster the service is in.
   * @param serviceSetupBody The service setup definition.
   * @return The created service.
   */
  public ApiService createService(String clusterName,
      String version, ApiService serviceSetupBody);

  /**
   * Create a Service in a cluster from a service definition.
   *
   * @param clusterName The cluster the service is in.
   * @param serviceSetupBody The service setup definition.
   * @param allowCustomServiceVersion allow service versions other than those specified by the CDH version
   * @return The created service.
   */
  public ApiService createService(String clusterName,
      String version, ApiService serviceSetupBody, boolean allowCustomServiceVersion);

  /**
   * Create multiple services in a cluster from a list of service definitions.
   *
   * @param clusterName The cluster the services are in.
   * @param serviceList The list of service setup definitions to create in the cluster.
   * @return The services that were created.
   *
   * @deprecated Use #createServices(CreateServicesSpec)
   */
  @Deprecated
  public ApiServiceList createServices(String clusterName,
      ApiServiceList serviceList);

  /**
   * Create multiple services in a cluster from a list of service definitions.
   *
   * @param clusterName The cluster the services are in.
   * @param serviceList The list of service setup definitions to create in the cluster.
   * @return The services that were created.
   */
  public ApiServiceList createServicesCustomVersion(String clusterName,
      ApiServiceList serviceList);

  /**
   * Mutable options holder for createServices(CreateServicesSpec). Every field is public and every
   * setter returns this, so a caller can chain setters, for example new
   * CreateServicesSpec().setClusterName("c1").setServices(list).setLenient(true). Boolean fields
   * that are never set stay false, and object fields that are never set stay null; nothing here
   * checks that clusterName or services was supplied.
   */
  public static class CreateServicesSpec {
    /**
     * Name of the target cluster; left null unless setClusterName is called.
     */
    public String clusterName;
    /**
     * Service definitions to create, all in the one cluster named by clusterName.
     */
    public ApiServiceList services;
    /**
     * Flag passed through to the implementation; it defaults to false, so replication schedule
     * validation is off unless it is requested.
     */
    public boolean validateReplicationSchedule;
    /**
     * Defaults to false. Only the spec form of createServices can carry this flag.
     */
    public boolean lenient;
    /**
     * Same meaning as the boolean argument on the four-argument createService; it defaults to
     * false.
     */
    public boolean allowCustomServiceVersion;

    /**
     * Returns this so that calls can be chained. The value is stored as given, with no null check.
     */
    public CreateServicesSpec setClusterName(final String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    /**
     * The list reference is kept as given, not copied, so a change the caller makes to the list
     * later is seen through the spec.
     */
    public CreateServicesSpec setServices(final ApiServiceList services) {
      this.services = services;
      return this;
    }

    /**
     * Chainable setter for the replication schedule validation flag.
     */
    public CreateServicesSpec setValidateReplicationSchedule(final boolean
        validateReplicationSchedule) {
      this.validateReplicationSchedule = validateReplicationSchedule;
      return this;
    }

    /**
     * Chainable setter for the lenient flag.
     */
    public CreateServicesSpec setLenient(final boolean lenient) {
      this.lenient = lenient;
      return this;
    }

    /**
     * Chainable setter for the custom service version flag.
     */
    public CreateServicesSpec setAllowCustomServiceVersion(final boolean allowCustomServiceVersion) {
      this.allowCustomServiceVersion = allowCustomServiceVersion;
      return this;
    }
  }

  /**
   * Create multiple services in a cluster from a list of service definitions.
   *
   * @param spec Options affecting the service creation
   * @return The services that were created.
   */
  public ApiServiceList createServices(CreateServicesSpec spec);

  /**
   * Delete a Service from a cluster.
   *
   * @param clusterName The cluster the service is in.
   * @param serviceName The service name.
   * @return The deleted Service.
   */
  public ApiService deleteService(String clusterName,
      String serviceName);

  /**
   * Retrieves a list of all services and their basic information in the
   * specified cluster.
   *
   * For CM services, use
   * {@link #getService(String, String, DataView)} with
   * clusterName="default" and serviceName="mgmt". Detailed
   * information regarding the Cloudera Management Service roles can be gathered
   * by using {@link RolesResource#getRole(String)}
   * with roleName="mgmt-ROLETYPE-hostid" where ROLETYPE is the
   * role type (Event Server, Alert Publisher, etc. -- These are
   * defined in the Monitoring API itself). hostid can be obtained
   * by {@link RootResource#getClusters()} API call and then
   * using {@link ClustersResource#getHosts(String)}.
   *
   * @param clusterName The cluster name.
   * @return The list of services in the cluster.
   */
  public ApiServiceList getAllServices(String clusterName, DataView view);

  /**
   * Returns the role types that the named service supports.
   */
  public ApiRoleTypeList getRoleTypes(String clusterName, String serviceName);

  /**
   * Returns the detailed information of a service of the cluster. This alsoo
   * reports the health of the service. The view parameter can be used
   * to retrieve more or less information as needed.
   *
   * For CM services, use clusterName="default" and serviceName="mgmt".
   * Detailed information regarding the Cloudera Management Service roles can be
   * gathered by using
   * {@link RolesResource#getRole(String)}
   * clusterName="default", serviceName="mgmt", and
   * roleName="mgmt-ROLETYPE-hostid" where ROLETYPE is the role type
   * (Event Server, Alert Publisher, etc. -- These are defined in the Monitoring
   * API itself). hostid can be obtained by the
   * {@link RootResource#getClusters()} API call and then
   * using {@link ClustersResource#getHosts(String)}.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param view The view to materialize. If not passed, the default value is
   *             {@link DataView#SUMMARY}.
   * @return The detailed information of the service.
   */
  public ApiService getService(String clusterName, String serviceName,
      DataView view);

  /**
   * Returns the list of services with given type in the specified cluster.
   *
   * @param clusterName The cluster name.
   * @param serviceType The service type.
   * @param view The view to materialize. If not passed, the default value is
   *             {@link DataView#SUMMARY}.
   * @return The list of services of given type in the cluster.
   */
  public ApiServiceList getServicesByType(String clusterName,
          String serviceType,
          DataView view);

  /**
   * Returns the detailed information of Cloudera Management Service within CM.
   *
   * Please refer to {@link #getService(String, String, DataView)} for
   * details.
   *
   * @return The mgmt.
   */
  public ApiService getMgmtService(DataView view);

  /**
   * Returns the auth service within CM.
   *
   * @return The auth service.
   */
  public ApiService getAuthService(DataView view);

  /**
   * Retrieve all the configuration of the service. The view can be used to
   * get configuration details for service-wide configurations.
   *
   * {@code DataView.FULL} returns service-wide configuration along with configuration for
   * the role-specific views. If needed, the service-specific roles
   * can also be identified by using
   * {@link RolesResource#getRolesOfGroup(String)}
   * and the role-specific configurations could be obtained by
   * {@link RoleConfigGroupsResource#getConfig(String, boolean)}.
   *
   * For CM services, this information can be obtained by using clusterName as
   * "default" and serviceName as "mgmt". Getting configuration (especially
   * views) for CM service is the same as getting them for normal services, as
   * discussed above.
   *
   * Note: CM configuration are represented as service level configuration as well as
   * service-wide configuration. Hence, the CM mgmt service with name CM_SERVICE_NAME
   * is equivalent to "default/mgmt" as discussed above.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param view The view to materialize. If not passed, the default value is
   *             {@link DataView#SUMMARY}.
   * @param includeDefaults Whether default values should be included.
   * @return The detailed configuration of the service.
   */
  public ApiServiceConfig getServiceConfig(String clusterName,
      String serviceName, DataView view, boolean includeDefaults);

  /**
   * Update the display name of a service in a cluster.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param body A {@link ApiService} instance with the new name set.
   * @return The updated service.
   */
  public ApiService updateService(String clusterName, String serviceName,
      ApiService body);

  /**
   * Update the detailed configuration of a service in a cluster.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param body The service configuration updates.
   * @param message A message to log with the update (optional).
   * @param rawUpdate Should the update be applied raw to the service config
   * @return The updated service configuration.
   */
  public ApiServiceConfig updateServiceConfig(String clusterName,
      String serviceName, ApiServiceConfig body, String message,
      boolean rawUpdate);

  /**
   * Mutable options holder for updateServiceConfig(UpdateConfigSpec). It is the spec counterpart
   * of the five-argument overload and adds the lenient flag, which that overload cannot pass.
   * Fields left unset stay null or false.
   */
  public static class UpdateConfigSpec {
    /**
     * Name of the cluster that holds the service.
     */
    public String clusterName;
    /**
     * Name of the service whose configuration is updated.
     */
    public String serviceName;
    /**
     * The configuration updates to apply.
     */
    public ApiServiceConfig config;
    /**
     * Optional message logged with the update; it may stay null.
     */
    public String message;
    /**
     * Same meaning as rawUpdate on the positional overload; it defaults to false.
     */
    public boolean rawUpdate;
    /**
     * Defaults to false. Only this spec form can carry the flag.
     */
    public boolean lenient;

    /**
     * Chainable setter; the value is stored without any check.
     */
    public UpdateConfigSpec setClusterName(final String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    /**
     * Chainable setter for the service name.
     */
    public UpdateConfigSpec setServiceName(final String serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    /**
     * Stores the caller's config reference as given, so later changes the caller makes to it are
     * seen through the spec.
     */
    public UpdateConfigSpec setConfig(final ApiServiceConfig apiServiceConfig) {
      this.config = apiServiceConfig;
      return this;
    }

    /**
     * Chainable setter for the optional update message.
     */
    public UpdateConfigSpec setMessage(final String message) {
      this.message = message;
      return this;
    }

    /**
     * Chainable setter for the raw update flag.
     */
    public UpdateConfigSpec setRawUpdate(final boolean rawUpdate) {
      this.rawUpdate = rawUpdate;
      return this;
    }

    /**
     * Chainable setter for the lenient flag.
     */
    public UpdateConfigSpec setLenient(final boolean lenient) {
      this.lenient = lenient;
      return this;
    }
  }

  /**
   * Update the detailed configuration of a service in a cluster.
   *
   * @param spec Options affecting service configuration update
   * @return The updated service configuration.
   */
  public ApiServiceConfig updateServiceConfig(UpdateConfigSpec spec);

  /**
   * Returns the detailed information of the given name-service used by an
   * HDFS service. The view parameter can be used to retrieve more or less
   * information as needed.
   *
   * @param clusterName The cluster name.
   * @param hdfsServiceName The HDFS service name.
   * @param nameserviceName The nameservice name.
   * @param view The view to materialize. If not passed, the default value is
   *             {@link DataView#SUMMARY}.
   * @return The detailed information of the name-service.
   */
  public ApiNameservice getNameservice(String clusterName, String hdfsServiceName,
      String nameserviceName, DataView view);

  /**
   * Returns the detailed information of name-services used by an HDFS
   * service. The view parameter can be used to retrieve more or less
   * information as needed.
   *
   * @param clusterName The cluster name.
   * @param hdfsServiceName The HDFS service name.
   * @param view The view to materialize. If not passed, the default value is
   *             {@link DataView#SUMMARY}.
   * @return The detailed information of the nameservices.
   */
  public ApiNameserviceList getNameservices(String clusterName,
      String hdfsServiceName, DataView view);

  /**
   * The commands sets all the roles of the service into
   * maintenance mode. The roles are fixed at time of
   * invocation. As new roles are added the caller has to
   * put the roles into maintenance mode manually.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @return Reference to the submitted command.
   */
  public ApiCommand enterMaintenanceMode(String clusterName, String serviceName);

  /**
   * The commands takes all the roles of the service out of
   * maintenance mode. All the roles are fixed for this operation.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @return Reference to the submitted command.
   */
  public ApiCommand exitMaintenanceMode(String clusterName, String serviceName);

  /**
   * Downloads client configuration files for the service.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @return a DownloadableClientConfig meant to wrap the an InputStream
   * providing access to the downloaded file.
   */
  public DownloadableClientConfig getClientConfig(String clusterName,
      String serviceName);

  /**
   * Retrieves the kerberos credential information needed to setup kerberos
   * authentication.
   *
   * @param clusterName name of the cluster associated with this service
   * @param serviceName name of the service
   * @return KerberosCredentials instance containing the kerberos credential
   *         information
   */
  public KerberosCredentials getKerberosCredentials(String clusterName,
      String serviceName);

  /**
   * Retrieves the list of HBase tables.
   *
   * @param clusterName name of the cluster associated with this service
   * @param serviceName name of the HBase service
   * @return the list of HBase tables
   */
  public List<ApiHBaseTable> getHBaseTables(String clusterName, String serviceName);

  /**
   * Enables an HBase table.
   *
   * @param clusterName name of the cluster associated with this service
   * @param serviceName name of the HBase service
   * @param tableName name of the table to be enabled
   * @return reference to the submitted command
   */
  public ApiCommand enableHBaseTable(String clusterName, String serviceName, String tableName);

  /**
   * Disables an HBase table.
   *
   * @param clusterName name of the cluster associated with this service
   * @param serviceName name of the HBase service
   * @param tableName name of the table to be disabled
   * @return reference to the submitted command
   */
  public ApiCommand disableHBaseTable(String clusterName, String serviceName, String tableName);

  /**
   * Invokes the HBase shell.
   *
   * @param clusterName name of the cluster associated with this service
   * @param serviceName name of the HBase service
   * @param commandLine the command line to send to the shell
   * @return reference to the submitted command
   */
  public ApiCommand hbaseShellCommand(String clusterName, String serviceName, String commandLine);

  /**
   * Creates a HDFS file (including its parent directories if needed).
   *
   * @param cluster name of the cluster associated with the HDFS service
   * @param service name of the HDFS service
   * @param path HDFS path of the file
   * @param body the content of the file
   * @return HDFS URL of the created file
   */
  public String createHdfsFile(String cluster, String service, String path,
      byte[] body);

  /**
   * Copies a HDFS file to the given destination in HDFS. If the parent
   * directory of the destination path does not exist it will be created. If
   * the destination is a directory, the copied file preserves its base name.
   *
   * @param cluster name of the cluster associated with the HDFS service
   * @param service name of the HDFS service
   * @param sourcePath HDFS path of the file
   * @param destPath destination path for the copied file
   * @param targetService the HDFS service to copy the file to (defaults to same service as source).
   * @return reference to the submitted command
   */
  public ApiCommand copyHdfsFile(String cluster, String service,
      String sourcePath, String destPath, ApiServiceRef targetService);

  /**
   * List the contents of a directory
   * @param cluster name of the cluster associated with the HDFS service
   * @param service name of the HDFS service
   * @param path path to the file or directory
   * @param offset offset of the result set
   * @param length pagination length
   * @return the list of files in the given directory
   */
  public List<ApiHdfsFile> listHdfsFiles(String cluster, String service,
      String path, long offset, int length);

  /**
   * Get the file status of a file or directory
   * @param cluster name of the cluster associated with the HDFS service
   * @param service name of the HDFS service
   * @param path path to the file or directory
   * @return the type and stats of the given file or directory
   */
  public ApiHdfsFile getHdfsFileInfo(String cluster, String service,
      String path);

  /**
   * Auto-assigns MGMT roles to hosts. This command can only be issued if
   * there are no management roles. If there are existing ones and an administrator
   * wants to delete them and re-add, they should do so before running this command.
   */
  public void autoAssignMgmtRoles();

  /**
   * Auto-configures MGMT roles. This command can only be issued if there are no
   * management roles. If there are existing ones and an administrator wants to delete them
   * and re-add, they should do so before running this command.
   */
  public void autoConfigureMgmtService();

  /**
   * Auto-assigns Auth roles to hosts. This command can only be issued if
   * there are no auth roles. If there are existing ones and an administrator
   * wants to delete them and re-add, they should do so before running this command.
   */
  public void autoAssignAuthRoles();

  /**
   * Auto-configures Auth roles. This command can only be issued if there are no
   * auth roles. If there are existing ones and an administrator wants to delete them
   * and re-add, they should do so before running this command.
   */
  public void autoConfigureAuthService();

  /**
   * Returns the YARN utilization reports
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param from start time
   * @param to end time
   * @param user list of user names to include in the report
   * @param offset offset
   * @param length length
   * @return the YARN utilization report
   */
  public ApiYarnUtilization getYarnUtilization(String clusterName,
                                               String serviceName,
                                               String from,
                                               String to,
                                               List<String> user,
                                               int offset,
                                               int length);

  /**
   * Returns the Impala utilization reports
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param from start time
   * @param to end time
   * @param filter filter for collection attributes
   * @param user list of user names to include in the report
   * @param offset offset
   * @param length length
   * @return the Impala utilization report
   */
  public ApiImpalaUtilization getImpalaUtilization(String clusterName,
                                                   String serviceName,
                                                   String from,
                                                   String to,
                                                   String filter,
                                                   List<String> user,
                                                   int offset,
                                                   int length);

  /**
   * Setup HBase cross cluster replication connectivity by distributing keys from the
   * destination cluster to the source cluster. Keys are added in this specific order
   * and still lazily manageable in lieu of a true key management service.
   *
   * 1. source HDFS -> target HDFS
   * 2. target HBASE -> source HBASE
   * 3. target HDFS -> source HBASE (note)
   * 4. source HBASE -> source HDFS (note)
   * On step 3 & 4, the key command invoked on the target cluster essentially pulls keys from
   * the source HBASE. Then, those keys are used on the source cluster to call out to HDFS.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param peerName name of the peer configured as target cluster
   * @param peerPrincipalName peer principal name, mandatory in case of
   *                          secure clusters otherwise ignored
   * @param peerUsername  user name to supply for authentication
   * @param password if provided, the command is executed without SSH private key
   */
  public ApiCommand hbaseReplicationSetupAdmin(String clusterName, String serviceName,
                               String peerName, String peerPrincipalName,
                               String peerUsername, String password);

  /**
   * Setup HBase cross cluster replication connectivity by distributing keys from the
   * destination cluster to the source cluster. Keys are added in this specific order
   * and still lazily manageable in lieu of a true key management service.
   *
   * 1. source HDFS -> target HDFS
   * 2. target HBASE -> source HBASE
   * 3. target HDFS -> source HBASE (note)
   * 4. source HBASE -> source HDFS (note)
   * On step 3 & 4, the key command invoked on the target cluster essentially pulls keys from
   * the source HBASE. Then, those keys are used on the source cluster to call out to HDFS.
   *
   * @param clusterName The cluster name.
   * @param serviceName The service name.
   * @param commandArgs HBase replication command arguments
   */
  public ApiCommand hbaseReplicationSetup(String clusterName, String serviceName,
      ApiHBaseReplicationSetupCommandArgs commandArgs);
}
