package com.wellerix.cmf.service;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.BringUpCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.upgrade.UpgradedHeartbeatWaitCmdWork;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global command that initializes (and, when possible, starts) the services named in its
 * arguments. Dependency services that are not part of the request are started first, and
 * with Faster First Run enabled the collected steps are reordered into parallel phases
 * according to their dependencies.
 */
public class FirstRunCommand extends AbstractGlobalCmdWorkCommand<CmdArgs> {
  private static final String[] EMPTY_STRING_ARR = {};
  private static final Set<String> CHECK_PARCELS_ACTIVATION_FOR_PRODUCTS;

  static {
    // Parse parcel products to check ACTIVATION state for
    String products = System.getProperty(
        "com.wellerix.cmf.firstrun.CHECK_PARCELS_ACTIVATION_FOR_PRODUCTS",
        "CDH");
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    // The property is a comma-separated list. Entries are trimmed and upper-cased, and blank
    // entries are dropped, so " cdh, ,kafka" becomes {CDH, KAFKA}.
    for (String p : products.split(",")) {
      p = p.trim().toUpperCase();
      if (!p.isEmpty()) {
        builder.add(p);
      }
    }
    CHECK_PARCELS_ACTIVATION_FOR_PRODUCTS = builder.build();
  }

  public static final String COMMAND_NAME = "First Run";
  public static final String MSG_PREFIX = "message.first_run.step.";

  /**
   * Start wait seconds used when Faster First Run is disabled, or when a service that
   * doesn't support the shorter wait is present.
   */
  public static final long NON_FASTER_FIRST_RUN_START_SECS = 20;
  private static final String ENABLE_FAST_DIR_CREATE_TEMPLATE_NAME
      = ScmParams.ENABLE_FAST_DIR_CREATE.getTemplateName().toUpperCase();
  /**
   * DbNull serves as the shared key for steps that are not scoped to a service or role config
   * group, such as the client config deploy.
   */
  private static final DbBase DEPLOY_CC_STEP_KEY = DbNull.INSTANCE;
  private static final Logger LOG = LoggerFactory.getLogger(FirstRunCommand.class);

  /** Maps service type to the release range that needs the non-FFR start wait seconds. */
  private static final Map<String, Range<Release>> NON_FFR_STARTSECS_SERVICES
      = ImmutableMap.<String, Range<Release>>builder()
          .put("IMPALA", Constants.SERVICE_VERSIONS_PRIOR_TO_CDH5_10_0)
          .put("KAFKA", Constants.SERVICE_ALL_VERSIONS_RANGE)
          .build();

  public FirstRunCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getName() {
    return FirstRunCommand.COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_FIRST_RUN;
  }

  @Override
  public boolean isAvailable(DbNull entity) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  /**
   * This is set on every constructWork call and read back for the success message. It holds the
   * services of the most recent construction.
   */
  private String firstRunServiceDisplayNames;

  @Override
  public CmdWork constructWork(DbNull target, CmdArgs arg) throws CmdNoopException {
    List<String> arguments = arg.getArgs();
    // More than one service in the request means the whole cluster is being initialized.
    boolean initializingEntireCluster = (arguments.size() > 1);

    if (arguments.isEmpty()) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.first_run.failure.emptyArgs"));
    }

    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    // All services in the arguments must exist and support first run; fail fast otherwise.
    List<DbService> firstRunServices = Lists.newArrayList();
    boolean requiresCredentials = populateFirstRunServices(shr, em, arguments,
        firstRunServices);
    firstRunServiceDisplayNames = Util.servicesToDisplayNames(firstRunServices);

    DbCluster cluster = getCluster(firstRunServices);
    boolean ffrEnabled = isFasterFirstRunEnabled(firstRunServices,
        cluster == null ? null : cluster.getCdhVersion());

    // The cast cannot overflow for the configured values. The non-FFR value is 20.
    int startSecs = (int) getStartSecs(ffrEnabled, firstRunServices);
    LOG.info("Faster First Run enabled: {}. Start wait seconds: {}",
        ffrEnabled, startSecs);

    // Collect the satisfied dependencies of the first run services that are not
    // themselves part of the request; those get started before the first run work.
    List<DbService> dependencies = Lists.newArrayList();
    // Whether the request includes an AUTH service with a registered handler.
    boolean startingAuthService = false;
    for (DbService s : firstRunServices) {
      for (DbService dep : DependencyUtils.getAllDependencies(s, shr, em, false)
          .getSatisfied()) {
        // A dependency that is itself being first-run is initialized by the main work, and a
        // dependency shared by several services is only added once.
        if (!firstRunServices.contains(dep) && !dependencies.contains(dep)) {
          dependencies.add(dep);
        }
      }
      if (s.getServiceType().equals("AUTH")
          && shr.get(s) != null) {
        startingAuthService = true;
      }
    }

