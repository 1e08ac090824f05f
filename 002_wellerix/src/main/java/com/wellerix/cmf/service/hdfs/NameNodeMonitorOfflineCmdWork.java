/*
 * Work item that runs hdfs/hdfs.sh "monitor-offline" against a NameNode to follow one DataNode
 * while it is taken offline. Instances come from of(), which takes the NameNode role ID and the
 * DataNode role ID; the JsonProperty-annotated constructor lets Jackson rebuild an instance from
 * "roleId" and "slaveId". beforeProcessCreation does three things: it works out how the DataNode
 * is identified (its host name, plus the transceiver port on CDH 6 and later), it builds the
 * NameNode JMX query URL, and it hands the process to the NameNode role handler to finish. Both
 * role-state hooks return null.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameNodeMonitorOfflineCmdWork extends OneOffRoleProcCmdWork {
  private static final Logger LOG = LoggerFactory
      .getLogger(NameNodeMonitorOfflineCmdWork.class);
  private static final String PROCESS_NAME = "hdfs-NAMENODE-monitor-offlining";

  /**
   * Role ID of the DataNode being monitored; DbBaseId marks it as a role ID.
   */
  @DbBaseId(DbBaseId.IdType.ROLE_ID)
  private Long slaveId;

  private NameNodeMonitorOfflineCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("slaveId") Long slaveId) {
    super(roleId);
    this.slaveId = slaveId;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.hdfs.nameNodeMonitorOffline.name");
  }

  @Override
  public String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole nn) {
    proc.setProgram("hdfs/hdfs.sh");

    // Retrieve the DataNode whose offlining operation is monitored.
    DbRole dn = nn.getService().getRoleWithId(slaveId);
    DbHost dnHost = dn.getHost();
    // The DataNode must have a host, or an IllegalArgumentException is thrown before the process
    // is set up.
    Preconditions.checkArgument(dnHost != null);
    String dnHostname = dnHost.getName();

    // From CDH 6 on, the DataNode is identified by host name and transceiver port.
    ServiceHandler sh = ctx.getServiceDataProvider().getServiceHandlerRegistry().get(
        nn.getService());
    // For example, a DataNode on host "dn1" with transceiver port P is passed as "dn1:P" from CDH
    // 6 on, and as plain "dn1" on earlier versions.
    if (sh.getVersion().atLeast(CdhReleases.CDH6_0_0)) {
      Long port;
      try {
        port = HdfsParams.DATANODE_TRANSCEIVER_PORT.extract(dn);
        // A missing port throws NullPointerException. A parse failure is logged and rethrown
        // wrapped in a RuntimeException, so in both cases the work item fails before its arguments
        // are set.
        Preconditions.checkNotNull(port);
      } catch (ParamParseException e) {
        LOG.info("Unexpected exception:" + e.toString());
        throw new RuntimeException(e);
      }
      dnHostname = dnHostname + ":" + String.valueOf(port);
    }

    // Get the endpoint for the JMX servlet.
    NameNodeRoleHandler nnRh = (NameNodeRoleHandler)
        ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(nn);

    // "jmx" is appended directly to the base URL, so the query works only if the base ends in "/",
    // giving ".../jmx?qry=Hadoop:service=NameNode,name=NameNodeInfo".
    String jmxBaseUrl = HandlerUtil.formatDaemonWebUIBaseUrl(nn, nnRh);
    Preconditions.checkNotNull(jmxBaseUrl);
    String jmxUrl = String.format("%sjmx?qry=Hadoop:service=NameNode,name=NameNodeInfo",
        jmxBaseUrl);

    // The role handler completes the process from the NameNode role, using the arguments
    // subcommand, JMX URL and DataNode identifier in that order.
    nnRh.prepareProcessForPollingNamenode(nn, proc, Lists.newArrayList("monitor-offline",
        jmxUrl, dnHostname));
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    // This hook and getRoleStateAfterProcess both return null; neither sets a role state.
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput workOutput, CmdWorkCtx ctx) {
    return null;
  }

  /**
   * Creates a work item that can monitor the offlining operation of a DataNode from a NameNode.
   * The NameNode determines when the operation is complete.
   */
  public static NameNodeMonitorOfflineCmdWork of(Long masterId, Long slaveId) {
    // masterId is the NameNode role ID and becomes the work item's roleId.
    return new NameNodeMonitorOfflineCmdWork(masterId, slaveId);
  }

  /**
   * Returns the DataNode for which this work item is monitoring the offlining operation.
   */
  public Long getSlaveId() {
    return slaveId;
  }
}
