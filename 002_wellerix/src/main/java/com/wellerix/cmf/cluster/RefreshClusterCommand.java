/*
 * Builds and gates a cluster-wide refresh, meaning roles are asked to reparse their config without
 * a restart. constructWork walks the cluster's services in the order getOrderedServices returns.
 * For each daemon role handler that offers a REFRESH role command, it gathers one execution per
 * role that passes that command's availability check. Each role type becomes one parallel scatter
 * step, and the steps run one after another inside a SeqCmdWork wrapped in an AsyncCmdWork.
 * checkAvailabilityImpl makes the same walk without ordering and stops at the first role that
 * could be refreshed.
 */
package com.wellerix.cmf.cluster;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * A command that refreshes refreshable roles on this cluster: those which are
 * capable of being asked to reparse their config, but not necessarily
 * restarted.
 */
public class RefreshClusterCommand
  extends AbstractClusterCmdWorkCommand<CmdArgs> {

  /**
   * Command name returned by getName.
   */
  public static final String COMMAND_NAME = "RefreshCluster";

  public RefreshClusterCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, CmdArgs args)
      throws CmdNoopException {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    List<CmdStep> steps = Lists.newArrayList();
    // Steps are appended in the order this list is returned, so that order fixes which role types
    // are refreshed first.
    for (DbService service : getOrderedServices(shr, cluster)) {
      for (RoleHandler rh : shr.get(service).getDaemonRoleHandlers()) {
        RoleCommandHandler<?> ch =
          rh.getRoleCommand(CommandPurpose.REFRESH);
        // A role type whose handler has no REFRESH command contributes no step at all.
        if (ch == null) {
          continue;
        }
        List<CmdWork> cmdWorks = Lists.newArrayList();
        for (DbRole role : service.getRolesWithType(rh.getRoleName())) {
          // A non-null result is the reason the role is unavailable, and null means it may run;
          // checkAvailabilityImpl below uses the same convention.
          if (ch.checkAvailability(role) != null) {
            // skip adding work if the role is not available for this operation
            continue;
          }
          cmdWorks.add(ExecRoleCmdWork.of(role, ch.getName(), BasicCmdArgs.of(),
              true));
        }
        // Role types with no available role are dropped, so no scatter step is ever built around
        // an empty list.
        if (!cmdWorks.isEmpty()) {
          // one parallel step per role type; the steps themselves run in sequence
          steps.add(CmdStep.of(ScatterCmdWork.of(cmdWorks)));
        }
      }
    }

    // defer building of final work until command run-time
    return AsyncCmdWork.of(CmdStep.of(SeqCmdWork.of(steps)),
        MessageWithArgs.of(getHelp(), getHelpMsgArgs().toArray(new String[0])));
  }

  /**
   * @return the services of the cluster, in dependency order.
   */
  @VisibleForTesting
  protected List<DbService> getOrderedServices(ServiceHandlerRegistry shr,
      DbCluster cluster) {
    // Kept as a separate overridable method so tests can supply their own service order.
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    return DependencyUtils.getDependencyOrderedServices(
        cmfEM.findServicesInCluster(cluster), shr, cmfEM);
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbCluster cluster) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Only existence matters here, so services are read unordered straight from the entity
    // manager.
    for (DbService service : em.findServicesInCluster(cluster)) {
      for (RoleHandler rh : shr.get(service).getDaemonRoleHandlers()) {
        RoleCommandHandler<?> ch =
          rh.getRoleCommand(CommandPurpose.REFRESH);
        if (ch == null) {
          continue;
        }
        for (DbRole role : service.getRolesWithType(rh.getRoleName())) {
          // Short-circuits, so one available role anywhere in the cluster is enough.
          if (ch.checkAvailability(role) == null) {
            // if any of the service roles are available for refresh then the
            // overall command is available to run
            return null;
          }
        }
      }
    }

    // Reached when no role of any refreshable type passes its check, which includes a cluster with
    // no services.
    return getUnavailableMessage();
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.refresh";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_REFRESHED;
  }

  @Override
  public Set<Enums.ConfigScope> getValidationScopes() {
    return ImmutableSet.of(Enums.ConfigScope.CLUSTER, Enums.ConfigScope.SERVICE);
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.REFRESH;
  }

  @Override
  public ConfirmCommandInfo getConfirmCommandInfo(DbCluster target,
      CmdArgs args) {
    // The confirmation text takes the cluster's display name as its single argument.
    return ConfirmCommandInfo.i18n("message.command.cluster.refresh.confirm",
        target.getDisplayName());
  }

  @Override
  public String getAuthority() {
    // Authority string this command requires.
    return "AUTH_SERVICE_CONFIG";
  }
}
