/*
 * A global command, tied to no target entity, that refreshes parcel information. It is always
 * available, and its work is a single new SyncRepos unit, which starts a sync of all repositories
 * and waits for the result.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

public class RefreshParcelsInfoCommand extends AbstractGlobalCmdWorkCommand<BasicCmdArgs> {

  public static final String COMMAND_NAME = "RefreshParcelsInfo";

  private static final String MSG_INFIX = "refreshParcelsInfo";

  public RefreshParcelsInfoCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_REFRESH_PARCELS_INFO;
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
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    // Retrying is handed to the inherited advancedRetry with the same dry-run flag.
    return advancedRetry(cmd, dryRun);
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public CmdWork constructWork(DbNull target, BasicCmdArgs args) throws CmdNoopException {
    // Each call builds a new SyncRepos with a random id, so separate runs keep separate entries in
    // its shared status map.
    return new SyncRepos();
  }
}
