/*
 * Starts a ZooKeeper service's SERVER roles in one or two steps, so that a quorum is formed by
 * roles that have started before, and refuses when running roles carry stale configuration.
 * executeImpl collects the SERVER roles and asks getSteps for a plan. An empty plan fails the
 * command with the data-loss message; otherwise the plan runs through a SeqFlowCmd, which update
 * and abort later drive for the same command. getSteps combines the staleness, ever-started and
 * running-count helpers, and getStartSteps turns each chosen role set into one scatter step of
 * role start commands.
 */
package com.wellerix.cmf.service.zookeeper;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ProcessDiffer;
import com.wellerix.cmf.service.config.components.ProcessStalenessDetector;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Command for starting a ZooKeeper service while preserving its datastore.
 * If the already running roles do not form a quorum, a quorum is first
 * brought up from previously started roles (topped up with new roles if
 * needed), and the remaining roles are started in a second step. The command
 * fails if starting the roles risks losing data.
 */
public class ZkStartPreservingDatastoreCommand extends AbstractServiceCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "ZkStartPreservingDatastore";
  
  /**
   * Supplies the service type checked in executeImpl and the server role handler that
   * hasStaleRunningRoles uses to rebuild processes.
   */
  private final ZooKeeperServiceHandler sh;
  /**
   * Availability, applicability and validation scopes are delegated to this generic bring-up
   * command.
   */
  private final AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp;

  /**
   * Keys to i18n messages.
   */
  public static enum I18nKeys implements I18nKey {
    NAME("message.command.service.zk.zkStartPreservingDatastore.name", 0),
    HELP("message.command.service.zk.zkStartPreservingDatastore.help", 0),
    /**
     * Every key takes zero arguments; this one is shown whenever getSteps returns no steps.
     */
    FAIL_DATA_LOSS(
        "message.command.service.zk.zkStartPreservingDatastore.startFailDataLoss", 0);

    private String key;
    private int argc;
    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  public ZkStartPreservingDatastoreCommand(ZooKeeperServiceHandler sh, ServiceDataProvider sdp,
      AbstractBringUpBringDownCommands.GenericBringUpServiceCommand bringUp) {
    super(sdp);
    this.sh = sh;
    this.bringUp = bringUp;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles, SvcCmdArgs arg) {
    Preconditions.checkNotNull(service);
    // Throws IllegalArgumentException when called for a service of another type.
    Preconditions.checkArgument(service.getServiceType().equals(sh.getServiceType()));
    // May be null, in which case getStartSteps uses plain BasicCmdArgs instead of BringUpCmdArgs.
    Integer startTimeoutSeconds = BringUpCmdArgs.getStartTimeoutSeconds(arg);
    List<CmdStep> steps = getSteps(sdp.getServiceHandlerRegistry(),
        service.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name()), roles, startTimeoutSeconds);
    // An empty plan comes from the refusals in getSteps, and also from getStartSteps when it
    // skipped every role; both report the same data-loss message.
    if (steps.isEmpty()) {
      cmd.fail(I18n.t(I18nKeys.FAIL_DATA_LOSS.getKey()));
      return;
    }
    
    // The list order (quorum roles first, remaining roles second) is what the sequence receives.
    SeqCmdWork seq = SeqCmdWork.of(steps);
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  /**
   * Uses the START purpose and honours the state of the roles to start.
   */
  List<CmdStep> getSteps(ServiceHandlerRegistry shr, Set<DbRole> serviceRoles, Set<DbRole> rolesToStart) {
    return getSteps(shr, serviceRoles, rolesToStart, false, null, getPurpose());
  }
  
  List<CmdStep> getSteps(ServiceHandlerRegistry shr, Set<DbRole> serviceRoles, Set<DbRole> rolesToStart,
                                Integer startTimeoutSeconds) {
    return getSteps(shr, serviceRoles, rolesToStart, false, startTimeoutSeconds, getPurpose());
  }
  
  /**
   * Builds the start plan: returns an empty list when starting would risk data loss, one step when
   * a quorum already exists or the whole ensemble is new, and otherwise a quorum step followed by
   * a step for the remaining roles.
   */
  List<CmdStep> getSteps(ServiceHandlerRegistry shr, Set<DbRole> serviceRoles, Set<DbRole> rolesToStart,
                                 boolean ignoreStateOfRolesToStart, Integer startTimeoutSeconds,
                                 CommandPurpose purpose) {
    // Sets.difference returns a live view of service roles that were not selected, not a copy.
    Set<DbRole> nonSelectedRoles = Sets.difference(serviceRoles, rolesToStart);
    // Refuses if an unselected running role is stale while some service role has never started,
    // or, unless ignoring selected-role state, if any selected running role is stale.
    if ((hasStaleRunningRoles(nonSelectedRoles) && !haveAllEverStarted(serviceRoles)) ||
        (!ignoreStateOfRolesToStart && hasStaleRunningRoles(rolesToStart))) {
      // Even if we start the specified roles, we risk data loss.
      return ImmutableList.of();
    }
    
    // Ensure quorum.
    int numRolesForQuorum = (serviceRoles.size()) / 2 + 1;
    // Quorum is a strict majority of all server roles, e.g. 5 roles give 5/2+1 = 3 and 4 roles
    // also give 3; only configured-RUNNING unselected roles count here.
    int numRunningNonSelectedRoles = getNumRunningRoles(nonSelectedRoles);
    // With the limit set to the service size, this counts every never-started role in the
    // selection.
    int numNewRolesToStart = getNewRolesToStart(rolesToStart, serviceRoles.size()).size();
    // Equality with the service size means every server role is selected and none has ever
    // started, i.e. a brand-new ensemble that can start at once.
    if (numRunningNonSelectedRoles >= numRolesForQuorum || numNewRolesToStart == serviceRoles.size()) {
      return getStartSteps(shr, rolesToStart, ignoreStateOfRolesToStart, startTimeoutSeconds, purpose);
    } else {
      // Need to gradually bring up a quorum.

      // Pick existing roles from rolesToStart to make up quorum if needed.
      Set<DbRole> existingRolesToStart = getExistingRolesToStart(rolesToStart);
      // With nothing running outside the selection and no previously started role inside it, a
      // quorum could only consist of new roles, which could lose data, so no plan is returned.
      if (numRunningNonSelectedRoles <= 0 && existingRolesToStart.size() <= 0) {
        // No other role is running and none of the roles to start has ever
        // been started, so a quorum would be formed only by new roles.
        return ImmutableList.of();
      }
      Set<DbRole> quorumRoles;
      // Example: 5 roles, quorum 3, 1 unselected role running, 1 selected role started before; 1+1
      // < 3, so 3-1-1 = 1 new role joins the quorum step.
      if (existingRolesToStart.size() + numRunningNonSelectedRoles < numRolesForQuorum) {
        // Ensure quorum with start of existing roles plus enough new roles.

        quorumRoles = Sets.newHashSet(existingRolesToStart);
        int numNewRoles = numRolesForQuorum - existingRolesToStart.size() - numRunningNonSelectedRoles;
        // Holds by the condition above, since the sum is below the quorum size.
        Preconditions.checkArgument(numNewRoles > 0);
        // Picks new roles in set iteration order; if fewer exist than requested, the quorum set is
        // smaller than numRoles implies.
        quorumRoles.addAll(getNewRolesToStart(rolesToStart, numNewRoles));
      } else {
        // Ensure quorum with start of all specified roles.
        quorumRoles = rolesToStart;
      }

      // quorumRoles is always a subset of rolesToStart, so the remainder below is never negative.
      Preconditions.checkArgument(quorumRoles.size() <= rolesToStart.size());
      List<CmdStep> steps = getStartSteps(shr, quorumRoles, ignoreStateOfRolesToStart, startTimeoutSeconds, purpose);
      // Only reached when new roles were left out of the quorum; when every selected role is in
      // the quorum set, a single step suffices.
      if (quorumRoles.size() < rolesToStart.size()) {
        // Have a second step to start the rest of the roles.
        steps.addAll(getStartSteps(shr, Sets.difference(rolesToStart, quorumRoles),
            ignoreStateOfRolesToStart, startTimeoutSeconds, purpose));
      }
      return steps;
    }
  }
  
  /**
   * Roles whose handler reports an availability problem (non-null) are skipped unless state is
   * ignored; the others start together in one scatter step.
   */
  private static List<CmdStep> getStartSteps(ServiceHandlerRegistry shr, Set<DbRole> rolesToStart,
                                   boolean ignoreStateOfRolesToStart, Integer startTimeoutSeconds,
                                   CommandPurpose purpose) {
    List<CmdWork> startWorks = Lists.newArrayList();
    for (DbRole role : rolesToStart) {
      // Each role's handler decides which command name serves the requested purpose.
      RoleCommandHandler<?> rch = shr.getRoleHandler(role).getRoleCommand(purpose);
      Preconditions.checkNotNull(rch);
      if (rch.checkAvailability(role) != null && !ignoreStateOfRolesToStart) {
        continue;
      }
      CmdArgs args = BasicCmdArgs.of();
      if (startTimeoutSeconds != null) {
        args = BringUpCmdArgs.of(startTimeoutSeconds);
      }
      String cmdName = rch.getName();
      startWorks.add(ExecRoleCmdWork.of(role, cmdName, args));
    }
    
    // A new mutable list is returned because getSteps appends the second step to it with addAll.
    return startWorks.isEmpty() ? Lists.<CmdStep>newArrayList() :
        Lists.<CmdStep>newArrayList(CmdStep.of(ScatterCmdWork.of(startWorks)));
  }
  
  /**
   * Only roles configured RUNNING are checked; any non-fresh stored status or any differing
   * process reports staleness.
   */
  private boolean hasStaleRunningRoles(Set<DbRole> serviceRoles) {
    ZkServerRoleHandler rh = sh.getZkServerRoleHandler();
    for (DbRole role : serviceRoles) {
      if (RoleState.RUNNING != role.getConfiguredStatusEnum()) {
        continue;
      }
      if (ConfigStalenessStatus.FRESH != role.getConfigStalenessStatus()) {
        return true;
      }
      // The stored staleness status may be fresh while the running process
      // still differs from a newly generated one, so detect staleness directly.
      DbProcess oldProcess = role.getFirstDaemonProcess();
      // A running role must have a daemon process; otherwise this throws NullPointerException.
      Preconditions.checkNotNull(oldProcess);
      // Builds the process the role would get now, so each differ compares it with the one
      // currently recorded.
      DbProcess newProcess = rh.makeProcess(role, ImmutableList.of());
      for (ProcessDiffer pd : ProcessStalenessDetector.PROCESS_DIFFERS) {
        if (ConfigStalenessStatus.FRESH != pd.isStale(rh, role, oldProcess, newProcess)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true for an empty set.
   */
  private static boolean haveAllEverStarted(Set<DbRole> serviceRoles) {
    for (DbRole role : serviceRoles) {
      if (!role.getHasEverStarted()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Counts configured status, not observed process state.
   */
  private static int getNumRunningRoles(Set<DbRole> serviceRoles) {
    int count = 0;
    for (DbRole role : serviceRoles) {
      if (RoleState.RUNNING == role.getConfiguredStatusEnum()) {
        count += 1;
      }
    }
    return count;
  }

  /**
   * Returns an immutable set of selected roles that have started at least once.
   */
  private static Set<DbRole> getExistingRolesToStart(Set<DbRole> rolesToStart) {
    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();
    for (DbRole role : rolesToStart) {
      if (role.getHasEverStarted()) {
        b.add(role);
      }
    }
    return b.build();
  }
  
  /**
   * Returns at most numRoles never-started roles; a numRoles of zero or less yields an empty set.
   */
  private static Set<DbRole> getNewRolesToStart(Set<DbRole> rolesToStart, int numRoles) {
    Set<DbRole> roles = Sets.newHashSet();
    for (DbRole role : rolesToStart) {
      if (roles.size() >= numRoles) {
        break;
      }
      if (!role.getHasEverStarted()) {
        roles.add(role);
      }
    }
    ImmutableSet.Builder<DbRole> b = ImmutableSet.builder();
    b.addAll(roles);
    return b.build();
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Advances the sequential flow stored on the command.
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Aborts the sequential flow using the current entity manager.
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public boolean isAvailable(DbService service) {
    return bringUp.isAvailable(service);
  }

  @Override
  public boolean isApplicableToAllRoleInstances() {
    return bringUp.isApplicableToAllRoleInstances();
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return bringUp.getValidationScopes();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    // Reports the service-started event code, the same as a plain start.
    return CommandEventCode.EV_SERVICE_STARTED;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.START;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.getKey());
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.getKey());
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }
  
  @Override
  public String getAuthority() {
    // Requires the power-operations authority.
    return "AUTH_POWER_OPS";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries by the generic simpleRetry of the base class.
    return simpleRetry(cmd, dryRun);
  }
}
