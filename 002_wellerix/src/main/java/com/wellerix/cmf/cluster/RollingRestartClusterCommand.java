/*
 * Builds the plan for a cluster-wide rolling restart as a tree of command steps. For a
 * stale-configs-only restart, constructWork queues a global wait for the staleness check and then
 * a RollingRestartCmdWork. That work builds the real plan through FactoryMethodCmdImpl only when
 * it is prepared; otherwise the plan is built at once. constructClusterRollingRestartSteps fully
 * stops and starts services that cannot roll, runs each rolling service's own restart for its
 * non-slave roles, and ends with a RollingRestartCmdWork whose FactoryMethodImpl restarts slave
 * roles in host batches. Both factory classes hold only ids and args, marked for Jackson, and look
 * entities up again from the entity manager whenever they prepare.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.FailThreshSeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenericRollingRestartCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.RollingRestartProvider;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that restarts the chosen services of one cluster, rolling where a service supports it
 * and with a full stop and start where it does not.
 */
public class RollingRestartClusterCommand extends AbstractClusterCmdWorkCommand<RollingRestartClusterCmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(RollingRestartClusterCommand.class);
  public static final String COMMAND_NAME = "RollingRestart";
  /**
   * 30 minutes, that is 1,800,000 ms, used as the timeout of the step that waits for the staleness
   * check.
   */
  private static final long DEFAULT_STALENESS_TIMEOUT = TimeUnit.MINUTES.toMillis(30);

  public RollingRestartClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Returns a two-step sequence for stale-configs-only runs and the full plan from
   * constructClusterRollingRestartSteps in every other case.
   */
  @Override
  public CmdWork constructWork(DbCluster target, RollingRestartClusterCmdArgs args) {
    List<CmdStep> cmdSteps = Lists.newLinkedList();

    // In this branch no roles are chosen now; the plan is built when the RollingRestartCmdWork
    // prepares, which in this sequence comes after the wait step.
    if (args.isStaleConfigsOnly()) {
      // 0. wait for staleness check to complete
      cmdSteps.add(CmdStep.of(ExecGlobalCmdWork.of(
                  "ProcessStalenessSuccessWaitCommand",
                  BasicCmdArgs.of()
              ),
              null,
              false,
              DEFAULT_STALENESS_TIMEOUT));

      // Only the cluster id and args are kept, so the cluster is looked up again when the work
      // prepares.
      FactoryMethodCmdImpl fm = new FactoryMethodCmdImpl(target.getId(), args);
      cmdSteps.add(CmdStep.of(
          RollingRestartCmdWork.of(fm)
      ));

      return SeqCmdWork.of(cmdSteps);
    }
    // Built at once with the current thread's entity manager and the registry from the service
    // data provider.
    return constructClusterRollingRestartSteps(target, args,
        CmfEntityManager.currentCmfEntityManager(),
        sdp.getServiceHandlerRegistry());
  }

  /**
   * Factory for the deferred stale-configs-only plan: the whole cluster plan becomes the main
   * step, with no prepare or finally step.
   */
  private static class FactoryMethodCmdImpl implements RollingRestartCmdWork.FactoryMethod {
    private Long clusterId;
    private RollingRestartClusterCmdArgs args;

    @JsonCreator
    public FactoryMethodCmdImpl(@JsonProperty("clusterId") Long clusterId,
                                @JsonProperty("args") RollingRestartClusterCmdArgs args) {
      this.clusterId = clusterId;
      this.args = args;
    }

    @Override
    public MessageWithArgs getDescription() {
      return MessageWithArgs.of("message.command.flow.work.rollingrestart.desc");
    }

    @Override
    public RollingRestartCmdWork.Steps prepare(CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
      return new RollingRestartCmdWork.Steps(
          null,
          CmdStep.of(constructClusterRollingRestartSteps(cmfEM.findCluster(clusterId), args, cmfEM, shr)),
          null);
    }

    @Override
    public RollingRestartCmdWork.Steps retry(CmdWorkCtx ctx, boolean dryRun, RollingRestartCmdWork.Steps steps) {
      return new RollingRestartCmdWork.Steps(null, steps.mainStep.retry(ctx, dryRun), null);
    }
  }

  /**
   * Walks every service of the cluster in reverse dependency order. It keeps only the targets, and
   * throws IllegalArgumentException for a target from another cluster. Each target then goes to
   * either a full stop/start pair or the non-slave rolling list.
   */
  @VisibleForTesting
  static SeqCmdWork constructClusterRollingRestartSteps(DbCluster cluster,
                                                        RollingRestartClusterCmdArgs args,
                                                        CmfEntityManager cmfEM,
                                                        ServiceHandlerRegistry shr) {
    List<CmdStep> stopSteps = Lists.newArrayList();
    List<CmdStep> startSteps = Lists.newArrayList();
    List<CmdStep> nonSlaveRRSteps = Lists.newArrayList();

    // A set, so a service id given twice in the targets is restarted once.
    Set<DbService> servicesToRestart = Sets.newHashSet();
    for (Long sId : args.getTargetServices()) {
      DbService s = cmfEM.findService(sId);
      Preconditions.checkArgument(cluster.equals(s.getCluster()));
      servicesToRestart.add(s);
    }

    // Traverse the services in reverse dependency order, so that dependent services are
    // stopped first and, with the start steps reversed below, started last.
    List<DbService> orderedServices = Lists.reverse(DependencyUtils.getDependencyOrderedServices(
            cmfEM.findServicesInCluster(cluster), shr, cmfEM));

    // Ids of services restarted by rolling, in the reversed dependency order of the loop; they are
    // handed to FactoryMethodImpl for the slave batches.
    List<Long> rrServices = Lists.newArrayList();
    for (DbService s : orderedServices) {
      if (!servicesToRestart.contains(s)) {
        continue;
      }
      ServiceHandler sh = shr.get(s);
      ServiceCommandHandler rrCH = sh.getServiceCommand(CommandPurpose.ROLLING_RESTART);
      boolean rollingConvertedToFull = false;
      if (rrCH != null) {
        // A null result from checkAvailability means the rolling command can run; any other result
        // turns the service into a full stop and start.
        if (rrCH.checkAvailability(s) == null) {
          addNonSlaveRRStepsForService(s, sh, args, nonSlaveRRSteps);
          rrServices.add(s.getId());
          continue;
        } else {
          LOG.info("Using simple restart for non-available service " + s.getName());
          // This flag only chooses the "rolling converted" step messages; the steps themselves are
          // the same stop and start as for a service with no rolling command.
          rollingConvertedToFull = true;
        }
      } else {
        // service has no rolling restart command
        Preconditions.checkArgument(args.getUpgradeRange() == null,
                "Non-RR service " + s.getName() + " cannot be upgraded via RR Cluster command");
      }
      addStopAndStartStepsForService(s, sh, stopSteps, startSteps, rollingConvertedToFull);
    }

    // Construct the ordered start-stop steps. Note the reverse order for starting up services.
    List<CmdStep> allSteps = Lists.newArrayList();
    // Stops run in reversed dependency order and starts in forward order. Example: if B depends on
    // A, the loop sees B then A, so stopSteps is [stop B, stop A] and the reversed startSteps is
    // [start A, start B].
    allSteps.addAll(stopSteps);
    allSteps.addAll(Lists.reverse(startSteps));
    // Non-slave rolling restarts come after all full stops and starts, and before any client
    // config redeploy.
    allSteps.addAll(nonSlaveRRSteps);
    if (args.isRedeployClientConfigs()) {
      allSteps.add(CmdStep.of(
          ExecClusterCmdWork.of(
              cluster,
              "DeployClusterClientConfig",
              BasicCmdArgs.of(),
              true),
          MessageWithArgs.of("message.command.cluster.rollingRestart.step.redeploy_client_configs")));
    }
    // The slave batch step is always added last, even when rrServices is empty; internalPrepare
    // then returns empty sequences for it.
    allSteps.add(CmdStep.of(RollingRestartCmdWork.of(new FactoryMethodImpl(
            rrServices, args))));

    return SeqCmdWork.of(allSteps);
  }

  /**
   * Skipped entirely for SLAVES_ONLY. Otherwise it gathers the roles of every daemon role type
   * except the batch restart type and keeps those the filter selects. If any remain, it adds one
   * step running the service's rolling command on them with the cluster's upgrade range.
   */
  private static void addNonSlaveRRStepsForService(DbService s, ServiceHandler sh,
                                                   RollingRestartClusterCmdArgs args,
                                                   List<CmdStep> nonSlaveRRSteps) {
    if (args.getRolesToInclude() == RollingRestartClusterCmdArgs.RolesToInclude.SLAVES_ONLY) {
      return;
    }

    Set<DbRole> nonSlaveRoles = Sets.newHashSet();
    // Throws NullPointerException for a service whose handler has a rolling command but no rolling
    // restart provider.
    Preconditions.checkNotNull(sh.getRollingRestartProvider());
    for (RoleHandler rh : sh.getDaemonRoleHandlers()) {
      if (!rh.getRoleName().equals(sh.getRollingRestartProvider().getRoleTypeForBatchRestart())) {
        nonSlaveRoles.addAll(s.getRolesWithType(rh.getRoleName()));
      }
    }

    // Filter only those roles which need restart & weren't upgraded.
    nonSlaveRoles = GenericRollingRestartCommand.filterRolesForRollingRestart(nonSlaveRoles,
      args.isStaleConfigsOnly(), args.isUnUpgradedOnly());

    if (!nonSlaveRoles.isEmpty()) {
      RollingRestartCmdArgs rrArgs = new RollingRestartCmdArgs();
      rrArgs.targetRoles = nonSlaveRoles;
      rrArgs.setUpgradeRange(args.getUpgradeRange());
      // The built args must pass validation; a non-null validation result throws
      // IllegalArgumentException while the plan is being built.
      Preconditions.checkArgument(rrArgs.validate() == null);
      nonSlaveRRSteps.add(CmdStep.of(
              ExecSvcCmdWork.of(s,
                      sh.getServiceCommand(CommandPurpose.ROLLING_RESTART).getName(), rrArgs),
              MessageWithArgs.of("message.command.cluster.rollingRestart.step.restart_non_slaves",
                      s.getDisplayName())));
    }
  }

  /**
   * Adds one stop step and one start step for the service, each only if its handler has that
   * command, both covering all of the service's roles. The rolling-converted messages are used
   * only if the service was converted and has running roles.
   */
  private static void addStopAndStartStepsForService(DbService s,
                                                     ServiceHandler sh,
                                                     List<CmdStep> stopSteps,
                                                     List<CmdStep> startSteps,
                                                     boolean rollingConvertedToFull) {
    ServiceCommandHandler stopCH = sh.getServiceCommand(CommandPurpose.STOP);
    ServiceCommandHandler startCH = sh.getServiceCommand(CommandPurpose.START);
    boolean isRRConvertedMsg =
        rollingConvertedToFull && s.hasRunningRoles();
    if (stopCH != null) {
      MessageWithArgs msgWithArgs =
          isRRConvertedMsg ?
              MessageWithArgs.of("message.command.cluster.rollingRestart.step.stop_service_rolling_converted",
                  s.getDisplayName()) :
              MessageWithArgs.of("message.command.cluster.rollingRestart.step.stop_service",
                  s.getDisplayName());
      stopSteps.add(CmdStep.of(
          ExecSvcCmdWork.of(s, stopCH.getName(), SvcCmdArgs.of(s.getRoles()), true),
          msgWithArgs));
    }
    if (startCH != null) {
      MessageWithArgs msgWithArgs =
          isRRConvertedMsg ?
              MessageWithArgs.of("message.command.cluster.rollingRestart.step.start_service_rolling_converted",
                  s.getDisplayName()) :
              MessageWithArgs.of("message.command.cluster.rollingRestart.step.start_service",
                  s.getDisplayName());
      startSteps.add(CmdStep.of(
          ExecSvcCmdWork.of(s, startCH.getName(), SvcCmdArgs.of(s.getRoles())),
          msgWithArgs));
    }
  }

  /**
   * Collects, service by service in the multimap's key order, the provider's commands to run
   * before slave restarts, with an empty non-slave list. Returns null when no service gives any,
   * otherwise one labelled sequence.
   */
  private static CmdStep getPreSteps(Multimap<DbService, DbRole> orderedService2Slaves,
                                     ServiceHandlerRegistry shr) {
    List<CmdStep> allPreSteps = Lists.newArrayList();
    for (DbService s : orderedService2Slaves.keySet()) {
      RollingRestartProvider rollingSH = shr.get(s).getRollingRestartProvider();
      Preconditions.checkNotNull(rollingSH);
      allPreSteps.addAll(rollingSH.getCommandsBeforeSlaveRestarts(s,
              ImmutableList.<DbRole>of(), orderedService2Slaves.get(s), null));
    }
    return allPreSteps.isEmpty() ? null : CmdStep.of(SeqCmdWork.of(allPreSteps),
        MessageWithArgs.of("message.command.cluster.rollingRestart.step.pre_steps"));
  }

  /**
   * Like getPreSteps, but gathers each provider's post command and skips services whose post
   * command is null; returns null when none remain.
   */
  private static CmdStep getPostStep(Multimap<DbService, DbRole> orderedService2Slaves,
                                     ServiceHandlerRegistry shr) {
    List<CmdStep> allPostSteps = Lists.newArrayList();
    for (DbService s : orderedService2Slaves.keySet()) {
      RollingRestartProvider rollingSH = shr.get(s).getRollingRestartProvider();
      Preconditions.checkNotNull(rollingSH);
      CmdStep postStep = rollingSH.getPostCommand(s, ImmutableList.<DbRole>of(),
              orderedService2Slaves.get(s));
      if (postStep != null) {
        allPostSteps.add(postStep);
      }
    }
    return allPostSteps.isEmpty() ? null : CmdStep.of(SeqCmdWork.of(allPostSteps),
        MessageWithArgs.of("message.command.cluster.rollingRestart.step.post_steps"));
  }

  /**
   * Groups the slave hosts into batches by upgrade domain and rack, of the given batch size.
   * dnHosts is null when upgrade domains are not in use. Each batch becomes one labelled sequence
   * that stops that batch's slaves service by service and then starts them; the batches run under
   * the slave fail count threshold.
   */
  private static CmdStep getHostByHostRRStep(Multimap<DbService, DbRole> orderedService2Slaves,
                                             Multimap<DbHost, DbRole> host2Slaves,
                                             RollingRestartClusterCmdArgs args,
                                             ServiceHandlerRegistry shr, Set<DbHost> dnHosts) {
    List<DbService> orderedServicesWithSlaves = Lists.newArrayList(orderedService2Slaves.keySet());
    List<List<DbHost>> sortedHosts = Util.groupHostsInBatchesByUpgradeDomainAndRack(
      host2Slaves.keySet(), args.getSlaveBatchSize(), dnHosts);
    List<CmdStep> slaveRRSteps = Lists.newArrayList();
    int currIndex = 0;
    for (List<DbHost> currHostBatch : sortedHosts) {
      currIndex++;
      List<String> currHostBatchNames = Lists.newArrayList();
      // Per batch, maps each service to its slave roles on the batch's hosts only, so every
      // command targets just those roles.
      Multimap<DbService, DbRole> service2Slaves = HashMultimap.create();

      for (DbHost h : currHostBatch) {
        currHostBatchNames.add(h.getDisplayName());
        for (DbService s : orderedServicesWithSlaves) {
          for (DbRole r : host2Slaves.get(h)) {
            if (r.getService().equals(s)) {
              service2Slaves.put(s, r);
            }
          }
        }
      }
      List<CmdStep> slaveStopSteps = Lists.newArrayList();
      List<CmdStep> slaveStartSteps = Lists.newArrayList();
      for (DbService s : orderedServicesWithSlaves) {
        // A service with no slaves on any host of this batch gets no step in it.
        if (!service2Slaves.containsKey(s)) {
          continue;
        }
        RollingRestartProvider rollingSH = shr.get(s).getRollingRestartProvider();
        Preconditions.checkNotNull(rollingSH);
        for (ServiceCommandHandler slaveCmd : rollingSH.getSlaveStopCommands(s)) {
          slaveStopSteps.add(CmdStep.of(ExecSvcCmdWork.of(s, slaveCmd.getName(),
                  SvcCmdArgs.of(service2Slaves.get(s)))));
        }
        List<CmdStep> startSlaveRoleBatchSteps = Lists.newArrayList();
        for (ServiceCommandHandler slaveCmd : rollingSH.getSlaveStartCommands(s,
                args.getUpgradeRange())) {
          startSlaveRoleBatchSteps.add(CmdStep.of(ExecSvcCmdWork.of(s, slaveCmd.getName(),
                  SvcCmdArgs.of(service2Slaves.get(s)))));
        }
        // Within a batch, the services' slaves are started in reverse service order.
        slaveStartSteps.addAll(0, startSlaveRoleBatchSteps);
      }
      // Same list as slaveStopSteps, so the batch runs all stops first and then all starts.
      List<CmdStep> slaveRestartSteps = slaveStopSteps;
      slaveRestartSteps.addAll(slaveStartSteps);

      // Add a sleep step unless it is the last iteration
      if (args.getSleepSeconds() > 0 && currIndex < sortedHosts.size()) {
        Long sleepMillis = args.getSleepSeconds() * 1000L;
        slaveRestartSteps.add(CmdStep.of(ExecSvcCmdWork.of(
            Iterables.getLast(orderedServicesWithSlaves), "SleepCommand",
            SvcCmdArgs.of(ImmutableList.of(sleepMillis.toString())))));
      }
      slaveRRSteps.add(CmdStep.of(SeqCmdWork.of(slaveRestartSteps),
              MessageWithArgs.of("message.command.cluster.rollingRestart.step.restart_slaves",
                      Joiner.on(',').join(currHostBatchNames)),
              true));
    }

    // Wraps all batch sequences in one FailThreshSeqCmdWork configured with the slave fail count
    // threshold from args.
    return CmdStep.of(FailThreshSeqCmdWork.of(args.getSlaveFailCountThreshold(), slaveRRSteps));
  }

  @Override
  public boolean isAvailable(DbCluster target) {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    if (cmfEM.findServicesInCluster(target).isEmpty()) {
      // Empty cluster is not available.
      return false;
    }
    List<DbService> hdfsList = cmfEM.findServicesInClusterByType(target, "HDFS");
    if (hdfsList.isEmpty()) {
      return true;
    }
    DbService hdfs = Iterables.getOnlyElement(hdfsList);
    HdfsConnector connector = sdp.getServiceHandlerRegistry()
        .createServiceConnector(HdfsConnector.TYPE,
            hdfs);
    return connector.isFullyHA();
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_ROLLING_RESTARTED;
  }

  @Override
  public final ProductState.Feature getFeature() {
    return ProductState.Feature.ROLLING_RESTART;
  }

  @Override
  public final CommandPurpose getPurpose() {
    return CommandPurpose.ROLLING_RESTART;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.rollingRestart";
  }

  @Override
  public String getAuthority() {
    return "AUTH_POWER_OPS";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return advancedRetry(cmd, dryRun);
  }

  /**
   * Factory for the slave phase; it holds the rolling service ids in the order given by
   * constructClusterRollingRestartSteps.
   */
  private static class FactoryMethodImpl implements
      RollingRestartCmdWork.FactoryMethod {
    private final List<Long> rrServices;
    private final RollingRestartClusterCmdArgs args;

    @JsonCreator
    private FactoryMethodImpl(@JsonProperty("rrServices") List<Long> rrServices,
                              @JsonProperty("args") RollingRestartClusterCmdArgs args) {
      this.rrServices = rrServices;
      this.args = args;
    }

    /**
     * Reloads each service and its slave roles, which are the roles of its batch restart type,
     * kept through the filter and dropped entirely for NON_SLAVES_ONLY. It then builds pre steps,
     * a main step and post steps from them. The main step is the host-by-host plan on first
     * prepare, or whatever retryFunction returns on retry.
     */
    private RollingRestartCmdWork.Steps internalPrepare(CmfEntityManager cmfEM,
                                                        ServiceHandlerRegistry shr,
                                                        Function<Void, CmdStep> retryFunction) {
      Multimap<DbHost, DbRole> host2Slaves = HashMultimap.create();
      // Linked multimap so services keep the rrServices order, which fixes the order of pre, post
      // and per-batch steps.
      Multimap<DbService, DbRole> orderedService2Slaves = LinkedHashMultimap.create();
      Set<DbHost> dnHosts = Sets.newHashSet();
      boolean useUpgradeDomains = false;
      for (long sid : rrServices) {
        DbService s = cmfEM.findService(sid);
        Preconditions.checkState(s != null);
        ServiceHandler sh = shr.get(s);
        Preconditions.checkState(sh != null);
        Preconditions.checkNotNull(sh.getRollingRestartProvider());
        Set<DbRole> slaveRoles = Sets.newHashSet();

        // Collect the roles of the type that this service restarts in batches (the slaves).
        for (RoleHandler rh : sh.getDaemonRoleHandlers()) {
          if (rh.getRoleName().equals(sh.getRollingRestartProvider().getRoleTypeForBatchRestart())) {
            // Throws IllegalStateException if more than one daemon role handler matches the batch
            // restart role type.
            Preconditions.checkState(slaveRoles.isEmpty());
            if (args.getRolesToInclude() !=
                RollingRestartClusterCmdArgs.RolesToInclude.NON_SLAVES_ONLY) {
              slaveRoles.addAll(s.getRolesWithType(rh.getRoleName()));
            }
          }
        }
        // Filter only those roles which need restart & weren't upgraded.
        slaveRoles = GenericRollingRestartCommand.filterRolesForRollingRestart(slaveRoles,
          args.isStaleConfigsOnly(), args.isUnUpgradedOnly());

        // Record the slaves of that service by host and by service.
        if (!slaveRoles.isEmpty()) {
          for (DbRole r : slaveRoles) {
            host2Slaves.put(r.getHost(), r);
            if (s.getServiceType().equals("HDFS") &&
                r.getRoleType().equals(HdfsServiceHandler.RoleNames.DATANODE.name())) {
              // DataNode hosts are collected so the batching can use them when upgrade domains are
              // on.
              dnHosts.add(r.getHost());
            }
          }
          orderedService2Slaves.putAll(s, slaveRoles);
        }

        // When upgrade domains are used, nodes have to be batched by upgrade domains, racks.
        if (s.getServiceType().equals("HDFS")) {
          try {
            // Set from each HDFS service met in the loop, so the last HDFS service seen decides; a
            // parse failure is rethrown unchecked and stops preparation.
            useUpgradeDomains =
              (HdfsParams.BlockPlacementPolicy.UPGRADE_DOMAINS.equals(HdfsParams.BLOCK_PLACEMENT_POLICY.extract(s)));
          } catch (ParamParseException e) {
            throw new RuntimeException(e);
          }
        }
      }

      // Returns three empty sequences, not nulls, when every service ends up with no slave roles
      // to restart.
      if (orderedService2Slaves.isEmpty()) {
        // Nothing to prepare if there are no slaves to restart.
        return new RollingRestartCmdWork.Steps(CmdStep.of(SeqCmdWork.of(Collections.<CmdStep> emptyList())),
            CmdStep.of(SeqCmdWork.of(Collections.<CmdStep> emptyList())),
            CmdStep.of(SeqCmdWork.of(Collections.<CmdStep> emptyList())));
      }

      CmdStep prepareStep = getPreSteps(orderedService2Slaves, shr);
      CmdStep mainStep;
      // retryFunction is null only from prepare. On retry the main step comes from retrying the
      // earlier main step, while the pre and post steps are rebuilt from current state.
      if (retryFunction == null) {
        mainStep = getHostByHostRRStep(orderedService2Slaves, host2Slaves, args, shr,
            (useUpgradeDomains ? dnHosts : null));
      } else {
        mainStep = retryFunction.apply(null);
      }

      CmdStep finallyStep = getPostStep(orderedService2Slaves, shr);
      return new RollingRestartCmdWork.Steps(prepareStep, mainStep, finallyStep);
    }

    @Override
    public MessageWithArgs getDescription() {
      return MessageWithArgs.of("message.command.flow.work.rollingrestart.desc");
    }

    @Override
    public RollingRestartCmdWork.Steps prepare(CmfEntityManager cmfEM,
                                               ServiceHandlerRegistry shr) {
      return internalPrepare(cmfEM, shr, null);
    }

    @Override
    public RollingRestartCmdWork.Steps retry(final CmdWorkCtx ctx, final boolean dryRun,
                                             final RollingRestartCmdWork.Steps steps) {
      // Takes the entity manager and handler registry from the retry context instead of from the
      // caller.
      return internalPrepare(ctx.getCmfEM(), ctx.getServiceDataProvider().getServiceHandlerRegistry(),
          new Function<Void, CmdStep>() {
        @Override
        public CmdStep apply(Void input) {
          return steps.mainStep.retry(ctx, dryRun);
        }
      });
    }
  }
}
