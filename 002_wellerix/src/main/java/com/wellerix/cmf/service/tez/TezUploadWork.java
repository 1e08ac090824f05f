/*
 * Process work that runs hdfs/hdfs.sh on the given role to put the local Tez tarball at a
 * destination path with the given owner, group and permissions. TezUploadTarCommand schedules it
 * after creating the target directory. It reports the command's process name and supplies no role
 * state during or after the process.
 */
package com.wellerix.cmf.service.tez;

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
 * Executes storage-side commands on the designated role.
 */
public class TezUploadWork extends OneOffRoleProcCmdWork {
  private final String dest;
  private final String user;
  private final String group;
  private final String perm;

  /**
   * The JsonProperty names let Jackson rebuild the work from its serialized fields.
   */
  protected TezUploadWork(@JsonProperty("roleId") Long roleId,
                          @JsonProperty("dest") String dest,
                          @JsonProperty("user") String user,
                          @JsonProperty("group") String group,
                          @JsonProperty("perm") String perm) {
    super(roleId);
    this.dest = dest;
    this.user = user;
    this.group = group;
    this.perm = perm;
  }

  @Override
  protected void beforeProcessCreation(final CmdWorkCtx ctx, DbProcess proc,
                                       DbRole role) {

    // Makes the process run as the role before the program and arguments are set.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
    proc.setProgram("hdfs/hdfs.sh");
    // Argument order: put, the tarball under $CDH_TEZ_HOME, then destination, user, group and
    // permission as given to the constructor.
    List<String> args = ImmutableList.of("put", "$CDH_TEZ_HOME/tez.tar.gz",
                                         dest, user, group, perm);
    proc.setArguments(args);
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output,
                                               CmdWorkCtx ctx) {
    return null;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    // The description carries the same destination, owner, group and mode that are passed to the
    // process.
    return MessageWithArgs.of("message.command.tez.tezUploadTar.desc",
        dest, user, group, perm);
  }

  @Override
  public String getProcessName() {
    return TezUploadTarCommand.PROCESS_NAME;
  }
}
