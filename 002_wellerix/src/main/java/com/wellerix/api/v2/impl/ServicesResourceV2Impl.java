/*
 * Adds v2 service operations within one cluster, whose name is fixed at construction: maintenance
 * mode, role recommission, HDFS tmp-directory creation, client-config download and Oozie database
 * creation. Methods look up the service or cluster through DAO managers from the shared factory
 * and check its type or version with Guava Preconditions. They then issue a command at service or
 * role scope through the command manager. getRolesResource passes the same cluster name, plus a
 * service name, down to a v2 roles resource.
 */
package com.wellerix.api.v2.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.DownloadableClientConfig;
import com.wellerix.api.dao.CommandManagerDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterVersion;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v1.impl.ServicesResourceImpl;
import com.wellerix.api.v2.RolesResourceV2;
import com.wellerix.api.v2.ServicesResourceV2;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import javax.activation.DataSource;
import javax.annotation.security.RolesAllowed;

import org.apache.cxf.jaxrs.ext.multipart.InputStreamDataSource;

public class ServicesResourceV2Impl extends ServicesResourceImpl implements ServicesResourceV2 {
  /**
   * Passes nulls upward, so any method that uses the factory or cluster name needs an instance
   * from the two-argument constructor.
   */
  protected ServicesResourceV2Impl() {
  super(null, null);
}

  public ServicesResourceV2Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  public RolesResourceV2 getRolesResource(String serviceName) {
    return new RolesResourceV2Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand enterMaintenanceMode(String serviceName) {
    Preconditions.checkArgument(serviceName != null, "The service name must be specified");
    // Requires a non-null service name; the inherited cluster name completes the target.
    return daoFactory.newServiceManager().enterMaintenanceMode(clusterName, serviceName);
  }

  @Override
  @RolesAllowed("AUTH_MAINTENANCE_MODE")
  public ApiCommand exitMaintenanceMode(String serviceName) {
    Preconditions.checkArgument(serviceName != null, "The service name must be specified");
    return daoFactory.newServiceManager().exitMaintenanceMode(clusterName, serviceName);
  }

  @Override
  @RolesAllowed("AUTH_DECOMMISSION_OTHER")
  public ApiCommand recommissionCommand(String serviceName, ApiRoleNameList roleNames) {
    // An empty role list throws IllegalArgumentException; a null roleNames throws
    // NullPointerException on getRoleNames.
    Preconditions.checkArgument(!roleNames.getRoleNames().isEmpty(),
        "Must provide name of roles to recommission.");
    // The role name list itself becomes the command's role argument, with an empty list for the
    // final parameter.
    return daoFactory.newCommandManager().
        issueServiceCommand(clusterName, serviceName, CommandPurpose.RECOMMISSION, roleNames,
            Collections.<String>emptyList());
  }

  /**
   * Lists the service's roles in SUMMARY view and returns the first whose type equals "NAMENODE",
   * following listing order. Returns null when no role matches, including when the list is empty.
   */
  private ApiRole findNameNode(String clusterName, String serviceName) {
    RoleManagerDao roleManager = daoFactory.newRoleManager();
    for (ApiRole role : roleManager.listRoles(clusterName, serviceName, "", DataView.SUMMARY)) {
      if ("NAMENODE".equals(role.getType())) {
        return role;
      }
    }
    return null;
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand hdfsCreateTmpDir(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    // The FULL view is fetched here; a service whose type is not exactly "HDFS" then fails with
    // IllegalStateException.
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkState("HDFS".equals(service.getType()),
        "You can only create the tmp directory on an HDFS service");

    // The command targets the NameNode role rather than the service, so a service without one
    // fails here with IllegalStateException naming the cluster and service. The message is
    // formatted even when the check passes.
    ApiRole nn = findNameNode(clusterName, serviceName);
    Preconditions.checkState(nn != null,
        String.format("There is no namenode defined for cluster='%s' service='%s'. Please create " +
            "a namenode and reissue this command", clusterName, serviceName));

    CommandManagerDao cmdManager = daoFactory.newCommandManager();
    return cmdManager.issueRoleCommand(clusterName, serviceName,
        nn.getName(), CommandPurpose.HDFS_CREATE_TMPDIR, Collections.<String>emptyList());
  }

  @Override
  public DataSource getClientConfig(String serviceName) {
    // A null name throws IllegalArgumentException with no message.
    Preconditions.checkArgument(serviceName != null);

    DownloadableClientConfig cc =
      daoFactory.newServiceManager().getClientConfig(clusterName, serviceName);

    // Wraps the archive bytes in an in-memory stream; the client config's MIME type and file name
    // become the data source's content type and name.
    return new InputStreamDataSource(new ByteArrayInputStream(cc.getArchive()),
      cc.getMimeType(), cc.getFilename());
  }

  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand createOozieDb(String serviceName) {
    ApiCluster cluster = daoFactory.newClusterManager().getCluster(clusterName);
    // The cluster version is checked before the service type, so on a CDH3 cluster even a
    // non-Oozie service is rejected with IllegalStateException.
    Preconditions.checkState(cluster.getVersion() != ApiClusterVersion.CDH3,
        "This command is not available for CDH 3");
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service = serviceManager.getService(clusterName, serviceName, DataView.FULL);

    // A wrong service type gives IllegalArgumentException here, whereas the type check in
    // hdfsCreateTmpDir throws IllegalStateException.
    Preconditions.checkArgument("OOZIE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    CommandManagerDao cmdManager = daoFactory.newCommandManager();
    // Passes null where recommissionCommand passes role names, and an empty list for the last
    // argument.
    return cmdManager.issueServiceCommand(clusterName, serviceName,
        CommandPurpose.OOZIE_CREATE_DB_TABLES, null,
        Collections.<String> emptyList());
  }
}
