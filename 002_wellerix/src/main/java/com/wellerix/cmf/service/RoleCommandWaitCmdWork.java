/*
 * Waits on a role until none of its active commands has one of the listed names. Each doWork
 * reloads the role by id and adds a passive wait for every matching active command, then gathers
 * those waits. If nothing matches, it succeeds with a message naming the commands joined by '/'.
 * The role id and name list are its only state; they are bound to the JSON properties "roleId" and
 * "cmdName" and built from a role by of.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A cmd work that waits for the active commands with the given names
 * on a role to finish.
 */
public class RoleCommandWaitCmdWork extends AbstractCmdWork {
  /**
   * Names are matched exactly with List.contains against each active command's name.
   */
  private final List<String> cmdsToWaitFor;
  private final Long roleId;

  private RoleCommandWaitCmdWork(@JsonProperty("cmdName") List<String> cmdName,
                                 @JsonProperty("roleId") Long roleId) {
    this.cmdsToWaitFor = cmdName;
    this.roleId = roleId;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    CmfEntityManager cmfEM = ctx.getCmfEM();
    DbRole r = cmfEM.findRole(roleId);
    if (r == null) {
      // A role that no longer exists fails the work, with the id in the message.
      return WorkOutputs.failure(ctx.getCommandId(),
          "message.roleCommandWaitCmdWork.missingRole",
          roleId.toString());
    }
    List<WorkOutput> waitOutputs = Lists.newArrayList();
    for (DbCommand cmd : cmfEM.getCommandDao().getActiveRoleCommands(r)) {
      if (cmdsToWaitFor.contains(cmd.getName())) {
        waitOutputs.add(WorkOutputs.waitPassivelyFor(ctx, cmd));
      }
    }
    if (waitOutputs.isEmpty()) {
      // For example, ["Start", "Stop"] is shown as "Start/Stop".
      return WorkOutputs.success("message.roleCommandWaitCmdWork.success", Joiner.on('/').join(cmdsToWaitFor));
    } else {
      return WorkOutputs.gather(waitOutputs);
    }
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.roleCommandWaitCmdWork.desc",
        Joiner.on('/').join(cmdsToWaitFor));
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to do
  }

  public static RoleCommandWaitCmdWork of(DbRole r, List<String> cmdsToWaitFor) {
    return new RoleCommandWaitCmdWork(cmdsToWaitFor, r.getId());
  }

  @VisibleForTesting
  Long getRoleId() {
    return roleId;
  }

  @VisibleForTesting
  List<String> getCmdsToWaitFor() {
    return cmdsToWaitFor;
  }

  /**
   * Returns the same instance, since every doWork recomputes the waits from the role's current
   * active commands.
   */
  @Override
  public RoleCommandWaitCmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }
}
