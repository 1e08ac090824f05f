/*
 * Builds a cluster restart as a sequence of cluster-level steps: an optional stop, a start, and
 * optionally a client-config deployment. The stop and start steps both receive the same list of
 * service names. getFilteredServices derives that list from the args: it validates any named
 * target services, optionally collects every service that is not FRESH, intersects or unites the
 * two sets, and then adds each chosen service's dependents. isAvailable accepts the cluster when
 * either the stop or the start cluster command is available. Step is a field-serialized record of
 * a sub-command name, its id and a service list.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.ClusterCommandHandler;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RestartClusterCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartClusterCommand
  extends AbstractClusterCmdWorkCommand<RestartClusterCmdArgs> {

  private static final Logger LOG = LoggerFactory
    .getLogger(RestartClusterCommand.class);

  public static final String COMMAND_NAME = "Restart";
  public static final MessageWithArgs DESC =
    MessageWithArgs.of("message.command.cluster.restart.name");

  /**
   * Jackson reads and writes the fields directly and ignores getters, so getCmdId and getCmdDesc
   * add no JSON properties.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
  static class Step implements CommandHelpers.StateStep {
    String cmdName;
    long cmdId;
    List<String> services;

    Step(String cmdName, List<String> services) {
      this.cmdName = cmdName;
      // -1 stands for "no command id yet" until setCmdId records one.
      this.cmdId = -1;
      this.services = services;
    }

    // for serialization
    Step() {
    }

    @Override
    public long getCmdId() {
      return cmdId;
    }

    @Override
    public void setCmdId(long id) {
      cmdId = id;
    }

    @Override
    public String getCmdDesc() {
      // Always reports no description.
      return null;
    }
  }

  public RestartClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, RestartClusterCmdArgs arg)
      throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ClusterHandler clh = shr.get(cluster);
    // The cluster handler must define a STOP command; checkNotNull throws NullPointerException
    // otherwise.
    ClusterCommandHandler<?> stop = clh.getClusterCommand(CommandPurpose.STOP);
    Preconditions.checkNotNull(stop);

    // Computed before any step is built, so a bad target name or a stale-only request with nothing
    // stale fails with CmdWorkCreationException before any work exists.
    List<String> servicesToRestart = getFilteredServices(cluster, arg, em, shr);

    List<CmdStep> steps = Lists.newLinkedList();

    // the stop step is only added when stop is available; the start step
    // follows in any case.
    if (stop.isAvailable(cluster)) {
      // Stop and start receive the same service list, so both act on the same set of services.
      steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster, stop.getName(),
        BasicCmdArgs.of(servicesToRestart))));
    }

    ClusterCommandHandler<?> start =
        clh.getClusterCommand(CommandPurpose.START);
    // START must exist as well; unlike stop, the start step is added without an availability
    // check.
    Preconditions.checkNotNull(start);
    steps.add(CmdStep.of(ExecClusterCmdWork.of(cluster, start.getName(),
        BasicCmdArgs.of(servicesToRestart))));

    if (arg.isRedeployClientConfigs()) {
      // Availability is checked through the command named "DeployClusterClientConfig". A non-null
      // message only logs a warning and skips the step, and the restart itself still proceeds.
      if (Preconditions.checkNotNull(shr.get(cluster))
          .getClusterCommand("DeployClusterClientConfig")
          .checkAvailability(cluster) != null) {
        LOG.warn("Unable to deploy client configs on cluster {} " +
            "as command {} isn't available", cluster, "DeployClusterClientConfig");
      } else {
        ClusterCommandHandler<?> deployCC =
            clh.getClusterCommand(CommandPurpose.DEPLOY_CLIENT_CONFIG);

        // Added after start, so client configs are deployed only once the services have been
        // started; it takes no service list.
        steps.add(CmdStep.of(ExecClusterCmdWork.of(
            cluster, deployCC.getName(), BasicCmdArgs.of())));
      }
    }

    return SeqCmdWork.of(steps);
  }

  private List<String> getFilteredServices(DbCluster cluster,
      RestartClusterCmdArgs arg, CmfEntityManager em, ServiceHandlerRegistry shr) {
    // arg.getTargetServices is a set of service names.
    Set<String> targetServices = Sets.newHashSet();
    // A null target set is treated the same as an empty one.
    if (arg.getTargetServices() != null) {
      for (String serviceName : arg.getTargetServices()) {
        // An unknown name aborts the whole command. The lookup is by name alone, but only names of
        // services in this cluster survive getServicesAndDependents.
        DbService service = em.findServiceByName(serviceName);
        if (service == null) {
          throw new CmdWorkCreationException(MessageWithArgs.of(
            "message.command.cluster.restart.targetServiceNotFound",
            serviceName));
        }
        targetServices.add(serviceName);
      }
    }

    Set<String> staleServices = Sets.newHashSet();
    if (arg.isRestartOnlyStaleServices()) {
      for (DbService service : em.findServicesInCluster(cluster)) {
        // Anything other than FRESH counts as stale.
        if (service.getConfigStalenessStatus() != ConfigStalenessStatus.FRESH) {
          staleServices.add(service.getName());
        }
      }
      // Restricting to stale services when none are stale is an error rather than an empty
      // restart.
      if (staleServices.isEmpty()) {
        throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.command.cluster.restart.noStaleServices"));
      }
    }

    Set<String> requestedServices;
    // Both filters active gives their intersection: targets {A,B} with stale {B,C} yields {B},
    // while targets {A} with stale {C} throws. Otherwise the union equals whichever set is
    // non-empty, or is empty when neither filter applies.
    if (!targetServices.isEmpty() && !staleServices.isEmpty()) {
      requestedServices = Sets.intersection(targetServices, staleServices);
      if (requestedServices.isEmpty()) {
        throw new CmdWorkCreationException(MessageWithArgs.of(
          "message.command.cluster.restart.noStaleServicesInTargetServices",
          Joiner.on(",").join(targetServices)));
      }
    } else {
      requestedServices = Sets.union(targetServices, staleServices);
    }

    // Expands the requested names with dependents, because restarting a service alone could leave
    // the services depending on it out of step.
    List<String> servicesToRestart =
        getServicesAndDependents(shr, em, cluster, requestedServices);
    return servicesToRestart;
  }

  @Override
  public boolean isAvailable(DbCluster cluster) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ClusterHandler clh = shr.get(cluster);
    ClusterCommandHandler<?> start = clh.getClusterCommand(CommandPurpose.START);
    Preconditions.checkNotNull(start);
    ClusterCommandHandler<?> stop = clh.getClusterCommand(CommandPurpose.STOP);
    Preconditions.checkNotNull(stop);

    // Either half being possible is enough; constructWork then drops the stop step if stop is
    // unavailable.
    return stop.isAvailable(cluster) || start.isAvailable(cluster);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_RESTARTED;
  }
  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.RESTART;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  @Override
  public String getAuthority() {
    // Authority string this command requires.
    return "AUTH_POWER_OPS";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retries go through the base class's advancedRetry.
    return advancedRetry(cmd, dryRun);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.restart";
  }

  /**
   * Computes union of services and their dependent services.
   *
   * @param requestedServices
   * @return service names in this cluster.
   */
  private List<String> getServicesAndDependents(ServiceHandlerRegistry shr,
      CmfEntityManager em, DbCluster cluster, Set<String> requestedServices) {
    // With no filter and no targets, stop and start receive an empty service list.
    if (requestedServices.isEmpty()) {
      return ImmutableList.of();
    }
    Set<String> servicesToRestart = Sets.newHashSet();
    // Iterates the cluster's own services, so requested names that do not belong to this cluster
    // are silently dropped.
    for (DbService service : em.findServicesInCluster(cluster)) {
      if (requestedServices.contains(service.getName())) {
        servicesToRestart.add(service.getName());
        for (DbService dep : getDependentServices(shr, em, service)) {
          servicesToRestart.add(dep.getName());
        }
      }
    }

    // The set is copied into an immutable list, so duplicates are already removed and the order is
    // whatever the hash set yields, not dependency order.
    return ImmutableList.copyOf(servicesToRestart);
  }

  /**
   * package protected only for test.
   */
  @VisibleForTesting
  List<DbService> getDependentServices(ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM, DbService service) {
    return DependencyUtils.getDependentServices(cmfEM, shr, service, false);
  }
}
