package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.GatherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This command shuts down a Solr server gracefully through solr.sh,
 * followed by a forced shutdown step.
 */

public class SolrServerGracefulShutDownCommand extends GenericBringDownRoleCommand {

  public static final String SOLR_SHUTDOWN_CMD_NAME = "SolrServerGracefulShutDown";

  public SolrServerGracefulShutDownCommand(DaemonRoleHandler daemonRoleHandler, ServiceDataProvider sdp) {
    super(daemonRoleHandler, sdp);
  }

  // Implementation is little different from GenericBringDownRoleCommand.
  @Override
  public CmdWork constructWork(DbRole role, CmdArgs args) throws CmdNoopException {
    // Any extra argument is rejected, since the graceful stop and the forced stop take none.
    if (args.getArgs().size() > 0) {
      throw new IllegalArgumentException(
              "This command does not take arguments");
    }

    RoleState status = role.getConfiguredStatusEnum();
    // A role already configured as STOPPED yields a no-op instead of a shutdown.
    if (status == RoleState.STOPPED) {
      throw new CmdNoopException(
              MessageWithArgs.of("message.command.role.bringDown.alreadyStopped"));
    }

    String serviceName = role.getService().getName();
    String roleName = role.getName();
    long roleId = role.getId();
    String daemonProcName = daemonRoleHandler.makeProcessName(role);
    // The configured value is in seconds and is converted to milliseconds for the step; for
    // example, 180 becomes 180000.
    long timeoutInSec =0;
    try {
      timeoutInSec = SolrParams.SOLR_SERVER_GRACEFUL_STOP_TIMEOUT.extract(role);
    } catch (ParamParseException ex) {
      throw new RuntimeException(ex);
    }
    
    // The graceful stop step gets the configured timeout, then the forced
    // shutdown step runs.
    List<CmdStep> steps = Arrays.asList(
            CmdStep.of(new SolrBringDownCmdWork(serviceName, roleName, roleId, daemonProcName),
                null, true, TimeUnit.SECONDS.toMillis(timeoutInSec)),
            CmdStep.of(getForceShutDownCmdWork(role)));

    return SeqCmdWork.of(steps);
  }

  @VisibleForTesting
  public CmdWork getForceShutDownCmdWork(DbRole role) {
    // Passing true here too, and the forced shutdown runs as a role command with no arguments.
    return ExecRoleCmdWork.of(role, "SolrServerForcedShutDown", SvcCmdArgs.of(), true);
  }

  // Solr needs its internal timeout before timing out. So it should be zero.
  @Override
  public long getTimeoutInSeconds(DbCommand command) {
    // Returning zero gives the whole command no outer timeout, so only the per-step timeout on the
    // graceful stop applies.
    return 0;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.role.solr.solrGracefulShutdown.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.role.solr.solrGracefulShutdown.help");
  }

  // Solr server requires serviceName, roleName and ids for RoleBringDown post step.
  static class SolrBringDownCmdWork extends OneOffRoleProcCmdWork {

    private final String serviceName;
    private final String roleName;
    private final String targetProcessName;

    @JsonCreator
    SolrBringDownCmdWork(
        @JsonProperty("serviceName") String serviceName,
        @JsonProperty("roleName") String roleName,
        @JsonProperty("roleId") long roleId,
        @JsonProperty("targetProcessName") String targetProcessName) {
      super(roleId);
      this.serviceName = serviceName;
      this.roleName = roleName;
      this.targetProcessName = targetProcessName;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command.role.bringDown.description");
    }

    @Override
    public String getProcessName() {
      // This name is the one-off process's name, kept apart from the daemon's targetProcessName,
      // which is the process to stop.
      return SOLR_SHUTDOWN_CMD_NAME;
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
                                         DbRole role) {
      // solr.sh runs as the role's user, with "stop" as its only argument.
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
      proc.setProgram("solr/solr.sh");
      // ask solr.sh to stop the server
      List<String> args = ImmutableList.of("stop");
      proc.setArguments(args);
    }

    // added for unit test
    @VisibleForTesting
    public boolean isHostHealthy(HostHandler hh, DbHost host) {
      return hh.isHostHealthy(host);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      DbRole role = ctx.getCmfEM().findRole(getRoleId());
      Preconditions.checkNotNull(role);
      DbProcess process =
          DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);
      // With no process of that name, the role counts as already down and succeeds without
      // launching solr.sh.
      if (process == null) {
        // Looks like there is no active process, so noop.
        return WorkOutputs.success("message.command.role.bringDown.noActiveProcess");
      }
      HostHandler hh = ctx.getServiceDataProvider().getServiceHandlerRegistry()
          .getHostHandler();
      // An unhealthy host is reported as success without running solr.sh; onFinish then marks the
      // process as not running.
      if (!isHostHealthy(hh, role.getHost())) {
        // Host is not healthy - just mark the process as not running.
        // Note that this may lie and the host could really be alive but
        // CMF could not contact it. However, since the host is not healthy,
        // we may end up with services that we cannot stop which is why we
        // just force mark it as down.
        return WorkOutputs.success("message.command.role.bringDown.hostHealthBad");
      }
      // The one-off process result is joined with a bring-down output so the follow-up handling
      // can find the role and process.
      return GatherWorkOutput.of(super.doWork(ctx),
          new GenericBringDownRoleCommand.RoleBringDownWorkOutput(serviceName, getRoleId(),
              roleName, targetProcessName));
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Only success clears the running flag, and this happens before the parent's onFinish, so
      // the role state it sets afterwards is STOPPED.
      if (output.getType() == WorkOutputType.SUCCESS) {
        // Need to mark the process as no longer running so that the role
        // state is STOPPED.
        DbRole role = ctx.getCmfEM().findRole(getRoleId());
        Preconditions.checkNotNull(role);
        DbProcess process =
            DbProcess.getNamedProcess(role.getImmutableProcesses(), targetProcessName);
        if (process != null) {
          process.setRunningWithGeneration(false);
        }
      }
      super.onFinish(output, ctx);
    }

    @Override
    protected RoleState getRoleStateDuringProcess() {
      return RoleState.BUSY; // Role is busy shutting down
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      // need to explicitly set the role state to STOPPED. The bring down is the only
      // way we get into this state.
      return output.getType() == WorkOutputType.SUCCESS ? RoleState.STOPPED : RoleState.RUNNING;
    }

  }

}
