/*
 * Provides a "Fail" service command whose outcome the caller steers through its arguments.
 * Execution stores the space-joined arguments as UTF-8 internal state. Later, update() and abort()
 * read that state back: if it contains "update" or "abort" respectively, that call throws.
 * Otherwise update finishes successfully with "ok", and abort cancels with ABORT_MSG. For example,
 * args ["update", "x"] give the state "update x", so update throws FAILED_UPDATE_MSG.
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;

import java.util.Set;

public class FailingServiceCommand
    extends AbstractServiceCommand<SvcCmdArgs> {

  public static final String FAILED_ABORT_MSG = "Failed abort on purpose.";
  public static final String FAILED_UPDATE_MSG = "Failed update on purpose.";
  public static final String ABORT_MSG = "Abort message.";

  protected FailingServiceCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean isAvailable(DbService target) {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    // A substring match, so any argument containing "update", such as "updated", makes update
    // throw.
    if (new String(command.getInternalStateCoercingNull(), Charsets.UTF_8).contains("update")) {
      throw new RuntimeException(FAILED_UPDATE_MSG);
    }
    command.finish(Enums.CommandState.FINISHED, true, "ok");
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    // A substring match on "abort"; otherwise the command ends CANCELLED with success false.
    if (new String(command.getInternalStateCoercingNull(), Charsets.UTF_8).contains("abort")) {
      throw new RuntimeException(FAILED_ABORT_MSG);
    }
    command.finish(Enums.CommandState.CANCELLED, false, ABORT_MSG);
  }

  @Override
  public String getName() {
    return "Fail";
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.UNUSED;
  }

  @Override
  public String getDisplayName() {
    return "Fail";
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  protected void executeImpl(DbCommand cmd, DbService service,
      Set<DbRole> roles, SvcCmdArgs arg) {
    // The only state the command keeps; update() and abort() decide their outcome from these bytes
    // alone.
    cmd.setInternalState(Joiner.on(" ").join(arg.getArgs()).getBytes(Charsets.UTF_8));
  }
}
