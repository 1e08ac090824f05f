/*
 * Recommissions the hosts named in the command arguments. execute builds one recommission step for
 * each service that has slave roles on those hosts, walking each cluster's services in dependency
 * order. If there are no steps, it recommissions the hosts at once and succeeds. Otherwise it
 * saves the steps as JSON internal state and attaches the host ids to the first step. update then
 * runs those steps through the step-update caller, and once the command has succeeded it reads the
 * host ids back from that first step to recommission the hosts.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostsServiceCommandHelper.Step;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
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

public class HostsRecommissionCommand extends AbstractCommandHandler<DbNull, CmdArgs>
    implements GlobalCommandHandler<CmdArgs> {
  private static final Logger LOG =
      LoggerFactory.getLogger(HostsRecommissionCommand.class);

  public static final String COMMAND_NAME = "HostsRecommission";

  public HostsRecommissionCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public DbCommand execute(DbNull o, CmdArgs args, DbCommand parent) {
    List<String> hostNames = args.getArgs();
    LOG.info("Recommissioning hosts: " + Joiner.on(',').join(hostNames));
    DbCommand cmd = CommandUtils.createCommand(getName());
    cmd.setParent(parent);
    // The arguments are saved as JSON on the command so getContext and getAuthScope can later read
    // the host names back from it.
    cmd.setArguments(JsonUtil2.valueAsString(args));
    // An empty host list returns a failed command right away, before any roles are looked up.
    if (hostNames.isEmpty()) {
      return CommandHelpers.failCmd(cmd, "No hosts provided");
    }

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<Step> internalState = composeHostsRecommission(cmfEM, hostNames);
    OperationsManager om = sdp.getOperationsManager();
    List<DbHost> hostList = cmfEM.findHostsByHostNames(hostNames);
    // When no service has slave roles to recommission on these hosts, nothing needs to run per
    // service, so the hosts are recommissioned here and the command succeeds at once.
    if (internalState.isEmpty()) {
      for (DbHost h : hostList) {
        om.recommission(cmfEM,h);
      }
      cmd.succeed(I18n.t("message.command.hostsRecommission.success"));
    } else {
      List<Long> hostIds = Lists.newArrayList();
      for (DbHost h : hostList) {
        hostIds.add(h.getId());
      }
      // The host ids go only on the first step, and update reads them from there. In this branch
      // the list is non-empty, so index 0 exists.
      internalState.get(0).hostIds = hostIds;
      cmd.setInternalStateToJson(internalState);
    }
    cmfEM.persistCommand(cmd);
    return cmd;
  }

  /**
   * Splits the roles on the hosts by cluster and service, then walks each cluster's services in
   * dependency order. It skips services with no roles on these hosts and services with no
   * RECOMMISSION command, and keeps only roles whose handler reports isSlave. Example: services A
   * then B, where A has two slave roles and one non-slave role on the hosts, and B has none; the
   * result is a single step for A holding the two slave role ids.
   */
  private List<Step> composeHostsRecommission(CmfEntityManager cmfEM,
      List<String> hostNames) {
    List<Step> internalState = Lists.newLinkedList();

    Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities = Maps.newHashMap();
    Set<DbRole> mgmtRoles = Sets.newHashSet();
    Util.partitionRoles(cmfEM.findRolesOnHosts(null, hostNames),
        cdhEntities, mgmtRoles);
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    for (Map.Entry<DbCluster, Multimap<DbService, DbRole>> kv :
        cdhEntities.entrySet()) {
      List<DbService> orderedServices =
          DependencyUtils.getDependencyOrderedServices(
              cmfEM.findServicesInCluster(kv.getKey()), shr, cmfEM);
      Multimap<DbService, DbRole> service2Roles = kv.getValue();

      for (DbService s : orderedServices) {
        if (!service2Roles.containsKey(s)) {
          continue;
        }
        ServiceHandler sh = shr.get(s);
        ServiceCommandHandler recomCmd =
            sh.getServiceCommand(CommandPurpose.RECOMMISSION);
        if (recomCmd != null) {
          List<DbRole> recommissionableRoles = Lists.newArrayList();
          for (DbRole r : service2Roles.get(s)) {
            RoleHandler rh = sh.getRoleHandler(r.getRoleType());
            if (rh.isSlave()) {
              recommissionableRoles.add(r);
            }
          }
          if (!recommissionableRoles.isEmpty()) {
            // Each step carries no extra command arguments, only the service id and role ids.
            List<String> args = ImmutableList.of();
            internalState.add(new Step(recomCmd.getName(), s.getId(),
                Util.convertRolesToIds(recommissionableRoles), args));
          }
        }
      }
    }

    return internalState;
  }

  @Override
  public boolean isAvailable(DbNull o) {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand cmd)
    throws CommandException {
    // Run the per-service recommission steps; once all succeed, mark the
    // hosts as recommissioned.
    CommandHelpers.listOfStepsUpdate(cmfEM, cmd,
        new HostsRecommissionStepUpdateCaller(),
        new TypeReference<LinkedList<Step>>(){});
    // The hosts are recommissioned only after the steps have finished and the command is marked
    // successful. A failed or unfinished command leaves them unchanged.
    if (cmd.isSuccess()) {
      OperationsManager om = sdp.getOperationsManager();
      List<Step> state = (List<Step>) cmd.getInternalStateFromJson(
          new TypeReference<LinkedList<Step>>(){});
      // we pick hostIds from the first step, where they were assigned
      for (DbHost h : cmfEM.findHosts(state.get(0).hostIds)) {
        om.recommission(cmfEM,h);
      }
    }
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // Aborting walks the command tree through the provider, so child service commands are aborted
    // too.
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.hostsRecommission.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.hostsRecommission.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_RECOMMISSION_RUN;
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getAuthority() {
    return "AUTH_DECOMMISSION_OTHER";
  }

  /**
   * Turns each stored step into a child service command. If none of the step's role ids still
   * resolve to roles, it returns null instead of launching a child.
   */
  private class HostsRecommissionStepUpdateCaller extends
      HostsServiceCommandHelper.
      AbstractHostServiceCommandStepUpdateCaller {
    public HostsRecommissionStepUpdateCaller() {
      super("hostsRecommission");
    }

    @Override
    protected DbCommand getChildCommand(CmfEntityManager em, DbCommand parent,
        Step step) {
      List<DbRole> roles = em.findRoles(step.roleIds);
      if (roles.isEmpty()) {
        return null;
      }
      DbService service = em.findService(step.serviceId);
      // Runs the service command named in the step, using the stored args and the resolved roles,
      // as a child of the parent command.
      return sdp.getServiceHandlerRegistry().executeCommand(service,
          step.cmdName, SvcCmdArgs.of(step.args, roles), parent);
    }
  }

  @Override
  public List<? extends TypedDbBase> getContext(
      CmfEntityManager em, DbCommand cmd) {
    CmdArgs cmdArgs =  CommandUtils.getCmdArguments(cmd);
    // If no arguments can be read back from the command, the context is an empty list rather than
    // a lookup.
    if (cmdArgs == null) {
      return ImmutableList.of();
    }

    return em.findHostsByHostNames(cmdArgs.getArgs());
  }

  /**
   * The command acts on hosts. Therefore we need to check whether the user is
   * authorized for all the host(s) in scope for the command.
   */
  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    checkNotNullArgsAndTxState(cmd);
    return CommandUtils.getHostNamesAuthScope(cmd.getArguments());
  }
}
