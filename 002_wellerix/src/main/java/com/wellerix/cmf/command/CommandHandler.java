package com.wellerix.cmf.command;

import com.wellerix.cmf.AuthorityAware;
import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.server.web.cmf.AuthScope;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Interface that all commands need to implement to support the required
 * Api and internal support operations.
 */
public interface CommandHandler extends FeatureAware, AuthorityAware {

  /**
   * Is this an internal command?
   *
   * @return {@code true} iff this command is internal.
   */
  public boolean isInternal();

  /**
   * Is this a hidden command?
   *
   * @return {@code true} iff this command is hidden.
   */
  public boolean isHidden();

  /**
   * Whether the configuration must be validated before this command runs. Commands that push
   * configuration out (such as deploying client configurations) answer {@code true}.
   *
   * @return {@code true} iff the configuration is validated before the command runs.
   */
  public default boolean isValidationNeeded() {
    return false;
  }

  /**
   * @return the purpose of this command.
   */
  public CommandPurpose getPurpose();

  /** @return {@code true} iff this command can change the role state */
  public boolean changesRoleState();

  /**
   * @return how long to wait before declaring the command timed out.
   */
  public long getTimeoutInSeconds(DbCommand command);

  /**
   * Called to update the command. The argument is the
   * DbCommand that needs to be updated.
   *
   * @throws CommandException if the command failed.
   */
  public void update(CmfEntityManager cem, DbCommand command) throws CommandException;

  /**
   * Called to abort a command.
   */
  public void abort(DbCommand command) throws CommandException;

  /**
   * @return the name of the command. The name is in English, but is not
   * internationalized. Hence it should not be shown to the user.
   */
  public String getName();

  /**
   * The public name of the command. That is the name that
   * is advertised to clients, if any.
   *
   * @return the public name of this command. The return value may be null
   * when the command has no public name.
   */
  public @Nullable String getPublicName();

  /**
   * @return the name of the command to be shown in the UI. The name returned is
   * internationalized and is suitable for displaying to the user.
   */
  public String getDisplayName();

  /**
   * @return the message string representing the help text for this command.
   */
  public String getHelp();

  /**
   * @return the event code for this command.
   */
  public CommandEventCode getCommandEventCode();

  /**
   * @return the progress summaries for this command.
   */
  public List<ProgressSummary> getProgress(CmfEntityManager em, DbCommand cmd);

  /**
   * @return The context for this command.
   */
  @SuppressWarnings("rawtypes")
  public List<? extends TypedDbBase> getContext(CmfEntityManager cem, DbCommand cmd);

  /**
   * @return for clients that scan for failed commands, the metadata for the category of
   * commands.
   */
  public CommandReapMetadata getCommandReapMetadata();

  /**
   * @return the scheduler for this command.
   */
  public CommandScheduler getCommandScheduler();

  /**
   * Called when a command needs to be retried. Allows a command handler to put
   * a command into the correct state to be retried.
   *
   * @param cmd to retry
   * @param dryRun
   * @return appropriate command for handling this request.
   */
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun);

  /**
   * Return the authorization scope used by this command.
   * @param cmd to check authorization for
   */
  public AuthScope getAuthScope(DbCommand cmd);
}
