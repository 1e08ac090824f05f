/*
 * Service-level commands for Hue's dump, load and sync database operations, each requiring
 * AUTH_SERVICE_CONFIG. A command is available only when the service has at least one HUE_SERVER
 * role and every one of them has configured state STOPPED. Otherwise it returns an unavailability
 * message keyed on the subclass's getDbCmdName. When run, each command builds its matching work
 * from HueDbCmdWorks for one Hue server taken from the service.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Set;

/**
 * Wrapper classes for Hue's database management commands.
 */
public class HueDbCommands {
  private abstract static class AbstractHueDbCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

    protected AbstractHueDbCommand(HueServiceHandler sh, ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public String getAuthority() {
      return "AUTH_SERVICE_CONFIG";
    }

    /**
     * Middle segment of the unavailability message key; for example, "hueDumpDb" gives
     * "message.command.service.hue.hueDumpDb.unavailable".
     */
    protected abstract String getDbCmdName();

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbService hue) {
      Set<DbRole> hueServers = hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name());
      // With no Hue server there is no role to run the script on, so the command is unavailable.
      if (hueServers.isEmpty()) {
        return MessageWithArgs.of("message.command.service.hue." + getDbCmdName() + ".unavailable");
      }
      for (DbRole r : hueServers) {
        // A single server that is not configured as STOPPED, for example one that is RUNNING,
        // makes the whole command unavailable. The script therefore does not run while any Hue
        // server is configured to run.
        if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
          return MessageWithArgs.of("message.command.service.hue." + getDbCmdName() + ".unavailable");
        }
      }
      return null;
    }
  }

  public static class HueDumpDbCommand extends AbstractHueDbCommand {
    public static final String COMMAND_NAME = "hue-dumpdb";

    protected HueDumpDbCommand(HueServiceHandler sh, ServiceDataProvider sdp) {
      super(sh, sdp);
    }

    @Override
    protected String getDbCmdName() {
      return "hueDumpDb";
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
      // Takes the first server that the set's iterator yields, so with several servers the choice
      // follows the set's order. An empty set would make next() throw NoSuchElementException, a
      // case that a passed availability check excludes.
      return HueDbCmdWorks.HueDumpDbCmdWork.of(
          service.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name()).iterator().next());
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.hue.hueDumpDb";
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HUE_DUMP_DB;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HUE_DUMP_DB;
    }
  }

  public static class HueLoadDbCommand extends AbstractHueDbCommand {
    public static final String COMMAND_NAME = "hue-loaddb";

    protected HueLoadDbCommand(HueServiceHandler sh, ServiceDataProvider sdp) {
      super(sh, sdp);
    }

    @Override
    protected String getDbCmdName() {
      return "hueLoadDb";
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
      // Chooses the server the same way as the dump command; the load work reads the same dump
      // file parameter.
      return HueDbCmdWorks.HueLoadDbCmdWork.of(
          service.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name()).iterator().next());
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.hue.hueLoadDb";
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HUE_LOAD_DB;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HUE_LOAD_DB;
    }
  }

  public static class HueSyncDbCommand extends AbstractHueDbCommand {
    public static final String COMMAND_NAME = "hue-syncdb";

    protected HueSyncDbCommand(HueServiceHandler sh, ServiceDataProvider sdp) {
      super(sh, sdp);
    }

    @Override
    protected String getDbCmdName() {
      return "hueSyncDb";
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
      // Sync work for one Hue server, chosen the same way as for dump and load.
      return HueDbCmdWorks.HueSyncDbCmdWork.of(
          service.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name()).iterator().next());
    }

    @Override
    protected String getMsgKeyInfix() {
      return "service.hue.hueSyncDb";
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HUE_SYNC_DB;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HUE_SYNC_DB;
    }
  }
}
