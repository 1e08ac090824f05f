/*
 * Serves per-service v6 operations within one cluster: table actions, raw config reads and writes,
 * high-availability changes, upgrades and other commands, each sent to a manager newly taken from
 * daoFactory. Most command methods first load the service with DataView.FULL and compare its type
 * to a fixed literal, then check their arguments, and only then issue the command, so a wrong-type
 * service is reported before missing arguments. Child resources for roles, role config groups,
 * snapshots and role commands are built per call from this resource's clusterName. Four older
 * high-availability endpoints always throw and name their replacements.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.internal.ApiHBaseTable;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiDisableNnHaArguments;
import com.wellerix.api.model.ApiDisableOozieHaArguments;
import com.wellerix.api.model.ApiDisableRmHaArguments;
import com.wellerix.api.model.ApiEnableNnHaArguments;
import com.wellerix.api.model.ApiEnableOozieHaArguments;
import com.wellerix.api.model.ApiEnableRmHaArguments;
import com.wellerix.api.model.ApiHdfsDisableHaArguments;
import com.wellerix.api.model.ApiHdfsFailoverArguments;
import com.wellerix.api.model.ApiHdfsHaArguments;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v4.impl.ServicesResourceV4Impl;
import com.wellerix.api.v6.ImpalaQueriesResourceV6;
import com.wellerix.api.v6.RoleCommandsResourceV6;
import com.wellerix.api.v6.ServicesResourceV6;
import com.wellerix.api.v6.YarnApplicationsResource;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

public class ServicesResourceV6Impl extends ServicesResourceV4Impl implements ServicesResourceV6 {

  /**
   * Must stay a compile-time constant that matches the {tableName} segment in both table paths,
   * because annotation values can't be computed at run time and JAX-RS binds path parameters by
   * that name.
   */
  private static final String TABLE_NAME = "tableName";

  protected ServicesResourceV6Impl() {
    super(null, null);
  }

  public ServicesResourceV6Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @GET
  @BelongsTo(ProductState.Feature.BDR)
  @Path("/{serviceName}/hbaseTables")
  public List<ApiHBaseTable> getHBaseTables(@PathParam("serviceName") String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    // The cluster comes from this resource and the service from the URL path; the manager's list
    // is returned as is.
    return serviceMgr.getHBaseTables(clusterName, serviceName);
  }

  @Override
  public RolesResourceV6Impl getRolesResource(
      String serviceName) {
    // A new child resource is built on each call, bound to this cluster and the given service.
    return new RolesResourceV6Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  public RoleConfigGroupsResourceV6Impl getRoleConfigGroupsResource(String serviceName) {
    // A null service name fails fast with IllegalArgumentException "Missing service name.", so the
    // child resource is never built without one.
    Preconditions.checkArgument(serviceName != null, "Missing service name.");
    return new RoleConfigGroupsResourceV6Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  @BelongsTo(ProductState.Feature.BDR)
  public SnapshotsResourceImpl getSnapshotsResource(String serviceName) {
    return new SnapshotsResourceImpl(daoFactory, clusterName, serviceName);
  }

  @POST
  @BelongsTo(ProductState.Feature.BDR)
  @Path("/{serviceName}/hbaseTables/{tableName}/enable")
  public ApiCommand enableHBaseTable(@PathParam("serviceName") String serviceName,
      @PathParam(TABLE_NAME) String tableName) {
    // Returns the command started by the manager; enabling and disabling differ only in which
    // manager method is called.
    return daoFactory.newServiceManager().enableHBaseTable(clusterName,
        serviceName, tableName);
  }

  @POST
  @BelongsTo(ProductState.Feature.BDR)
  @Path("/{serviceName}/hbaseTables/{tableName}/disable")
  public ApiCommand disableHBaseTable(@PathParam("serviceName") String serviceName,
      @PathParam(TABLE_NAME) String tableName) {
    return daoFactory.newServiceManager().disableHBaseTable(clusterName,
        serviceName, tableName);
  }

  @Override
  public YarnApplicationsResource getYarnApplicationsResource(String serviceName) {
    return new YarnApplicationsResourceImpl(daoFactory);
  }

  @Override
  public ImpalaQueriesResourceV6 getImpalaQueriesResource(String serviceName) {
    return new ImpalaQueriesResourceV6Impl(daoFactory);
  }

  @Override
  public ApiCommand importMrConfigsIntoYarn(String yarnServiceName) {
    // Issued as a generic service command by purpose, with null and an empty list as the remaining
    // arguments; switchToMr2 below has the same shape with a different purpose.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, yarnServiceName,
        CommandPurpose.YARN_IMPORT_FROM_MR, null, Collections.emptyList());
  }

  @Override
  public ApiCommand switchToMr2(String yarnServiceName) {
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, yarnServiceName,
        CommandPurpose.YARN_SWITCH_TO_MR2, null, Collections.emptyList());
  }

  @Override
  public ApiCommand enableRmHaCommand(String serviceName,
      ApiEnableRmHaArguments args) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    // The service is loaded in the full view here so that its type can be checked before anything
    // is issued.
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    // The literal sits on the left, so a null type fails the check with a message ending in ":
    // null" instead of throwing NullPointerException. For example, a service of type "HIVE" with
    // null args fails here and reports "HIVE", not "No arguments provided."
    Preconditions.checkArgument("YARN".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    // args is checked before its getter is called on the next line, so null args get this message
    // rather than a NullPointerException.
    Preconditions.checkArgument(args != null, "No arguments provided.");
    Preconditions.checkArgument(args.getNewRmHostId() != null,
        "HostId for new ResourceManager is required.");

    return daoFactory.newCommandManager().issueEnableRmHaCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiCommand disableRmHaCommand(String serviceName,
      ApiDisableRmHaArguments args) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    // The same type check as enabling, so only a service of the matching type reaches the disable
    // call.
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("YARN".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    Preconditions.checkArgument(args != null, "No arguments provided.");
    // Only the name of the resource manager to keep is required; no other field of args is checked
    // here.
    Preconditions.checkArgument(args.getActiveName() != null,
        "Name of the ResourceManager to retain is required.");

    return daoFactory.newCommandManager().issueDisableRmHaCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiCommand enableOozieHaCommand(String serviceName,
      ApiEnableOozieHaArguments args) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    // Follows the resource manager pattern with a different required type literal.
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    Preconditions.checkArgument(args != null, "No arguments provided.");
    // Both a null list and an empty list are rejected; an empty list fails with this message even
    // though it is present. The && short-circuits, so isEmpty is never called on null.
    Preconditions.checkArgument(args.getNewOozieServerHostIds() != null &&
        !args.getNewOozieServerHostIds().isEmpty(),
        "List of hostIds for new Oozie Servers is required.");

    return daoFactory.newCommandManager().issueEnableOozieHaCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiCommand disableOozieHaCommand(String serviceName,
      ApiDisableOozieHaArguments args) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    Preconditions.checkArgument(args != null, "No arguments provided.");
    // Only the name of the server to keep active is required before the disable command is issued.
    Preconditions.checkArgument(args.getActiveName() != null,
        "Name of the Oozie Server to remain active is required.");

    return daoFactory.newCommandManager().issueDisableOozieHaCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiCommand hdfsEnableNnHaCommand(String serviceName,
      ApiEnableNnHaArguments args) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("HDFS".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    // Unlike the resource manager and server commands, only the presence of args is checked here;
    // none of its fields are.
    Preconditions.checkArgument(args != null, "No arguments provided.");

    return daoFactory.newCommandManager().issueHdfsEnableNnHaCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiCommand hdfsDisableNnHaCommand(String serviceName,
      ApiDisableNnHaArguments args) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("HDFS".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    Preconditions.checkArgument(args != null, "No arguments provided.");

    return daoFactory.newCommandManager().issueHdfsDisableNnHaCommand(clusterName,
        serviceName, args);
  }

  @Override
  public ApiServiceConfig readServiceConfigRaw(String serviceName) {
    // Raw config reads use the EXPORT view with the trailing true flag; updateServiceConfigRaw is
    // its write counterpart, passing message and config with the same flag.
    return daoFactory.newServiceManager().getServiceConfig(clusterName,
        serviceName, DataView.EXPORT, true);
  }

  @Override
  public ApiServiceConfig updateServiceConfigRaw(String serviceName,
      String message, ApiServiceConfig config) {
    // Returns the config that updateServiceConfig gives back, not the request object.
    return daoFactory.newServiceManager().updateServiceConfig(clusterName,
        serviceName, config, message, true);
  }

  /**
   * RolesAllowed lets the container admit only callers holding AUTH_SERVICE_CONFIG; the two
   * directory commands and both catalog commands below carry the same limit.
   */
  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand createYarnJobHistoryDirCommand(String serviceName) {
    return daoFactory.newCommandManager().issueYarnCreateJobHistoryDirCommand(clusterName,
        serviceName);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand createYarnNodeManagerRemoteAppLogDirCommand(String serviceName) {
    return daoFactory.newCommandManager().issueYarnNodeManagerRemoteAppLogDirCommand(
        clusterName, serviceName);
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand createImpalaUserDirCommand(String serviceName) {
    // Issued by purpose with null and an empty list, the same shape as the other purpose-based
    // commands.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.IMPALA_CREATE_USERDIR, null, Collections.emptyList());
  }

  @Override
  public ApiCommand hdfsDisableAutoFailoverCommand(String serviceName,
      String nameservice) {
    // Always throws IllegalStateException, whatever the arguments, and the message names the newer
    // disable command; the next three methods do the same and name the matching newer command.
    throw new IllegalStateException("This endpoint is not supported in v6. " +
        "Please use hdfsDisableNnHa instead.");
  }

  @Override
  public ApiCommand hdfsDisableHaCommand(String serviceName,
      ApiHdfsDisableHaArguments args) {
    throw new IllegalStateException("This endpoint is not supported in v6. " +
        "Please use hdfsDisableNnHa instead.");
  }

  @Override
  public ApiCommand hdfsEnableAutoFailoverCommand(String serviceName,
      ApiHdfsFailoverArguments args) {
    throw new IllegalStateException("This endpoint is not supported in v6. " +
        "Please use hdfsEnableNnHa instead.");
  }

  @Override
  public ApiCommand hdfsEnableHaCommand(String serviceName,
      ApiHdfsHaArguments args) {
    throw new IllegalStateException("This endpoint is not supported in v6. " +
        "Please use hdfsEnableNnHa instead.");
  }

  @RolesAllowed("AUTH_SERVICE_CONFIG")
  @Override
  public ApiCommand impalaCreateCatalogDatabaseCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    // The type check comes before issuing, so a service of any other type never receives a catalog
    // command.
    Preconditions.checkArgument("IMPALA".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.IMPALA_CREATE_CATALOG_DB, null, Collections.emptyList());
  }

  @RolesAllowed("AUTH_SERVICE_CONFIG")
  @Override
  public ApiCommand impalaCreateCatalogDatabaseTablesCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    // Same check as the catalog database command, so only a matching service gets its tables
    // created.
    Preconditions.checkArgument("IMPALA".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.IMPALA_CREATE_CATALOG_TABLES, null, Collections.emptyList());
  }

  @Override
  public ApiCommand hdfsUpgradeMetadataCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    // Each upgrade command below uses the same fetch-and-check step, then issues its own purpose
    // with null and an empty list.
    Preconditions.checkArgument("HDFS".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName,
        CommandPurpose.HDFS_METADATA_UPGRADE, null,
        Collections.emptyList());
  }

  @Override
  public ApiCommand hiveUpgradeMetastoreCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("HIVE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName,
        CommandPurpose.HIVE_UPGRADE_METASTORE, null,
        Collections.emptyList());
  }

  @Override
  public ApiCommand oozieUpgradeDbCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName,
        CommandPurpose.OOZIE_UPGRADE_DB_TABLES, null,
        Collections.emptyList());
  }

  @Override
  public ApiCommand hbaseUpgradeCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("HBASE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    // The cluster is fetched only after the type check passes, so a wrong-type service never
    // causes a cluster lookup.
    ApiCluster cluster = daoFactory.newClusterManager().getCluster(clusterName);
    // checkState throws IllegalStateException rather than the IllegalArgumentException of the type
    // check, so a wrong cluster version can be told apart from a wrong service type. The enum
    // constant is compared by identity, which is exact for enums.
    Preconditions.checkState(cluster.getVersion() == ApiClusterVersion.CDH5,
        "This command is available only for CDH 5");

    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName,
        CommandPurpose.HBASE_UPGRADE, null,
        Collections.emptyList());
  }

  @Override
  public ApiCommand sqoopUpgradeDbCommand(String serviceName) {
    ServiceManagerDao serviceMgr = daoFactory.newServiceManager();
    ApiService service = serviceMgr.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("SQOOP".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName,
        CommandPurpose.SQOOP_SERVER_UPGRADE, null,
        Collections.emptyList());
  }

  @Override
  public RoleCommandsResourceV6 getRoleCommandsResource(String serviceName) {
    // Returns the v6 role command resource, which adds issuing a named command to a list of roles.
    return new RoleCommandsResourceImplV6(daoFactory, clusterName, serviceName);
  }

  @Override
  public ApiCommand serviceCommandByName(String serviceName,
      String commandName) {
    // Unlike the purpose-based calls, this passes the raw commandName string; the empty
    // ImmutableList fills the slot that Collections.emptyList fills elsewhere.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, commandName, null, ImmutableList.of());
  }

  @Override
  public ApiCommandMetadataList listServiceCommands(String serviceName) {
    // Returns the command manager's listing for this cluster and service without further
    // filtering.
    return daoFactory
      .newCommandManager()
      .listServiceCommandsByName(clusterName, serviceName);
  }
}
