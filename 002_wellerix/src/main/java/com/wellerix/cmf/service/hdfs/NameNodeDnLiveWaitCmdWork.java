/*
 * Command work that runs a one-off process on a NameNode to wait until the given DataNodes are
 * reported live there. The static factory of validates the NameNode and DataNode ids and resolves
 * each DataNode to a host name, adding the transceiver port for CDH 6.0.0 and later. It then
 * builds the work from the role id and that list. Before the process is created,
 * beforeProcessCreation builds the arguments (a subcommand, the NameNode's NameNodeInfo JMX URL,
 * the DataNode names) and hands them to the role handler's prepareProcessForPollingNamenode. The
 * role is reported RUNNING afterwards.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that waits for DataNode specified by given hostname is recognized as live in NameNode.
 */
public class NameNodeDnLiveWaitCmdWork extends OneOffRoleProcCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(NameNodeDnLiveWaitCmdWork.class);

  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * Resolves to "message.command.service.hdfs.namenodeDnLiveWait.desc" and takes no message
     * arguments.
     */
    DESCRIPTION("desc");

    private final String key;

    private I18nKeys(String key) {
      this.key = "message.command.service.hdfs.namenodeDnLiveWait." + key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  @VisibleForTesting
  static final String PROC_NAME = "hdfs-NAMENODE-nnDnLiveWait";

  /**
   * Entries are host names, or "host:port" for CDH 6.0.0 and later, in the order of the DataNode
   * ids given to of.
   */
  private final List<String> dnHostnames;

  /**
   * Jackson binds the "roleId" and "dnHostnames" property names here, so renaming them changes the
   * serialized form this work is read back from.
   */
  private NameNodeDnLiveWaitCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("dnHostnames") List<String> dnHostnames) {
    super(roleId);
    this.dnHostnames = dnHostnames;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION);
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process, DbRole nn) {
    // Throws IllegalStateException if the role's handler is not a NameNodeRoleHandler.
    NameNodeRoleHandler rh = getNameNodeRoleHandler(ctx, nn);
    List<String> args = getArguments(rh, nn);
    rh.prepareProcessForPollingNamenode(nn, process, args);
  }

  @VisibleForTesting
  List<String> getArguments(NameNodeRoleHandler rh, DbRole nn) {
    String jmxBaseUrl = HandlerUtil.formatDaemonWebUIBaseUrl(nn, rh);
    Preconditions.checkNotNull(jmxBaseUrl);
    String jmxUrl = String.format("%sjmx?qry=Hadoop:service=NameNode,name=NameNodeInfo", jmxBaseUrl);
    ImmutableList.Builder<String> argsBuilder = ImmutableList.builder();
    argsBuilder.add("nnDnLiveWait");
    argsBuilder.add(jmxUrl);
    // Two DataNodes give four arguments: "nnDnLiveWait", the JMX URL, then each DataNode name.
    argsBuilder.addAll(dnHostnames);
    return argsBuilder.build();
  }

  private NameNodeRoleHandler getNameNodeRoleHandler(CmdWorkCtx ctx,
      DbRole nn) {
    RoleHandler rh =
        ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(nn);
    Preconditions.checkState(rh instanceof NameNodeRoleHandler);
    return (NameNodeRoleHandler) rh;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    // Reports RUNNING whatever the process output, since waiting does not change the NameNode's
    // state.
    return RoleState.RUNNING;
  }

  public static NameNodeDnLiveWaitCmdWork of(
      CmfEntityManager cmfEM, ServiceDataProvider sdp,
      Long nnId, List<Long> dnIds) {
    // Fails fast unless the NameNode id is non-null, resolves to a role and that role is of type
    // NAMENODE, and unless at least one DataNode id is given.
    Preconditions.checkNotNull(nnId);
    DbRole nn = cmfEM.findRole(nnId);
    Preconditions.checkNotNull(nn);
    Preconditions.checkArgument(HdfsServiceHandler.RoleNames.NAMENODE.name().equals(nn
        .getRoleType()));
    Preconditions.checkNotNull(dnIds);
    Preconditions.checkArgument(!dnIds.isEmpty());

    ImmutableList.Builder<String> dnHostnames = ImmutableList.builder();

    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(nn.getService());
    for (Long dnId : dnIds) {
      DbRole dn = cmfEM.findRole(dnId);
      String dnName = dn.getHost().getName();

      // From CDH 6.0.0 on, each name gets the DataNode's transceiver port; host "dn1" with port
      // 9866 becomes "dn1:9866", while earlier versions keep just "dn1".
      if (sh.getVersion().atLeast(CdhReleases.CDH6_0_0)) {
        Long port;
        try {
          port = HdfsParams.DATANODE_TRANSCEIVER_PORT.extract(dn);
          Preconditions.checkNotNull(port);
        } catch (ParamParseException e) {
          // In theory should NOT throw
          LOG.info("Unexpected exception:" + e.toString());
          // A parse failure is logged and rethrown unchecked, so no work object is built.
          throw new RuntimeException(e);
        }
        dnName = dnName + ":" + String.valueOf(port);
      }
      dnHostnames.add(dnName);
    }
    return new NameNodeDnLiveWaitCmdWork(nn.getId(), dnHostnames.build());
  }
}
