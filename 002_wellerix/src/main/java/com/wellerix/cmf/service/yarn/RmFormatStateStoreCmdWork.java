/*
 * One-off command work that formats the ResourceManager state store. It runs yarn/yarn.sh with the
 * arguments resourcemanager and -format-state-store as the role, then reports the role as stopped.
 * Instances come only from of, which checks that the role is non-null, has an id and is a
 * ResourceManager. Only the role id is kept, and its parameter is named for JSON binding.
 */
package com.wellerix.cmf.service.yarn;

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

import java.util.List;

public class RmFormatStateStoreCmdWork extends OneOffRoleProcCmdWork {

  private RmFormatStateStoreCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.rmFormatStateStoreCmdWork.desc");
  }

  @Override
  public String getProcessName() {
    return "rm-format-state-store";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
      DbRole role) {
    // The process is set to run as the role before its program and arguments are filled in.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);

    List<String> args = ImmutableList.of("resourcemanager",
        "-format-state-store");

    proc.setProgram("yarn/yarn.sh");
    proc.setArguments(args);
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
      CmdWorkCtx ctx) {
    // The role is reported STOPPED after the process, whatever the output holds.
    return RoleState.STOPPED;
  }


  public static RmFormatStateStoreCmdWork of(DbRole r) {
    // A null role, a role without an id or a role of another type fails here, before any work is
    // created.
    Preconditions.checkNotNull(r);
    Preconditions.checkNotNull(r.getId());
    Preconditions.checkArgument(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name().equals(r.getRoleType()));
    return new RmFormatStateStoreCmdWork(r.getId());
  }
}