    // A) Compose the leading steps of the work.
    LinkedList<CmdStep> internalState = Lists.newLinkedList();
    List<DbService> startedServices = Lists.newArrayList();
    if (requiresCredentials) {
      internalState.add(CmdStep.of(ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials")),
          MessageWithArgs.of(MSG_PREFIX + "wait_for_gen_cred")));
    }
    // Dependency services are started up front unless all first run services are
    // priority run services.
    Set<String> firstRunServiceTypes = firstRunServices.stream()
        .map(DbService::getServiceType).collect(Collectors.toSet());
    // When every requested service is a priority run service, its dependencies are not started up
    // front.
    if (!DependencyUtils.PRIORITY_RUN_SERVICES.containsAll(firstRunServiceTypes)) {
      addStartStepsForExistingDependencyServices(shr, em, internalState,
          startedServices, dependencies, ffrEnabled, startSecs, startingAuthService);
    }

    // Services are only started (and their after-start steps only run) when none of the
    // relevant services is stale. The initialization steps are added either way.
    boolean startServices = !isAnyRelevantServiceStale(em, cluster, startingAuthService);
    if (! startServices) {
      LOG.info("First run services {} won't be started and stepsAfterStart won't be run.",
          firstRunServiceDisplayNames);
    }

    // B) Compose the rest of the work. In both cases 'startedServices' is populated with
    //    the services whose start step has been added.
    if (ffrEnabled) {
      // For FFR, steps are reordered by their dependencies, so collect them in
      // 'stepsToOrder'. Insertion order is kept so that the steps of a service keep
      // their relative ordering.
      LinkedHashMap<CmdStepOrderInfo, CmdStep> stepsToOrder = Maps.newLinkedHashMap();
      // groupServiceStartStepsIntoDependencyTiers is false here because tiers would hide the
      // per-step dependencies that the FFR reorder needs.
      composeFirstRun(shr, em, new StepCollector(null /* simpleSteps */, stepsToOrder),
          startedServices, firstRunServices, startServices,
          initializingEntireCluster, false /* groupServiceStartStepsIntoDependencyTiers */,
          ffrEnabled, startSecs, internalState);
      reorderStepsForFastFirstRun(internalState, stepsToOrder);
    } else {
      // For non-FFR, we don't reorder steps, so just collect them into 'internalState'.
      composeFirstRun(shr, em, new StepCollector(internalState /* simpleSteps */,
          null /* stepsMap */), startedServices, firstRunServices, startServices,
          initializingEntireCluster, true /* groupServiceStartStepsIntoDependencyTiers */,
          ffrEnabled, startSecs, internalState);
    }

    // No point in running a first run if nothing happens!
    if (internalState.isEmpty()) {
      throw new CmdNoopException(MessageWithArgs.of(
          MSG_PREFIX + "no_actions"));
    }

    // Wait for the hosts to heartbeat the activated releases of the expected products.
    addWaitForActivatedReleasesHeartbeatSteps(internalState, firstRunServices);

    // Verification only runs when both FFR and a whole-cluster run apply. It covers dependency
    // services that were started up front as well as the requested services.
    if (ffrEnabled && initializingEntireCluster) {
      // Verify the health of the started services at the end.
      addVerificationStep(internalState, startedServices);
    }

