/*
 * Builds and runs a ZooKeeper restart as one sequential flow: first a parallel stop of the
 * selected roles that are configured as running, then the start steps that
 * ZkStartPreservingDatastoreCommand.getSteps computes from the service's SERVER roles. executeImpl
 * checks that the service matches the handler's type and version, assembles the steps, and returns
 * a failed command when no start steps can be computed. Later progress and aborts go through
 * SeqFlowCmd on the stored command. Availability, confirmation, role-instance applicability and
 * validation are delegated to the injected generic restart command.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Command to restart preserving datastore.
 */
public class ZkRestartPreservingDatastoreCommand extends AbstractServiceCommand<SvcCmdArgs> {

  /**
   * Used by getName, so it names both the DbCommand that is created and any failed command.
   */
  public static final String COMMAND_NAME = "ZkRestartPreservingDatastore";
  private final ZooKeeperServiceHandler sh;
  private final AbstractRestartCommands.GenericRestartServiceCommand restart;

  /**
   * Each key is built with argc fixed at 0, so neither message takes format arguments.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.zk.zkRestartPreservingDatastore.name"),
    HELP("message.command.service.zk.zkRestartPreservingDatastore.help");

    private String key;
    private int argc;

    I18nKeys(String key) {
      this.key = key;
      this.argc = 0;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public ZkRestartPreservingDatastoreCommand(ZooKeeperServiceHandler sh,
      ServiceDataProvider sdp, AbstractRestartCommands.GenericRestartServiceCommand restart) {
    super(sdp);
    this.sh = sh;
    this.restart = restart;
  }

  @Override
  protected DbCommand executeImpl(DbService service, Set<DbRole> roles,
      @SuppressWarnings("unused") SvcCmdArgs arg) {
    Preconditions.checkNotNull(service);
    // Versions are compared with Objects.equal, so two null versions match; a type or version
    // mismatch throws IllegalArgumentException.
    Preconditions.checkArgument(
        service.getServiceType().equals(sh.getServiceType())
            && Objects.equal(service.getServiceVersion(),
                sh.getServiceVersion()));

    List<CmdStep> steps =  getSteps(sdp.getServiceHandlerRegistry(), service, roles);
    // An empty list means the start steps could not be computed, so nothing is stopped, no flow
    // runs, and the failure reuses the start command's data-loss message.
    if (steps.isEmpty()) {
      return CommandUtils.createFailedCommand(getName(), service,
          I18n.t("message.command.service.zk.zkStartPreservingDatastore.startFailDataLoss"));
    }
    SeqCmdWork seq = SeqCmdWork.of(steps);
    DbCommand cmd = new DbCommand(service, getName());
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    // The flow is started before cmd is returned; later progress on the same command is driven
    // through update.
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
    return cmd;
  }

  @VisibleForTesting
  static List<CmdStep> getSteps(final ServiceHandlerRegistry shr,
      DbService service, Set<DbRole> roles) {
    // The stop steps come first, so running roles are stopped before any start step runs; the list
    // is a mutable ArrayList because the start steps are appended to it.
    List<CmdStep> steps = getStopSteps(roles);
    List<CmdStep> startSteps = ZkStartPreservingDatastoreCommand.getSteps(shr,
        service.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name()),
        roles, true);
    // If no start steps could be computed then return an empty list
    if (startSteps != null && startSteps.isEmpty()) {
      // The result is empty even when there are stop steps, so no role is stopped if it cannot be
      // started again.
      return ImmutableList.of();
    }
    // Append the start steps after the stop steps
    steps.addAll(startSteps);
    return steps;
  }

  /* Stop all running roles */
  private static List<CmdStep> getStopSteps(Set<DbRole> rolesToStart) {
    List<CmdWork> stopWorks = Lists.newArrayList();
    for (DbRole role : rolesToStart) {
      // Only configured-RUNNING roles get a Stop; for example, three selected roles with two
      // running give one step holding two Stop works.
      if (RoleState.RUNNING == role.getConfiguredStatusEnum()) {
        stopWorks.add(ExecRoleCmdWork.of(role, "Stop",
            BasicCmdArgs.of()));
      }
    }
    // All stops share one ScatterCmdWork step; with no running role the list stays empty rather
    // than holding an empty scatter.
    List<CmdStep> steps = stopWorks.isEmpty() ? Lists.<CmdStep> newArrayList(): Lists.newArrayList(CmdStep
        .of(ScatterCmdWork.of(stopWorks)));
    return steps;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Unlike update, abort has no entity manager passed in and uses the current one.
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public boolean isAvailable(DbService service) {
    // This and the next three methods answer exactly as the injected generic restart command does.
    return restart.isAvailable(service);
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService service,
      SvcCmdArgs arg) {
    return restart.getConfirmCommandInfo(service, arg);
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return restart.isApplicableToAllRoleInstances();
  }

  @Override
  public boolean isValidationNeeded() {
    return restart.isValidationNeeded();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_RESTARTED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RESTART;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.service.zk.zkRestartPreservingDatastore.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.zk.zkRestartPreservingDatastore.help");
  }

  @Override
  public boolean changesRoleState() {
    // Reports true because the flow stops and starts roles.
    return true;
  }
}
