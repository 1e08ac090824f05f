/*
 * Defines an internal service command for the Impala Catalog database tables, whose availability
 * depends on the Catalog Server role's configured state. checkAvailabilityImpl finds the Catalog
 * Server through the Impala service handler. A null result means the command is available; a
 * message means it is not. Name, purpose, event code and message infix are fixed constants.
 */
package com.wellerix.cmf.service.impala;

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

/**
 * Placeholder command for creating the Impala Catalog database tables. It
 * currently performs no work.
 *
 */
public class ImpalaCreateCatalogDbTablesCommand extends
    AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "CreateImpalaCatalogDatabaseTables";
  /**
   * Infix that the parent command uses to build this command's message keys.
   */
  private static final String MSG_INFIX = "service.impala.catalogCreateDatabaseTables";
  /**
   * Service handler used only to locate the Catalog Server role of the target service.
   */
  private final ImpalaServiceHandler sh;

  protected ImpalaCreateCatalogDbTablesCommand(ImpalaServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService target) {
    // A missing Catalog Server falls through to the unavailable message. So does one configured in
    // any state other than STOPPED, such as RUNNING or STOPPING.
    DbRole catalogServer = sh.getCatalogServer(target);
    if (null != catalogServer &&
        RoleState.STOPPED.equals(catalogServer.getConfiguredStatusEnum())) {
      // Available only while the Catalog Server is stopped; null means available.
      return null;
    }
    return MessageWithArgs.of("message.command.service.impala.catalogCreateDatabaseTables.unavailable");
  }

  @Override
  public String getAuthority() {
    return "AUTH_SERVICE_CONFIG";
  }

  @Override
  public CmdWork constructWork(DbService target, SvcCmdArgs args)
      throws CmdNoopException {
    throw new CmdNoopException(
        MessageWithArgs.of("This is a placeholder command for when Impala adds this feature in CDH 5.0 GA"));
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPALA_CREATE_CATALOG_TABLES;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPALA_CREATE_CATALOG_TABLES;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

}
