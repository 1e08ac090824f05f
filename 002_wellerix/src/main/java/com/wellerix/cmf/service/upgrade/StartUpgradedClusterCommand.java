package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.cluster.DeployClusterClientConfigCommand;
import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command that is responsible to start all the services in a cluster after an
 * upgrade. Services are split around a deploy of the cluster client configs;
 * for each service, any post upgrade commands are executed, the service is
 * started and any post-start commands are executed.
 *
 * <p> Services that support it are restarted in a single rolling restart at the
 * end instead of being started individually.
 *
 * <p> It does *not* start services whose type has no service handler in the
 * target release.
 */
public class StartUpgradedClusterCommand
  extends AbstractClusterCmdWorkCommand<StartUpgradedClusterArgs> {

  private static final Logger LOG =
    LoggerFactory.getLogger(StartUpgradedClusterCommand.class);

  public static final String NAME = "StartUpgradedClusterCommand";
  public static final String DESC =
    "message.command.cluster.startUpgradedClusterCommand.help";

  /**
   * Service types which, together with every service ordered before them,
   * are handled before the cluster client configs are deployed.
   */
  private static final Set<String> PRE_DEPLOY_SERVICE_TYPES =
      ImmutableSet.of("HDFS", "YARN");

  public StartUpgradedClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, StartUpgradedClusterArgs arg)
    throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    Set<DbService> addedServices = arg.addedServices.stream()
        .map(em::findServiceByName)
        .collect(Collectors.toSet());
    // Added services are resolved by name in the current entity manager, so the context compares
    // the same persisted entities the cluster query returns.
    final UpgradeContext upgradeContext = UpgradeContext.ofCluster(sdp, cluster, arg.oldRelease,
        arg.targetRelease, addedServices);

    // The dependency order drives everything below: a service's steps are only emitted after the
    // steps of the services it depends on.
    List<DbService> orderedServices =
        DependencyUtils.getDependencyOrderedServices(em.findServicesInCluster(cluster), shr, em, true);
    List<DbService> preDeployServices = new LinkedList<>();
    List<DbService> postDeployServices = new LinkedList<>();
    // The two lists are filled in dependency order; together they hold every ordered service
    // exactly once.
    partitionServicesAroundDeploy(shr, em, orderedServices, preDeployServices, postDeployServices);

    // Shared across both halves so a command name queued for a service before the deploy is not
    // queued again after it.
    Map<DbService, Set<String>> serviceCmdNames = Maps.newHashMap();
    List<CmdStep> steps = new LinkedList<>();
    steps.addAll(createUpgradeAndStartServicesSteps(em, preDeployServices, cluster, arg, serviceCmdNames,
        upgradeContext));
    // With the deploy skipped, the pre and post halves simply run back to back.
    if (!arg.skipDeployClientConfigs) {
      steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster,
          "DeployClusterClientConfig", BasicCmdArgs.of(), true),
          MessageWithArgs.of(DeployClusterClientConfigCommand.I18nKeysForCommand.NAME, new String[0])));
    }
    // Each half may end with its own rolling restart, since restart eligibility is computed per
    // call.
    steps.addAll(createUpgradeAndStartServicesSteps(em, postDeployServices, cluster, arg, serviceCmdNames,
        upgradeContext));

    return SeqCmdWork.of(steps);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster target) {
    // No cluster-level precondition blocks this command.
    return null;
  }

  /**
   * Splits the ordered services at the last HDFS or YARN service: that service and everything
   * ordered before it go to the pre-deploy list, the rest to the post-deploy list. With no such
   * service, everything is post-deploy.
   */
  private void partitionServicesAroundDeploy(ServiceHandlerRegistry shr, CmfEntityManager em,
      List<DbService> orderedServices, List<DbService> preDeployServices, List<DbService> postDeployServices) {
    DbService lastPreDeployService = null;
    // Scanning in reverse finds the last matching service, so the cut point covers every HDFS or
    // YARN service. For example, the order HDFS, ZK, YARN, HIVE splits into HDFS, ZK, YARN and
    // HIVE.
    for (DbService service : Lists.reverse(orderedServices)) {
      if (PRE_DEPLOY_SERVICE_TYPES.contains(service.getServiceType())) {
        lastPreDeployService = service;
        break;
      }
    }

    LinkedHashSet<DbService> preSet = Sets.newLinkedHashSet();
    LinkedHashSet<DbService> postSet = Sets.newLinkedHashSet();
    // Starting with fillingPre false when no cut point exists sends every service to the post set.
    boolean fillingPre = lastPreDeployService != null;
    for (DbService service : orderedServices) {
      if (fillingPre) {
        preSet.add(service);
        if (service.equals(lastPreDeployService)) {
          fillingPre = false;
        }
      } else {
        postSet.add(service);
      }
    }

    // Priority-run services are not checked for dependencies on post deploy services.
    for (DbService service : preSet) {
      if (DependencyUtils.PRIORITY_RUN_SERVICES.contains(service.getServiceType())) continue;
      // Only satisfied dependencies are checked; a dependency that resolves to no service cannot
      // be started out of order.
      for (DbService dependent : DependencyUtils.getAllDependencies(service, shr, em, false)
          .getSatisfied()) {
        // A before deploy service must not depend on an after deploy service.
        boolean backwardsDependency = postSet.contains(dependent);
        if (backwardsDependency) {
          String msg = "Before Deploy CC service: " + service.toString()
              + " should not depend on after Deploy CC service: " + dependent.toString();
          LOG.warn(msg);
          // Always fails here because backwardsDependency is true; the warning is logged first so
          // the conflict is recorded before the exception aborts work construction.
          Preconditions.checkState(!backwardsDependency, msg);
        }
      }
    }

    preDeployServices.addAll(preSet);
    postDeployServices.addAll(postSet);
  }

  /**
   * Builds, per service in order, its post-upgrade commands, then its start or first run, then its
   * post-start commands, and finally one rolling restart for the eligible services.
   * serviceCmdNames is updated in place to deduplicate command names per service.
   */
  private List<CmdStep> createUpgradeAndStartServicesSteps(CmfEntityManager em,
      List<DbService> services, DbCluster cluster, StartUpgradedClusterArgs arg,
      Map<DbService, Set<String>> serviceCmdNames, UpgradeContext upgradeContext) {
    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    final boolean rollingUpgrade = arg.ruArgs != null;
    // A service is restarted by rolling restart only during a rolling upgrade and only if its
    // current handler defines a rolling-restart command; such services get no individual start
    // step.
    final Set<Long> rrServiceIds = services.stream().filter(s ->
        rollingUpgrade &&
        shr.get(s).getServiceCommand(CommandPurpose.ROLLING_RESTART) != null
    ).map(DbService::getId)
      .collect(Collectors.toSet());

    List<CmdStep> steps = new LinkedList<>();
    for (DbService service : services) {
      final boolean isServiceUpgradeRolling = rrServiceIds.contains(service.getId());

      // Execute the post upgrade command steps.
      List<UpgradeHandler> uhs = uhr.getUpgradeHandlers(upgradeContext.ofService(service));
      // Reuses the set from an earlier call so duplicates are caught across both halves of the
      // deploy.
      if (!serviceCmdNames.containsKey(service)) {
        serviceCmdNames.put(service, Sets.<String>newHashSet());
      }
      Set<String> cmdNames = serviceCmdNames.get(service);

      for (UpgradeHandler uh : uhs) {
        for (String cmdName : uh.getPostUpgradeCommandNames(em,
                  service, isServiceUpgradeRolling)) {
          // Null names are dropped silently; a name already queued for this service is dropped
          // with a debug log, so the first handler to claim it wins.
          if ((cmdName == null) || cmdNames.contains(cmdName)) {
            if (cmdName != null) {
              LOG.debug("Upgrade handler {} trying to add a post-upgrade command {}: " +
                  "command is already present, ignoring.", uh.getClass()
                  .getName(), cmdName);
            }
          } else {
            cmdNames.add(cmdName);
            steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
                cmdName, SvcCmdArgs.of())));
          }
        }
      }

      // Execute the start command step, but only if it is not upgradeRolling service;
      // rolling services are started during the rolling restart.
      if (!isServiceUpgradeRolling && !arg.skipStartAllServices) {
        // The handler is looked up for the target release, not the current one, so types removed
        // in the new release are skipped.
        ServiceHandler sHandler = shr.get(service.getServiceType(), arg.targetRelease);

        if (sHandler == null) {
          // The service type has no handler in the target release.
          LOG.info("Service handler for type {} not present in version {}: skipping " +
              "start", service.getServiceType(), arg.targetRelease);
          // Skips post-start commands as well for this service.
          continue;
        } else if (upgradeContext.isAddedService(service)) {
          // We do not add start for added services but add first run.
          LOG.debug("Service {} has been added during upgrade, adding first run",
              service.getName());
          // Added services get a first run instead of a start, since they have not been run
          // before.
          steps.add(
              CmdStep.of(ExecGlobalCmdWork.of("First Run", BasicCmdArgs.of(service.getName())),
                  MessageWithArgs.of("Executing First run for " + service.getName(),
                      new String[0])));
        } else {
          // We ensure here that we do not add start command if a command with the same
          // name was already added.
          ServiceCommandHandler<?> startCH =
            sHandler.getServiceCommand(CommandPurpose.START);
          // Also skips the post-start commands of this service when the start is suppressed or
          // already queued.
          if ((startCH == null) || cmdNames.contains(startCH.getName())) {
            LOG.debug("Service {} already has a start step: no additional step necessary",
                service.getName());
            continue;
          }
          LOG.debug("Adding start step for {}", service.getName());
          cmdNames.add(startCH.getName());
          steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
              startCH.getName(), SvcCmdArgs.of(), true)));
        }
      }

      // Execute the post upgrade post start command steps
      for (UpgradeHandler uh : uhs) {
        for (String cmdName :
          uh.getPostUpgradePostStartCommandNames(em, service)) {
          // Same deduplication as the post-upgrade commands, sharing the same name set, so a
          // post-start command matching an earlier post-upgrade or start name is dropped.
          if ((cmdName == null) || cmdNames.contains(cmdName)) {
            if (cmdName != null) {
              LOG.debug("Upgrade handler {} trying to add post-start command " +
                  "{}: command is already present, ignoring.",
                  uh.getClass().getName(), cmdName);
            }
          } else {
            cmdNames.add(cmdName);
            steps.add(CmdStep.of(
                ExecSvcCmdWork.of(service, cmdName, SvcCmdArgs.of())));
          }
        }
      }
    }

    // If we have rolling restart to do, add it here as a step
    if (rollingUpgrade && !rrServiceIds.isEmpty()) {
      final Set<String> names = rrServiceIds.stream()
          .map(em::findService)
          .map(DbService::getName)
          .collect(Collectors.toSet());

      LOG.info("Adding rolling restart command for services: {}", names);

      RollingRestartClusterCmdArgs rrArgs =
          new RollingRestartClusterCmdArgs();
      rrArgs.setSlaveBatchSize(arg.ruArgs.slaveBatchSize);
      rrArgs.setSlaveFailCountThreshold(arg.ruArgs.slaveFailCountThreshold);
      rrArgs.setSleepSeconds(arg.ruArgs.sleepSeconds);
      rrArgs.setTargetServices(rrServiceIds);

      // We rollingUpgraded a version so we must restart all roles.
      rrArgs.setRolesToInclude(RollingRestartClusterCmdArgs.RolesToInclude.ALL_ROLES);
      // The range lets the restart know which release transition it is part of.
      rrArgs.setUpgradeRange(UpgradeRange.of(arg.oldRelease, arg.targetRelease));

      steps.add(CmdStep.of(
          ExecClusterCmdWork.of(cluster,
              "RollingRestart", rrArgs)));
    }

    return steps;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.startUpgradedClusterCommand";
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public String getAuthority() {
    return "AUTH_UPGRADE_CLUSTER";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries reuse the advanced retry path rather than rebuilding from scratch.
    return advancedRetry(cmd, dryRun);
  }
}
