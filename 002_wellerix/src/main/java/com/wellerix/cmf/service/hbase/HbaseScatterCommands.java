/*
 * Builds internal HBase service commands that run one role command on each chosen region server
 * together, wrapped in a sequential flow. The abstract base turns the target roles into per-role
 * execution works. It puts those works in a scatter work inside a sequence and runs that flow with
 * the current entity manager. update and abort pass the same command back to the sequential flow
 * machinery. Subclasses only choose the command name, the region server role command and the event
 * code, and decommissioning adds a filtering step before the shared execution.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.CaseFormat;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Contains HBase service commands that scatter a role command across region servers.
 */
public class HbaseScatterCommands {

  /**
   * Role type string that every target role must match before any work is scheduled.
   */
  private static final String REGION_SERVER = HbaseServiceHandler.RoleNames.REGIONSERVER.name();

  private abstract static class AbstractHbaseScatterCommand extends
      AbstractServiceCommand<SvcCmdArgs> {

    private final String cmdName;
    private final RoleCommandHandler<?> regionServerCmd;
    private final CommandEventCode eventCode;
    private final String msgPrefix;

    private AbstractHbaseScatterCommand(HbaseServiceHandler serviceHandler,
        ServiceDataProvider sdp, String cmdName, RoleCommandHandler<?> regionServerCmd,
        CommandEventCode eventCode) {
      super(sdp);
      this.cmdName = cmdName;
      this.regionServerCmd = regionServerCmd;
      this.eventCode = eventCode;
      // Converts the upper-camel command name to lower camel for the message key prefix. For
      // example, "HbaseDecommission" gives "message.command.service.hbase.hbaseDecommission.", to
      // which getDisplayName, getHelp and getUnavailableMessage append "name", "help" or
      // "unavailable".
      this.msgPrefix = "message.command.service.hbase."
          + CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, cmdName) + ".";
    }

    @Override
    public boolean changesRoleState() {
      return true;
    }

    @Override
    public boolean isInternal() {
      return true;
    }

    @Override
    public String getDisplayName() {
      return I18n.t(msgPrefix + "name");
    }

    @Override
    public String getHelp() {
      return I18n.t(msgPrefix + "help");
    }

    @Override
    public String getName() {
      return cmdName;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return eventCode;
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of(msgPrefix + "unavailable");
    }

    /**
     * Progress and abort both go through SeqFlowCmd because executeImpl runs the command as a
     * sequential flow on the same DbCommand.
     */
    @Override
    public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
      SeqFlowCmd.update(command, cmfEM, sdp);
    }

    @Override
    public void abort(DbCommand command) throws CommandException {
      SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
    }

    /**
     * Targets come from arg.targetRoles rather than the roles parameter, so callers must put the
     * intended region servers in the args object.
     */
    @Override
    protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles, SvcCmdArgs arg) {
      List<CmdWork> works = Lists.newArrayList();
      for (DbRole role : arg.targetRoles) {
        // A role of any other type throws IllegalArgumentException before the flow is built, so
        // nothing runs for a mixed list.
        Preconditions.checkArgument(REGION_SERVER.equals(role.getRoleType()));
        // Each work runs the region server command, looked up by name, on one role, with a fresh
        // BasicCmdArgs built from the service arguments.
        works.add(ExecRoleCmdWork.of(role, regionServerCmd.getName(),
            BasicCmdArgs.of(arg.getArgs())));
      }

      // The scatter work holds all per-role works together, and wrapping it in a sequence lets
      // SeqFlowCmd drive it and record its state on cmd.
      SeqCmdWork seq = SeqCmdWork.of(ScatterCmdWork.of(works));
      SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
      flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
    }

  }

  /**
   * Implementation of the "Decommission" command.
   */
  public static class HbaseDecommissionCommand extends AbstractHbaseScatterCommand {

    public final static String COMMAND_NAME = "HbaseDecommission";

    public HbaseDecommissionCommand(HbaseServiceHandler serviceHandler, ServiceDataProvider sdp) {
      super(serviceHandler, sdp, COMMAND_NAME,
          serviceHandler.getRoleHandler(REGION_SERVER).getRoleCommand(
              "HbaseGracefulShutdownRegionServer"), CommandEventCode.EV_DECOMMISSION);
    }

    /**
     * A helper first examines the region servers, and the graceful shutdown is scheduled only for
     * the roles it returns as still running.
     */
    @Override
    protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles, SvcCmdArgs arg) {

      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      OperationsManager om = sdp.getOperationsManager();
      Set<DbRole> runningRoles =
          HBaseDecommissionHelpers.preProcessRegionServersBeforeDecom(em, om, roles);
      // With no running roles there is nothing to shut down, so the command succeeds at once. The
      // count in the message is the size of the roles passed in, not of the running set: for
      // example, three roles that are all stopped give a success message with 3.
      if (runningRoles.isEmpty()) {
        cmd.succeed(I18n.t("message.decommission.success", roles.size()));
      } else {
        // The running roles' host names and the roles themselves go into a new SvcCmdArgs, because
        // the base executeImpl reads its targets and per-role arguments from the args object
        // rather than from the roles set.
        List<String> excludeHosts = com.google.common.collect.Lists.newArrayList();
        for (DbRole r : runningRoles) {
          excludeHosts.add(r.getHost().getName());
        }
        SvcCmdArgs argsWithHosts = SvcCmdArgs.of(excludeHosts, runningRoles);
        super.executeImpl(cmd, service, runningRoles, argsWithHosts);
      }
    }


    @Override
    public boolean isAvailable(DbService service) {
      // Availability is left to a decommission helper, which is given every region server role of
      // the service.
      return HBaseDecommissionHelpers.hbaseDecommissionAvailable(sdp, service,
          service.getRolesWithType(REGION_SERVER));
    }
  }

  public static class HbaseReloadCommand extends AbstractHbaseScatterCommand {

    public final static String COMMAND_NAME = "HbaseReload";

    public HbaseReloadCommand(HbaseServiceHandler serviceHandler, ServiceDataProvider sdp) {
      super(serviceHandler, sdp, COMMAND_NAME, serviceHandler.getRoleHandler(REGION_SERVER)
          .getRoleCommand("HbaseReloadRegionServer"),
          CommandEventCode.EV_HBASE_RELOAD_RS);
    }

    @Override
    public boolean isAvailable(DbService service) {
      // Reload is offered only while at least one region server is RUNNING.
      return CommandHelpers.anyRolesWithState(service.getRolesWithType(REGION_SERVER),
          RoleState.RUNNING);
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      // Retries use simpleRetry on the same command.
      return simpleRetry(cmd, dryRun);
    }
  }
}
