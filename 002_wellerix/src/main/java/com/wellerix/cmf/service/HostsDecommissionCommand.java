package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A global command to decommission a set of hosts.
 * The logic here is as follows:
 * 1) execute is called with the host names
 * 2) if non-cluster roles on the hosts are still running (and management
 * roles are not skipped), the command fails and is persisted so a client
 * can get some feedback about what happened
 * 3) else the decommission (or offline) and stop steps for the roles on the
 * hosts are composed and run as subcommands; once they finish the hosts are
 * marked decommissioned on success, or recommissioned otherwise.
 */
public class HostsDecommissionCommand
  extends AbstractCommandHandler<DbNull, HostsCmdArgs>
  implements GlobalCommandHandler<HostsCmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(
    HostsDecommissionCommand.class);
  public static final String COMMAND_NAME = "HostsDecommission";
  public static final String HOSTS_DECOMMISSION_UPDATE_MSG_INFIX =
    "hostsDecommission";

  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                  fieldVisibility = JsonAutoDetect.Visibility.ANY)
  @VisibleForTesting
  static class HostsDecommissionStep extends HostsServiceCommandHelper.Step {
    // If non-null, the timeout passed to the service command.
    Long timeout;

    HostsDecommissionStep() {
    }

    HostsDecommissionStep(String cmdName, long serviceId, List<Long> roleIds) {
      this(cmdName, serviceId, roleIds, /* timeout */ null);
    }

    HostsDecommissionStep(String cmdName, long serviceId, List<Long> roleIds,
                          Long timeout) {
      super(cmdName, serviceId, roleIds);
      this.timeout = timeout;
    }
  }

  public HostsDecommissionCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public DbCommand execute(DbNull target, HostsCmdArgs arguments,
                           DbCommand parent) {
    List<String> hostNames = arguments.getArgs();
    boolean doOffline = false;
    Long offlineTimeout = null;
    // Only the offline subclass can change the default; plain HostsCmdArgs always decommission
    // with no timeout.
    if (arguments instanceof OfflineHostsCmdArgs) {
      OfflineHostsCmdArgs offlineArgs = (OfflineHostsCmdArgs) arguments;
      doOffline = offlineArgs.isPreferOffline();
      offlineTimeout = offlineArgs.getTimeout();
    }
    LOG.info("Decommissioning hosts: " + Joiner.on(',').join(hostNames));
    DbCommand cmd = CommandUtils.createCommand(getName());
    cmd.setParent(parent);
    // Save the arguments of the command, so the update step
    // has access.
    cmd.setArguments(JsonUtil2.valueAsString(arguments));
    if (hostNames.isEmpty()) {
      return CommandHelpers.failCmd(cmd,
                                    "Must provide list of host names to decommission.");
    }
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities =
      Maps.newHashMap();
    Set<DbRole> nonClusterRoles = Sets.newHashSet();
    // Roles on the named hosts are split into per-cluster, per-service maps and a set of roles
    // that belong to no cluster.
    Util.partitionRoles(cmfEM.findRolesOnHosts(null, hostNames), cdhEntities,
                        nonClusterRoles);

    // When management roles are skipped, running non-cluster roles are left alone and do not block
    // the command.
    if (!nonClusterRoles.isEmpty() && !arguments.skipManagementRoles()) {
      // Unless management roles are skipped, all non-cluster roles on the
      // hosts must be stopped.
      for (DbRole r : nonClusterRoles) {
        if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
          cmd.fail(I18n.t("message.command.hostsDecommission.mgmt"));
          // The failed command is persisted so the client can see why; no host state is changed on
          // this path.
          cmfEM.persistCommand(cmd);
          return cmd;
        }
      }
    }
    List<HostsServiceCommandHelper.Step> internalState =
      composeHostsDecommission(cmfEM, cdhEntities, doOffline, offlineTimeout);
    OperationsManager om = sdp.getOperationsManager();
    List<DbHost> hostList = cmfEM.findHostsByHostNames(hostNames);
    // With no steps, each host is moved through decommissioning to decommissioned at once and the
    // command succeeds without subcommands.
    if (internalState.isEmpty()) {
      for (DbHost h : hostList) {
        om.startDecommissioning(cmfEM, h);
        om.finishDecommissioning(cmfEM, h);
      }
      cmd.succeed(I18n.t("message.command.hostsDecommission.success"));
    } else {
      // If we're handling subcommands, we'll need to update our hosts.
      List<Long> hostIds = Lists.newArrayList();
      for (DbHost h : hostList) {
        hostIds.add(h.getId());
      }
      // Host ids travel only on the first step, so later state updates must read them from step 0;
      // steps beyond the first carry none.
      internalState.get(0).hostIds = hostIds;
      cmd.setInternalStateToJson(internalState);
      // This reads the steps back from the JSON just stored, so the internal state must be set
      // first.
      updateHostCommissionState(cmd, CommissionState.DECOMMISSIONING);
    }

    cmfEM.persistCommand(cmd);
    return cmd;
  }

  /**
   * Builds the ordered step list: for each service with roles on the hosts, a decommission or
   * offline step for slave roles, then a stop step for the rest.
   */
  private List<HostsServiceCommandHelper.Step> composeHostsDecommission(CmfEntityManager cmfEM,
                                              Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities,
                                              boolean doOffline, Long offlineTimeout) {
    List<HostsServiceCommandHelper.Step> steps = Lists.newLinkedList();

    // At this point, cdhEntities has the reachable CDH
    // entities from these hosts.
    // Now perform this in topological order: those in
    // front of dependencies get executed first.

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    for (Map.Entry<DbCluster, Multimap<DbService, DbRole>> kv : cdhEntities
      .entrySet()) {
      List<DbService> orderedServices =
        DependencyUtils.getDependencyOrderedServices(
          cmfEM.findServicesInCluster(kv.getKey()), shr, cmfEM);

      Multimap<DbService, DbRole> service2Roles = kv.getValue();
      // We do the decomm in the reverse dependency order.
      for (DbService s : Lists.reverse(orderedServices)) {
        // Services in the cluster with no roles on these hosts produce no step.
        if (!service2Roles.containsKey(s)) {
          continue;
        }
        ServiceHandler sh = shr.get(s);
        ServiceCommandHandler<?> cmd = null;
        boolean usingOfflineCmd = false;
        // Offline is only preferred; a service without an offline command falls back to
        // decommission, and then to a plain stop.
        if (doOffline) {
          // Check to see if the offline command is available.
          cmd = sh.getServiceCommand(CommandPurpose.OFFLINE);
          if (cmd != null) {
            usingOfflineCmd = true;
          }
        }
        if (cmd == null) {
          cmd = sh.getServiceCommand(CommandPurpose.DECOMMISSION);
        }
        if (cmd != null) {
          List<DbRole> decommissionableRoles = Lists.newArrayList();
          List<DbRole> nonDecommissionableRoles = Lists.newArrayList();
          for (DbRole r : service2Roles.get(s)) {
            // Only slave roles go into the decommission or offline step; every other role of the
            // service is stopped instead.
            if (sh.getRoleHandler(r.getRoleType()).isSlave()) {
              // add to executing the decommission.
              decommissionableRoles.add(r);
            } else {
              // We need to stop them
              nonDecommissionableRoles.add(r);
            }
          }
          if (!decommissionableRoles.isEmpty()) {
            // Executing decommission should remove the nodes from the list of
            // running nodes. Hence, we do this first.
            if (!usingOfflineCmd) {
              // The timeout is attached only for the offline command; a decommission step leaves
              // it null.
              steps.add(new HostsDecommissionStep(cmd.getName(), s.getId(),
                                                  Util.convertRolesToIds(decommissionableRoles)));
            } else {
              steps.add(new HostsDecommissionStep(cmd.getName(), s.getId(),
                                                  Util.convertRolesToIds(decommissionableRoles),
                                                  offlineTimeout));
            }
          }
          if (!nonDecommissionableRoles.isEmpty()) {
            // We need to stop them
            steps.add(new HostsDecommissionStep("Stop", s.getId(),
                                                Util.convertRolesToIds(nonDecommissionableRoles)));
          }
        } else {
          // decommission not available so we need to
          // stop these.
          Collection<DbRole> allRoles = service2Roles.get(s);
          steps.add(new HostsDecommissionStep("Stop", s.getId(),
                                              Util.convertRolesToIds(allRoles)));
        }
      }
    }
    return steps;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // Global command, always available.
    return true;
  }

  /**
   * Applies the target commission state to every host whose id is on the first stored step.
   */
  private void updateHostCommissionState(DbCommand cmd,
                                         CommissionState targetState) {
    OperationsManager om = sdp.getOperationsManager();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<HostsDecommissionStep> steps =
      cmd.getInternalStateFromJson(
        new TypeReference<LinkedList<HostsDecommissionStep>>() {
        });
    // Fails if the command carries no steps, which is the case whenever execute took the
    // no-subcommand path.
    Preconditions.checkState(!steps.isEmpty());
    for (DbHost h : cmfEM.findHosts(steps.get(0).hostIds)) {
      switch (targetState) {
      case COMMISSIONED:
        om.recommission(cmfEM, h);
        break;
      case DECOMMISSIONING:
        om.startDecommissioning(cmfEM, h);
        break;
      case DECOMMISSIONED:
        om.finishDecommissioning(cmfEM, h);
        break;
      default:
        throw new IllegalArgumentException("Unknown state " + targetState);
      }
    }
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
    throws CommandException {
    CommandHelpers
      .listOfStepsUpdate(cmfEM, command,
                         new HostsDecommissionStepUpdateCaller(),
                         new TypeReference<LinkedList<HostsDecommissionStep>>() {
                         });

    // Once finished, mark the hosts decommissioned on success, otherwise
    // revert them to commissioned.
    if (!command.isActive()) {
      // Runs only after all steps are done; any failed step reverts the hosts to commissioned
      // rather than leaving them decommissioning.
      updateHostCommissionState(command, command.isSuccess() ? CommissionState.DECOMMISSIONED
        : CommissionState.COMMISSIONED);
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Revert the hosts and abort the issued subcommands.
    updateHostCommissionState(command, CommissionState.COMMISSIONED);
    // Hosts are reverted before the subcommands are aborted.
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.hostsDecommission.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.hostsDecommission.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_DECOMMISSION_RUN;
  }

  @Override
  public boolean changesRoleState() {
    // Yes, since it decommissions or stops the roles
    // on the hosts in question.
    return true;
  }

  @Override
  public String getAuthority() {
    return "AUTH_DECOMMISSION_HOST";
  }

  private class HostsDecommissionStepUpdateCaller
    extends HostsServiceCommandHelper.AbstractHostServiceCommandStepUpdateCaller {

    public HostsDecommissionStepUpdateCaller() {
      super(HOSTS_DECOMMISSION_UPDATE_MSG_INFIX);
    }

    @Override
    protected DbCommand getChildCommand(CmfEntityManager em, DbCommand parent,
                                        HostsServiceCommandHelper.Step step) {

      // Roles deleted since the command started are not returned, so a step can shrink or vanish
      // between composing and running.
      List<DbRole> roles = em.findRoles(step.roleIds);
      if (roles.isEmpty()) {
        // If there are no roles remaining, we can skip this step.
        return null;
      }
      DbService service = em.findService(step.serviceId);
      // A stop step is skipped when every remaining role is already stopped or has no state.
      if (step.cmdName.equals("Stop")) {
        boolean needsStop = false;
        for (DbRole r : roles) {
          if (r.getConfiguredStatusEnum() != RoleState.STOPPED &&
            r.getConfiguredStatusEnum() != RoleState.NA) {
            needsStop = true;
            break;
          }
        }
        if (!needsStop) {
          // All roles for this service remaining are state-stopped, we can
          // safely skip this. Eg: a gateway role went bad on the host.
          return null;
        }
      }
      SvcCmdArgs svcCmdArgs = null;
      // Only the timeout is passed as a string argument, e.g. a timeout of 600 becomes the single
      // argument "600".
      if (step instanceof HostsDecommissionStep &&
        ((HostsDecommissionStep) step).timeout != null) {
        // Add an offline timeout.
        Long timeout = ((HostsDecommissionStep) step).timeout;
        svcCmdArgs = SvcCmdArgs.of(ImmutableList.of(timeout.toString()), roles);
      } else {
        // Simple command without argument.
        svcCmdArgs = SvcCmdArgs.of(roles);
      }
      return sdp.getServiceHandlerRegistry().executeCommand(service,
                                                            step.cmdName,
                                                            svcCmdArgs,
                                                            parent);
    }
  }

  @Override
  public List<? extends TypedDbBase> getContext(CmfEntityManager em,
                                                DbCommand cmd) {
    HostsCmdArgs cmdArgs =
      (HostsCmdArgs) CommandUtils.getCmdArguments(cmd);
    if (cmdArgs == null) {
      return ImmutableList.of();
    }
    // Context is resolved by host name each time, so hosts removed since the command ran are
    // missing from it.
    return em.findHostsByHostNames(cmdArgs.getHosts());
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return CommandUtils.getHostNamesAuthScope(cmd.getArguments());
  }
}
