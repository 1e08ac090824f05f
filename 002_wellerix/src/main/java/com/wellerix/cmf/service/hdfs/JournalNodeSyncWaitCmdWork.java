package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Command work implementation for checking if a JournalNode has finished
 * syncing to the other JournalNodes, to be used when bootstrapping NN HA
 * with a QuorumJournalManager.
 *
 */
public class JournalNodeSyncWaitCmdWork extends OneOffRoleProcCmdWork {
  /**
   * The process name must stay stable, because the process that is started is matched on it.
   */
  static final String PROC_NAME = "hdfs-NAMENODE-jnSyncWait";

  /**
   * The constructor is private; instances come from of(), which first checks that the role is a
   * NameNode. The JSON annotation lets the saved work be rebuilt from its role id.
   */
  private JournalNodeSyncWaitCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.hdfs.journalNodeSyncWait.desc");
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    // Polling does not change the NameNode, so the role is reported as RUNNING once the process
    // ends.
    return RoleState.RUNNING;
  }

  private NameNodeRoleHandler getNameNodeRoleHandler(CmdWorkCtx ctx, DbRole nn) {
    RoleHandler rh =
      ctx.getServiceDataProvider().getServiceHandlerRegistry().getRoleHandler(nn);
    // Fails fast if the registry returns any handler other than a NameNode handler, before the
    // cast below.
    Preconditions.checkState(rh instanceof NameNodeRoleHandler);
    return (NameNodeRoleHandler)rh;
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    // Already checked that the role is a NameNode in the of() method.
    NameNodeRoleHandler nnRH = getNameNodeRoleHandler(ctx, role);

    // Verify that the service has an hdfs dependency
    ServiceHandler hdfsSH = nnRH.getServiceHandler();
    // The service must be able to create an HDFS connector for this role, or the nameservice
    // lookup below cannot run.
    Preconditions.checkState(hdfsSH.supportsConnectorType(HdfsConnector.TYPE,
          ConnectorContext.of(role)));
    HdfsConnector hdfs = hdfsSH.createConnector(
      HdfsConnector.TYPE, role.getService());

    // Verify that the configured nameservice uses a Quorum Journal Manager
    String nnNameservice = nnRH.getNameservice(role);
    // Only the nameservice that matches this NameNode is checked. If none matches, the loop finds
    // nothing and no check is made.
    for (NameserviceInfo nsInfo : hdfs.getNameserviceInfos()) {
      if (nsInfo.getName().equals(nnNameservice)) {
        Preconditions.checkArgument(nsInfo.usesQuorumJournal());
        break;
      }
    }

    nnRH.prepareProcessForPollingNamenode(role, proc, getArguments(role, nnRH));
  }

  @VisibleForTesting
  static List<String> getArguments(DbRole nn, NameNodeRoleHandler nnRH) {
    // Prepare the URL to query for seeing when the JournalNodes have all
    // synced (to either this or another NN).
    String baseUrl = HandlerUtil.formatDaemonWebUIBaseUrl(nn, nnRH);
    // A NameNode with no web UI URL cannot be polled, so a null URL fails here.
    Preconditions.checkNotNull(baseUrl);
    String jmxUrl = String.format("%sjmx?qry=Hadoop:service=NameNode,name=*", baseUrl);
    // The number of JournalNode roles in the service is passed along as the count that must report
    // being synced.
    int jnRoles = nn.getService().getRoleInstanceCountOfRoleType(
        HdfsServiceHandler.RoleNames.JOURNALNODE.name());
    return ImmutableList.of(
        "jnSyncWait", jmxUrl, Integer.toString(jnRoles));
  }

  /**
   * Create a JournalNodeSyncWaitCmdWork object for a given NN role.
   *
   * @param nn A NameNode role.
   * @return A command work that represents the task of polling a NameNode
   *         to check if its outstanding JournalNode edit log syncs are complete
   */
  public static JournalNodeSyncWaitCmdWork of(DbRole nn) {
    Preconditions.checkNotNull(nn);
    // The work is saved by role id, so an entity that has not been persisted yet (null id) is
    // rejected.
    Preconditions.checkNotNull(nn.getId());
    Preconditions.checkArgument(
        HdfsServiceHandler.RoleNames.NAMENODE.name().equals(nn.getRoleType()));
    return new JournalNodeSyncWaitCmdWork(nn.getId());
  }
}
