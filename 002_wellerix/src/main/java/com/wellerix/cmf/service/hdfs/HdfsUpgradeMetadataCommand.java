/*
 * Builds a sequential plan that brings a stopped HDFS service up with its NameNodes started using
 * the MetaDataUpgrade argument. constructWork fails early when there are no NameNodes. It then
 * starts any JournalNodes, starts either the single NameNode or the active NameNode of each
 * nameservice, and for HA nameservices also bootstraps and starts the standby and any failover
 * controllers. It then starts the whole service and finally waits in parallel, first for RPC on
 * every NameNode and then for safemode. Steps run in the order they are added. The command is
 * exclusive and is offered only while the service is stopped.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Command to upgrade the HDFS metadata.
 */
public class HdfsUpgradeMetadataCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "UpgradeHDFSMetadata";

  private final HdfsServiceHandler sh;

  public HdfsUpgradeMetadataCommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException {
    Preconditions.checkNotNull(service);

    // Two connectors are used: the DfsConnector decides between the single-NameNode and
    // HA/federation paths, and the HdfsConnector supplies the NameNode set used for the final
    // waits.
    DfsConnector dfsConnector = sh.createConnector(DfsConnector.TYPE, service);
    HdfsConnector hdfsConnector = sh.createConnector(HdfsConnector.TYPE, service);
    Set<DbRole> nns = hdfsConnector.getNameNodes();
    // With no NameNodes there is nothing to start with MetaDataUpgrade, so plan creation fails
    // instead of producing a plan.
    if (nns.isEmpty()) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.noNN"));
    }

    // The builder keeps insertion order, and SeqCmdWork runs steps in that order. Reordering would
    // break dependencies such as JournalNodes before NameNodes and the active NameNode before the
    // standby bootstrap.
    ImmutableList.Builder<CmdStep> state = ImmutableList.builder();
    // 1. Start Journal nodes
    Set<DbRole> jns = service.getRolesWithType(HdfsServiceHandler.RoleNames.JOURNALNODE.name());
    // JournalNodes are started together in one scatter step; the step is skipped when the service
    // has none.
    if (!jns.isEmpty()) {
      // Start the journal nodes first since writing the edits log requires
      // them.
      state.add(
          CmdStep.of(
              makeScatterWork(jns, "Start", BasicCmdArgs.of()),
              MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.desc.startJN")));
    }

    // 2. Start active namenode with a special metadataUpgrade switch.
    if (!dfsConnector.isHAOrFederation()) {
      // Without HA or federation there is a single NameNode to start.
        DbRole nn = Iterables.getOnlyElement(nns);
        // getOnlyElement above throws if the set holds more than one NameNode, so this path relies
        // on a non-HA, non-federated service having exactly one.
        state.add(CmdStep.of(
            ExecRoleCmdWork.of(nn,
                               "Start",
                               BasicCmdArgs.of("MetaDataUpgrade")),
            MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.desc.startNN")));
    } else {
      // Start the ANN of every nameservice.
      for (NameserviceInfo nsInfo : sh.getNameserviceInfos(service)) {
        // The nameservice name is used only as a message argument for this nameservice's steps.
        String ns = nsInfo.getName();
        state.add(
            CmdStep.of(
                ExecRoleCmdWork.of(nsInfo.getAnn(),
                                   "Start",
                                   BasicCmdArgs.of("MetaDataUpgrade")),
                MessageWithArgs.of(
                    "message.command.service.hdfs.upgradeMetadata.desc.startAnn", ns)));

        // A non-HA nameservice in a federation gets only the active start; everything below in the
        // loop body applies only to HA nameservices.
        if (!nsInfo.isHAEnabled()) {
          continue;
        }

        // [1] rpc wait on the ann.
        // [2] bootstrap sbn
        // [3] start sbn
        // [4] start failover controllers on standby and active namenodes
        state.add(
            CmdStep.of(
                ExecRoleCmdWork.of(nsInfo.getAnn(), "NamenodeRpcWait", BasicCmdArgs.of()),
                MessageWithArgs.of(
                    "message.command.service.hdfs.upgradeMetadata.desc.waitForAnnStart",
                    nsInfo.getAnn().getDisplayName())));
        // This runs after the RPC wait on the active NameNode, so the forced bootstrap of the
        // standby runs only once the active answers RPC.
        state.add(
            CmdStep.of(
                ExecRoleCmdWork.of(nsInfo.getSbn(),
                                   "BootstrapStandbyNameNode",
                                   BasicCmdArgs.of("force")),
                MessageWithArgs.of(
                    "message.command.service.hdfs.upgradeMetadata.desc.bootstrapSbn", ns)));
        // The standby is started only after its bootstrap step.
        state.add(
            CmdStep.of(
                ExecRoleCmdWork.of(nsInfo.getSbn(), "Start", BasicCmdArgs.of()),
                MessageWithArgs.of(
                    "message.command.service.hdfs.upgradeMetadata.desc.startSbn", ns)));

        // Failover controller starts are optional and are skipped when the nameservice info
        // returns null for them.
        if (nsInfo.getAnnfc() != null) {
          state.add(
              CmdStep.of(
                  ExecRoleCmdWork.of(nsInfo.getAnnfc(), "Start", BasicCmdArgs.of()),
                  MessageWithArgs.of(
                      "message.command.service.hdfs.upgradeMetadata.desc.startAnnFc", ns)));
        }

        if (nsInfo.getSbnfc() != null) {
          state.add(
              CmdStep.of(
                  ExecRoleCmdWork.of(nsInfo.getSbnfc(), "Start", BasicCmdArgs.of()),
                  MessageWithArgs.of(
                      "message.command.service.hdfs.upgradeMetadata.desc.startSbnFc", ns)));
        }
      }
    }

    // 3. Start the service, which brings up the datanodes.
    state.add(
        CmdStep.of(
            ExecSvcCmdWork.of(service, "Start", SvcCmdArgs.of()),
            MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.desc.startDNs")));

    // 4. Wait for rpc availability of all namenodes, then for safemode.
    state.add(
        CmdStep.of(
            makeScatterWork(nns, "NamenodeRpcWait", BasicCmdArgs.of()),
            MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.desc.nnRPCWait")));
    // Runs after the RPC wait step, using the wait operation's command name from
    // NameNodeSafemodeCommand.
    state.add(
        CmdStep.of(
            makeScatterWork(nns, NameNodeSafemodeCommand.Operation.WAIT.getCommandName(), BasicCmdArgs.of()),
            MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.desc.safemodeWait")));

    return SeqCmdWork.of(state.build());
  }

  /**
   * Builds one ExecRoleCmdWork per role, all with the same command name and arguments, and runs
   * them in parallel. It is also used for JournalNodes, despite the parameter name.
   */
  private ScatterCmdWork makeScatterWork(
      Set<DbRole> nns, String commandName, CmdArgs args) {
    List<CmdWork> works = Lists.newArrayList();
    for (DbRole nn : nns) {
      works.add(ExecRoleCmdWork.of(nn, commandName, args));
    }

    return ScatterCmdWork.of(works);
  }

  @Override
  public boolean isAvailable(DbService service) {
    // The plan consists of start steps, so the command is offered only while the computed service
    // state is STOPPED.
    return sh.computeServiceState(service) == ServiceState.STOPPED;
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return false;
  }

  @Override
  protected boolean isExclusive() {
    return true;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    // Only service-scope configuration is validated before this command runs.
    return ImmutableSet.of(Enums.ConfigScope.SERVICE);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_UPGRADE_METADATA;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target, SvcCmdArgs arg) {
    // The user must confirm with this message before the command runs.
    return ConfirmCommandInfo.create(
        I18n.t("message.command.service.hdfs.upgradeMetadata.confirm"));
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of("message.command.service.hdfs.upgradeMetadata.notAvailable");
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_METADATA_UPGRADE;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.upgradeMetadata";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }
}
