/*
 * Defines the commands that act on the Oozie database. OozieCreateDatabaseCommand configures the
 * generic CreateDatabaseCommand. Four others (create tables, upgrade, dump, load) share
 * AbstractOozieDbCommand, which stores the name, message key infix, event code and purpose. That
 * base only offers a command when every Oozie Server role is stopped and asks the user to confirm
 * first. Each subclass's constructWork returns one work from OozieDbCmdWorks bound to a single
 * role's id; that work then runs the matching Oozie database script.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.CreateDatabaseCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;

import java.util.Set;

public class OozieDbCommands {

  /**
   * The command to create the Oozie database.
   */
  public static class OozieCreateDatabaseCommand extends CreateDatabaseCommand {
    /**
     * Passed to the superclass as the command name. It differs from the table-creation command's
     * "CreateDatabase" below.
     */
    public static final String COMMAND_NAME = "CreateOozieDatabase";

    public OozieCreateDatabaseCommand(OozieServiceHandler serviceHandler,
        ServiceDataProvider sdp) {
      // Everything specific to Oozie is handed to the generic command here: the OOZIE_SERVER role
      // type's config locator, the name, the message key prefix, the purpose and the event code.
      super(serviceHandler, sdp, OozieServiceHandler.RoleNames.OOZIE_SERVER
          .getConfigLocator(), COMMAND_NAME,
          "message.command.service.oozie.createDatabase",
          CommandPurpose.OOZIE_CREATE_DB, CommandEventCode.EV_OOZIE_CREATE_DB);
    }
  }

  /**
   * Base class for all Oozie database commands
   * which execute a cmd work that runs an Oozie script
   * during command execution.
   */
  private static abstract class AbstractOozieDbCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
    /**
     * The four fields are set once by the constructor and returned as they are by the getters
     * below. Subclasses may still override those getters.
     */
    private final String cmdName;
    private final String msgInfix;
    private final CommandEventCode commandEventCode;
    private final CommandPurpose commandPurpose;

    protected AbstractOozieDbCommand(OozieServiceHandler sh,
                                     ServiceDataProvider sdp,
                                     String cmdName,
                                     String msgInfix,
                                     CommandEventCode cec,
                                     CommandPurpose cp) {
      super(sdp);
      this.cmdName = cmdName;
      this.msgInfix = msgInfix;
      this.commandEventCode = cec;
      this.commandPurpose = cp;
    }

    /**
     * Returns the first OOZIE_SERVER role in iteration order, or null when the service has none.
     * Dump and load pick their role this way; create-tables and upgrade take the first role of any
     * type.
     */
    protected DbRole getOozieDbRole(DbService service) {
      return Iterables.getFirst(service.getRolesWithType(OozieServiceHandler.RoleNames.OOZIE_SERVER.name()), null);
    }

    @Override
    public String getName() {
      return cmdName;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return commandEventCode;
    }

    @Override
    public CommandPurpose getPurpose() { return commandPurpose; }

    @Override
    protected String getMsgKeyInfix() {
      return msgInfix;
    }

    @Override
    protected MessageWithArgs checkAvailabilityImpl(DbService oozie) {
      Set<DbRole> oozieServers = oozie.getRolesWithType(OozieServiceHandler.RoleNames.OOZIE_SERVER.name());
      if (oozieServers.isEmpty()) {
        // Message keys are built from the infix. For the dump command this gives
        // "message.command.service.oozie.oozieDumpDb.unavailableNoServer".
        return MessageWithArgs.of("message.command." + getMsgKeyInfix() + ".unavailableNoServer");
      }
      // Check if all the Oozie Servers are stopped.
      for (DbRole r : oozieServers) {
        // Any Oozie Server that is not stopped may still be using the
        // database, so the command is unavailable.
        if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
          return MessageWithArgs.of("message.command." + getMsgKeyInfix() + ".unavailable");
        }
      }
      return null;
    }

    @Override
    public ConfirmCommandInfo getConfirmCommandInfo(DbService target, SvcCmdArgs args) {
      // Every database command asks for confirmation; the key is built from the same infix as the
      // availability messages.
      return ConfirmCommandInfo.i18n("message.command." + getMsgKeyInfix() + ".confirm");
    }

    @Override
    public String getAuthority() {
      return "AUTH_SERVICE_CONFIG";
    }

    @Override
    public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
      // Retries use advancedRetry, unlike InstallOozieShareLibCommand, which uses simpleRetry.
      return advancedRetry(cmd, dryRun);
    }
  }

  /**
   * The Oozie database table creation command.
   */
  public static class OozieCreateDbTablesCommand extends AbstractOozieDbCommand {
    /**
     * Not the same name as OozieCreateDatabaseCommand's "CreateOozieDatabase"; this command
     * creates tables in an existing database.
     */
    public static final String COMMAND_NAME = "CreateDatabase";
    private static final String MSG_INFIX = "service.oozie.createDbTables";

    protected OozieCreateDbTablesCommand(OozieServiceHandler sh,
                                         ServiceDataProvider sdp) {
      super(sh, sdp, COMMAND_NAME, MSG_INFIX,
          CommandEventCode.EV_OOZIE_CREATE_DB_TABLES,
          CommandPurpose.OOZIE_CREATE_DB_TABLES);
    }

    @Override
    public long getTimeoutInSeconds(DbCommand command) {
      // Passes a 300-second base timeout to getHBAdjustedTimeout; only table creation sets its own
      // timeout here.
      return getHBAdjustedTimeout(300L);
    }

    @Override
    public CmdWork constructWork(DbService oozie, SvcCmdArgs args) throws CmdNoopException {
      // Targets the first role of any type. If the service has no roles, of() gets null and its
      // checkNotNull throws NullPointerException.
      return OozieDbCmdWorks.CreateOozieDbTablesCmdWork.of(
          Iterables.getFirst(oozie.getRoles(), null));
    }
  }

  /**
   *  Command to upgrade the current Oozie database
   *  to fit in the version of Oozie that's running.
   */
  public static class OozieUpgradeDbCommand extends AbstractOozieDbCommand {
    public static final String COMMAND_NAME = "UpgradeDatabase";
    private static final String MSG_INFIX = "service.oozie.upgradeDbTables";

    protected OozieUpgradeDbCommand(OozieServiceHandler sh,
                                    ServiceDataProvider sdp) {
      super(sh, sdp, COMMAND_NAME,
          MSG_INFIX, CommandEventCode.EV_OOZIE_UPGRADE_DB,
          CommandPurpose.OOZIE_UPGRADE_DB_TABLES);
    }

    @Override
    public CmdWork constructWork(DbService oozie, SvcCmdArgs args) throws CmdNoopException {
      // Picks the role the same way as table creation, and fails the same way when the service has
      // no roles.
      return OozieDbCmdWorks.UpgradeOozieDbCmdWork.of(
          Iterables.getFirst(oozie.getRoles(), null));
    }
  }

  /**
   * Command to dump the current Oozie database to disk.  Oozie is expected
   * to be stopped when this is run.  The destination file is taken from the
   * Oozie Server configuration.
   */
  public static class OozieDumpDbCommand extends AbstractOozieDbCommand {
    public static final String COMMAND_NAME = "oozie-dump_db";
    private static final String MSG_INFIX = "service.oozie.oozieDumpDb";

    protected OozieDumpDbCommand(OozieServiceHandler sh,
                                 ServiceDataProvider sdp) {
      super(sh, sdp, COMMAND_NAME, MSG_INFIX,
          CommandEventCode.EV_OOZIE_DUMP_DB, CommandPurpose.OOZIE_DUMP_DB);
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs args)
        throws CmdNoopException {
      // When there is no Oozie Server, getOozieDbRole returns null and of() throws.
      // checkAvailabilityImpl reports that case as unavailableNoServer.
      return OozieDbCmdWorks.DumpOozieDbCmdWork.of(getOozieDbRole(service));
    }

    /**
     * These overrides return the same values that were passed to the base constructor, so they
     * behave like the inherited getters.
     */
    @Override
    protected String getMsgKeyInfix() {
      return MSG_INFIX;
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_OOZIE_DUMP_DB;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.OOZIE_DUMP_DB;
    }
  }

  /**
   * Command to load the given database dump into the Oozie database.  Oozie is
   * expected to be stopped when this is run.  The source file is taken from
   * the Oozie Server configuration.
   */
  public static class OozieLoadDbCommand extends AbstractOozieDbCommand {
    public static final String COMMAND_NAME = "oozie-load_db";
    private static final String MSG_INFIX = "service.oozie.oozieLoadDb";

    protected OozieLoadDbCommand(OozieServiceHandler sh,
                                 ServiceDataProvider sdp) {
      super(sh, sdp, COMMAND_NAME, MSG_INFIX,
          CommandEventCode.EV_OOZIE_LOAD_DB, CommandPurpose.OOZIE_LOAD_DB);
    }

    @Override
    public CmdWork constructWork(DbService service, SvcCmdArgs args)
        throws CmdNoopException {
      // Resolves the role like dump and fails the same way when there is no Oozie Server.
      return OozieDbCmdWorks.LoadOozieDbCmdWork.of(getOozieDbRole(service));
    }

    @Override
    protected String getMsgKeyInfix() {
      return MSG_INFIX;
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_OOZIE_LOAD_DB;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.OOZIE_LOAD_DB;
    }
  }
}
