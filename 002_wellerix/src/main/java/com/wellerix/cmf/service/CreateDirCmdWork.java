/*
 * Describes one step of command work that runs a one-off process on a role's host to create a
 * directory with a given owner, group and permission. The of factory rejects null inputs and keeps
 * only the role id. The Jackson-annotated constructor lets the work be rebuilt from its serialized
 * fields. Before the process is created, it runs as the role's user with the shell script and
 * arguments "mkdir dir user group perm". The role's state is left unchanged.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public class CreateDirCmdWork extends OneOffRoleProcCmdWork {

  private final String dir;
  private final String user;
  private final String group;
  private final String perm;

  /**
   * The JSON property names must match the field names for the stored work to deserialize.
   */
  private CreateDirCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("dir") String dir,
      @JsonProperty("user") String user,
      @JsonProperty("group") String group,
      @JsonProperty("perm") String perm) {
    super(roleId);
    this.dir = dir;
    this.user = user;
    this.group = group;
    this.perm = perm;
  }

  /**
   * Only the role's id is kept, so the role is looked up again when the work executes.
   */
  public static CmdWork of(DbRole role, String dfsDir, String user,
      String group, String perm) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(dfsDir);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(group);
    Preconditions.checkNotNull(perm);
    return new CreateDirCmdWork(role.getId(), dfsDir, user, group, perm);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.dfs.createDir.desc", dir, user,
        group, perm);
  }

  @Override
  public String getProcessName() {
    return "dfs-create-dir";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
    ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    // Makes the process run with the role's user identity.
    sdp.getProcessHelper().runAsRole(proc, role);
    proc.setProgram("hdfs/hdfs.sh");
    // The positional order mkdir, dir, user, group, perm is what the script receives.
    final List<String> args = ImmutableList.of("mkdir", dir, user, group, perm);

    if (FirstRunCommand.isFastDirCreateEnabled(
        ctx.getServiceDataProvider(), role.getService().getServiceVersion())) {
      // Copies the existing environment and adds FAST_MKDIR=true. ImmutableMap.Builder.build()
      // throws IllegalArgumentException if FAST_MKDIR is already present.
      proc.setEnvironment(
          new ImmutableMap.Builder<String, String>()
              .putAll(proc.getEnvironment())
              .put("FAST_MKDIR", Boolean.TRUE.toString())
              .build());
    }

    proc.setArguments(args);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    // Null means the role's state is not changed while the process runs.
    return null; // No change effected.
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // Null means the role's state is not changed after the process finishes, whatever the output.
    return null; // No change effected.
  }
}
