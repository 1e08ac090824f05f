/*
 * Builds a cluster-wide command as a sequence of steps, one step per dependency level, where the
 * services within a level run together. constructWork gets the leveled services from
 * getOrderedServices, which orders them by dependency, filters them by requested name and
 * per-service availability, and can reverse them. It then looks up each service's handler for
 * getPurpose() and wraps any level holding more than one command in a scatter.
 * checkAvailabilityImpl applies the same per-service purpose check to decide whether the cluster
 * can run the command at all.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the purpose of parallel commands to an entire cluster.
 * Each dependency level is batched
 */
public abstract class AbstractParallelClusterServiceCommand
    extends AbstractClusterCmdWorkCommand<CmdArgs> {

  private final static Logger LOG =
      LoggerFactory.getLogger(AbstractParallelClusterServiceCommand.class);

  private static final String MESSAGE_UNAVAILABLE = "message.command.service.parallel.unavailable";

  private static final String MESSAGE_SERVICE_UNAVAILABLE =
      "message.command.service.parallel.unavailableService";

  private static final String MESSAGE_PARALLEL_RUN =
      "message.command.service.parallel.run";

  /**
   * These flags are fixed at construction. reverseOrder flips the level order, and
   * allServicesRequired makes a service lacking the purpose an error. failIfChildFailed is passed,
   * inverted, as each step's flag, and honorUntrackedDependencies is handed to the dependency
   * ordering.
   */
  private final boolean reverseOrder;
  private final boolean allServicesRequired;
  private final boolean failIfChildFailed;
  private final boolean honorUntrackedDependencies;

  public AbstractParallelClusterServiceCommand(
      ServiceDataProvider sdp,
      boolean reverseOrder,
      boolean allServicesRequired,
      boolean failIfChildFailed,
      boolean honorUntrackedDependencies) {
    super(sdp);
    this.reverseOrder = reverseOrder;
    this.allServicesRequired = allServicesRequired;
    this.failIfChildFailed = failIfChildFailed;
    this.honorUntrackedDependencies = honorUntrackedDependencies;
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, CmdArgs args) throws CmdNoopException {
    Preconditions.checkNotNull(cluster);
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    List<Set<DbService>> orderedServices =
        getOrderedServices(shr, em, cluster, args.getArgs(), reverseOrder);

    List<CmdStep> steps = Lists.newArrayList();
    for (Set<DbService> services : orderedServices) {
      // For each service get the service command handler and ignore a service
      // that does not support the command handler unless asked to error out.
      List<CmdWork> cmdWorks = Lists.newArrayList();
      for (DbService service : services) {
        ServiceCommandHandler<?> sch =
            shr.get(service).getServiceCommand(getPurpose());
        // A null handler either aborts the whole build with a CommandException or just drops this
        // service from its level, depending on allServicesRequired.
        if (sch == null) {
          if (allServicesRequired) {
            throw new CommandException(
                String.format("Service %s does not support purpose %s",
                    service.getName(), getPurpose().toString()));
          }
          LOG.info("Skipping service {} as it does not support purpose {}",
              service.getName(), getPurpose());
          continue;
        }
        cmdWorks.add(
            ExecSvcCmdWork.of(service, sch.getName(), SvcCmdArgs.of(service.getRoles()),
            !allServicesRequired));
      }

      // For each dependency level, batch all commands into a parallel work.
      if (!cmdWorks.isEmpty()) {
        // Example: a level with three commands becomes one scatter step whose message carries the
        // display name and "3". A level with one command becomes a plain step, and an empty level
        // adds nothing.
        if (cmdWorks.size() > 1) {
          steps.add(
              CmdStep.of(
                  ScatterCmdWork.of(cmdWorks),
                  MessageWithArgs.of(MESSAGE_PARALLEL_RUN,
                      getDisplayName(), Integer.toString(cmdWorks.size())),
                  !failIfChildFailed));
        } else {
          steps.add(CmdStep.of(cmdWorks.get(0), !failIfChildFailed));
        }
      }
    }

    // No steps means every level ended up empty. The no-op message key is built from the subclass
    // infix, so the infix cluster.stop gives message.command.cluster.stop.noWork.
    if (steps.isEmpty()) {
      throw new CmdNoopException(
          MessageWithArgs.of("message.command." + getMsgKeyInfix() + ".noWork", cluster.getName()));
    }

    return SeqCmdWork.of(steps);
  }

  /**
   * Keeps the level structure but drops services that were not requested or whose purpose check
   * returns a message. A null or empty name list counts every service as requested. Levels left
   * empty are removed, so later levels move up; for example, [{A,B},{C}] with requested [C] gives
   * [{C}].
   */
  private List<Set<DbService>> getFilteredServiceList(
      CmfEntityManager em,
      List<Set<DbService>> services,
      List<String> requestedServiceNames) {

    Set<String> requestedServiceNamesSet;

    if (requestedServiceNames == null || requestedServiceNames.isEmpty()) {
      requestedServiceNamesSet = ImmutableSet.of();
    } else {
      requestedServiceNamesSet =
          ImmutableSet.<String>builder()
              .addAll(requestedServiceNames)
              .build();
    }

    List<Set<DbService>> filteredList = Lists.newLinkedList();

    for (Set<DbService> servicesInner : services) {
      Set<DbService> filteredInner = Sets.newHashSet();

      for (DbService svc : servicesInner) {
        if (!requestedServiceNamesSet.isEmpty()
            && !requestedServiceNamesSet.contains(svc.getName())) {
          continue;
        }
        // Unavailable services are dropped silently here, whatever allServicesRequired says; only
        // a service with no service handler at all throws.
        if (checkPurposeAvailability(em, svc) != null) {
          continue;
        }
        filteredInner.add(svc);
      }

      if (!filteredInner.isEmpty()) {
        filteredList.add(filteredInner);
      }
    }

    return filteredList;
  }

  /**
   * Filtering happens before reversal, so reversing changes only the level order, not which
   * services survive. The reverseOrder parameter shadows the field, and constructWork passes the
   * field's value.
   */
  @VisibleForTesting
  protected List<Set<DbService>> getOrderedServices(
      ServiceHandlerRegistry shr,
      CmfEntityManager cmfEM,
      DbCluster cluster,
      List<String> targetServices,
      boolean reverseOrder) {

    List<Set<DbService>> services = DependencyUtils.getParallelDependencyOrderedServices(
        cmfEM.findServicesInCluster(cluster),
        shr, cmfEM, honorUntrackedDependencies);

    services = getFilteredServiceList(cmfEM, services, targetServices);

    if (reverseOrder) {
      services = Lists.reverse(services);
    }

    return services;
  }

  /**
   * A cluster with no services is always unavailable. With allServicesRequired false, the first
   * service that passes makes the cluster available, and if none passes it is unavailable. With
   * allServicesRequired true, the first failing service's message is returned. Example: with A
   * lacking a handler and B available, the result is null when not all services are required, and
   * A's message when they are.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster cluster) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<DbService> services = em.findServicesInCluster(cluster);
    if (services.size() == 0) {
      return MessageWithArgs.of(MESSAGE_UNAVAILABLE, cluster.getName());
    }
    for (DbService service : services) {
      MessageWithArgs purposeAvail = checkPurposeAvailability(em, service);
      // For all service required, we might have some other service that is not
      // available. In which case the cluster is unavailable.
      if (purposeAvail != null) {
        if (allServicesRequired) {
          return purposeAvail;
        } else {
          continue;
        }
      }
      // If not all services are required and we found one service which is available then
      // the cluster is available.
      if (!allServicesRequired) {
        return null;
      }
    }
    return (allServicesRequired)
        ? null : MessageWithArgs.of(MESSAGE_UNAVAILABLE, cluster.getName());
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  /**
   * A null result means usable. A missing purpose handler yields the unavailableService message;
   * otherwise the handler's own checkAvailability result is returned as is. A service with no
   * service handler throws CommandException instead.
   */
  private MessageWithArgs checkPurposeAvailability(CmfEntityManager em, DbService service) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    if (sh == null) {
      throw new CommandException(
          String.format("Could not find service handler for service %s", service.getName()));
    }
    ServiceCommandHandler<?> ch = sh.getServiceCommand(getPurpose());
    if (ch == null) {
      return MessageWithArgs.of(MESSAGE_SERVICE_UNAVAILABLE,
          service.getName(), getPurpose().toString());
    }
    return ch.checkAvailability(service);
  }

  @Override
  public abstract CommandPurpose getPurpose();

  @Override
  public abstract String getName();

  @Override
  public abstract String getAuthority();
}
