/*
 * Disables JobTracker high availability on a MapReduce service by running a fixed sequence of
 * steps through SeqFlowCmd: stop running dependent services, delete one of the two JobTracker
 * roles and its HA configs, delete the failover controller roles, restart the same dependents,
 * then deploy client configs. executeImpl builds the steps from the service's state at execution
 * time, and update, abort and getProgress hand the stored command back to SeqFlowCmd. The two
 * nested work classes keep only ids as JSON properties and look the service up again inside
 * doWork.
 */
package com.wellerix.cmf.service.mapreduce;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.HaUtils;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A command that will disable JT HA. It will remove failover controller(s), one
 * JT role and deploy client configs of MR.
 */
public class DisableJTHACommand extends AbstractServiceCommand<SvcCmdArgs> {

  /**
   * Returned by getName.
   */
  public static final String COMMAND_NAME = "DisableJTHA";

  private final MapReduceServiceHandler sh;

  /**
   * Message keys for the command and its steps; argc is the number of arguments each message
   * takes. The one-argument keys are filled with the service name in getDisableHASteps.
   */
  public enum I18nKeys implements I18nKey {
    NAME (
      "message.command.service.mapreduce.jobTracker.disableHA.name", 0),

    HELP (
      "message.command.service.mapreduce.jobTracker.disableHA.help", 0),

    REMOVE_STANDBY_JT (
      "message.command.service.mapreduce.jobTracker.disableHA.removeStandbyJt.name", 0),

    REMOVE_FAILOVER_CONTROLLERS (
      "message.command.service.mapreduce.jobTracker.disableHA.removeFailoverController.name", 0),

    DEPLOY_CLIENT_CONFIG ("message.command.service.mapreduce.jobTracker.enableHA.deployClientConfig.name", 1),

    START_SERVICES ("message.command.service.startDependentServices.name", 1),

    STOP_SERVICES ("message.command.service.stopDependentServices.name", 1);

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return this.key;
    }

