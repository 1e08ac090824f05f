/*
 * Builds a fixed, sequential work flow from the named hosts. Each cluster's services are visited
 * in dependency order. A service with a RECOMMISSION_WITH_START command gets a step that
 * recommissions its slave roles. Among its other roles, daemon roles configured as STOPPED get a
 * start step through the service's START_ON_DECOMMISSIONED_HOST command. A last UpdateHostsCmdWork
 * step, which holds only host ids, recommissions the host records after every service step.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.Util;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.HostGroup;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Recommissions hosts and starts the stopped daemon roles on them, then
 * marks the hosts as recommissioned.
 */
public class HostsRecommissionWithStartCommand
  extends AbstractGlobalCmdWorkCommand<CmdArgs> {
  private static final Logger LOG = Logger.getLogger(
      HostsRecommissionWithStartCommand.class);

  public static final String COMMAND_NAME = "HostsRecommissionWithStart";

  /**
   * Each message key declares how many arguments it takes. Both take one: the collapsed host text
   * built by getHostsText.
   */
  enum I18nKeys implements I18nKey {
    SET_COMMISSION_STATE_SUCCESS("message.hosts-recommission-with-start.set-commission-state.success", 1),
    SET_COMMISSION_STATE_DESCRIPTION("message.hosts-recommission-with-start.set-commission-state.decription", 1),
    ;

    private final String key;
    private final int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  protected HostsRecommissionWithStartCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_RECOMMISSION_WITH_START_RUN;
  }

  @Override
  public CmdWork constructWork(DbNull target, CmdArgs args)
    throws CmdNoopException {
    // Steps are appended in execution order, so the dependency order of services carries over into
    // the sequence.
    List<CmdStep> steps = new ArrayList<CmdStep>();
    List<String> hostNames = args.getArgs();
    LOG.info(
        "Recommissioning hosts (with start): " + Joiner.on(',').join(hostNames));

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities =
        Maps.newHashMap();
    Set<DbRole> mgmtRoles = Sets.newHashSet();
    Util.partitionRoles(cmfEM.findRolesOnHosts(null, hostNames),
      cdhEntities, mgmtRoles);
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();

    for (Map.Entry<DbCluster, Multimap<DbService, DbRole>> kv :
      cdhEntities.entrySet()) {
      List<DbService> orderedServices =
        DependencyUtils.getDependencyOrderedServices(
            cmfEM.findServicesInCluster(kv.getKey()), shr, cmfEM
        );
      Multimap<DbService, DbRole> service2Roles = kv.getValue();

      for (DbService s : orderedServices) {
        if (!service2Roles.containsKey(s)) {
          continue;
        }
        ServiceHandler sh = shr.get(s);
        ServiceCommandHandler recomCmd =
          sh.getServiceCommand(CommandPurpose.RECOMMISSION_WITH_START);
        // The start candidates begin as every role of the service on these hosts. Slave roles are
        // removed as they join the recommission step, so no role is both recommissioned and
        // started here. If the service has no recommission command, every role stays a candidate.
        Set<DbRole> rolesToStart = Sets.newHashSet(service2Roles.get(s));
        if (recomCmd != null) {
          List<DbRole> recommissionableRoles = Lists.newArrayList();
          for (DbRole r : service2Roles.get(s)) {
            RoleHandler rh = sh.getRoleHandler(r.getRoleType());
            if (rh.isSlave()) {
              recommissionableRoles.add(r);
              rolesToStart.remove(r);
            }
          }
          if (!recommissionableRoles.isEmpty()) {
            SvcCmdArgs recommissionArgs =
              SvcCmdArgs.of((Iterable) recommissionableRoles);
            steps.add(
              CmdStep.of(
                ExecSvcCmdWork.of(
                  s, recomCmd.getName(), recommissionArgs)));
          }
        }
        // Filters the candidates down. Example: with a stopped daemon master M, a running daemon D
        // and a non-daemon role X left over, only M survives, because D's configured state is not
        // STOPPED and X's handler is not a DaemonRoleHandler.
        Iterator<DbRole> ii = rolesToStart.iterator();
        while (ii.hasNext()) {
          DbRole r = ii.next();
          RoleHandler rh = sh.getRoleHandler(r.getRoleType());
          if (rh instanceof DaemonRoleHandler) {
            if (r.getConfiguredStatusEnum() == RoleState.STOPPED) {
              continue;
            }
          }
          // only stopped daemon roles are kept to be started
          ii.remove();
        }
        if (!rolesToStart.isEmpty()) {
          SvcCmdArgs bringUpArgs = SvcCmdArgs.of(rolesToStart);
          // A service that has roles to start but no start command fails the whole construction
          // with a NullPointerException naming its service type. It does not skip that service.
          ServiceCommandHandler sch = shr.get(s).getServiceCommand(CommandPurpose.START_ON_DECOMMISSIONED_HOST);
          Preconditions.checkNotNull(sch, "StartServiceOnDecommissionHostCommand missing for " +
              s.getServiceType());
          // If the start command is not available for this service, the start step is left out and
          // the flow still ends with the host update.
          if (sch.isAvailable(s)) {
            steps.add(
                CmdStep.of(
                ExecSvcCmdWork.of(
                    s, sch.getName(), bringUpArgs)));
          }
        }
      }
    }
    // The hosts are looked up by name here and only their ids are kept for the final step.
    steps.add(CmdStep.of(UpdateHostsCmdWork.of(
        cmfEM.findHostsByHostNames(hostNames))));
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "hosts-recommission-with-start";
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbNull target) {
    return null;
  }

  @Override
  public List<? extends TypedDbBase> getContext(
    CmfEntityManager em, DbCommand cmd) {
    CmdArgs cmdArgs = CommandUtils.getCmdArguments(cmd);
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

  /**
   * CmdWork that adjusts the commission state.
   */
  static class UpdateHostsCmdWork
    extends AbstractCmdWork {
    /**
     * Only ids are kept, annotated as HOST_ID. The JsonCreator constructor rebuilds the work from
     * the "hostIds" property.
     */
    @DbBaseId(DbBaseId.IdType.HOST_ID)
    private final List<Long> hostIds;

    @JsonCreator
    public UpdateHostsCmdWork(
        @JsonProperty("hostIds") List<Long> hostIds) {
      super();
      this.hostIds = hostIds;
    }

    /**
     * Looks the hosts up by the stored ids when the work runs, recommissions each one, and reports
     * success with the collapsed host text as the message argument.
     */
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
        CmfEntityManager em = ctx.getCmfEM();
        OperationsManager om = ctx.getServiceDataProvider().
          getOperationsManager();
      for (DbHost h : em.findHosts(hostIds)) {
        om.recommission(em,h);
      }
      return WorkOutputs.success(I18nKeys.SET_COMMISSION_STATE_SUCCESS.getKey(),
          getHostsText(ctx));
    }

    /**
     * Queries the hosts again on each call and collapses them into one display string. It is used
     * for both the description and the success message.
     */
    private String getHostsText(CmdWorkCtx ctx) {
      CmfEntityManager em = ctx.getCmfEM();
      return HostGroup.
        collapse(em.findHosts(hostIds));
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.SET_COMMISSION_STATE_DESCRIPTION,
        getHostsText(ctx));
    }

    /**
     * Nothing extra happens when the work finishes; all effects take place in doWork.
     */
    @Override
    public void onFinish(
      WorkOutput output,
      CmdWorkCtx ctx) {
    }

    /**
     * Copies only the ids of the given hosts, in list order. An empty list gives a work that
     * recommissions nothing.
     */
    public static UpdateHostsCmdWork of(List<DbHost> hosts) {
      List<Long> hostIds = Lists.newArrayList();
      for (DbHost host : hosts) {
        hostIds.add(host.getId());
      }
      return new UpdateHostsCmdWork(hostIds);
    }
  }
}
