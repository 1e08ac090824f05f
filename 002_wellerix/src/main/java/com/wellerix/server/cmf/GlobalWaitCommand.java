package com.wellerix.server.cmf;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * A command that waits for other (already running) global commands to finish. The internal
 * state of this command includes the names of the commands that it has to wait for
 * (represented in the {@link State} in the DB). These names are set on the internal state
 * of the command when <code>execute</code> is called on the command handler.
 */
public class GlobalWaitCommand extends AbstractCommandHandler<DbNull, CmdArgs>
    implements GlobalCommandHandler<CmdArgs> {

  public static final String COMMAND_NAME = "GlobalWait";

  /**
   * Jackson serializes the fields directly and ignores the getters, so the stored JSON holds only
   * globalCmdsToWaitFor.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
      fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public static class State {

    private List<String> globalCmdsToWaitFor;

    /**
     * Empty constructor needed for Json deserialization.
     */
    State() {

    }

    State(List<String> globalCmdsToWaitFor) {
      this.globalCmdsToWaitFor = globalCmdsToWaitFor;
    }

    public List<String> getGlobalCmdsToWaitFor() {
      return globalCmdsToWaitFor;
    }

    public void setGlobalCmdsToWaitFor(List<String> globalCmdsToWaitFor) {
      this.globalCmdsToWaitFor = globalCmdsToWaitFor;
    }
  }

  public GlobalWaitCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public DbCommand execute(DbNull target, CmdArgs arguments, DbCommand parent) {
    // The argument list must be non-null and non-empty; a wait command with nothing to wait for is
    // rejected here rather than finishing at once in update.
    Preconditions.checkNotNull(arguments.getArgs());
    List<String> cmdsToWaitFor = arguments.getArgs();
    Preconditions.checkArgument(!cmdsToWaitFor.isEmpty());
    DbCommand cmd = CommandUtils.createCommand(getName());
    // The names are stored as JSON internal state so that update can read them back on each later
    // call.
    cmd.setInternalStateToJson(new State(cmdsToWaitFor));
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);
    // The parent is set only after the command is persisted.
    cmd.setParent(parent);
    return cmd;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    // Reads back the State written by execute; the anonymous TypeReference subclass keeps the
    // generic type for Jackson.
    List<String> cmdNames = command.getInternalStateFromJson(new TypeReference<State>() {
    }).getGlobalCmdsToWaitFor();
    List<DbCommand> runningGlobalCmds = cmfEM.getCommandDao().getGlobalActiveCommands();

    // Keep waiting while any other active global command has one of the awaited names;
    // otherwise the command is complete.
    for (DbCommand activeCommand : runningGlobalCmds) {
      // The command itself is skipped, so a wait listing its own name does not block forever.
      // Returning without finishing means update keeps polling.
      if (!command.equals(activeCommand) && cmdNames.contains(activeCommand.getName())) {
        return;
      }
    }
    // Reached only when no other active global command has an awaited name, including when none
    // are active.
    command.finish(Enums.CommandState.FINISHED, true, I18n.t("message.command.globalWaitCommand.success"));
  }

  @Override
  public void abort(DbCommand command) throws CommandException {
    CommandHelpers.recursiveAbort(sdp, command);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public String getDisplayName() {
    return I18n.t("message.command.globalWaitCommand.name");
  }

  @Override
  public String getHelp() {
    return null;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public AuthScope getAuthScope(DbCommand cmd) {
    this.checkNotNullArgsAndTxState(cmd);
    // A command without a parent, or whose parent has no registered handler, falls back to the
    // global scope.
    if (cmd.getParent() == null) {
      return AuthScope.global();
    }
    // Use the auth scope of the parent command when its handler is known.
    CommandHandler ch = sdp.getServiceHandlerRegistry().getCommandHandler(cmd.getParent());
    if (ch == null) {
      return AuthScope.global();
    } else {
      return ch.getAuthScope(cmd.getParent());
    }
  }

}
