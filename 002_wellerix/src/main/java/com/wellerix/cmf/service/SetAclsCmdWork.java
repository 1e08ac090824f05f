/*
 * Describes a one-off process, run as the user of a given role, that applies ACLs to a directory.
 * of checks its inputs and keeps only the role's id along with the directory and ACL string.
 * beforeProcessCreation then configures the process to run hdfs/hdfs.sh with setfacl, the
 * directory and the ACLs.
 */
package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A CmdWork for setting acls on a directory.
 */
public class SetAclsCmdWork extends OneOffRoleProcCmdWork {
  private final String dir;
  private final String acls;

  /**
   * Private and annotated so Jackson can rebuild the work from its roleId, dir and acls
   * properties; other code creates instances through of, which rejects null inputs.
   */
  private SetAclsCmdWork(@JsonProperty("roleId") Long roleId,
      @JsonProperty("dir") String dir,
      @JsonProperty("acls") String acls) {
    super(roleId);
    this.dir = dir;
    this.acls = acls;
  }

  public static CmdWork of(DbRole role, String dfsDir, String acls) {
    checkNotNull(role);
    checkNotNull(dfsDir);
    checkNotNull(acls);
    return new SetAclsCmdWork(role.getId(), dfsDir, acls);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.dfs.setAcls.desc", dir, acls);
  }

  @Override
  public String getProcessName() {
    return "dfs-set-acls";
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    ctx.getCmfEM();
    // Sets the process to run as the role before the program and arguments are filled in.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
    proc.setProgram("hdfs/hdfs.sh");
    // Passed in this order: setfacl, the directory, then the ACL specification.
    List<String> args = ImmutableList.of("setfacl", dir, acls);
    proc.setArguments(args);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }
}
