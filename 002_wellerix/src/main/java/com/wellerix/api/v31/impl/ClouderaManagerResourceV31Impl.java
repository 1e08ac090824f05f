/*
 * Adds the version 31 top-level operations: access to the authentication service resource and two
 * performance inspector commands. Both commands check their arguments, fill in default ping
 * settings when none are given, and issue a global command through the command manager from the
 * DAO factory. The host variant takes lists of source and target host names. The cluster variant
 * takes a source cluster and a target cluster, plus default bandwidth settings and the FULL
 * policy.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiClustersPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiHostsPerfInspectorArgs;
import com.wellerix.api.model.ApiPerfInspectorPingArgs;
import com.wellerix.api.model.PerfInspectorPolicyType;
import com.wellerix.api.v30.impl.ClouderaManagerResourceV30Impl;
import com.wellerix.api.v31.AuthServiceResource;
import com.wellerix.api.v31.ClouderaManagerResourceV31;
import com.wellerix.cmf.command.ClustersPerfInspectorCmdArgs;
import com.wellerix.cmf.command.ClustersPerfInspectorCommand;
import com.wellerix.cmf.command.HostsPerfInspectorCmdArgs;
import com.wellerix.cmf.command.PerfInspectorBandwidthArgs;
import com.wellerix.cmf.command.PerfInspectorPingArgs;
import com.wellerix.cmf.security.components.SslHelper;

import javax.annotation.security.RolesAllowed;

/**
 * Implementation of the ClouderaManagerResource
 */
public class ClouderaManagerResourceV31Impl extends ClouderaManagerResourceV30Impl
    implements ClouderaManagerResourceV31 {

  /**
   * Passes null for both the DAO factory and the SSL helper to the parent.
   */
  protected ClouderaManagerResourceV31Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV31Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  /**
   * Each call builds a new auth service resource on the shared DAO factory.
   */
  @Override
  public AuthServiceResource getAuthServiceResource() {
    return new AuthServiceResourceImpl(daoFactory);
  }

  /**
   * Returns true when the list, its host name list, or that list's contents are missing or empty,
   * so each of the three cases is rejected the same way.
   */
  private static boolean checkIsNullorEmpty(ApiHostNameList hostNameList) {
    return (hostNameList == null ||
            hostNameList.getHostNames() == null ||
            hostNameList.getHostNames().isEmpty());
  }

  @Override
  @RolesAllowed(value = { "AUTH_CREATE_CLUSTER" })
  public ApiCommand hostsPerfInspectorCommand (ApiHostsPerfInspectorArgs args) {
    if (args == null) {
      throw new IllegalArgumentException("Required argument not supplied to command");
    }
    // Both lists must have at least one host name; an empty target list fails even if the sources
    // are given.
    if (checkIsNullorEmpty(args.getSourceHostList()) ||
        checkIsNullorEmpty(args.getTargetHostList())) {
      throw new IllegalArgumentException("Must provide source and " +
          "target hostname list");
    }
    ApiPerfInspectorPingArgs pargs = args.getPingArgs();
    // Without ping arguments, a freshly constructed ApiPerfInspectorPingArgs supplies the timeout,
    // count and packet size.
    if (pargs == null) {
      pargs = new ApiPerfInspectorPingArgs();
    }
    return daoFactory.newCommandManager().
        issueGlobalCommand(
            "HostsPerfInspector",
            HostsPerfInspectorCmdArgs.of(
                args.getSourceHostList().getHostNames(),
                args.getTargetHostList().getHostNames(),
                PerfInspectorPingArgs.of(pargs.getPingTimeoutSecs(),
                    pargs.getPingCount(), pargs.getPingPacketSizeBytes())));
  }

  /**
   * Protected, so a subclass can replace these checks while clustersPerfInspectorCommand keeps the
   * same command path.
   */
  protected void validateClustersPerfInspectorCommand(ApiClustersPerfInspectorArgs args) {
    if (args == null) {
      throw new IllegalArgumentException("Required argument not supplied to command");
    }
    if (args.getSourceCluster() == null || args.getTargetCluster() == null) {
      throw new IllegalArgumentException("Must provide source and target clusters");
    }
  }

  @Override
  @RolesAllowed(value = { "ROLE_ADMIN" })
  public ApiCommand clustersPerfInspectorCommand (ApiClustersPerfInspectorArgs args) {
    validateClustersPerfInspectorCommand(args);
    ApiPerfInspectorPingArgs pargs = args.getPingArgs();
    if (pargs == null) {
      pargs = new ApiPerfInspectorPingArgs();
    }
    // Bandwidth arguments are always default-constructed, and the policy is always FULL; neither
    // comes from the request.
    PerfInspectorBandwidthArgs bargs = new PerfInspectorBandwidthArgs();
    PerfInspectorPolicyType type = PerfInspectorPolicyType.FULL;
    return daoFactory.newCommandManager().
        issueGlobalCommand(
            ClustersPerfInspectorCommand.COMMAND_NAME,
            ClustersPerfInspectorCmdArgs.of(args.getSourceCluster(), args
                .getTargetCluster(),
                PerfInspectorPingArgs.of(pargs.getPingTimeoutSecs(), pargs
                    .getPingCount(), pargs.getPingPacketSizeBytes()), bargs,
                type));
  }


}
