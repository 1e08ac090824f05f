package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleCommand;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.type.TypeReference;

/**
 * Common functionality for AbstractSerialRoleCommand. It runs multiple commands
 * serially, starting each one only after the previous one has finished.
 * If any of the commands fail, it returns the error, if not, it gives a
 * success message which may be parameterized.
 *
 * @param <A> Arguments type for the generated individual Commands.
 */
public abstract class AbstractSerialRoleCommand<A extends CmdArgs> extends AbstractRoleCommand<A> {

  /**
   * State for the command.
   */
  @JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private static class State {
    /** Running sub-command ids. */
    List<Long> steps;
    /**
     * Parameterized arguments passed into all the sub-commands. It can be
     * an empty list.
     */
    List<String> args;

    /**
     * A no-argument constructor lets Jackson rebuild the state from the command's JSON. Fields are
     * bound directly because getters are hidden.
     */
    State() {
    }

    State(List<Long> steps, List<String> args) {
      this.steps = steps;
      this.args = args;
    }
  }

  /** Used for looking for updated children. */
  private static final long ILLEGAL_COMMAND_ID = -1;

  /**
   * Get a success message for the overall command. If no success message is
   * necessary, return an empty string here.
   */
  protected abstract String getSuccessMessage();

  /**
   * Called when the command is first starting up, before sub-commands have
   * been created. Throwing an exception here fails the command immediately.
   *
   * @param role  Target role.
   * @param cmdArgs Operation args.
   */
  protected abstract void preStart(DbRole role, A cmdArgs);

  /**
   * Called after the command has finished successfully.
   *
   * @param role  Target role.
   */
  protected abstract void postFinish(DbRole role);

  /**
   * Parent command abortion hook before children are aborted.
   *
   * @param cmd The command to abort.
   */
  protected void onAbort(DbCommand cmd) {
  }

  /**
   * Parent command failure hook.
   * It is called when a child command fails.
   *
   * @param cmd The failed parent command.
   */
  protected void onFailure(DbCommand cmd) {
  }

  /**
   * Sub-commands run in the order of commandNames. The steps list in State is matched to it by
   * index.
   */
  protected RoleHandler roleHandler;
  /** This is a list of command names run on the target role. */
  private List<String> commandNames;

  public AbstractSerialRoleCommand(RoleHandler roleHandler,
                                   ServiceDataProvider sdp,
                                   List<String> commandNames) {
    super(sdp);
    this.roleHandler = roleHandler;
    this.commandNames = commandNames;
  }

  @Override
  protected final DbCommand executeImpl(DbRole role, A cmdArgs) {
    try {
      // A CommandException from preStart goes to the caller. Any other runtime error turns into a
      // failed command, and no parent is persisted.
      preStart(role, cmdArgs);
    } catch (CommandException e) {
      // Propagate command exceptions
      throw e;
    } catch (RuntimeException e) {
      // Generate a failed command for the first error, and return it with the
      // reason for the failure.
      return CommandUtils.createFailedCommand(getName(), role, e.getMessage());
    }
    DbCommand parent = new DbCommand(role, getName());
    // The parent is persisted before its state is set. Children are created later, in update, one
    // per call.
    CmfEntityManager.currentCmfEntityManager().persistCommand(parent);

    // Each step starts as ILLEGAL_COMMAND_ID, meaning not started. For 3 command names, steps is
    // [-1, -1, -1].
    List<Long> steps = Lists.newArrayList(
        Collections.nCopies(commandNames.size(), ILLEGAL_COMMAND_ID));
    State state = new State(steps, cmdArgs.getArgs());
    parent.setInternalStateToJson(state);
    return parent;
  }

  @Override
  public final void abort(DbCommand command) throws CommandException {
    // The subclass hook runs before the children are aborted recursively.
    onAbort(command);
    CommandHelpers.recursiveAbort(sdp, command);
  }

  /**
   * The main update logic for all subclasses.
   */
  @Override
  public final void update(CmfEntityManager cmfEM, DbCommand parent) throws CommandException {
    TypeReference<State> typeRef = new TypeReference<State>() {
    };
    State state = (State) parent.getInternalStateFromJson(typeRef);
    if (state == null) {
      throw new CommandException("Command state could not be found.");
    }
    List<Long> steps = state.steps;
    // Steps are walked in order on each update. At most one child is started per call, and a child
    // that is running or failed stops the walk.
    for (int i = 0; i < steps.size(); i++) {
      Long id = steps.get(i);
      String commandName = commandNames.get(i);
      // Find the existing command if any.
      parent.getChildren();
      DbCommand child = null;
      // Verify that the child hasn't been nuked from under us.
      if (ILLEGAL_COMMAND_ID != id) {
        child = cmfEM.findCommand(id);
        if (child != null) {
          // A child found by its stored id must belong to this parent; otherwise this fails with
          // an IllegalStateException.
          Preconditions.checkState(parent == child.getParent());
        }
      }

      if (child == null) {
        // Start up this child and return, we'll mark the parent as done
        // during a future update.
        child = startChild(cmfEM, parent, commandName, state);
        // The new child's id is written back into the JSON state right away, so the next update
        // finds it and does not start it twice.
        steps.set(i, child.getId());
        parent.setInternalStateToJson(state);
        return;
      } else if (child.isActive()) {
        // Child isn't done, come back later.
        return;
      } else if (!child.isSuccess()) {
        // Fail this and all other steps.
        onFailure(parent);
        String message = String.format("Sub-command %d (%s) failed.", i, commandName);
        // The message uses the 0-based step index, e.g. "Sub-command 0 (X) failed." for the first
        // one.
        CommandHelpers.failCmd(parent, message);
        return;
      }
      // No problems, this step is done, so let's do the next one.
    }
    // This is reached only when every step has a finished, successful child. With no command
    // names, it finishes on the first update.
    parent.finish(Enums.CommandState.FINISHED, true, getSuccessMessage());
    postFinish(parent.getRole());
  }

  private DbCommand startChild(CmfEntityManager em,
      DbCommand parent, String commandName, State state) {
    DbCommand child =
        sdp.getServiceHandlerRegistry().executeRoleCommand(
            parent.getRole(), commandName, BasicCmdArgs.of(state.args),
            parent);
    parent.getChildren().add(child);
    return child;
  }
}
