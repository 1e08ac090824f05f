/*
 * Describes the work that refreshes one DataNode role by running the hdfs/hdfs.sh script. The
 * script arguments are the "refresh-datanode" action, a host:port target, and the property names
 * of the reconfigurable parameters for the service's version. Instances come from of(), which
 * validates the role, or from JSON through the roleId property. Before the process is created,
 * Kerberos environment entries are added to the process environment on top of the base setup. No
 * special files are shipped with the process.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWork;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class DataNodeRefreshCmdWork
    extends AbstractRefreshCmdWork<DataNodeRoleHandler> {

  /**
   * The order of this list fixes the order in which the property names follow the target argument.
   */
  private static final List<ParamSpec<?>> RECONFIGURABLE_PROPS = ImmutableList.of(
      HdfsParams.DFS_DATA_DIR_LIST,
      HdfsParams.BALANCER_MAX_CONCURRENT_MOVES);

  @VisibleForTesting
  static final String PROC_NAME = "hdfs-DATANODE-refresh";

  private DataNodeRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  protected String getProgram() {
    return "hdfs/hdfs.sh";
  }

  @Override
  protected List<String> getArguments(DataNodeRoleHandler rh, DbRole role) {
    // The target is the role's host name and IPC port joined by a colon. For example, host node1
    // with IPC port 9867 gives "node1:9867".
    ImmutableList.Builder<String> builder = ImmutableList.<String>builder()
        .add("refresh-datanode")
        .add(String.format("%s:%d", role.getHost().getName(), rh.getIpcPort(role)));
    for (ParamSpec<?> ps : RECONFIGURABLE_PROPS) {
      // Property names are resolved for the service's version. A null name is left out, so for
      // some versions the argument list can have fewer entries than RECONFIGURABLE_PROPS.
      String propertyName = ps.getPropertyName(rh.getServiceHandler().getVersion());
      if (propertyName != null) {
        builder.add(propertyName);
      }
    }
    return builder.build();
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(
      ScmParamTrackerStore scmParamTrackerStore, DbRole role,
      DataNodeRoleHandler rh, Map<String, Object> confData) {
    // The refresh process gets an empty special-file list.
    return ImmutableList.of();
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx,
      DbProcess proc,
      DbRole role) {
    // The base setup runs first, and the Kerberos entries are then added to the environment it
    // leaves behind.
    super.beforeProcessCreation(ctx, proc, role);
    RoleHandler rh = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry()
        .getRoleHandler(role);
    // This writes directly into the process's environment map, so the entries become part of the
    // process about to be created.
    HadoopCommonHelpers.addKerberosEnvironments(rh, role, proc.getEnvironment());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.hdfs.dataNodeRefresh.help");
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  public static DataNodeRefreshCmdWork of(DbRole dn) {
    // A null role or a null id fails with NullPointerException. A role type other than DATANODE
    // fails with IllegalArgumentException, so refresh work can only be built for DataNodes.
    Preconditions.checkNotNull(dn);
    Preconditions.checkNotNull(dn.getId());
    Preconditions.checkArgument(HdfsServiceHandler.RoleNames.DATANODE.name().equals(dn.getRoleType()));
    return new DataNodeRefreshCmdWork(dn.getId());
  }
}
