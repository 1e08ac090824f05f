/*
 * Service command that creates the Sqoop repository database. checkAvailabilityImpl allows the
 * command only when the service has at least one SQOOP_SERVER role and every such role is
 * configured as STOPPED. constructWork then wraps the service's first role in a
 * SqoopCreateDatabaseCmdWork, which runs the creation script.
 */
package com.wellerix.cmf.service.sqoop;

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
import com.google.common.collect.Iterables;

import java.util.Set;

public class SqoopCreateDatabaseCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "SqoopCreateDatabase";

  public SqoopCreateDatabaseCommand(SqoopServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_SQOOP_CREATE_DATABASE;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.SQOOP_CREATE_DATABASE;
  }

  @Override
  public CmdWork constructWork(DbService sqoop, SvcCmdArgs args) throws CmdNoopException {
    // Iterables.getFirst returns null for a service with no roles, and of() then throws
    // NullPointerException; otherwise the first role from getRoles is used.
    return SqoopCreateDatabaseCmdWork.of(Iterables.getFirst(sqoop.getRoles(), null));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.sqoop.create_database";
  }

  /**
   * A null result means the command is available, and a message gives the reason it is not. For
   * example, no servers gives no_server, and two servers with one running gives not_stopped.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService sqoop) {
    Set<DbRole> sqoopServers = sqoop.getRolesWithType(SqoopServiceHandler.RoleNames.SQOOP_SERVER.name());
    if (sqoopServers.isEmpty()) {
      return MessageWithArgs.of("message.command.service.sqoop.create_database.unavailable.no_server");
    }
    // The check returns on the first server whose configured status is anything other than
    // STOPPED, including states such as starting or stopping.
    for (DbRole r : sqoopServers) {
      if (r.getConfiguredStatusEnum() != RoleState.STOPPED) {
        return MessageWithArgs.of("message.command.service.sqoop.create_database.unavailable.not_stopped");
      }
    }
    return null;
  }
}
