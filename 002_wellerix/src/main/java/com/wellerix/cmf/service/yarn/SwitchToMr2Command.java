/*
 * Builds a command on a YARN service that moves its cluster's single MAPREDUCE service over to MR2
 * on YARN. constructWork finds the MAPREDUCE service and the dependents that have a service
 * parameter able to point at both MAPREDUCE and YARN. It also finds which running services must
 * restart. It then returns one sequence: optional credential generation, ConfigureForMr2 to
 * repoint those parameters, stop MR, deploy client config, start YARN, stop dependents, reinstall
 * Oozie share libs, start dependents. ConfigureForMr2 runs later from stored ids, recomputes the
 * same parameter map, and validates YARN before writing any configuration.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to switch the services that depend on MapReduce over to MR2 on
 * Yarn.
 */
public class SwitchToMr2Command
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final Logger LOG =
      LoggerFactory.getLogger(SwitchToMr2Command.class);


  // Command name.
  public static final String COMMAND_NAME = "SwitchToMr2";

  /**
   * Shared by getMsgKeyInfix and by I18nKeys.getKey, so both build keys under the same prefix.
   */
  private static final String MSG_INFIX = "service.yarn.switchToMr2";

  private static final String COMMON_MSG_PREFIX = "message.command.";


  /**
   * I18n keys for this command.
   */
  public enum I18nKeys implements I18nKey {

    /**
     * Each constant pairs a key suffix with how many message arguments it takes; for example NO_MR
     * becomes "message.command.service.yarn.switchToMr2.noMr" with one argument, the cluster
     * display name.
     */
    CONFIRM("confirm", 0),
    CONFIRM_WARNING("confirmWarning", 0),
    FAILURE("failure", 0),
    HELP("help", 0),
    INIT_YARN("initYarn", 1),
    INVALID_YARN_CONFIG("invalidYarnConfig", 1),
    NAME("name", 0),
    NO_MR("noMr", 1),
    START_DEPENDENTS("startDependents", 1),
    STOP_DEPENDENTS("stopDependents", 1),
    SUCCESS("success", 0),
    UPDATE_DEPENDENTS("updateDependents", 0),
    UPDATED_DEPENDENTS("updatedDependents", 1);

    private final String keySuffix;
    private final int argCount;

    private I18nKeys(String keySuffix, int argCount) {
      this.keySuffix = keySuffix;
      this.argCount = argCount;
    }

    public String getKey() {
      return COMMON_MSG_PREFIX + MSG_INFIX + "." + keySuffix;
    }

    public int getNumArgs() {
      return argCount;
    }
  }

  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  /**
   * Dependents in either state are left out of the restart list, so they are neither stopped nor
   * started by this command.
   */
  private static final ImmutableSet<ServiceState> STOPPED_OR_NA =
      ImmutableSet.of(ServiceState.STOPPED, ServiceState.NA);


  public SwitchToMr2Command(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_YARN_SWITCH_TO_MR2;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.YARN_SWITCH_TO_MR2;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService yarn) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> mrServices =
        cmfEM.findServicesInClusterByType(yarn.getCluster(),
            "MAPREDUCE");
    if (mrServices.size() != 1) {
      return MessageWithArgs.of(I18nKeys.NO_MR,
          new String[] {yarn.getCluster().getDisplayName()});
    } else {
      return null;
    }
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbService target,
      SvcCmdArgs args) {
    return ConfirmCommandInfo.create(I18n.t(I18nKeys.CONFIRM),
        I18n.t(I18nKeys.CONFIRM_WARNING));
  }

  @Override
  public CmdWork constructWork(DbService yarn, SvcCmdArgs args)
      throws CmdNoopException {
    Preconditions.checkNotNull(yarn);
    Preconditions.checkNotNull(args);
    // Only a YARN target is accepted; any other type fails with IllegalArgumentException.
    Preconditions.checkArgument("YARN".equals(
        yarn.getServiceType()));

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    List<DbService> mrServices =
        cmfEM.findServicesInClusterByType(yarn.getCluster(),
            "MAPREDUCE");
    // Repeats the availability rule, but here a mismatch throws, and getOnlyElement below relies
    // on exactly one MAPREDUCE service.
    if (mrServices.size() != 1) {
      throw new RuntimeException(I18n.t(
          I18nKeys.NO_MR, yarn.getCluster().getDisplayName()));
    }
    DbService mr = Iterables.getOnlyElement(mrServices);

    // Find the services that are dependents of MR. This will be used for
    // restarting them, if necessary. See below for more details.
    List<DbService> updatedOozies = Lists.newArrayList();
    List<DbService> dependentsToUpdate = Lists.newArrayList();
    // The iteration order of this list is reused below as the start order, and its reverse as the
    // stop order.
    List<DbService> orderedMrDependents = DependencyUtils.getDependentServices(
        cmfEM, shr, mr, false);
    // Keyed by service type; only dependents whose type has a parameter accepting both MAPREDUCE
    // and YARN get their configuration changed.
    Map<String, ServiceParamSpec> mrDependenciesBySvcType =
        calculateMrDependenciesBySvcType(shr,
            yarn.getServiceVersion(), ConnectorContext.of(yarn));
    for (DbService dependent : orderedMrDependents) {
      if (mrDependenciesBySvcType.containsKey(dependent.getServiceType())) {
        dependentsToUpdate.add(dependent);
        // Oozie services are tracked separately because each updated one also needs its share lib
        // reinstalled later.
        if (dependent.getServiceType().equals("OOZIE")) {
          updatedOozies.add(dependent);
        }
      }
    }

    // Every service being updated is restarted, together with all the
    // services that depend on it, so that indirect dependents are restarted
    // as well.
    Set<DbService> unorderedSvcsToRestart = Sets.newHashSet();
    for (DbService dependentToUpdate : dependentsToUpdate) {
      unorderedSvcsToRestart.add(dependentToUpdate);
      unorderedSvcsToRestart.addAll(DependencyUtils.getDependentServices(cmfEM,
          shr, dependentToUpdate, false));
    }
    // Walking orderedMrDependents instead of the hash set restores a stable order; a service in
    // the set that is absent from orderedMrDependents is not restarted.
    List<DbService> orderedDependentsToRestart = Lists.newArrayList();
    for (DbService toRestart : orderedMrDependents) {
      if (unorderedSvcsToRestart.contains(toRestart)) {
        ServiceHandler sh = shr.get(toRestart);
        if (!STOPPED_OR_NA.contains(sh.computeServiceState(toRestart))) {
          orderedDependentsToRestart.add(toRestart);
        }
      }
    }

    // Construct the command.
    List<CmdStep> seqSteps = Lists.newArrayList();

    ServiceHandler yarnSh = shr.get(yarn);
    // Credential generation is a global wait step placed first, ahead of any configuration or
    // service change.
    if (yarnSh.requiresCredentials(cmfEM, yarn)) {
      // If YARN requires credentials, make sure we generate them before
      // proceeding.
      seqSteps.add(CmdStep.of(
          ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials")),
          MessageWithArgs.of("message.first_run.step.wait_for_gen_cred")));
    }

    // Guarded because ConfigureForMr2.of rejects an empty list.
    if (!dependentsToUpdate.isEmpty()) {
      // Set the appropriate configuration on all of the services that depend on
      // MR.
      seqSteps.add(CmdStep.of(ConfigureForMr2.of(yarn, dependentsToUpdate)));
    }

    // Stop MR if it isn't already stopped.
    ServiceHandler mrSh = shr.get(mr);
    // Only STOPPED skips this step; any other state, including NA, issues a Stop.
    if (!ServiceState.STOPPED.equals(mrSh.computeServiceState(mr))) {
      seqSteps.add(CmdStep.of(
          ExecSvcCmdWork.of(mr, "Stop",
              SvcCmdArgs.of()),
          true));
    }

    // Deploy the cluster client configuration.
    seqSteps.add(CmdStep.of(ExecClusterCmdWork.of(yarn.getCluster(),
        "DeployClusterClientConfig", BasicCmdArgs.of())));

    // Start Yarn, if it isn't already running.
    if (!ServiceState.RUNNING.equals(yarnSh.computeServiceState(yarn))) {
      // Before-start steps, the Start, then after-start steps are nested in one sequence so they
      // show as a single INIT_YARN step.
      List<CmdStep> initSteps = Lists.newArrayList();
      initSteps.addAll(yarnSh.getStepsBeforeStart(yarn).values());
      initSteps.add(CmdStep.of(
          ExecSvcCmdWork.of(yarn, "Start", SvcCmdArgs.of())));
      initSteps.addAll(yarnSh.getStepsAfterStart(yarn).values());
      seqSteps.add(CmdStep.of(
          SeqCmdWork.of(initSteps),
          MessageWithArgs.of(I18nKeys.INIT_YARN,
              new String[] {yarn.getDisplayName()})));
    }

    // Stop all the dependent services of MR.
    List<CmdStep> stopSteps = Lists.newArrayList();
    List<String> svcNamesToStop = Lists.newArrayList();
    // Stops run in the reverse of the start order below; a start order of A, B, C gives stops C,
    // B, A.
    for (DbService toStop : Lists.reverse(
        Lists.newArrayList(orderedDependentsToRestart))) {
      svcNamesToStop.add(toStop.getDisplayName());
      stopSteps.add(CmdStep.of(
          ExecSvcCmdWork.of(toStop, "Stop", SvcCmdArgs.of())));
    }
    if (stopSteps.size() > 0) {
      seqSteps.add(CmdStep.of(SeqCmdWork.of(stopSteps),
          MessageWithArgs.of(I18nKeys.STOP_DEPENDENTS,
              new String[] {COMMA_JOINER.join(svcNamesToStop)})));
    }

    // Reinstall the share lib of every updated Oozie service.
    for (DbService oozie : updatedOozies) {
      // Placed after dependents are stopped and before they start again, so Oozie comes back up
      // with the reinstalled share lib.
      seqSteps.add(CmdStep.of(ExecSvcCmdWork.of(oozie,
          "InstallOozieShareLib",
          SvcCmdArgs.of("-skipShareLibUpdate"))));
    }

    // Start all the dependent services of MR.
    List<CmdStep> startSteps = Lists.newArrayList();
    List<String> svcNamesToStart = Lists.newArrayList();
    for (DbService toStart : orderedDependentsToRestart) {
      svcNamesToStart.add(toStart.getDisplayName());
      startSteps.add(CmdStep.of(
          ExecSvcCmdWork.of(toStart, "Start", SvcCmdArgs.of())));
    }
    if (startSteps.size() > 0) {
      seqSteps.add(CmdStep.of(SeqCmdWork.of(startSteps),
          MessageWithArgs.of(I18nKeys.START_DEPENDENTS,
              new String[] {COMMA_JOINER.join(svcNamesToStart)})));
    }

    // Steps run in list order, so MR is stopped and client config deployed before YARN starts and
    // dependents restart.
    return SeqCmdWork.of(seqSteps);
  }

  /**
   * Scans every handler for the version and keeps each parameter whose valid service types include
   * both MAPREDUCE and YARN. build() throws IllegalArgumentException if one service type yields
   * two such parameters, so each type may contribute at most one.
   */
  private static Map<String, ServiceParamSpec> calculateMrDependenciesBySvcType(
      ServiceHandlerRegistry shr, Release serviceVersion,
      ConnectorContext connectorCxt) {
    Set<String> mrAndYarn =
        Sets.newHashSet("MAPREDUCE",
            "YARN");
    ImmutableMap.Builder<String, ServiceParamSpec> builder
        = ImmutableMap.builder();
    for (ServiceHandler sh : shr.getAllByVersion(serviceVersion)) {
      for (ServiceParamSpec sps : sh.getConfigSpec().getServiceParams(
          serviceVersion)) {
        Set<String> serviceTypes = sps.getValidServiceTypes(shr, serviceVersion,
            connectorCxt);
        if (serviceTypes.containsAll(mrAndYarn)) {
          // Found one. That sh->sps pair corresponds to one by which one can
          // point to both a Yarn service and a MR service, so it has to be
          // updated when switching to MR2.
          builder.put(sh.getServiceType(), sps); // We need this param name.
        }
      }
    }

    return builder.build();
  }

  /**
   * Stores only ids, so the step can be serialized through the JsonCreator constructor and
   * resolves the services again when it runs.
   */
  public static class ConfigureForMr2 extends AbstractCmdWork {

    private final long yarnId;
    @VisibleForTesting
    final List<Long> dependentSvcIdsToUpdate;

    public static ConfigureForMr2 of(
        DbService yarn, List<DbService> dependentSvcsToUpdate) {
      Preconditions.checkNotNull(yarn);
      Preconditions.checkNotNull(dependentSvcsToUpdate);
      Preconditions.checkArgument(!dependentSvcsToUpdate.isEmpty());
      // Ids are copied into a new list in the same order as the input services, and doWork updates
      // them in that order.
      return new ConfigureForMr2(
          yarn.getId(),
          Lists.newArrayList(FluentIterable.from(dependentSvcsToUpdate)
              .transform(new Function<DbService, Long>() {
                    public Long apply(DbService input) {
                      return input.getId();
                    }
              })));
    }

    /**
     * Deserialization path; it repeats the non-empty check because it bypasses of().
     */
    @JsonCreator
    private ConfigureForMr2(
        @JsonProperty("yarnId") long yarnId,
        @JsonProperty("dependentSvcIdsToUpdate")
            List<Long> dependentSvcIdsToUpdate) {
      Preconditions.checkNotNull(dependentSvcIdsToUpdate);
      Preconditions.checkArgument(!dependentSvcIdsToUpdate.isEmpty());
      this.yarnId = yarnId;
      this.dependentSvcIdsToUpdate = dependentSvcIdsToUpdate;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      CmfEntityManager cmfEM = ctx.getCmfEM();
      // The YARN service is looked up fresh, since it may have been deleted after the command was
      // built.
      DbService yarn = cmfEM.findService(yarnId);
      if (null == yarn) {
        throw new RuntimeException("No YARN found");
      }

      // Validation runs before beginConfigWork, so a failing YARN model returns a failure with no
      // configuration written.
      MessageWithArgs validationError = validateYarn(ctx, yarn);
      if (null != validationError) {
        return WorkOutputs.failure(ctx.getCommandId(),
            validationError.messageId, validationError.args);
      }

      OperationsManager om =
          ctx.getServiceDataProvider().getOperationsManager();
      om.beginConfigWork(cmfEM, "Configuring Cluster to use MR2");

      // Recomputed from the current registry and YARN version rather than carried over from
      // construction.
      Map<String, ServiceParamSpec> mrDependenciesBySvcType =
          calculateMrDependenciesBySvcType(
              ctx.getServiceDataProvider().getServiceHandlerRegistry(),
              yarn.getServiceVersion(), ConnectorContext.of(yarn));

      List<String> updatedSvcDisplayNames = Lists.newArrayList();
      for (Long svcId : dependentSvcIdsToUpdate) {
        DbService svc = cmfEM.findService(svcId);
        if (null != svc) {
          updatedSvcDisplayNames.add(svc.getDisplayName());
        } else {
          // Dependents earlier in the list have already been written by the time a missing service
          // throws here.
          throw new RuntimeException(
              "Service to be updated was deleted. Service id: " + svcId);
        }
        ServiceParamSpec param =
            mrDependenciesBySvcType.get(svc.getServiceType());
        // Throws NullPointerException if the service's type no longer has a parameter that accepts
        // both MAPREDUCE and YARN.
        Preconditions.checkNotNull(param);
        om.setConfig(cmfEM, param, yarn, svc, null, null, null, null);
      }

      // On success, the message lists the updated services' display names joined with commas.
      return WorkOutputs.success(
        I18nKeys.UPDATED_DEPENDENTS.getKey(),
        COMMA_JOINER.join(updatedSvcDisplayNames));
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.UPDATE_DEPENDENTS);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // nothing to do
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      // Returning the same instance means a retry repeats every update, including ones already
      // written.
      return this;
    }

    /**
     * Checks the service model first, then each role in turn, and returns the first ERROR found;
     * null means YARN passed.
     */
    private static MessageWithArgs validateYarn(
        CmdWorkCtx ctx, DbService yarn) {
      // Ensure the Yarn service and its roles pass validation.
      ServiceHandlerRegistry shr =
          ctx.getServiceDataProvider().getServiceHandlerRegistry();
      ValidationCollection vc = shr.get(yarn).validateModel(shr, yarn);
      MessageWithArgs svcError = getFirstYarnValidationError(vc);
      if (null != svcError) {
        return svcError;
      }
      for (DbRole role : yarn.getRoles()) {
        MessageWithArgs roleError = getFirstYarnValidationError(
            shr.getRoleHandler(role).validateModel(shr, role));
        if (null != roleError) {
          return roleError;
        }
      }

      return null;
    }
    /**
     * Wraps the message of the first ERROR validation as the single argument of
     * INVALID_YARN_CONFIG, or returns null if there is none.
     */
    private static MessageWithArgs getFirstYarnValidationError(
        ValidationCollection vc) {
      Validation v = vc.getFirstValidationWithState(
          Validation.ValidationState.ERROR);
      if (null != v) {
        return MessageWithArgs.of(
            I18nKeys.INVALID_YARN_CONFIG.getKey(), v.getMessage());
      }

      return null;
    }
  }
}
