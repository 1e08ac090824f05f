package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the logic for start or stop an ordered group of
 * roles running on one or more hosts.
 * It will create a set of CmdStep, where each of them will be used to
 * start or stop a set of roles for a selected Service found on the given hosts.
 *
 *
 * See {@link com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand}
 */
public abstract class AbstractHostsBringUpBringDownCommand<T extends HostsCmdArgs> extends
    AbstractGlobalCmdWorkCommand<HostsCmdArgs>
    implements GlobalCommandHandler<HostsCmdArgs> {

  /**
   * Only START and STOP are accepted; getSteps rejects any other purpose with an
   * IllegalArgumentException before touching the database.
   */
  private static final EnumSet<CommandPurpose> SUPPORTED_PURPOSES =
      EnumSet.of(CommandPurpose.START, CommandPurpose.STOP);
  private static final Logger LOG = LoggerFactory.getLogger
      (AbstractHostsBringUpBringDownCommand.class);

  AbstractHostsBringUpBringDownCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // No constraints on the availability for any given set of hosts.
    return true;
  }

  @Override
  public CmdWork constructWork(DbNull target, HostsCmdArgs arguments) {
    List<String> hostNames = arguments.getArgs();
    // An empty host list is rejected outright rather than producing an empty sequence of steps.
    if (hostNames.isEmpty()) {
      throw new IllegalArgumentException("No hosts provided");
    } else {
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      return SeqCmdWork.of(
          getSteps(sdp, cmfEM, getPurpose(), hostNames,
              arguments.skipManagementRoles()));
    }
  }

  /**
   * Returns the list of steps according to the Roles running on a given set of nodes.
   *
   * @param cmfEM the entity manager to use to query the DB
   * @param commandPurpose one of {@link CommandPurpose#START} or
   * {@link CommandPurpose#STOP}
   * @param hostNames the names of the hosts to act on
   *
   * @return a list of sequential command-execution steps
   */
  @VisibleForTesting
  static List<CmdStep> getSteps(ServiceDataProvider sdp, CmfEntityManager cmfEM,
      CommandPurpose commandPurpose, List<String> hostNames,
      boolean skipManagementRoles) {
    Preconditions.checkArgument(SUPPORTED_PURPOSES.contains(commandPurpose));
    List<CmdStep> steps = Lists.newLinkedList();

    // Partition all roles in these hosts by cluster and service.
    Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities = Maps.newHashMap();
    Set<DbRole> mgmtRoles = Sets.newHashSet();
    // Roles are split into per-cluster, per-service groups and a separate management set, so
    // management roles are never ordered by cluster dependencies.
    Util.partitionRoles(cmfEM.findRolesOnHosts(null, hostNames), cdhEntities,
        mgmtRoles);

    // Stopping walks the dependency order backwards, so dependents stop before the services they
    // rely on.
    boolean reverseOrder = (commandPurpose == CommandPurpose.STOP);

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    for (Map.Entry<DbCluster, Multimap<DbService, DbRole>> kv :
        cdhEntities.entrySet()) {
      // Order the services of the cluster by their dependencies.
      List<DbService> orderedServices = DependencyUtils.
          getDependencyOrderedServices(
              cmfEM.findServicesInCluster(kv.getKey()),
              shr, cmfEM);

      // Lists.reverse returns a reversed view, so the dependency list itself is left untouched.
      if (reverseOrder) {
        // Rearrange the services in the reverse order.
        orderedServices = Lists.reverse(orderedServices);
      }

      Multimap<DbService, DbRole> service2Roles = kv.getValue();
      for (DbService s : orderedServices) {
        // Services of this type are never given a step, even when roles for them are on the hosts.
        if (s.getServiceType().equals("DATA_CONTEXT_CONNECTOR")) {
          LOG.debug("Skipping Data Context Connector Service..");
          continue;
        }
        ServiceHandler sh = shr.get(s);
        // Consider only those services for which we have some roles and the service state is not 'NA'
        if ((service2Roles.containsKey(s)) &&
            (!ServiceState.NA.equals(sh.computeServiceState(s)))) {
          ServiceCommandHandler<?> sch =
              shr.get(s).getServiceCommand(commandPurpose);
          // Only the roles on the given hosts are passed, so the service command acts on that
          // subset rather than on every role of the service.
          Set<DbRole> roles = Sets.newHashSet(service2Roles.get(s));
          steps.add(CmdStep.of(ExecSvcCmdWork.of(s, sch.getName(),
              SvcCmdArgs.of(roles), true)));
        }
      }
    }

    // shutdown-order:
    // - other services
    // - AUTH

    // start-order:
    // - AUTH
    // - other services

    if (!mgmtRoles.isEmpty() && !skipManagementRoles) {
      // The builder keeps every management role under its own service, so each management service
      // becomes exactly one step.
      ImmutableListMultimap.Builder<DbService, DbRole> builder =
          new ImmutableListMultimap.Builder<DbService, DbRole>();
      // Partition the roles again by service
      for (DbRole mr : mgmtRoles) {
        builder.put(mr.getService(), mr);
      }
      ImmutableListMultimap<DbService, DbRole> ilm = builder.build();

      // Any AUTH service should be handled differently
      for (DbService ms : ilm.keySet()) {
        ServiceCommandHandler<?> sch =
            shr.get(ms).getServiceCommand(commandPurpose);

        CmdStep step = CmdStep.of(ExecSvcCmdWork.of(ms, sch.getName(),
            SvcCmdArgs.of(ilm.get(ms)), true));

        // Inserting at index 0 versus appending brackets the cluster steps. On START, AUTH goes to
        // the front and other management services go to the end. On STOP, other management
        // services go to the front and AUTH goes to the end. With several AUTH services on START,
        // each one is inserted at the front, so they run in reverse iteration order.
        if (ms.getServiceType().equals("AUTH")) {
          if (commandPurpose == CommandPurpose.START) {
            // Add AUTH services first.
            steps.add(0, step);
          } else {
            // Add AUTH services last.
            steps.add(step);
          }
        } else {
          if (commandPurpose == CommandPurpose.START) {
            // Add non-AUTH services later.
            steps.add(step);
          } else {
            // Add non-AUTH services earlier.
            steps.add(0, step);
          }
        }
      }
    }

    return steps;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    // Infer the auth scope from the given host names
    return CommandUtils.getHostNamesAuthScope(cmd.getArguments());
  }
}
