/*
 * Describes a diagnostic command that runs support/collect_metrics.sh for a host monitor or
 * service monitor role and offers the output as a tar download. The of factory captures the role's
 * id, type, service type and name plus a storage directory. The overridden hooks then supply the
 * program, its single storageDir argument, the role's generated configuration, and an environment
 * holding the heap dump directory and Kerberos settings. The role type is checked only when
 * getName runs, so an unsupported type is accepted at creation and fails later.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractSimpleRoleDiagnosticCmdWork;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The metrics collection command for a host and service monitor.
 */
public class MetricsChartCollectionCmdWork extends AbstractSimpleRoleDiagnosticCmdWork {

  public static final Logger LOG = LoggerFactory.getLogger(MetricsChartCollectionCmdWork.class);

  /**
   * roleName is also passed to the superclass; roleType is kept only to choose the command name in
   * getName.
   */
  private final String roleName;
  private final String roleType;
  private final String storageDir;

  private MetricsChartCollectionCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("roleType") String roleType,
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("roleName") String roleName,
      @JsonProperty("storageDir") String storageDir) {
    super(roleId, serviceType, roleName);
    this.roleName = roleName;
    this.roleType = roleType;
    this.storageDir = storageDir;
  }

  @Override
  protected String getFilenameForUserDownload(DbCommand command) {
    Preconditions.checkNotNull(command);
    // For a command named Collect with id 42, the result is Collect-42.tar. The null check fails
    // before getName or getId is reached.
    return String.format("%s-%d.tar", command.getName(), command.getId());
  }

  @Override
  protected String getContentTypeForUserDownload() {
    return "application/x-tar";
  }

  @Override
  protected String getAgentDownloadUrlSuffix() {
    return "diagnostics_linked_data";
  }

  @Override
  protected String getName() {
    // Exact, case-sensitive comparison. A null roleType throws NullPointerException here instead
    // of reaching the else branch.
    if (roleType.equals("HOSTMONITOR")) {
      return "HostMonitorMetricsCollection";
    } else if (roleType.equals("SERVICEMONITOR")) {
      return "ServiceMonitorMetricsCollection";
    } else {
      // Any other role type aborts the command with an unchecked exception.
      throw new RuntimeException("Invalid role type " + roleType + " specified for metrics collection command.");
    }
  }

  @Override
  protected String getProgram() {
    return "support/collect_metrics.sh";
  }

  @Override
  protected ImmutableList<String> getArguments(CmdWorkCtx ctx, DbRole role) {
    Preconditions.checkNotNull(ctx);
    Preconditions.checkNotNull(role);
    // The script gets exactly one argument, the storage directory given to of.
    return ImmutableList.of(storageDir);
  }

  @Override
  protected byte[] getConfigurationData(CmdWorkCtx ctx, DbRole role) {
    // The cast throws ClassCastException if the role's handler is not an
    // AbstractDaemonRoleHandler.
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler) ctx.getServiceDataProvider()
            .getServiceHandlerRegistry()
            .getRoleHandler(role);
    // The prepared map goes straight into generateConfiguration for the same role, and the
    // resulting bytes are returned as the configuration data.
    Map<String, Object> configData = rh.prepareConfiguration(role);
    return rh.generateConfiguration(role, configData);
  }

  @Override
  protected Map<String, String> getEnvironment(CmdWorkCtx ctx, DbRole role) {
    AbstractDaemonRoleHandler rh =
        (AbstractDaemonRoleHandler) ctx.getServiceDataProvider()
            .getServiceHandlerRegistry()
            .getRoleHandler(role);
    String heapDumpDir = rh.getHeapDumpDir(role);
    // Without a heap dump directory there is no HEAP_DUMP_DIR value to export, so the command
    // stops here.
    if (heapDumpDir == null) {
      throw new RuntimeException("Could not determine role heap dump directory.");
    }

    Map<String, String> env = Maps.newHashMap();
    env.put("HEAP_DUMP_DIR", heapDumpDir);

    // Kerberos variables go into the same map after HEAP_DUMP_DIR has been set.
    HadoopCommonHelpers.addKerberosEnvironments(rh, role, env);
    return env;
  }

  /**
   * role.getService() must be non-null because its service type is read. storageDir is stored
   * without any check.
   */
  public static MetricsChartCollectionCmdWork of(DbRole role, String storageDir) {
    return new MetricsChartCollectionCmdWork(role.getId(),
        role.getRoleType(),
        role.getService().getServiceType(),
        role.getName(),
        storageDir
    );
  }
}
