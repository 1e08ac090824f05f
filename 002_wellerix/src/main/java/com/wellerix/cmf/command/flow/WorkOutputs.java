package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Akin to {@link com.google.common.collect.Iterables}, this provides some
 * static methods for returning instances of WorkOutput.
 *
 */
public class WorkOutputs {

  private static Logger LOG = LoggerFactory.getLogger(WorkOutputs.class);

  /**
   * Make sure no one instantiates this class.
   */
  private WorkOutputs() {
  }

  public static WorkOutput success(String key, String... args) {
    return new BasicWorkOutput(WorkOutputType.SUCCESS,
        MessageWithArgs.of(key, args));
  }

  /**
   * The failure is logged together with the command id, translated into text, so the log line can
   * be read without looking the message up.
   */
  public static WorkOutput failure(Long cmdId, String key, String... args) {
    MessageWithArgs msg =  MessageWithArgs.of(key, args);
    LOG.error(String.format("CMD id: %d %s", cmdId, I18n.t(msg.messageId, msg.args)));
    return new BasicWorkOutput(WorkOutputType.FAILURE, msg);
  }

  public static WorkOutput of(WorkOutputType type, MessageWithArgs args) {
    return new BasicWorkOutput(type, args);
  }

  /**
   * Returns the result of waiting for actionable outcome for the given command.
   */
  public static WorkOutput waitFor(CmdWorkCtx ctx, DbCommand cmd) {
    // An active command gives a waiting output; a finished one maps straight to success or failure
    // using its own result message.
    Preconditions.checkNotNull(cmd);
    if (cmd.isActive()) {
      return new CmdWaitOutput(ctx, cmd, false);
    } else if (cmd.isSuccess()) {
      return success(cmd.getResultMessage());
    } else {
      return failure(cmd.getId(), cmd.getResultMessage());
    }
  }

  /**
   * Waits for given command to finish. If the command finishes, then returns a
   * success, regardless of whether it succeeded or failed.
   */
  public static WorkOutput waitPassivelyFor(CmdWorkCtx ctx, DbCommand cmd) {
    Preconditions.checkNotNull(cmd);
    if (cmd.isActive()) {
      // The flag passed as true makes the wait passive: a finished command counts as success even
      // if it failed.
      return new CmdWaitOutput(ctx, cmd, true);
    } else {
      // A command that has already finished is reported as success whatever its outcome was.
      return success(cmd.getResultMessage());
    }
  }

  /**
   * Waits for one-off process to finish and exit with 0 exit code.
   */
  public static WorkOutput waitForOneOff(DbProcess proc) {
    // The default accepts only exit code 0.
    return waitForOneOff(proc, Sets.newHashSet(0));
  }

  /**
   * Waits for one-off process to finish with any of the specified exit codes.
   */
  public static WorkOutput waitForOneOff(DbProcess proc, Set<Integer> exitCodes) {
    Preconditions.checkNotNull(proc);
    // Only one-off processes can be waited on here, and the process must already have an id
    // because only the id is kept.
    Preconditions.checkArgument(proc.isOneOff());
    Preconditions.checkNotNull(proc.getId(), "Process must have id");
    Preconditions.checkNotNull(exitCodes);
    // An empty set would leave no exit code that counts as success, so it is rejected.
    Preconditions.checkArgument(!exitCodes.isEmpty());
    return new ProcWaitOutput(proc.getId(), exitCodes, true);
  }

  public static WrappedWorkOutput withMessages(WorkOutput output,
      MessageWithArgs success, MessageWithArgs failure) {
    return new WorkOutputMsgWrapper(output, success, failure);
  }

  /**
   * Gather a list of WorkOutput instances into a single one.
   */
  public static WorkOutput gather(Iterable<? extends WorkOutput> outputs) {
    Preconditions.checkNotNull(outputs);
    return GatherWorkOutput.of(outputs);
  }

  /**
   * Gather a list of WorkOutput instances into a single one, using the given
   * message argument.
   */
  public static WorkOutput gather(Iterable<? extends WorkOutput> outputs,
      MessageWithArgs msgArg) {
    Preconditions.checkNotNull(outputs);
    return GatherWorkOutput.of(outputs, msgArg);
  }

}
