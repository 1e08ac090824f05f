package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.Enums;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Set;

/**
 * A {@link CommandHandler} for {@link DbBase} instances.
 */
public interface BasicCommandHandler<T extends DbBase, A extends CmdArgs> extends CommandHandler {

  /**
   * Run this command with the given command args.
   *
   * @param target The object this command is being run on.
   * @param args The arguments for the command.
   * @param parentCmd The parent command if any.
   *
   * @return The {@link DbCommand} instance for this command.
   */
  DbCommand execute(T target, A args, DbCommand parentCmd);

  /**
   * Returns true if the given object is ready for this Command to be executed.
   *
   * @param target The target object for this command.
   *
   * @return true if the given object is ready for this Command to run, false
   *         otherwise
   */
  @Deprecated
  boolean isAvailable(T target);

  /**
   * Returns a message describing why the target is not ready; see the deprecated isAvailable.
   */
  MessageWithArgs checkAvailability(T target);

  /**
   * Returns the ConfirmCommandInfo for this command given the target and
   * CmdArgs.
   *
   * @param target The target object of this command.
   * @param args The arguments for this command.
   *
   * @return The ConfirmCommandInfo for this command.
   */
  ConfirmCommandInfo getConfirmCommandInfo(T target, A args);

  /**
   * Returns the set of config scopes to be used for validation.
   */
  Set<Enums.ConfigScope> getValidationScopes();

  /**
   * Calling the command will involve the user specifying a potentially
   * sensitive argument (e.g. password, security credential).
   */
  boolean hasSensitiveArgs();
}
