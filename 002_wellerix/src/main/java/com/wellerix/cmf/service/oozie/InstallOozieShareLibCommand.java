/*
 * Runs a two-step sequential flow on an Oozie service: a service-level CreateOozieUserDir command,
 * then an UploadOozieShareLib role command on one of the service's roles. isAvailable checks the
 * availability of those same two steps through the service handler, so what the UI offers matches
 * what executeImpl will run. executeImpl builds the flow, sets its success and failure messages
 * and starts it. After that, update and abort pass the persisted command to SeqFlowCmd's static
 * helpers, which advance or stop the same flow.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

public class InstallOozieShareLibCommand extends AbstractServiceCommand<SvcCmdArgs> {
  public static final String COMMAND_NAME = "InstallOozieShareLib";
  /**
   * Service handler used only to look up the two sub-commands by name, the service-level one
   * directly and the role one through the OOZIE_SERVER role handler.
   */
  private final OozieServiceHandler sh;

  protected InstallOozieShareLibCommand(OozieServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public boolean isAvailable(DbService target) {
    // The command is available if and only if both the CreateOozieUserDir
    // and UploadOozieShareLib commands are. So we check the availability of
    // these two commands.
    boolean createDirAvailable =
        sh.getServiceCommand(
            "CreateOozieUserDir").isAvailable(target);
    // Returns early, so the role lookup below is skipped when the directory step cannot run
    // anyway.
    if (!createDirAvailable) {
      return false;
    }

    Set<DbRole> roles = target.getRoles();
    // With no roles there is nothing to run the upload on, and getFirst below would return null.
    if (roles.isEmpty()) {
      return false;
    }
    // Picks the first role in the set's iteration order, the same rule executeImpl uses on
    // service.getRoles(), so availability is checked for the role the upload step will target.
    DbRole oozieServer = Iterables.getFirst(roles, null);

    return sh.getRoleHandler(OozieServiceHandler.RoleNames.OOZIE_SERVER.name())
        .getRoleCommand("UploadOozieShareLib").isAvailable(
            oozieServer);
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command)
      throws CommandException {
    // Called after executeImpl has started the flow; SeqFlowCmd reads the flow state stored on the
    // command to continue it.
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
    return I18n.t("message.command.service.oozie." +
        "installOozieShareLib.name");
  }

  @Override
  public String getHelp() {
    return I18n.t("message.command.service.oozie." +
        "installOozieShareLib.help");
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_INSTALL_OOZIE_SHARELIB;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.OOZIE_INSTALL_SHARELIB;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service, Set<DbRole> roles,
      SvcCmdArgs arg) {
    // The directory step is added before the upload step, so the upload comes after the user
    // directory step in the sequence.
    List<CmdStep> steps = Lists.newArrayList();
    steps.add(CmdStep.of(ExecSvcCmdWork.of(service,
        "CreateOozieUserDir",
        SvcCmdArgs.of(roles))));
    steps.add(CmdStep.of(ExecRoleCmdWork.of(
        Iterables.getFirst(service.getRoles(), null),
        "UploadOozieShareLib", arg)));

    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, SeqCmdWork.of(steps));
    flowCmd.setSuccessMsg(MessageWithArgs.of(
        "message.command.service.oozie.installOozieShareLib.success"));
    flowCmd.setFailureMsg(MessageWithArgs.of(
        "message.command.service.oozie.installOozieShareLib.failure"));
    // Starts the flow inside the current entity manager; later progress arrives through update.
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Uses simpleRetry, while the database commands in this package use advancedRetry.
    return simpleRetry(cmd, dryRun);
  }
}
