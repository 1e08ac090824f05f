/*
 * Command work for one role that runs the hdfs script as that role's user with "dfs -test -d" on a
 * directory. It then attaches success and failure messages that name the directory. Instances come
 * from of, which rejects a null role or directory. The private constructor is annotated for JSON
 * binding and keeps only the role id and directory.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Command work that validates a given directory exists.
 */
public class ValidateDirCmdWork extends OneOffRoleProcCmdWork {

  private final String dir;

  /**
   * The hostId property is accepted for binding but not stored.
   */
  private ValidateDirCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("hostId") Long hostId,
      @JsonProperty("dir") String dir) {
    super(roleId);
    this.dir = dir;
  }

  public static CmdWork of(DbRole role, String dfsDir) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(dfsDir);
    return new ValidateDirCmdWork(role.getId(), role.getHost().getId(), dfsDir);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.dfs.validateDir.desc", dir);
  }

  @Override
  public String getProcessName() {
    return "dfs-validate-dir";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process,
      DbRole role) {
    // Sets the process to run as the role before the program and arguments are filled in.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
    process.setProgram("hdfs/hdfs.sh");
    List<String> args =
        ImmutableList.<String> of("dfs", "-test", "-d", dir);
    process.setArguments(args);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    // Doesn't matter
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // Doesn't matter
    return null;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // The base class runs the process; its output is then paired with a success and a failure
    // message that both name the directory.
    WorkOutput o = super.doWork(ctx);
    MessageWithArgs msg1 =
        MessageWithArgs.of("message.command.dfs.validateDir.success", dir);
    MessageWithArgs msg2 =
        MessageWithArgs.of("message.command.dfs.validateDir.failure", dir);
    return WorkOutputs.withMessages(o, msg1, msg2);
  }
}
