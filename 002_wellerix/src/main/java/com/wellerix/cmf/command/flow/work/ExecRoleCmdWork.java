package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.flow.AbstractExecCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Executes a role command on a specified role.
 */
public class ExecRoleCmdWork extends AbstractExecCmdWork {

  public static final boolean DEFAULT_SKIP_IF_UNAVAILABLE = false;

  private final CmdWorkRoleGetter roleGetter;
  private final String cmdName;
  private final CmdArgs args;
  private final boolean skipIfUnavailable;

  @JsonCreator
  private ExecRoleCmdWork(
      @JsonProperty("roleGetter") CmdWorkRoleGetter roleGetter,
      @JsonProperty("cmdName") String cmdName,
      @JsonProperty("args") CmdArgs args,
      @JsonProperty("skipIfUnavailable") boolean skipIfUnavailable) {
    this.roleGetter = roleGetter;
    this.cmdName = cmdName;
    this.args = args;
    this.skipIfUnavailable = skipIfUnavailable;
  }

  @Override
  public WorkOutput doWork(final CmdWorkCtx ctx) {
    // Lookup the role and check that it exists.
    DbRole role = roleGetter.getRoleFromCtx(ctx);
    // A missing role is reported as a failure of this work rather than thrown, so the flow can
    // record it against the command.
    if (role == null) {
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.command.flow.work.execRoleCmd.roleNotFound");
    }
    // Push the role into the context, so nested work commands can reference it.
    ctx.addContext(role);

    // Whether the command should be skipped if it's unavailable.
    if (skipIfUnavailable) {
      // The handler is looked up only when skipping is requested; otherwise an unknown command
      // name surfaces from execRoleCmd instead.
      RoleCommandHandler<?> ch = ctx.getServiceDataProvider()
          .getServiceHandlerRegistry()
          .getRoleHandler(role)
          .getRoleCommand(cmdName);
      // Skipping needs a handler to ask; an unknown command name fails here with
      // NullPointerException rather than being treated as unavailable.
      Preconditions.checkNotNull(ch);
      // A non-null result means the command is unavailable for this role; the work then succeeds
      // with a skipped message and nothing is run.
      if (ch.checkAvailability(role) != null) {
        return WorkOutputs.success("message.command.flow.work.execCmd.skipped", cmdName);
      }
    }
    // Delegate to Ctx to exec the role command, and wait for it to finish.
    return waitFor(ctx, ctx.execRoleCmd(role, cmdName, args));
  }

  /**
   * Creates a work object to run a command with the given name on the given
   * role. Only the ID of the role is serialized, so use
   * {@link ExecRoleCmdWork#of(String, String, CmdArgs)} instead if would rather not rely
   * on persisting the {@link DbRole} (e.g., instances of work objects that
   * remain in the database).
   *
   * @param role    the role on which the command is run
   * @param cmdName the name of the command on the role
   * @param args    command args
   * @param skipIfUnavailable {@code true} skips the command silently if the command if unavailable,
   *                {@code false} run the command and let it result in failure.
   */
  public static ExecRoleCmdWork of(DbRole role, String cmdName, CmdArgs args,
      boolean skipIfUnavailable) {
    // Only the role ID is kept, so the role must already be persisted; an unsaved role with a null
    // ID is rejected here.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    Preconditions.checkNotNull(cmdName);
    return new ExecRoleCmdWork(new CmdWorkRoleGetterById(role.getId()),
        cmdName, args, skipIfUnavailable);
  }

  /**
   * Creates a work object to run the role command with the given name. This
   * method should be used when the work object may remain stored in the
   * database (e.g., the work DAG could remain in the database for a significant
   * period of time).
   *
   * @param roleIdKey the role id key, represented in DB ID to be substituted in the work
   * @param cmdName   the name of the command
   * @param args      for {@link ExecRoleCmdWork}
   */
  public static ExecRoleCmdWork of(String roleIdKey, String cmdName, CmdArgs args) {
    // The key is resolved to a role only when the work runs, so the stored work does not hold a
    // role ID fixed at creation.
    Preconditions.checkNotNull(roleIdKey);
    Preconditions.checkNotNull(cmdName);
    return new ExecRoleCmdWork(new CmdWorkRoleGetterByKey(roleIdKey), cmdName, args,
        DEFAULT_SKIP_IF_UNAVAILABLE);
  }

  /**
   * Runs the given command on the given role; the command is not skipped if it is
   * unavailable. If the command may be skipped if it isn't available, use
   * {@link ExecRoleCmdWork#of(DbRole, String, CmdArgs, boolean)} with argument {@code true}.
   */
  public static ExecRoleCmdWork of(DbRole role, String cmdName, CmdArgs args) {
    return of(role, cmdName, args, DEFAULT_SKIP_IF_UNAVAILABLE);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    String cmdName = this.cmdName;
    try {
      // Any failure in resolving the role, handler or command, including a null role, falls back
      // to the short description with the raw command name.
      DbRole role = roleGetter.getRoleFromCtx(ctx);
      RoleHandler rh = ctx.getServiceDataProvider().getServiceHandlerRegistry()
          .getRoleHandler(role);
      CommandHandler ch = rh.getRoleCommand(cmdName);
      // If the handler lookup succeeded but building the full message throws, the catch uses this
      // display name rather than the raw name.
      cmdName = ch.getDisplayName();
      return MessageWithArgs.of("message.command.flow.work.execRoleCmd.desc.full",
          cmdName, role.getDisplayName());
    } catch (Exception e) {
      return MessageWithArgs.of("message.command.flow.work.execRoleCmd.desc", cmdName);
    }
  }

  @Override
  public void onFinish(final WorkOutput output, final CmdWorkCtx ctx) {
    // Default no-op.
  }

  @VisibleForTesting
  public String getCmdName() {
    return cmdName;
  }

  @VisibleForTesting
  public CmdWorkRoleGetter getRoleGetter() {
    return roleGetter;
  }

  @VisibleForTesting
  public CmdArgs getCmdArgs() {
    return args;
  }

  @VisibleForTesting
  public boolean getSkipIfUnavailable() {
    return skipIfUnavailable;
  }
}
