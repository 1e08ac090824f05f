/*
 * Exposes the version 32 global manager operations. Each command method turns its API argument
 * object into a command-argument object and issues it as a global command through a new command
 * manager from daoFactory, returning the resulting ApiCommand. Everything not overridden here is
 * inherited from the version 31 implementation, which also holds daoFactory.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiAddCustomCertsArguments;
import com.wellerix.api.model.ApiClustersPerfInspectorArgs;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiGenerateCmcaArguments;
import com.wellerix.api.model.ApiLicense;
import com.wellerix.api.model.ApiPerfInspectorBandwidthArgs;
import com.wellerix.api.model.ApiPerfInspectorPingArgs;
import com.wellerix.api.model.PerfInspectorPolicyType;
import com.wellerix.api.v31.impl.ClouderaManagerResourceV31Impl;
import com.wellerix.api.v32.ClouderaManagerResourceV32;
import com.wellerix.cmf.command.AddCustomCertsCmdArgs;
import com.wellerix.cmf.command.ClustersPerfInspectorCmdArgs;
import com.wellerix.cmf.command.ClustersPerfInspectorCommand;
import com.wellerix.cmf.command.GenerateCmcaCmdArgs;
import com.wellerix.cmf.command.PerfInspectorBandwidthArgs;
import com.wellerix.cmf.command.PerfInspectorPingArgs;
import com.wellerix.cmf.security.components.SslHelper;

import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;

import org.apache.commons.lang.NotImplementedException;

public class ClouderaManagerResourceV32Impl extends ClouderaManagerResourceV31Impl
implements ClouderaManagerResourceV32 {

  /**
   * Passes null for both the DAO factory and the SSL helper, so the methods here that go through
   * daoFactory need an instance built with the public constructor.
   */
  protected ClouderaManagerResourceV32Impl() {
    super(null, null);
  }

  public ClouderaManagerResourceV32Impl(DAOFactory daoFactory, SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  @Override
  public ApiCommand generateCmca(ApiGenerateCmcaArguments arguments) {
    // The command is chosen by the name string, and the arguments are converted by
    // GenerateCmcaCmdArgs.of before being issued.
    return daoFactory.newCommandManager().issueGlobalCommand("GenerateCMCACommand",
        GenerateCmcaCmdArgs.of(arguments));
  }

  @Override @PermitAll
  public ApiLicense readLicense() {
    // The override only adds @PermitAll. The returned license is whatever the inherited method
    // produces.
    return super.readLicense();
  }

  @Override
  public ApiCommand addCustomCerts(ApiAddCustomCertsArguments arguments) {
    // Follows the same pattern as generateCmca, using the AddCustomCertsCommand name and
    // AddCustomCertsCmdArgs.
    return daoFactory.newCommandManager().issueGlobalCommand("AddCustomCertsCommand",
        AddCustomCertsCmdArgs.of(arguments));
  }

  @Override
  @RolesAllowed(value = {"ROLE_ADMIN"})
  public ApiCommand clustersPerfInspectorCommand(ApiClustersPerfInspectorArgs args) {
    // The inherited validation runs on the caller's arguments before any defaults are filled in
    // below.
    validateClustersPerfInspectorCommand(args);
    ApiPerfInspectorPingArgs pingArgs = args.getPingArgs();
    ApiPerfInspectorBandwidthArgs bandwidthArgs = args.getBandwidthArgs();
    // A missing ping or bandwidth block is replaced by a freshly constructed object, so the
    // getters below are never called on null. The values passed on are then that class's defaults.
    if (pingArgs == null) {
      pingArgs = new ApiPerfInspectorPingArgs();
    }
    if (bandwidthArgs == null) {
      bandwidthArgs = new ApiPerfInspectorBandwidthArgs();
    }
    if (args.getPolicyType() == PerfInspectorPolicyType.FULL && bandwidthArgs.getRunBandwidthDiagnostics()) {
      throw new NotImplementedException("Full bandwidth diagnostics not implemented");
    }
    // Each field is copied into the command-layer value objects, and the policy type is forwarded
    // unchanged.
    return daoFactory.newCommandManager()
        .issueGlobalCommand(ClustersPerfInspectorCommand.COMMAND_NAME,
            ClustersPerfInspectorCmdArgs.of(args.getSourceCluster(), args.getTargetCluster(),
                PerfInspectorPingArgs.of(pingArgs.getPingTimeoutSecs(),
                    pingArgs.getPingCount(), pingArgs.getPingPacketSizeBytes()),
                PerfInspectorBandwidthArgs.of(
                    bandwidthArgs.getRunBandwidthDiagnostics(),
                    bandwidthArgs.getBandwidthTimeoutSecs()), args.getPolicyType()));
  }
}
