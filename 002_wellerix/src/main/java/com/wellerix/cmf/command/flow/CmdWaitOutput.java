/*
 * Output that waits on a child command, known by its id. It stays in wait until update finds the
 * child inactive and records whether it succeeded. In passive mode it reports success whatever the
 * child did, and aborting leaves the child running. The description, display name plus id, is
 * built once when the output is created and reused in every message.
 */
package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

/**
 * WorkOutput that represents the output of a child command.
 */
@VisibleForTesting
public class CmdWaitOutput implements WorkOutput {

  @VisibleForTesting
  public static enum I18nKeys implements I18nKey {
    /**
     * Each key is PREFIX plus "." plus the suffix, and takes one argument, the command
     * description. Example: CMD_SUCCESS gives "message.command.flow.output.cmd.success".
     */
    CMD_NOT_FOUND("notFound", 1),
    CMD_IN_WAIT("inWait", 1),
    CMD_SUCCESS("success", 1),
    CMD_FAILURE("failure", 1),
    ;

    private static final String PREFIX = "message.command.flow.output.cmd";
    private final String suffix;
    private final int argc;

    private I18nKeys(String suffix, int argc) {
      this.suffix = suffix;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return PREFIX + "." + suffix;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }

  }

  private Long cmdId;
  private String commandDescription;
  /**
   * Null means still waiting; once the child is inactive it holds the child's success flag.
   */
  private Boolean success;
  /**
   * When true, the type and message show success no matter what the child did, and onAbort does
   * not touch the child.
   */
  private boolean waitPassively = false;

  // Private constructor for JacksonMapper
  private CmdWaitOutput() {
  }

  CmdWaitOutput(CmdWorkCtx ctx, DbCommand cmd, boolean waitPassively) {
    this.cmdId = cmd.getId();
    // build command description
    CommandHandler ch = ctx.getServiceDataProvider().getServiceHandlerRegistry()
        .getCommandHandler(cmd);
    String cmdDisplayName = ch.getDisplayName();

    // Example: display name "Start" with id 42 gives "Start (42)"; with no display name it is just
    // "42".
    this.commandDescription = (null == cmdDisplayName ? cmdId.toString() :
            ch.getDisplayName() + " (" + cmdId.toString() + ")");
    this.waitPassively = waitPassively;
  }

  @Override
  public WorkOutputType getType() {
    if (inWait()) {
      // A waiting output has no type yet.
      return null;
    }
    // Once not waiting, success is non-null, so unboxing it here does not fail.
    if (waitPassively || success) {
      return WorkOutputType.SUCCESS;
    } else {
      return WorkOutputType.FAILURE;
    }
  }

  @Override
  public boolean inWait() {
    return success == null;
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    // Check the out-of-wait state of the child command
    DbCommand cmd = ctx.getCmfEM().findCommand(cmdId);
    if (cmd == null) {
      // A missing child turns this into a failure for the parent command. The returned output
      // replaces this one in the caller.
      return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.CMD_NOT_FOUND.getKey(),
          cmdId.toString());
    }
    // An active child leaves success null, so the output is still waiting at the next update.
    if (!cmd.isActive()) {
      success = cmd.isSuccess();
    }
    return this;
  }

  @Override
  public boolean onAbort(CmdWorkCtx ctx) {
    if (waitPassively) {
      return false;
    }
    // Abort the child command if it's still active
    CmfEntityManager em = ctx.getCmfEM();
    DbCommand cmd = em.findCommand(cmdId);
    // A missing child is skipped; only an active child is aborted, and the result is never to
    // keep waiting.
    if (cmd != null && cmd.isActive()) {
      CommandHelpers.abortCommand(ctx.getServiceDataProvider(), cmd);
    }
    return false;
  }

  @Override
  public MessageWithArgs getMessage() {
    if (inWait()) {
      return MessageWithArgs.of(I18nKeys.CMD_IN_WAIT, getCommandDescription());
    }
    if (waitPassively || success) {
      return MessageWithArgs.of(I18nKeys.CMD_SUCCESS, getCommandDescription());
    } else {
      return MessageWithArgs.of(I18nKeys.CMD_FAILURE, getCommandDescription());
    }
  }

  @Override
  public int hashCode() {
    // Hashing and equality use only cmdId and waitPassively. A waiting and a finished output for
    // the same child are therefore equal.
    return Objects.hashCode(cmdId, waitPassively);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final CmdWaitOutput that = (CmdWaitOutput) obj;
    return Objects.equal(this.cmdId, that.cmdId) &&
        waitPassively == that.waitPassively;
  }

  private String getCommandDescription() {
    // Falls back to the bare id when no description was stored.
    return commandDescription != null ? commandDescription : cmdId.toString();
  }
}
