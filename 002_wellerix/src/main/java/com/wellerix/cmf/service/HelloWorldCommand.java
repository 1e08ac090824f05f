/*
 * A global command, marked internal, that creates a command record and acts on its arguments. With
 * exactly one argument "now" it finishes at once. With exactly one argument "recurse" it runs
 * itself as a child with "now" and then finishes. Any other arguments return the command while it
 * is still active, for a later update or abort. update finishes an active command as FINISHED with
 * a greeting, abort finishes it as CANCELLED, and both leave inactive commands untouched.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.GlobalCommandHandler;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.I18n;

import java.util.List;

// Demo global command
public class HelloWorldCommand extends
    AbstractCommandHandler<DbNull, CmdArgs> implements
    GlobalCommandHandler<CmdArgs> {
  public static final String COMMAND_NAME = "Hello World";

  public HelloWorldCommand(final ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public boolean changesRoleState() {
    return true;
  }

  @Override
  public String getHelp() {
    return "Say Hello to the World";
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.UNUSED;
  }

  @Override
  public String getDisplayName() {
    return getName();
  }

  @Override
  public boolean isAvailable(final DbNull target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public DbCommand execute(final DbNull target, final CmdArgs arg,
      final DbCommand parent) {
    // The size checks below guard get(0), so an empty argument list simply returns the active
    // command.
    final List<String> arguments = arg.getArgs();

    final DbCommand cmd = CommandUtils.createCommand(COMMAND_NAME);

    // Simple command to complete immediately
    if (arguments.size() == 1 && arguments.get(0).equals("now")) {
      update(CmfEntityManager.currentCmfEntityManager(), cmd);
    }

    // Simple command to launch a sub-command and complete
    if (arguments.size() == 1 && arguments.get(0).equals("recurse")) {
      // Create a subcommand and add to command tree
      final DbCommand child = sdp.getOperationsManager().executeGlobalCmd(
          CmfEntityManager.currentCmfEntityManager(), COMMAND_NAME, BasicCmdArgs.of("now"));
      cmd.getChildren().add(child);
      update(CmfEntityManager.currentCmfEntityManager(), cmd);
    }

    return cmd;
  }

  @Override
  public void update(final CmfEntityManager cmfEM, final DbCommand command)
      throws CommandException {
    // Only an active command is finished, so repeated updates are harmless.
    if (command.isActive()) {
      command.finish(CommandState.FINISHED, true,
          I18n.t("message.greet.helloWorld"));
    }
  }

  @Override
  public void abort(final DbCommand command) throws CommandException {
    if (command.isActive()) {
      // Cancel the command if it is still running
      command.finish(CommandState.CANCELLED, false,
          "No Hello for you!");
    }
  }
}
