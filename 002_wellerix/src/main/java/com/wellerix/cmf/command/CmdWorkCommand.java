package com.wellerix.cmf.command;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractCommandHandler;
import com.wellerix.cmf.service.CommandException;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

/**
 * This is a base class for commands which use the CmdWork framework.
 */
public abstract class CmdWorkCommand<T extends DbBase, A extends CmdArgs>
    extends AbstractCommandHandler<T, A> {

  protected CmdWorkCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  /**
   * Executes the command. The method constructs the work and stores the
   * arguments of the command in the database.
   *
   * If the command is exclusive and another command is already active on its
   * target, fails fast.
   *
   * If the entity is not in a valid state, fails fast.
   *
   */
  @Override
  public final DbCommand execute(T target, A args, DbCommand parent) {
    // Exclusivity is checked before anything is built or persisted, so a rejected command leaves
    // only a failed command record and no work runs.
    if (isExclusive() && hasActiveCommands(target, args, parent)) {
      return CommandUtils.createFailedCommand(getName(), target,
          "There is already a pending command on this entity.", parent);
    }

    MessageWithArgs healthErr = checkTargetHealth(target);
    if (healthErr != null) {
      return CommandUtils.createFailedCommand(getName(), target,
          I18n.t(healthErr), parent);
    }
    CmdWork work;
    try {
      // The catch order matters: CmdNoopPropagateException is caught before CmdNoopException, so
      // it must stay first, or it would be turned into a succeeded command instead of being
      // rethrown.
      work = constructWork(target, args);
    } catch (CmdNoopPropagateException e) {
      // Propagate no-op exceptions up the stack.
      throw e;
    } catch (CmdNoopException e) {
      // A no-op is reported as a succeeded command carrying the translated reason, so callers see
      // success even though no work was built.
      String msg = I18n.t(e.getMsg().messageId, e.getMsg().args);
      return CommandUtils.createSucceededCommand(getName(), target, msg, parent);
    } catch (CmdWorkCreationException e) {
      // Every creation message is translated and joined with newlines, so two messages "a" and "b"
      // give a failure text of "a\nb".
      List<String> msgStrs = Lists.newArrayList();
      for (MessageWithArgs msg : e.getMsgs()) {
        msgStrs.add(I18n.t(msg));
      }
      return CommandUtils.createFailedCommand(getName(), target,
          Joiner.on("\n").join(msgStrs), parent);
    }

    Preconditions.checkNotNull(work, "Constructed work can not be null");
    SeqCmdWork seqWork;
    // SeqFlowCmd runs only sequential work, so a single step is wrapped into a one-element
    // sequence.
    if (work instanceof SeqCmdWork) {
      seqWork = (SeqCmdWork) work;
    } else {
      seqWork = SeqCmdWork.of(work);
    }


    // Create the command object.
    DbCommand cmd = CommandUtils.createCommand(target, getName());
    cmd.setParent(parent);
    // In HA mode the command is pinned to this server's id, so only the server that created it
    // keeps driving it.
    if (Constants.SCM_HA_MODE) {
      UUID cmServerId = sdp.getCmServerStateSynchronizer().getCmServerId();
      cmd.setStickWith(cmServerId.toString());
    }

    // If the command has arguments, store them in the database.
    CommandUtils.storeCmdArguments(cmd, args);

    // Save the command to the database before executing the work.
    CmfEntityManager.currentCmfEntityManager().persistCommand(cmd);

    // Run the work in the context of the command.
    SeqFlowCmd flowCmd = SeqFlowCmd.of(cmd, seqWork);
    // Check if custom success messages are used for the command. If yes, use
    // the messages.
    if (useCustomSuccessMsg()) {
      // Both messages are built from the command's key infix; with the default true return, every
      // subclass needs ".success" and ".failure" keys for its infix.
      flowCmd.setSuccessMsg(MessageWithArgs.of(getSuccessMsgKey(),
          getSuccessMsgArgs(target, args).toArray(new String[0])));
    }
    // Check if custom failure messages are used for the command. If yes, use
    // the messages.
    if (useCustomFailureMsg()) {
      flowCmd.setFailureMsg(MessageWithArgs.of(getFailureMsgKey(),
          getFailureMsgArgs(target, args).toArray(new String[0])));
    }
    // The command is persisted before run, because the flow updates state on the stored command.
    flowCmd.run(CmfEntityManager.currentCmfEntityManager(), sdp);

    // If the command is not active, the work has finished. Call onFinish
    // callback.
    if (!cmd.isActive()) {
      onFinish(CmfEntityManager.currentCmfEntityManager(), cmd);
    }
    return cmd;
  }

  /**
   * Determines whether there are any active commands over the target of this
   * command. Called only when isExclusive() returns true.
   *
   * @return true if any active command exists over the target
   */
  protected boolean hasActiveCommands(T target, A args, DbCommand parent) {
    // The default never reports active commands, so an exclusive command is never blocked unless a
    // subclass overrides this.
    return false;
  }

  /**
   * If this command uses a custom failure message, return true and override
   * getFailureMsgArgs() to return the arguments for the message.
   */
  protected boolean useCustomFailureMsg() {
    return true;
  }

  /**
   * If this command uses a custom success message, return true and override
   * getSuccessMsgArgs() to return the arguments for the message.
   */
  protected boolean useCustomSuccessMsg() {
    return true;
  }

  /**
   * Constructs the work. Throws an exception on failure.
   */
  public abstract CmdWork constructWork(T target, A args) throws CmdNoopException;

  @Override
  public final void update(CmfEntityManager cmfEM, DbCommand command) throws CommandException {
    // Every update that sees an inactive command calls onFinish, so onFinish should tolerate being
    // called by whichever path first observes completion.
    SeqFlowCmd.update(command, cmfEM, sdp);
    // If the command has completed, call onFinish() callback.
    if (!command.isActive()) {
      onFinish(cmfEM, command);
    }
  }

  /**
   * On finish callback. Called once the command is no longer active.
   * @param em entity manager
   * @param command the command that just finished
   */
  protected void onFinish(CmfEntityManager em, DbCommand command) {
  }

  @Override
  public final void abort(DbCommand command) throws CommandException {
    SeqFlowCmd.abort(
        command, CmfEntityManager.currentCmfEntityManager(), sdp);
    // If the command has completed, call onFinish() callback.
    if (!command.isActive()) {
      onFinish(CmfEntityManager.currentCmfEntityManager(), command);
    }
  }

  @Override
  public final List<ProgressSummary> getProgress(CmfEntityManager em,
      DbCommand cmd) {
    return SeqFlowCmd.getProgress(cmd, em, sdp);
  }

  /**
   * Returns the infix of the message keys (as described in
   * {@link #getSuccessMsgKey()} and {@link #getFailureMsgKey()}) for the
   * command.
   */
  protected abstract String getMsgKeyInfix();

  /**
   * Returns the failure message key to be used by this command. The format of
   * the message is given below:
   * message.command.<code>infix</code>.failure=text
   *
   */
  @VisibleForTesting
  final String getFailureMsgKey() {
    // With infix "foo", the key is "message.command.foo.failure".
    return "message.command." + getMsgKeyInfix() + ".failure";
  }

  /**
   * Derived classes can override this to customize the failure messages. This
   * method can be used along with {@link #getFailureMsgKey()} when the error
   * message has variable input data that needs to be filled in the message.
   */
  protected List<String> getFailureMsgArgs(T target, A args) {
    return Lists.newArrayList();
  }

  /**
   * Returns the success message key to be used by this command. The format of
   * the message is given below:
   * message.command.<code>infix</code>.success=text
   * @return Success message key
   */
  @VisibleForTesting
  final String getSuccessMsgKey() {
    // With infix "foo", the key is "message.command.foo.success".
    return "message.command." + getMsgKeyInfix() + ".success";
  }

  /**
   * Derived classes can override this to customize the success messages. This
   * method can be used along with {@link #getSuccessMsgKey()} when the success
   * message has variable input data that needs to be filled in the message.
   */
  protected List<String> getSuccessMsgArgs(T target, A args) {
    return Lists.newArrayList();
  }

  /**
   * Derived classes can override this to customize the display name.
   * Returns the message key to be used by this command. The format of the
   * message is given below:
   * message.command.<code>infix</code>.name=text
   *
   */
  @Override
  public String getDisplayName() {
    return I18n.t("message.command." + getMsgKeyInfix() + ".name",
        getDisplayNameArgs().toArray());
  }

  /**
   * Derived classes can override this to customize the display names. This
   * method can be used along with {@link #getDisplayName()} when the name
   * message has variable input data that needs to be filled in the message.
   */
  protected List<String> getDisplayNameArgs() {
    return Lists.newArrayList();
  }

  /**
   * Derived classes can override this to customize the help.
   * Returns the message key to be used by this command. The format of the
   * message is given below:
   * message.command.<code>infix</code>.help=text
   *
   */
  @Override
  public String getHelp() {
    return I18n.t("message.command." + getMsgKeyInfix() + ".help",
        getHelpMsgArgs().toArray());
  }

  /**
   * Derived classes can override this to customize the help. This
   * method can be used along with {@link #getHelp()} when the help
   * message has variable input data that needs to be filled in the message.
   */
  protected List<String> getHelpMsgArgs() {
    return Lists.newArrayList();
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return super.prepareForRetry(cmd, dryRun);
  }

  /**
   * Retry the command by looking at the command to see if it has an internal
   * state to restore. Falls back to a simple retry when there is none.
   */
  protected final DbCommand advancedRetry(DbCommand cmd, boolean dryRun) {
    retryPreconditions(cmd);
    byte[] internalState = cmd.getInternalState();
    // A null or empty internal state means the flow cannot be resumed, so a plain retry is used
    // instead.
    if (internalState == null || internalState.length == 0) {
      return simpleRetry(cmd, dryRun);
    } else {
      // The same command object is reused and resumed from its stored state rather than replaced.
      SeqFlowCmd.prepareForRetry(
          cmd, CmfEntityManager.currentCmfEntityManager(), sdp, dryRun);
      return cmd;
    }

  }
}
