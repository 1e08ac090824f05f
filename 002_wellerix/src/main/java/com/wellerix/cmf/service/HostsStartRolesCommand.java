package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command for starting all roles on a set of hosts. It does this by way of
 * sub-commands.
 * 
 */
public class HostsStartRolesCommand extends
    AbstractCommandHandler<ServiceHandlerRegistry, CmdArgs> implements
    GlobalCommandHandler<CmdArgs> {

  private static final Logger LOG = LoggerFactory
      .getLogger(HostsStartRolesCommand.class);

  /**
   * Command name.
   */
  public static final String COMMAND_NAME = "HostsStartRoles";

  public HostsStartRolesCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public DbCommand execute(ServiceHandlerRegistry target, CmdArgs arguments,
      DbCommand parent) {
    // The arguments are host names, not role or service names.
    List<String> hostNames = arguments.getArgs();
    LOG.info("Starting all roles on hosts: " + Joiner.on(',').join(hostNames));
    DbCommand cmd = new DbCommand(getName());
    cmd.setParent(parent);

    // Must have a hostname
    if (hostNames.isEmpty()) {
      // An empty host list gives a failed command instead of one with no steps.
      return CommandHelpers.failCmd(cmd, "No hosts provided");
    }

    // Figure out the roles to start and the services and clusters these roles
    // reside in
    List<HostsServiceCommandHelper.Step> internalState = null;
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Compute the steps for executing start on.
    internalState = composeHostsStartRoles(cmfEM, hostNames);
    // The steps are only stored as JSON here; update reads them back as a LinkedList of Step, so
    // Step must stay serializable in that form.
    cmd.setInternalStateToJson(internalState);
    cmfEM.persistCommand(cmd);
    return cmd;
  }

  /**
   * Builds one "Start" step per service that has roles on the given hosts, cluster services first
   * in dependency order, then a single step for all management roles.
   */
  private List<HostsServiceCommandHelper.Step> composeHostsStartRoles(
      CmfEntityManager cmfEM, List<String> hostNames) {

    List<HostsServiceCommandHelper.Step> internalState = Lists.newLinkedList();

    // Get roles on the hosts
    // Partition roles further into per-cluster and management plane mappings
    Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities = Maps
        .newHashMap();
    Set<DbRole> mgmtRoles = Sets.newHashSet();
    // Passing null as the first argument searches by host names alone; partitionRoles fills both
    // output collections.
    Util.partitionRoles(cmfEM.findRolesOnHosts(null, hostNames), cdhEntities,
        mgmtRoles);

    // First start all cluster services in topological order
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Clusters come from a HashMap, so the order across clusters is not fixed; only the order
    // within a cluster follows dependencies.
    for (Map.Entry<DbCluster, Multimap<DbService, DbRole>> kv : cdhEntities
        .entrySet()) {

      // Get services in this cluster in topological order
      List<DbService> orderedServices = DependencyUtils
          .getDependencyOrderedServices(cmfEM.findServicesInCluster(kv.getKey()),
              shr, cmfEM);

      // For each service, start its roles on the hosts in question.
      Multimap<DbService, DbRole> service2Roles = kv.getValue();
      for (DbService s : orderedServices) {
        // Services in the cluster with no roles on these hosts get no step.
        if (!service2Roles.containsKey(s)) {
          continue;
        }
        internalState.add(new HostsServiceCommandHelper.Step("Start", s
            .getId(), Util.convertRolesToIds(service2Roles
            .get(s))));
      }
    }

    // The management plane has only one service, so grab the first one and use
    // its id.
    if (!mgmtRoles.isEmpty()) {
      // All management roles go into one step under the first role's service id, relying on that
      // plane having a single service.
      internalState.add(new HostsServiceCommandHelper.Step("Start",
          Iterables.getFirst(mgmtRoles, null).getService().getId(),
          Util.convertRolesToIds(mgmtRoles)));
    }
    return internalState;
  }

  @Override
  public boolean isAvailable(ServiceHandlerRegistry target) {
    // Always offered; an empty host list is rejected in execute instead.
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    CommandHelpers.listOfStepsUpdate(cmfEM, command,
        new HostsStartRolesStepUpdateCaller(),
        new TypeReference<LinkedList<HostsServiceCommandHelper.Step>>() {
        });
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.hostsStartRoles.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.hostsStartRoles.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_START_ROLES_RUN;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  /**
   * A command helper for this command's step update code.
   */
  private class HostsStartRolesStepUpdateCaller extends
      HostsServiceCommandHelper.AbstractHostServiceCommandStepUpdateCaller {

    public HostsStartRolesStepUpdateCaller() {
      super("hostsStartRoles");
    }

    @Override
    protected DbCommand getChildCommand(CmfEntityManager em,
        DbCommand parent, HostsServiceCommandHelper.Step step) {

      // Execute the service Start command.
      DbService service = em.findService(step.serviceId);
      // The outer instance's sdp is used because this inner caller has none of its own.
      ServiceHandlerRegistry shr = HostsStartRolesCommand.this.sdp.getServiceHandlerRegistry();
      ServiceCommandHandler startCmd = shr.get(service)
          .getServiceCommand(CommandPurpose.START);
      Set<DbRole> roles = Sets.newHashSet(em
          .findRoles(step.roleIds));
      // Only create a child if we have roles to service and we meet the
      // command's requirements
      DbCommand child = startCmd.isAvailable(service, roles) ? shr.executeCommand(service,
          "Start", SvcCmdArgs.of(roles), parent) : null;
      return child;
    }
  }
}
