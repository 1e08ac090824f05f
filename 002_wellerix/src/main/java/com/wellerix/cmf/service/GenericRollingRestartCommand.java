package com.wellerix.cmf.service;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.FailThreshSeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericRollingRestartCommand extends AbstractServiceCmdWorkCommand
  <RollingRestartCmdArgs> {
  public static final String COMMAND_NAME = "RollingRestart";

  private final ServiceHandler rollingSH;

  public GenericRollingRestartCommand(ServiceHandler sh,  ServiceDataProvider sdp) {
    super(sdp);
    // Rolling restart is only meaningful for handlers that supply a provider; construction fails
    // otherwise.
    Preconditions.checkNotNull(sh.getRollingRestartProvider());
    rollingSH = sh;
  }

  @Override
  public boolean isAvailable(DbService service) {
    Set<DbRole> rolesToCheck = service.getRoles();

    for (DbRole r : rolesToCheck) {
      // Every role must be configured running, stopped or NA; any other configured status, such as
      // one mid-transition, makes the command unavailable.
      Preconditions.checkArgument(r.getService().equals(service));
      switch(r.getConfiguredStatusEnum()) {
        case RUNNING:
        case STOPPED:
        case NA:
          break;
        default:
          return false;
      }
    }

    // A null result from the running-roles check means enough roles are running, ignoring health.
    return rollingSH.hasSufficientRunningRolesIgnoreHealth(service) == null &&
      rollingSH.getRollingRestartProvider().isAvailableForRoles(
        service, rolesToCheck);
  }

  @Override
  protected MessageWithArgs getUnavailableMessage() {
    return MessageWithArgs.of(
        "message.command.service.rollingRestart.unavailable");
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.ROLLING_RESTART;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SERVICE_ROLLING_RESTARTED;
  }

  @Override
  public CmdWork constructWork(DbService service, RollingRestartCmdArgs args) {
    Preconditions.checkArgument(service.getServiceType().equals(
      rollingSH.getServiceType()));
    SeqCmdWork seq = constructRollingRestartSteps(rollingSH, service, args);
    // No restartable role after filtering is reported as a no-op rather than an empty command.
    if (seq == null) {
      throw new CmdNoopException(
              MessageWithArgs.of("message.command.service.rollingRestart.skipped"));
    }
    return seq;
  }

  @Override
  public final ProductState.Feature getFeature() {
    return ProductState.Feature.ROLLING_RESTART;
  }

  /**
  * This is used to build a list of steps describing the rolling restart. The steps are:
  * - The provider's commands to run before the slave restarts.
  * - Stop/start of the slave roles in host batches.
  * - The provider's post command.
  * Returns null if there is no role to restart.
  */
  @VisibleForTesting
  public static SeqCmdWork constructRollingRestartSteps(ServiceHandler rollingSH,
      DbService service,  RollingRestartCmdArgs rollingArgs) {
    // Arguments must already be valid; a non-null result from validate() is a rejection message.
    Preconditions.checkArgument(rollingArgs.validate() == null);
    Preconditions.checkNotNull(rollingSH.getRollingRestartProvider());
    RollingRestartProvider rrProvider = rollingSH.getRollingRestartProvider();
    Set<DbRole> targetRoles = rollingArgs.targetRoles;
    Set<String> roleTypesToRunFor = rollingArgs.getRestartRoleTypes();
    boolean targetRolesAbsent = targetRoles == null || targetRoles.isEmpty();
    boolean targetRoleTypesAbsent = roleTypesToRunFor == null ||
      roleTypesToRunFor.isEmpty();
      // restart all roles
    if (targetRolesAbsent) {
      targetRoles = service.getRoles();
    }
    // filter roles for stale config and/or un-upgraded roles
    // if specified
    targetRoles = filterRolesForRollingRestart(targetRoles,
      rollingArgs.getStaleConfigsOnly(), rollingArgs.getUnUpgradedOnly());
    // restart all daemons if roleTypesToRunFor not defined.
    // No easy way to do this without go through the RoleTypes of
    // the roleHandlers...
    if (targetRoleTypesAbsent) {
      roleTypesToRunFor = Sets.newHashSet();
      for (RoleHandler rh: rollingSH.getRoleHandlers()) {
        roleTypesToRunFor.add(rh.getRoleName());
      }
    }
    List<DbRole> nonSlaves = Lists.newArrayList();
    Map<DbHost, DbRole> host2Slave = Maps.newHashMap();
    Set<DbHost> dnHosts = Sets.newHashSet();
    for (DbRole r : targetRoles) {
      String roleType = r.getRoleType();
      // only roles matching the argument should be included
      if (!roleTypesToRunFor.contains(roleType))  {
        continue;
      }
      RoleHandler rh = rollingSH.getRoleHandler(roleType);
      // non-daemon are not restarted as part of rolling restart
      if (!rh.isDaemon()) {
        continue;
      }
      // slave roles are uniqued by hosts and separated from others
      if (rh.getRoleName().equals(rrProvider.getRoleTypeForBatchRestart())) {
        host2Slave.put(r.getHost(), r);
      } else {
        nonSlaves.add(r);
      }
      // DataNode hosts are gathered for every HDFS DataNode, slave or not, so upgrade-domain
      // grouping can use them.
      if (service.getServiceType().equals("HDFS") &&
        roleType.equals(HdfsServiceHandler.RoleNames.DATANODE.name())) {
        dnHosts.add(r.getHost());
      }
    }
    // Null here is what makes the command a no-op in constructWork.
    if (host2Slave.isEmpty() && nonSlaves.isEmpty()) {
      return null;
    }
    // Currently we support upgrade domains for HDFS only
    boolean useUpgradeDomains = false;
    // The upgrade-domain lookup is done only for HDFS; other service types always batch by rack
    // alone.
    if (service.getServiceType().equals("HDFS")) {
      try {
        useUpgradeDomains = HdfsParams.BlockPlacementPolicy.UPGRADE_DOMAINS.
            equals(HdfsParams.BLOCK_PLACEMENT_POLICY.extract(service));
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
    List<CmdStep> allSteps = Lists.newArrayList();
    // Steps the provider needs before the slave restarts.
    List<CmdStep> nonSlaveSteps = rrProvider.getCommandsBeforeSlaveRestarts(
      service, nonSlaves, host2Slave.values(), rollingArgs.getUpgradeRange());
    allSteps.addAll(nonSlaveSteps);
    if (!host2Slave.isEmpty()) {
      // Stop/start slave roles in host batches
      String slaveRoleType = Humanize.humanizeRoleType(Iterables.getFirst(
          host2Slave.values(), null).getRoleType());
      // Passing null hosts disables upgrade-domain grouping.
      List<List<DbHost>> hostBatches = Util.groupHostsInBatchesByUpgradeDomainAndRack(
          host2Slave.keySet(), rollingArgs.getSlaveBatchSize(),
          useUpgradeDomains ? dnHosts : null);
      List<CmdStep> slaveSteps = Lists.newArrayList();
      for (int i = 0; i < hostBatches.size(); i++) {
        Set<DbRole> batch = Sets.newHashSet();
        List<String> batchHostNames = Lists.newArrayList();
        for (DbHost h : hostBatches.get(i)) {
          // Every host in a batch came from the map's key set, so each lookup finds a role.
          batch.add(host2Slave.get(h));
          batchHostNames.add(h.getShortDisplayName());
        }
        List<CmdStep> batchSteps = Lists.newArrayList();
        // Within a batch all stop commands run before any start command, each over the whole batch
        // at once.
        for (ServiceCommandHandler<?> slaveCmd : rrProvider.getSlaveStopCommands(service)) {
          batchSteps.add(CmdStep.of(
              ExecSvcCmdWork.of(service, slaveCmd.getName(), SvcCmdArgs.of(batch))));
        }
        for (ServiceCommandHandler<?> slaveCmd : rrProvider.getSlaveStartCommands(service, null)) {
          batchSteps.add(CmdStep.of(
              ExecSvcCmdWork.of(service, slaveCmd.getName(), SvcCmdArgs.of(batch))));
        }
        // No sleep after the last batch, since nothing follows it. Example: 30 seconds gives a
        // "30000" argument between batches only.
        if (rollingArgs.getSleepSeconds() > 0 && i < hostBatches.size() - 1) {
          Long sleepMillis = rollingArgs.getSleepSeconds() * 1000L;
          batchSteps.add(CmdStep.of(
              ExecSvcCmdWork.of(service, "SleepCommand",
              SvcCmdArgs.of(ImmutableList.of(sleepMillis.toString())))));
        }
        // Slave roles should themselves be restarted in a rolling fashion.
        // If any one of the subtasks fail, the others should still continue.
        slaveSteps.add(CmdStep.of(SeqCmdWork.of(batchSteps), MessageWithArgs.of(
            "message.command.rollingRestart.step.slaveRestart", slaveRoleType,
            Joiner.on(',').join(batchHostNames)), true));
      }

      // Run the slave batches in sequence, bounded by the slave failure
      // count threshold.
      if (!slaveSteps.isEmpty()) {
        // Batches run in order; the threshold bounds how many failed batches are tolerated before
        // the sequence stops.
        allSteps.add(CmdStep.of(
            FailThreshSeqCmdWork.of(rollingArgs.getSlaveFailCountThreshold(),
                slaveSteps)));
      }
    }

    // The post command runs after all slave batches and is built from the same non-slave and slave
    // roles as the pre-steps.
    CmdStep postWork = rollingSH.getRollingRestartProvider().getPostCommand(
      service, nonSlaves, host2Slave.values());

    return SeqCmdWork.of(allSteps, postWork);
  }

  /**
   * This is used to get roles for rolling restart after filters on
   * stale config and/or parcels is applied
   */
  public static Set<DbRole> filterRolesForRollingRestart(Set<DbRole> input,
      boolean staleConfigsOnly, boolean unUpgradedOnly) {
    Set<DbRole> output = Sets.newHashSet();
    for (DbRole r: input) {
      // filter for staleConfig only, staleConfig only should be false,
      // or roles must have a ConfigStalenessStatus other than FRESH
      // filter for unUpgradedOnly , unUpgradedOnly should be false
      // or the role must be running a stale parcel
      // non-commissioned roles, and roles of non-commissioned hosts, should not be considered
      if (r.isCommissioned() && r.getHost().isCommissioned() &&
        (!staleConfigsOnly || r.getConfigStalenessStatus() !=
          ConfigStalenessStatus.FRESH) &&
        (!unUpgradedOnly || ParcelHelpers.isRoleRunningStaleParcel(r)) ) {
        output.add(r);
      }
    }
    return output;
  }

  /**
   * Uses the configured status, not the actual one, so a role set to run counts even if it is
   * currently down.
   */
  public static boolean checkRoleTypeRunning(DbService service,
      String testRoleType) {
    for (DbRole r : service.getRolesWithType(testRoleType)) {
      if (r.getConfiguredStatusEnum() == RoleState.RUNNING) {
        return true;
      }
    }
    return false;
  }

  public static CmdStep makeRestartStep(DbRole r, String ... args) {
    CmdWork restartWork = ExecRoleCmdWork.of(r,  "Restart",
      BasicCmdArgs.of(args));
    // Sequentially stop/start if the role is the only role of its service,
    // so that the role is still started even if it is already stopped.
    if (r.getService().getRoles().size() == 1) {
      restartWork = SeqCmdWork.of(ExecRoleCmdWork.of(r, "Stop",
        BasicCmdArgs.of(), true),
        ExecRoleCmdWork.of(r, "Start", BasicCmdArgs.of(args)));
    }
    return CmdStep.of(
      restartWork,
      MessageWithArgs.of(
        "message.command.rollingRestart.step.restartRole", r.getDisplayName()));
  }

  /**
   * Steps follow the given role type order, then host name order within a type; roles whose type
   * is not listed get no step, and unmatched types add nothing.
   */
  public static List<CmdStep> makeRestartSteps(Collection<DbRole> roles,
      List<String> orderedRoleTypes) {
    List<CmdStep> steps = Lists.newArrayList();
    for (String rt : orderedRoleTypes) {
      List<DbRole> rolesOfType = Lists.newArrayList();
      for (DbRole r : roles) {
        if (rt.equals(r.getRoleType())) {
          rolesOfType.add(r);
        }
      }
      if (rolesOfType.isEmpty()) {
        continue;
      }
      for (DbRole r : Util.sortRolesByHostNames(rolesOfType)) {
        steps.add(makeRestartStep(r));
      }
    }
    return steps;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.rollingRestart";
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }
}
