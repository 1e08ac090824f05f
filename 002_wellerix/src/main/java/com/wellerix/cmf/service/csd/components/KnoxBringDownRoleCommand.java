/*
 * Brings a role down with the generic bring-down work on its daemon process. When the service
 * config enables auto-restart on stop, a Start of the same role is queued after the stop.
 * Arguments are rejected, and an already stopped role is a no-op.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes;
import com.wellerix.enterprise.MessageWithArgs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnoxBringDownRoleCommand extends GenericBringDownRoleCommand {
  private static final Logger LOG = LoggerFactory.getLogger(KnoxBringDownRoleCommand.class);

  public static final String NAME = "KnoxBringDownRole";

  public KnoxBringDownRoleCommand(DynamicDaemonRoleHandler rh,
                                  ServiceDataProvider sdp) {
    super(rh, sdp);
  }

  @Override
  public CmdWork constructWork(DbRole role, CmdArgs args) throws CmdNoopException {
    // Any argument fails with IllegalArgumentException before the role state is checked.
    if (args.getArgs().size() > 0) {
      throw new IllegalArgumentException("This command does not take arguments");
    }
    RoleState status = role.getConfiguredStatusEnum();
    // Only a configured state of STOPPED is a no-op; every other state proceeds to build the stop.
    if (status == RoleState.STOPPED) {
      throw new CmdNoopException(MessageWithArgs.of(
          "message.command.role.bringDown.alreadyStopped"));
    }

    CmdWork stopRole = new GenericBringDownRoleCommand.RoleBringDownCmdWork(role.getService().getName(),
        role.getId(), role.getName(), daemonRoleHandler.makeProcessName(role));

    //
    // Knox Gateways may be configured to auto-restart when stopped.
    //
    DbService service = role.getService();
    // Boolean.valueOf gives true only for the text true in any letter case; null, empty or any
    // other value gives false, so an unset config keeps the plain stop.
    Boolean autoRestart =
        Boolean.valueOf(service.getConfigValue(RoleTypes.KNOX_AUTORESTART_ON_STOP.getTemplateName()));
    if (Boolean.TRUE.equals(autoRestart)) {
      LOG.info("Forcing BringUp command for Knox role {}.", role);
      CmdWork startKnox = ExecRoleCmdWork.of(role, "Start", BasicCmdArgs.of());
      // The stop is the first step and Start the second in one sequence; Start is given empty
      // arguments.
      return SeqCmdWork.of(stopRole, startKnox);
    }

    return stopRole;
  }

}