    // The work is handed to AsyncCmdWork. The help message arguments are built when this call is
    // made.
    return AsyncCmdWork.of(
        CmdStep.of(SeqCmdWork.of(internalState)),
        MessageWithArgs.of(getHelp(), getHelpMsgArgs().toArray(EMPTY_STRING_ARR)));
  }

  private boolean populateFirstRunServices(ServiceHandlerRegistry shr,
      CmfEntityManager em, List<String> serviceNames, List<DbService> firstRunServices) {
    boolean requiresCredentials = false;

    for (String s : serviceNames) {
      DbService firstRunService = em.findServiceByName(s);
      if (firstRunService == null) {
        throw new CmdWorkCreationException(MessageWithArgs.of(
            "message.missingService", s));
      }

      ServiceHandler sh = shr.get(firstRunService);
      if (!sh.supportsInit()) {
        throw new CmdWorkCreationException(MessageWithArgs.of(
            "message.first_run.failure.unsupportedServiceType",
            s, firstRunService.getServiceType()));
      }

      firstRunServices.add(firstRunService);

      // The flag is sticky: once any service needs credentials, the handlers of later services are
      // no longer asked.
      if (!requiresCredentials && sh.requiresCredentials(em, firstRunService)) {
        requiresCredentials = true;
      }
    }

    return requiresCredentials;
  }

  // Returns the cluster of the first service that has one, or null.
  private DbCluster getCluster(List<DbService> services) {
    DbCluster cluster = null;
    for (DbService s : services) {
      cluster = s.getCluster();
      if (cluster != null) {
        break;
      }
    }

    return cluster;
  }

  private List<DbService> getRelevantServices(CmfEntityManager cmfEM, DbCluster cluster) {
    List<DbService> services;
    if (cluster == null) {
      services = cmfEM.findAllServices();
    } else {
      services = cmfEM.findServicesInCluster(cluster);
    }
    return services;
  }

  /**
   * Check the config staleness of all services in the given cluster (or of all services
   * when there is no cluster).
   */
  private boolean isAnyRelevantServiceStale(CmfEntityManager cmfEM, DbCluster cluster,
      boolean startingAuthService) {
    // When an AUTH service is part of the first run, staleness is not checked.
    if (startingAuthService) {
      return false;
    }
    List<String> stale = new ArrayList<>();
    for (DbService service : getRelevantServices(cmfEM, cluster)) {
      if (service.getConfigStalenessStatus() != ConfigStalenessStatus.FRESH) {
        stale.add(service.getDisplayName());
      }
    }
    if (!stale.isEmpty()) {
      LOG.info("Stale services present at the time of first run construction: {}", stale);
    }
    return !stale.isEmpty();
  }

  @Nullable
  private CmdStep getServiceStartStepIfNeeded(ServiceHandler sh, DbService s,
      boolean initializingEntireCluster, boolean ffrEnabled, int startSecs) {
    // A non-null result from hasSufficientRunningRoles is what marks a service as startable. A
    // null result means no start step is added, and lookupDependencySteps relies on the same rule.
    if (sh.hasSufficientRunningRoles(s) != null) {
      SvcCmdArgs args = SvcCmdArgs.of();
      // BringUpCmdArgs carrying the start wait seconds are used only when the whole cluster is
      // first-run under FFR. Otherwise plain service arguments are used.
      if (initializingEntireCluster && ffrEnabled) {
        args = BringUpCmdArgs.of(startSecs);
      }

      return CmdStep.of(ExecSvcCmdWork.of(s,
          sh.getServiceCommand(CommandPurpose.START).getName(),
          args),
          MessageWithArgs.of(MSG_PREFIX + "start_service",
              Humanize.humanizeServiceType(s.getServiceType())));
    }
    return null;
  }

  /**
   * Add the steps to start the services on which the first run services depend. Nothing
   * is added if any relevant service of the dependencies' cluster is stale.
   */
  private void addStartStepsForExistingDependencyServices(ServiceHandlerRegistry shr,
      CmfEntityManager em, List<CmdStep> internalState, List<DbService> startedServices,
      List<DbService> existingDependencyServices, boolean ffrEnabled, int startSecs,
      boolean startingAuthService) {
    DbCluster cluster = getCluster(existingDependencyServices);
    // The staleness check uses the dependencies' own cluster, or all services when none of the
    // dependencies has a cluster.
    if (isAnyRelevantServiceStale(em, cluster, startingAuthService)) {
      return;
    }
    for (DbService service : existingDependencyServices) {
      ServiceHandler serviceHandler = shr.get(service);
      CmdStep startStep = getServiceStartStepIfNeeded(serviceHandler, service,
          /* initializingEntireCluster = */false, ffrEnabled, startSecs);
      if (startStep != null) {
        internalState.add(startStep);
        startedServices.add(service);
      }
    }
  }

  /**
   * Since the {@link FirstRunCommand} code needs to do different things depending on
   * whether we are in the FFR codepath or not, we use this class to simplify the logic of
   * the code that adds steps.
   */
  private static class StepCollector {
    /** In non-FFR, simply collect all steps in an ordered list. */
    private final List<CmdStep> simpleSteps;
    /** In FFR, collect steps in an ordered {@link Map} of {@link CmdStep}s. */
    private final LinkedHashMap<CmdStepOrderInfo, CmdStep> stepsMap;

    /**
     * Should provide non-null value for exactly one of the two given params.
     */
    StepCollector(@Nullable List<CmdStep> simpleSteps,
        @Nullable LinkedHashMap<CmdStepOrderInfo, CmdStep> stepsMap) {
      // Exactly one of the two storage modes must be chosen. Supplying both or neither fails at
      // construction.
      Preconditions.checkArgument((simpleSteps == null) ^ (stepsMap == null));
      this.simpleSteps = simpleSteps;
      this.stepsMap = stepsMap;
    }

    /**
     * Collect a step for the given {@link CmdStepOrderInfo}. The behavior of this
     * method will depend on whether this is a simple or map step collector.
     */
    void collect(CmdStepOrderInfo info, CmdStep step) {
      if (simpleSteps != null) {
        simpleSteps.add(step);
      } else {
        stepsMap.put(info, step);
      }
    }

    /**
     * Collect a step without ordering information. Only works if this is a simple
     * StepCollector.
     */
    void collectSimple(CmdStep step) {
      // Only a simple collector accepts steps without order info. A map collector would have no
      // key to store them under.
      Preconditions.checkArgument(simpleSteps != null && stepsMap == null);
      simpleSteps.add(step);
    }

    /**
     * Collect a step for the given {@link CmdStepOrderInfo}. A simple collector puts the
     * step at the front of its list; a map collector adds it like {@link #collect}.
     */
    void collectFirst(CmdStepOrderInfo info, CmdStep step) {
      if (simpleSteps != null) {
        simpleSteps.add(0, step);
      } else {
        stepsMap.put(info, step);
      }
    }

    /**
     * Merge an already built map of ordered steps into this StepCollector.
     * @param steps is a Map of ordered steps to be collected into this StepCollector.
     */
    void collectAll(ImmutableMap<CmdStepOrderInfo, CmdStep> steps) {
      if (simpleSteps != null) {
        simpleSteps.addAll(steps.values());
      } else {
        stepsMap.putAll(steps);
      }
    }
  }

  /**
   * Collect the steps necessary to initialize and optionally start a given service:
   * 1. the steps before start
   * 2. the start step, if the service has sufficient running roles
   * 3. the steps after start
   * Returns whether the service requires client configs.
   */
  private boolean initializeService(ServiceHandlerRegistry shr,
      StepCollector collector, List<DbService> startedServices, DbService service,
      boolean startServices, boolean initializingEntireCluster, boolean ffrEnabled,
      int startSecs) {
    ServiceHandler serviceHandler = shr.get(service);
    boolean serviceRequiresCcs = serviceHandler.externallyRequiresClientConfigs(service);

    ImmutableMap<CmdStepOrderInfo, CmdStep> stepsBeforeStart = ImmutableMap.of();

    // The steps before start are added if the service can be started, or if it has no
    // daemon roles.
    if (serviceHandler.hasSufficientRunningRoles(service) != null
        || serviceHandler.getDaemonRoleHandlers().isEmpty()) {
      stepsBeforeStart = serviceHandler.getStepsBeforeStart(service);
      collector.collectAll(stepsBeforeStart);
    }

    // When services are not started, both the start step and the steps after start are omitted.
    if (startServices) {
      CmdStep simpleStartStep = getServiceStartStepIfNeeded(serviceHandler, service,
          initializingEntireCluster, ffrEnabled, startSecs);
      if (simpleStartStep != null) {
        // The step to start this service should be run after it's 'before' steps and after
        // all of its dependencies, as defined in AbstractServiceHandler.getStartOrderInfo
        collector.collect(serviceHandler.getStartOrderInfo(service, stepsBeforeStart),
            simpleStartStep);
        startedServices.add(service);
      }

      ImmutableMap<CmdStepOrderInfo, CmdStep> stepsAfterStart
          = serviceHandler.getStepsAfterStart(service);
      collector.collectAll(stepsAfterStart);
    }
    return serviceRequiresCcs;
  }

  /**
   * Adds, at the front of the work, a parallel step that waits for the hosts of the
   * cluster to heartbeat each activated release of the products to wait for.
   */
  private void addWaitForActivatedReleasesHeartbeatSteps(LinkedList<CmdStep> internalState,
      List<DbService> services) {
    DbCluster cluster = getCluster(services);
    if (cluster == null) {
      return;
    }

    List<CmdStep> steps = Lists.newArrayList();
    for (DbRelease r : cluster.getActivatedReleases()) {
      // Don't wait for some products
      if (!getParcelsToWaitFor().contains(r.getProduct().toUpperCase())) { continue; }

      // One wait step per activated release.
      steps.add(CmdStep.of(
          UpgradedHeartbeatWaitCmdWork.ofFirstRun(cluster, Release.parse(r.getProduct(),
              r.getVersion()), false /* softTimeout */),
          null,
          false,
          UpgradedHeartbeatWaitCmdWork.getTimeout(sdp,
              new ProductVersion(r.getProduct(), r.getVersion()))));
    }

    // Add the parallel steps all at once, so that the commands all run at once.
    if (steps.isEmpty()) { return; }  // No steps needed
    internalState.addFirst(CmdStep.of(ScatterCmdWork.ofSteps(steps),
        MessageWithArgs.of("message.command.cluster.upgraded" +
            ".ensureExpectedSoftware.desc")));
  }

  private void addVerificationStep(LinkedList<CmdStep> internalState,
      List<DbService> startedServices) {
    List<CmdWork> works = Lists.newArrayList();
    for (DbService service : startedServices) {
      works.add(FirstRunVerificationCmdWork.of(service));
    }

    if (!works.isEmpty()) {
      internalState.add(CmdStep.of(ScatterCmdWork.of(works),
          MessageWithArgs.of(MSG_PREFIX + "verify_service_health")));
    }
  }

  /**
   * Compose the first run command by initializing all the services and executing the
   * steps collected therein.
   */
  private void composeFirstRun(ServiceHandlerRegistry shr, CmfEntityManager em,
      StepCollector collector, List<DbService> startedServices, List<DbService> services,
      boolean startServices, boolean initializingEntireCluster,
      boolean groupServiceStartStepsIntoDependencyTiers, boolean ffrEnabled, int startSecs,
      LinkedList<CmdStep> internalState) {
    DbCluster cluster = getCluster(services);
    boolean serviceRequiresCcs = false;
    // A single service is initialized directly. Its collector keeps the steps in order without a
    // tier scatter.
    if (services.size() == 1) {
      serviceRequiresCcs = initializeService(shr, collector, startedServices,
          services.get(0), startServices, initializingEntireCluster, ffrEnabled,
          startSecs);
    } else {
      if (groupServiceStartStepsIntoDependencyTiers) {
        serviceRequiresCcs = initializeServicesInDependencyTiers(shr, em, collector,
            startedServices, services, startServices, initializingEntireCluster,
            ffrEnabled, startSecs);
      } else {
        // For FFR, collect the steps of each service; they get ordered later.
        for (DbService service : services) {
          serviceRequiresCcs |= initializeService(shr, collector, startedServices, service,
              startServices, initializingEntireCluster, ffrEnabled, startSecs);
        }
      }
    }
    if (serviceRequiresCcs && startServices) {
      // Deploy the client configs of the whole cluster.
      Preconditions.checkNotNull(cluster);
      CmdStep deployCC = CmdStep.of(
          ExecClusterCmdWork.of(cluster, "DeployClusterClientConfig",
              BasicCmdArgs.of()),
          MessageWithArgs.of(MSG_PREFIX + "deploy_client_config"));
      // For a whole-cluster run the deploy step is collected with order info under the DbNull key,
      // so that it can be depended on. Otherwise it is simply prepended to the work.
      if (initializingEntireCluster) {
        // A simple collector puts the deploy step at the front of its list, ahead of every
        // service's steps.
        collector.collectFirst(
            new CmdStepOrderInfo(ConfigEvaluationContext.of(sdp, cluster, null),
                new CmdStepOrderInfo.CmdStepLocator(null,
                    "DeployClusterClientConfig"),
                ImmutableSet.of()),
            deployCC);
      } else {
        internalState.addFirst(deployCC);
      }
    }
  }

  /**
   * Add steps to initialize services with "parallel dependency tiers" considered so each
   * tier is collected as a parallel step. Return a value indicating if any service
   * requires client configs.
   */
  private boolean initializeServicesInDependencyTiers(ServiceHandlerRegistry shr,
      CmfEntityManager em, StepCollector collector, List<DbService> startedServices,
      List<DbService> services, boolean startServices, boolean initializingEntireCluster,
      boolean ffrEnabled, int startSecs) {
    boolean serviceHasClients = false;
    List<Set<DbService>> orderedServices = DependencyUtils
        .getParallelDependencyOrderedServices(services, shr, em, true);
    for (Set<DbService> dependencySet : orderedServices) {
      // Add the initialize for each tier (list of parallel services)
      List<CmdWork> works = Lists.newLinkedList();
      List<DbService> sortedDeps = Lists.newArrayList(dependencySet);
      // Sorting by display name makes the layout of each tier and its message deterministic, since
      // the tier is an unordered set.
      Collections.sort(sortedDeps, DbService.COMPARE_BY_DISPLAY_NAME);

      for (DbService service : sortedDeps) {
        // Each service's steps run sequentially within the tier's scatter.
        List<CmdStep> cmdSteps = Lists.newLinkedList();
        serviceHasClients |= initializeService(shr, new StepCollector(cmdSteps, null),
            startedServices, service, startServices, initializingEntireCluster,
            ffrEnabled, startSecs);
        works.add(SeqCmdWork.of(cmdSteps));
      }
      // The message key reflects whether this tier starts one service or several in parallel.
      String messagePart = dependencySet.size() > 1 ?
          "start_parallel_service" : "start_service";
      MessageWithArgs msg = MessageWithArgs.of(MSG_PREFIX + messagePart,
          Util.servicesToDisplayNames(sortedDeps));
      collector.collectSimple(CmdStep.of(ScatterCmdWork.of(works), msg));
    }
    return serviceHasClients;
  }

  // Replaces the contents of internalState with one step per phase: the steps already in
  // internalState form the first phase, followed by the ordered phases of stepsToOrder.
  private void reorderStepsForFastFirstRun(
      LinkedList<CmdStep> internalState,
      LinkedHashMap<CmdStepOrderInfo, CmdStep> stepsToOrder) {
    ImmutableList.Builder<List<CmdStep>> builder = ImmutableList.builder();
    // Steps that were already composed, such as the credential wait and the dependency starts, run
    // in order, each as its own leading phase, before every ordered phase.
    for (CmdStep leadingStep : internalState) {
      builder.add(ImmutableList.of(leadingStep));
    }
    builder.addAll(orderSteps(stepsToOrder));
    List<List<CmdStep>> stepsByPhase = builder.build();
    // internalState is rebuilt in place because the caller keeps using the same list after the
    // reorder.
    internalState.clear();
    for (List<CmdStep> phase : stepsByPhase) {
      Preconditions.checkArgument(!phase.isEmpty());
      // A phase of one step is used directly. Larger phases are wrapped in a scatter so that their
      // steps run concurrently.
      internalState.add(phase.size() > 1 ? CmdStep.of(ScatterCmdWork.ofSteps(phase))
          : phase.get(0));
    }
  }

  /**
   * Using the dependencies in the {@link CmdStepOrderInfo} keys of the given map, sort
   * the steps into phases. All steps within a single phase can run concurrently, and
   * each phase only depends on steps of earlier phases.
   */
  private List<List<CmdStep>> orderSteps(LinkedHashMap<CmdStepOrderInfo, CmdStep> toOrder)
  {
    Map<DbBase, Map<CmdStepOrderInfo.CmdStepLocator, CmdStep>> stepLookup
        = constructStepLookup(toOrder);

    LinkedHashMultimap<CmdStep, CmdStep> unsatisfiedDependencies
        = LinkedHashMultimap.create();
    LinkedHashMultimap<CmdStep, CmdStep> dependentsLookup
        = LinkedHashMultimap.create();
    List<CmdStep> currentPhase = Lists.newArrayList();
    // Steps with no resolvable dependencies form the first phase. Dependencies that are absent
    // from the map are not returned by lookupDependencySteps, so they never block a step.
    for (Map.Entry<CmdStepOrderInfo, CmdStep> entry : toOrder.entrySet()) {
      List<CmdStep> dependencies = lookupDependencySteps(stepLookup, entry.getKey());
      CmdStep step = entry.getValue();
      if (dependencies.isEmpty()) {
        currentPhase.add(step);
      } else {
        for (CmdStep dependency : dependencies) {
          unsatisfiedDependencies.put(step, dependency);
          dependentsLookup.put(dependency, step);
        }
      }
    }

    List<List<CmdStep>> allPhases = Lists.newArrayList();
    // Kahn-style layering: each pass emits the steps whose dependencies are all in earlier phases,
    // then releases their dependents. For example, if A has no dependencies, B depends on A, and C
    // depends on A and B, the phases are [A], [B], [C]. C is not released after A because B is
    // still unsatisfied.
    while (!currentPhase.isEmpty()) {
      List<CmdStep> nextPhase = Lists.newArrayList();
      for (CmdStep step : currentPhase) {
        for (CmdStep dependent : dependentsLookup.get(step)) {
          // Each dependent-dependency pair is recorded once in both multimaps, so each removal
          // must find its entry. A false result means the two lookups have drifted apart.
          boolean removed = unsatisfiedDependencies.remove(dependent, step);
          Preconditions.checkArgument(removed, "Failed to find dependency to remove");
          if (unsatisfiedDependencies.get(dependent).isEmpty()) {
            nextPhase.add(dependent);
          }
        }
      }
      allPhases.add(currentPhase);
      currentPhase = nextPhase;
    }

    // Any edge left over belongs to a cycle, or to a step waiting on a step that never reached a
    // phase. Such steps would be silently dropped, so construction fails instead.
    Preconditions.checkArgument(unsatisfiedDependencies.isEmpty(),
        "unsatisfiedDependencies not empty, has size " + unsatisfiedDependencies.size());

    return allPhases;
  }

  /**
   * Convert the given map of steps into a lookup indexed first by the {@link DbBase} of
   * the step's context (service, role config group, or {@link DbNull}) and then by its
   * {@link CmdStepOrderInfo.CmdStepLocator}.
   */
  private Map<DbBase, Map<CmdStepOrderInfo.CmdStepLocator, CmdStep>> constructStepLookup(
      LinkedHashMap<CmdStepOrderInfo, CmdStep> toOrder) {
    Map<DbBase, Map<CmdStepOrderInfo.CmdStepLocator, CmdStep>> ret
        = Maps.newHashMap();
    for (Map.Entry<CmdStepOrderInfo, CmdStep> entry : toOrder.entrySet()) {
      CmdStepOrderInfo orderInfo = entry.getKey();
      CmdStep step = entry.getValue();

      ConfigEvaluationContext context = orderInfo.getContext();
      DbBase key;
      switch (context.getScope()) {
        case SERVICE:
          key = context.getService();
          break;
        case ROLE:
        case ROLE_CONFIG_GROUP:
          key = context.getRoleConfigGroup();
          break;
        // Steps whose context is neither service nor role level, such as the cluster-wide client
        // config deploy, all share the DbNull key. This is the key a locator without a type
        // locator resolves to.
        default:
          key = DEPLOY_CC_STEP_KEY;
      }

      Map<CmdStepOrderInfo.CmdStepLocator, CmdStep> innerMap = ret.get(key);
      if (null == innerMap) {
        innerMap = Maps.newHashMap();
        ret.put(key, innerMap);
      }

      // A context key and locator pair must be unique. A second step with the same pair would
      // overwrite the first and make it unreachable as a dependency.
      Preconditions.checkArgument(!innerMap.containsKey(orderInfo.getLocator()));
      innerMap.put(orderInfo.getLocator(), step);
    }
    return ret;
  }

  /**
   * Lookup in the given lookup table all dependencies of the given orderInfo.
   *
   * @param stepLookup is the hierarchical lookup table for finding steps to order.
   * @param orderInfo describes the ordering information for a configuration step.
   * @return a list of other steps that must run prior to the given step. This method may
   * return an empty list. Throws {@link CmdWorkCreationException} if a required
   * dependency service is missing.
   */
  private List<CmdStep> lookupDependencySteps(Map<DbBase,
      Map<CmdStepOrderInfo.CmdStepLocator, CmdStep>> stepLookup,
      CmdStepOrderInfo orderInfo) {
    List<CmdStep> steps = Lists.newArrayListWithExpectedSize(2);
    ConfigEvaluationContext context = orderInfo.getContext();
    for (CmdStepOrderInfo.CmdStepLocator locator : orderInfo.getDependencies()) {
      List<DbBase> keys = Lists.newArrayListWithExpectedSize(2);
      // A locator without a type locator refers to a step that is not tied to a service, such as
      // DeployClusterClientConfig, which is stored under DbNull.
      if (locator.getTypeLocator() == null) {
        keys.add(DbNull.INSTANCE);
      } else {
        String targetServiceType = locator.getTypeLocator().getServiceType();
        DbService dependencyService;
        if (context.getService() != null &&
            context.getService().getServiceType().equals(targetServiceType)) {
          dependencyService = context.getService();
        } else {
          dependencyService = DependencyUtils.getDependencyTypeFromChain(
              context.getService(),
              context.getSdp().getServiceHandlerRegistry(),
              CmfEntityManager.currentCmfEntityManager(),
              targetServiceType, false);
        }
        // This fallback applies only to priority run service types. Any other type that is missing
        // from the dependency chain goes on to the base-dependency check.
        if (null == dependencyService) {
          // Priority run services may be found in the cluster without a dependency chain.
          if (DependencyUtils.PRIORITY_RUN_SERVICES.contains(targetServiceType)) {
            dependencyService = CmfEntityManager.currentCmfEntityManager().
                findServicesInClusterByType(context.getService().getCluster(), targetServiceType)
                .stream()
                .findFirst()
                .orElse(null);
          }
        }

        // The dependency must exist at least among the base dependencies. If it does, that
        // base dependency service is used as the dependency service below.
        if (null == dependencyService) {
          // Fail if the dependency can't be found in the chain including base dependencies.
          DbService baseService = DependencyUtils.getDependencyTypeFromChain(
              context.getService(),
              context.getSdp().getServiceHandlerRegistry(),
              CmfEntityManager.currentCmfEntityManager(),
              targetServiceType, true);

          if (baseService == null) {
            throw new CmdWorkCreationException(MessageWithArgs.of(
                "message.first_run.failure.missingDependency", targetServiceType,
                context.getService().getDisplayName()));
          }
          dependencyService = baseService;
        }
        if (locator.getTypeLocator().isServiceLevelConfig()) {
          if (locator.equals(
              AbstractServiceHandler.getServiceStartCmdStepLocator(targetServiceType))
              && null == context.getSdp().getServiceHandlerRegistry()
              .get(dependencyService).hasSufficientRunningRoles(dependencyService)) {
            // #getServiceStartStepIfNeeded adds no start step for a service without
            // sufficient running roles, so don't depend on that non-existing step.
            continue;
          }

          keys.add(dependencyService);
        } else {
          for (DbRoleConfigGroup group :
              dependencyService.getRoleConfigGroups(locator.getTypeLocator().getRoleType())) {
            keys.add(group);
          }
        }
      }
      // A key or locator with no collected step is skipped rather than treated as an error. Such a
      // dependency is satisfied outside this command, for example by a service that is not part of
      // the request.
      for (DbBase key : keys) {
        Map<CmdStepOrderInfo.CmdStepLocator, CmdStep> innerMap = stepLookup.get(key);
        if (null == innerMap) {
          LOG.info("Not adding dependency step: Key not found in stepLookup, key={}",
              ToStringBuilder.reflectionToString(key));
          continue;
        }
        CmdStep toAdd = innerMap.get(locator);
        if (null == toAdd) {
          LOG.info("Not adding dependency step: CmdStep not found in map for " +
              "locator={}", locator.toString());
          continue;
        }
        steps.add(toAdd);
      }
    }
    return steps;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "firstRun";
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbNull target, CmdArgs args) {
    return Collections.singletonList(firstRunServiceDisplayNames);
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }

  @VisibleForTesting
  protected boolean isFasterFirstRunEnabled(List<DbService> services, Release cdhVersion) {
    if (!isFasterFirstRunSupportedForVersion(cdhVersion)) {
      LOG.info("Faster First Run is disabled due to unsupported CDH version {}",
          cdhVersion == null ? "(none)" : cdhVersion.toString());
      return false;
    }

    if (!isFasterFirstRunConfigured(sdp)) {
      return false;
    }
    for (DbService s : services) {
      if (s.getServiceType().equals("HDFS")) {
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get(s);
        Preconditions.checkArgument(sh instanceof HdfsServiceHandler);
        // The cast is guarded by the check above. An HDFS service with another handler type fails
        // construction.
        HdfsServiceHandler hdfsSh = (HdfsServiceHandler) sh;
        if (hdfsSh.isHA(s)) {
          // Faster First Run is not used with HDFS HA.
          LOG.info("Disabling Faster First Run due to presence of HDFS HA.");
          return false;
        }
      }
    }

    return true;
  }

  @VisibleForTesting
  long getStartSecs(boolean ffrEnabled, List<DbService> services) {
    if (!ffrEnabled) {
      return NON_FASTER_FIRST_RUN_START_SECS;
    }

    for (DbService s : services) {
      Range<Release> range = NON_FFR_STARTSECS_SERVICES.get(s.getServiceType());
      // The service version is checked against the configured range. Any match falls back to the
      // slower 20-second wait for the whole run.
      if (range != null && range.contains(s.getServiceVersion())) {
        // Services listed in NON_FFR_STARTSECS_SERVICES keep the non-FFR wait.
        LOG.info("Using start wait seconds value of {} due to presence of {} {} service.",
            NON_FASTER_FIRST_RUN_START_SECS, s.getServiceVersion(), s.getServiceType());
        return NON_FASTER_FIRST_RUN_START_SECS;
      }
    }

    return sdp.getScmParamTrackerStore().get(ScmParams.FFR_START_SECS);
  }

  /** Whether fast directory creation is enabled for the given CDH version. */
  public static boolean isFastDirCreateEnabled(ServiceDataProvider sdp, Release cdhVersion) {
    if (!isFasterFirstRunSupportedForVersion(cdhVersion)) {
      LOG.info("Fast Directory Creation is disabled due to unsupported CDH version {}",
          cdhVersion == null ? "(none)" : cdhVersion.toString());
      return false;
    }

    boolean fastDirCreate = sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_FAST_DIR_CREATE);
    LOG.info("Fast Directory Creation is {}", fastDirCreate ? "enabled" : "disabled");
    return fastDirCreate;
  }

  /**
   * Returns true if the CDH version supports Faster First Run and the
   * ENABLE_FASTER_BOOTSTRAP SCM param is set.
   */
  public static boolean isFasterFirstRunRequested(ServiceDataProvider sdp, Release cdhVersion) {
    if (!isFasterFirstRunSupportedForVersion(cdhVersion)) {
      LOG.info("Faster First Run is disabled due to unsupported CDH version {}",
          cdhVersion == null ? "(none)" : cdhVersion.toString());
      return false;
    }

    return isFasterFirstRunConfigured(sdp);
  }

  private static boolean isFasterFirstRunConfigured(ServiceDataProvider sdp) {
    return sdp.getScmParamTrackerStore().get(ScmParams.ENABLE_FASTER_BOOTSTRAP);
  }

  private static boolean isFasterFirstRunSupportedForVersion(Release cdhVersion) {
    // A missing version or a non-CDH product disables FFR, as does any version older than CDH
    // 5.9.0.
    if (cdhVersion == null || !Release.sameProduct(cdhVersion.getProduct(), "CDH")) {
      return false;
    }
    return cdhVersion.atLeast(CdhReleases.CDH5_9_0);
  }

  @VisibleForTesting
  protected Set<String> getParcelsToWaitFor() {
    return CHECK_PARCELS_ACTIVATION_FOR_PRODUCTS;
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    CmdArgs args = CommandUtils.getCmdArguments(cmd);

    List<String> serviceNames = args.getArgs();
    // The scope comes from the first named service that still exists. When none exists, the global
    // scope is used.
    for (String s : serviceNames) {
      DbService firstRunService = CmfEntityManager.currentCmfEntityManager().
          findServiceByName(s);
      if (firstRunService != null) {
        return Authorizer.getServiceAuthScope(firstRunService);
      }
    }
    return AuthScope.global();
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em, DbCommand cmd) {
    CmdArgs args = CommandUtils.getCmdArguments(cmd);

    List<String> serviceNames = args.getArgs();
    for (String serviceName : serviceNames) {
      DbService s = em.findServiceByName(serviceName);

      if (s != null) {
        // A single service is its own context. With several services, the cluster of the first
        // existing service that has one is used, and services without a cluster are skipped.
        if (serviceNames.size() == 1) {
          return ImmutableList.of(s);
        }
        // With several services, the context is their cluster.
        if (s.getCluster() != null) {
          return ImmutableList.of(s.getCluster());
        }
      }
    }

    return ImmutableList.of();
  }

}
