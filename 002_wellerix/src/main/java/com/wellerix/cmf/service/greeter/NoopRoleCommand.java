package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleCommand;
import com.wellerix.cmf.service.ServiceDataProvider;

/**
 * A role command of the greeter roles that does nothing and succeeds at once.
 */
public class NoopRoleCommand extends AbstractRoleCommand<CmdArgs> {

  public static final String COMMAND_NAME = "Noop";

  public NoopRoleCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbRole target, CmdArgs args) {
    cmd.succeed("Nothing to do.");
  }

  /** The command finishes when it is run, so there is never anything left to do or abort. */
  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) {
  }

  @Override
  public void abort(DbCommand command) {
  }

  @Override
  public boolean isAvailable(DbRole target) {
    return true;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getHelp() {
    return "Does nothing.";
  }

  @Override
  public String getDisplayName() {
    return "No-op";
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.UNUSED;
  }
}