    public int getNumArgs() {
      return this.argc;
    }
  }

  /**
   * The handler is used only to test whether the service currently has JobTracker HA.
   */
  DisableJTHACommand(MapReduceServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isAvailable(DbService service) {
    // The command is offered only while the service is in JobTracker HA mode.
    return sh.isJobTrackerHA(service);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.MAPRED_DISABLE_JT_HA;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    SeqFlowCmd.update(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd) {
    return SeqFlowCmd.getProgress(cmd, em, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME.key);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.key);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_MR_DISABLE_JT_HA;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
      Set<DbRole> roles, SvcCmdArgs args) {
    // Re-checks availability at execution time, because HA may have been disabled since the
    // command was offered; if so, this throws IllegalArgumentException before any step is built.
    Preconditions.checkArgument(sh.isJobTrackerHA(service));
    // Steps are built here, not when the command is created, so the list of dependents reflects
    // the services running at this moment.
    SeqCmdWork seq = SeqCmdWork.of(getDisableHASteps(service, args));
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  /**
   * A convenience method to get the steps of disable HA. public for testing.
   * Disable HA
   *   -- Stop dependents
   *   -- Remove a JT
   *   -- Remove FCs
   *   -- Start dependents
   *   -- Deploy client configs
   */
  @VisibleForTesting
  public List<CmdStep> getDisableHASteps(DbService mrService, SvcCmdArgs args) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<DbService> services = HaUtils.getRunningDependents(mrService, em, shr, false);
    // args must hold at least one element: the id of the JobTracker role to keep. An empty list
    // throws when the second step is built, before any work runs. A non-numeric value fails in the
    // work's constructor.
    List<CmdStep> steps = Lists.newLinkedList();

    // First step stops all running dependent services.
    if (!services.isEmpty()) {
      // Added only when some dependents are running. The same list is reused for the start step,
      // so exactly the services stopped here are started again.
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStopWork(mrService.getCluster(),
              services),
          MessageWithArgs.of(I18nKeys.STOP_SERVICES, mrService.getName())));
    }
    // Second step removes an inactive JT.
    steps.add(CmdStep.of(new RemoveStandbyJTCommandWork(mrService.getId(),
            args.getArgs().get(0)),
        MessageWithArgs.of(I18nKeys.REMOVE_STANDBY_JT)));
    // Third step removes failover controllers.
    steps.add(CmdStep.of(new RemoveFailoverControllerWork(mrService.getId()),
            MessageWithArgs.of(I18nKeys.REMOVE_FAILOVER_CONTROLLERS)));
    //Start services
    if (!services.isEmpty()) {
      // Mirrors the stop step, so no start step exists when nothing was stopped.
      steps.add(CmdStep.of(
          CommandHelpers.createParallelServicesStartWork(mrService.getCluster(),
              services),
          MessageWithArgs.of(I18nKeys.START_SERVICES, mrService.getName())));
    }
    // Finally, this step deploys client configs.
    ExecSvcCmdWork deployClientConfigs =
        ExecSvcCmdWork.of(mrService, "deployClientConfig", SvcCmdArgs.of(
            Collections.<String>emptyList()));
    // Runs last, after the role and config changes, and passes deployClientConfig an empty
    // argument list.
    steps.add(CmdStep.of(deployClientConfigs,
          MessageWithArgs.of(I18nKeys.DEPLOY_CLIENT_CONFIG, mrService.getName())));
    // List order is execution order inside the SeqCmdWork.
    return steps;
  }

  /**
   * AbstractCmdWork implementation to remove a JT.
   * After removing a JT, it also removes relative configs.
   */
  @VisibleForTesting
  static class RemoveStandbyJTCommandWork extends AbstractCmdWork {
    /**
     * Id of the MapReduce service; kept as an id so the work serializes and can be reloaded.
     */
    private final long serviceId;
    /**
     * Id of the JobTracker role that survives; the other JobTracker is the one deleted.
     */
    private final long roleIdForAJT;

    @JsonCreator
    @VisibleForTesting
    RemoveStandbyJTCommandWork(@JsonProperty("serviceId") long serviceId,
        @JsonProperty("roleIdForAJT") String roleIdForAJT) {
      this.serviceId = serviceId;
      // Parsed once at construction, so a malformed id fails with NumberFormatException when the
      // step is created.
      this.roleIdForAJT = Long.parseLong(roleIdForAJT);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {}

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.REMOVE_STANDBY_JT);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      // The service is reloaded from the current entity manager because the work holds only ids.
      DbService mrService = cmfEM.findService(serviceId);
      String roleType = MapReduceServiceHandler.RoleNames.JOBTRACKER.name();
      Set<DbRole> jtRoles = mrService.getRolesWithType(roleType);
      // Exactly two JobTracker roles are required. One or three roles throw
      // IllegalArgumentException and leave the service unchanged.
      Preconditions.checkArgument(jtRoles.size() == 2);
      Predicate<DbRole> matchByRoleIdPredicate = new Predicate<DbRole>() {
        public boolean apply(DbRole input) {
          return input.getId() == roleIdForAJT;
        }
      };
      // get(0) throws if no role has the given id, for example an id belonging to another service.
      // With two roles and one match, the negated filter below yields the other role.
      DbRole activeJT = FluentIterable
          .from(jtRoles)
          .filter(matchByRoleIdPredicate)
          .get(0);
      DbRole standbyJT = FluentIterable
          .from(jtRoles)
          .filter(Predicates.not(matchByRoleIdPredicate))
          .get(0);
      OperationsManager om =
          ctx.getServiceDataProvider().getOperationsManager();
      // Delete role first and then delete the configuration.
      om.deleteRole(cmfEM, standbyJT.getId());
      // Opens a config change, recorded with this message, before the config deletions that follow
      // the role deletion.
      om.beginConfigWork(cmfEM, "Configured to disable JT HA", false);
      DbRoleConfigGroup rcg = mrService.getBaseRoleConfigGroup(roleType);
      // Removes the JobTracker name setting from the JobTracker base role config group.
      om.deleteConfig(cmfEM, MapReduceParams.JOB_TRACKER_NAME, mrService, null,
          rcg, null, null);
      ParamSpec<Long> jobstatusPS =
          MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_HOURS;
      DbConfig jobstatusHours = om.getConfig(cmfEM, jobstatusPS,
          mrService, null, rcg, null, null);
      // The persisted job-status hours setting is deleted only when its value is exactly "1". Any
      // other value, or no setting at all, is left in place.
      if (jobstatusHours != null &&
          Objects.equal(jobstatusHours.getValue(), "1")) {
        om.deleteConfig(cmfEM, jobstatusPS, mrService, null, rcg, null, null);
      }
      // Deletes the persisted job-status directory set on the surviving JobTracker role itself.
      // The IfFound variant tolerates the setting being absent.
      om.deleteConfigIfFound(cmfEM,
          MapReduceParams.MAPRED_JOB_TRACKER_PERSIST_JOBSTATUS_DIR, mrService,
              activeJT, null, null, null);
      // Success is reported with the step's message key as its text.
      return WorkOutputs.success(I18nKeys.REMOVE_STANDBY_JT.key);
    }

    @Override
    public RemoveStandbyJTCommandWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Retry reuses this same instance with the same ids. A retry after the standby role was
      // already deleted finds only one JobTracker and fails the size check.
      return this;
    }
  }

  @VisibleForTesting
  static class RemoveFailoverControllerWork extends AbstractCmdWork {
    /**
     * Only the service id is stored; the roles are found when the work runs.
     */
    private final long serviceId;

    @JsonCreator
    @VisibleForTesting
    RemoveFailoverControllerWork(@JsonProperty("serviceId") long serviceId) {
      this.serviceId = serviceId;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Don't need to do anything.
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.REMOVE_FAILOVER_CONTROLLERS);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      DbService mrService = cmfEM.findService(serviceId);
      String fcRoleType = MapReduceServiceHandler.RoleNames.FAILOVERCONTROLLER.name();
      OperationsManager om =
          ctx.getServiceDataProvider().getOperationsManager();
      // Deletes every failover controller role of the service. With none present the loop does
      // nothing and the step still succeeds.
      for (DbRole fc : mrService.getRolesWithType(fcRoleType)) {
        om.deleteRole(cmfEM, fc.getId());
      }
      return WorkOutputs.success(I18nKeys.REMOVE_FAILOVER_CONTROLLERS.key);
    }

    @Override
    public RemoveFailoverControllerWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Retry reuses this instance. Rerunning it is harmless, since already-deleted controllers no
      // longer appear in the role set.
      return this;
    }
  }
}
