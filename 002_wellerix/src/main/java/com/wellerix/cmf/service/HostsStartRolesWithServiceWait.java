/*
 * Starts roles on a list of named hosts only after the services running on them are ready. execute
 * gathers every service that has a role on those hosts and builds a three-stage sequence. First
 * comes a scatter of per-service wait commands, plus a global wait for credential generation when
 * any service needs credentials. Next, each service's client-config deployment runs in turn with
 * errors tolerated. Last, HostsBringUp runs on the host names. The sequence is started under a new
 * command, and update and abort hand that command back to SeqFlowCmd, so later progress and
 * cancellation go through the same flow.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.command.HostsCmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostsStartRolesWithServiceWait extends AbstractCommandHandler<DbNull, CmdArgs>
    implements GlobalCommandHandler<CmdArgs> {

  private static Logger LOG =
      LoggerFactory.getLogger(HostsStartRolesWithServiceWait.class);

  public static final String COMMAND_NAME = "HostsStartRolesWithServiceWait";

  protected HostsStartRolesWithServiceWait(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public DbCommand execute(DbNull target, CmdArgs arguments,
      DbCommand parent) {
    // The command arguments are taken to be host names.
    List<String> hostNames = arguments.getArgs();
    DbCommand cmd = CommandUtils.createCommand(getName());

    // An empty list ends the command at once as failed, before any flow is built.
    if (hostNames.isEmpty()) {
      return CommandHelpers.failCmd(cmd, "No hosts provided");
    }

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Determine the set of services related to the given hosts.
    Set<DbService> servicesOnHosts = getServices(cmfEM, hostNames);

    // Wait for each of these services, and deploy client configs where the
    // service supports it, before bringing up the hosts.
    List<CmdWork> serviceWaitWorks = Lists.newArrayList();
    // Held as CmdSteps rather than plain works so each can carry its own continue-on-error flag.
    List<CmdStep> deployCcWorks = Lists.newArrayList();

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // However many services need credentials, only one GlobalWait is added after the loop.
    boolean requiresCredentials = false;
    for (DbService service : servicesOnHosts) {
      serviceWaitWorks.add(
          ExecSvcCmdWork.of(service, "ServiceWaitCommand", SvcCmdArgs.of()));
      ServiceHandler sh = shr.get(service);
      // A service without a client-config deployment command returns null here and gets only a
      // wait.
      ServiceCommandHandler<?> sch = sh.getServiceCommand(CommandPurpose.DEPLOY_CLIENT_CONFIG);
      if (sch != null) {
        deployCcWorks.add(
            CmdStep.of(
                ExecSvcCmdWork.of(service, sch.getName(), SvcCmdArgs.of(), true),
                true /* continue on error */ ));
      }
      if (sh.requiresCredentials(cmfEM, service)) {
        requiresCredentials = true;
      }
    }
    if (requiresCredentials) {
      LOG.info("Waiting for credentials generation before starting roles");
      serviceWaitWorks.add(ExecGlobalCmdWork.of("GlobalWait",
          BasicCmdArgs.of("GenerateCredentials")));
    }

    // Order matters: HostsBringUp runs only after the wait stage and every deployment step before
    // it.
    SeqCmdWork seq = SeqCmdWork.of(
        ScatterCmdWork.of(serviceWaitWorks),
        SeqCmdWork.of(deployCcWorks),
        ExecGlobalCmdWork.of("HostsBringUp", HostsCmdArgs.of(hostNames))
    );
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seq);
    flowCmd.setSuccessMsg(MessageWithArgs.of(
        "message.command.hostsStartRolesWithServiceWait.success"));
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
    // The plain command is returned; the flow's later progress arrives through update.
    return cmd;
  }

  /**
   * Find the set of services related to the given hosts.
   *
   * @param cmfEM
   * @param hostNames List of hostnames for which service dependencies need to be found.
   * @return Set of DbService instances that are resident in hostnames.
   */
  private Set<DbService> getServices(CmfEntityManager cmfEM,
      List<String> hostNames) {
    // A set, so two hosts that both hold roles of the same service yield that service once, and so
    // one wait and at most one deployment for it.
    Set<DbService> services = Sets.newHashSet();
    for (DbRole role : cmfEM.findRolesOnHosts(null, hostNames)) {
      services.add(role.getService());
    }
    return services;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    // The command is offered for any target.
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    SeqFlowCmd.update(command, cmfEM, sdp);
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(command, CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.hostsStartRolesWithServiceWait.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.hostsStartRolesWithServiceWait.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HOSTS_START_ROLES_RUN;
  }
}
