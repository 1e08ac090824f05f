/*
 * Adds v3 service operations on top of the v2 services resource for one cluster. Sub-resource
 * getters build new replication, role config group and role command resources bound to the cluster
 * and a service name. Three command methods first load the service with DataView.FULL, compare its
 * type with a fixed string such as "HDFS" and throw IllegalArgumentException on a mismatch. They
 * then issue a command through the command manager with a CommandPurpose and an argument list.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRollEditsArgs;
import com.wellerix.api.model.ApiRollingRestartArgs;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v2.impl.ServicesResourceV2Impl;
import com.wellerix.api.v3.ReplicationsResource;
import com.wellerix.api.v3.RoleCommandsResourceV3;
import com.wellerix.api.v3.RoleConfigGroupsResource;
import com.wellerix.api.v3.ServicesResourceV3;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import javax.annotation.security.RolesAllowed;

/**
 * APIs for services in a cluster.
 */
public class ServicesResourceV3Impl
    extends ServicesResourceV2Impl
    implements ServicesResourceV3 {

  protected ServicesResourceV3Impl() {
    this(null, null);
  }

  public ServicesResourceV3Impl(DAOFactory daoFactory,
                                String clusterName) {
    super(daoFactory, clusterName);
  }



  @Override
  @BelongsTo(ProductState.Feature.BDR)
  public ReplicationsResource getReplicationsResource(String serviceName) {
    return new ReplicationsResourceImpl(daoFactory, clusterName, serviceName);
  }

  @Override
  @RolesAllowed({"AUTH_POWER_OPS"})
  @BelongsTo(ProductState.Feature.ROLLING_RESTART)
  public ApiCommand rollingRestart(String serviceName, ApiRollingRestartArgs args) {
    // Rolling restart skips the service type lookup and passes the caller's args object directly
    // to the command manager.
    return daoFactory.newCommandManager()
      .issueRollingRestartCommand(clusterName, serviceName, args);
  }

  @Override
  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand installOozieShareLib(String serviceName) {
    final ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // The service is fetched before the command is issued, so a non-Oozie service fails here. For
    // example, a service of type "HIVE" produces "This command is not applicable to service type:
    // HIVE".
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName, CommandPurpose.OOZIE_INSTALL_SHARELIB, null,
        Collections.<String>emptyList());
  }

  @Override
  public RoleConfigGroupsResource getRoleConfigGroupsResource(
      String serviceName) {
    // A null name fails here rather than later inside a role config group call.
    Preconditions.checkArgument(serviceName != null, "Missing service name.");
    return new RoleConfigGroupsResourceImpl(daoFactory, clusterName, serviceName);
  }


  @Override
  public ApiCommand hdfsRollEditsCommand(String serviceName,
                                         ApiRollEditsArgs rollEditsArgs) {
    String nameservice = rollEditsArgs.getNameservice();
    // A null nameservice yields an empty argument list. Otherwise the single argument is the value
    // returned by getTrimmedNameservice, so a nameservice "ns1" becomes a one-element list.
    List<String> args = nameservice == null ? Collections.<String>emptyList() :
        ImmutableList.of(getTrimmedNameservice(nameservice));

    // The argument list is built before the type check, so it is computed even when the service
    // turns out not to be HDFS.
    final ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("HDFS".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName, CommandPurpose.HDFS_ROLL_EDITS, null, args);
  }

  @Override
  public ApiService updateService(String serviceName, ApiService service) {
    // Forwarded unchanged; no role annotation or type check applies.
    return daoFactory.newServiceManager()
        .updateService(clusterName, serviceName, service);
  }

  @Override
  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand hiveCreateMetastoreDatabaseTablesCommand(String serviceName) {
    final ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName,
        DataView.FULL);
    Preconditions.checkArgument("HIVE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName,
        CommandPurpose.HIVE_CREATE_METASTORE_TABLES, null,
        Collections.<String>emptyList());
  }

  @Override
  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand createHiveWarehouseCommand(String serviceName) {
    // Unlike the metastore command, this one is issued without loading the service or checking its
    // type.
    return daoFactory.newCommandManager().issueServiceCommand(
        clusterName, serviceName, CommandPurpose.HIVE_CREATE_WAREHOUSE, null,
        Collections.<String>emptyList());
  }

  @Override
  public RoleCommandsResourceV3 getRoleCommandsResource(String serviceName) {
    // Returns the v3 role command resource, which adds HDFS metadata upgrade finalization to the
    // inherited commands.
    return new RoleCommandsResourceImplV3(daoFactory, clusterName, serviceName);
  }
}
