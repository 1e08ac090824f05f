/*
 * Builds and runs a sequential command flow that brings newly added ZooKeeper servers into
 * service. executeImpl turns the given roles into steps through getCommandSteps and runs them with
 * the current entity manager. update and abort hand the stored command back to the same sequential
 * flow, so the flow's progress lives in the DbCommand and not in this object. The display name,
 * help, authority, event code and availability all come from the wrapped service-level init
 * command.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ScatterGatherRolesCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Initializes newly created ZooKeeper servers (run by the ZooKeeper server init listener with
 * the new roles): each server gets a ZkInit with "ignoreExists". On a secure cluster the init
 * waits until the credentials of the new roles have been generated.
 */
public class ZkAutoInitCommand extends AbstractServiceCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "ZkAutoInit";

  /**
   * This is the service-level init command whose descriptive properties and availability this
   * command reuses.
   */
  private final ScatterGatherRolesCommand initSvcCmd;

  public ZkAutoInitCommand(ScatterGatherRolesCommand initSvcCmd, ServiceDataProvider sdp) {
    super(sdp);
    this.initSvcCmd = initSvcCmd;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles,
      SvcCmdArgs args) {
    Preconditions.checkNotNull(service);
    // The service handler is looked up only to decide whether a credentials step is needed.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    SeqFlowCmd.of(cmd, SeqCmdWork.of(getCommandSteps(service, roles, cmfEM, sh)))
        .run(cmfEM, sdp);
  }

  @VisibleForTesting
  static List<CmdStep> getCommandSteps(DbService service, Collection<DbRole> roles,
      CmfEntityManager cmfEM, ServiceHandler sh) {
    List<CmdStep> steps = Lists.newArrayList();
    // The credentials step is added first, so it comes before any server init in the step list.
    // When credentials are not required, only the init step remains.
    if (sh.requiresCredentials(cmfEM, service)) {
      steps.add(CmdStep.of(ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials"))));
    }
    List<CmdWork> initWorks = Lists.newArrayList();
    // Each role gets its own role-level ZkInit that passes IGNORE_EXISTS, so a server whose data
    // directory is already set up does not fail the step. With no roles, the list stays empty.
    for (DbRole role : roles) {
      initWorks.add(ExecRoleCmdWork.of(role, ZkInitCommand.COMMAND_NAME,
          BasicCmdArgs.of(ZkInitCommand.IGNORE_EXISTS)));
    }
    // All per-role inits go into a single scatter step instead of one step each. The returned list
    // therefore holds one or two steps.
    steps.add(CmdStep.of(ScatterCmdWork.of(initWorks)));
    return steps;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    // The sequential flow advances the command entirely from the stored DbCommand.
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public boolean isInternal() {
    // Started by the server itself when servers are added, never from the UI or API.
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return null;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // Availability follows the wrapped init command, so this command is offered exactly where that
    // one is.
    return initSvcCmd.isAvailable(service);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return initSvcCmd.getCommandEventCode();
  }

  @Override
  public String getDisplayName() {
    return initSvcCmd.getDisplayName();
  }

  @Override
  public String getHelp() {
    return initSvcCmd.getHelp();
  }

  @Override
  public String getAuthority() {
    return initSvcCmd.getAuthority();
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retry is delegated to simpleRetry, passing the dryRun flag through.
    return simpleRetry(cmd, dryRun);
  }
}
