/*
 * Holds the two one-off NameNode process works of an HDFS rolling upgrade: prepare and finalize.
 * The shared base runs the process as the role, launches hdfs/hdfs.sh with one argument made of
 * "rolling-upgrade-" and the subclass's process argument, e.g. "rolling-upgrade-finalize", and
 * reports the role as RUNNING afterwards. Subclasses supply only a description key, a process name
 * and that argument, and are built from a DbRole by its id.
 */
package com.wellerix.cmf.service.hdfs;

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

public class HdfsRollingUpgradeCmdWorks {

  private static abstract class AbstractHdfsRollingUpgradeCmdWork
    extends OneOffRoleProcCmdWork {

    protected AbstractHdfsRollingUpgradeCmdWork(Long roleId) {
      super(roleId);
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc, DbRole role) {
      // The process is set to run as the role before its program and arguments are filled in.
      ctx.getServiceDataProvider().getProcessHelper().runAsRole(proc, role);
      List<String> args = ImmutableList.of("rolling-upgrade-" + getProcessArg());
      proc.setProgram("hdfs/hdfs.sh");
      proc.setArguments(args);
    }

    /**
     * Suffix that picks the script action; each subclass returns a fixed word.
     */
    protected abstract String getProcessArg();

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
      // The role is reported RUNNING whatever the process output holds.
      return RoleState.RUNNING;
    }
  }

  static public class HdfsRollingUpgradePrepareCmdWork
      extends AbstractHdfsRollingUpgradeCmdWork {
    /**
     * The roleId property name binds this argument when Jackson builds the work from JSON.
     */
    protected HdfsRollingUpgradePrepareCmdWork(
        @JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command.service.hdfs.rollingUpgradePrepare.desc");
    }

    @Override
    public String getProcessName() {
      return "hdfs-NAMENODE-rollingUpgradePrepare";
    }

    @Override
    protected String getProcessArg() {
      return "prepare";
    }

    /**
     * Only the role's id is kept in the work.
     */
    static public HdfsRollingUpgradePrepareCmdWork of(DbRole r) {
      return new HdfsRollingUpgradePrepareCmdWork(r.getId());
    }

  }

  static public class HdfsRollingUpgradeFinalizeCmdWork
      extends AbstractHdfsRollingUpgradeCmdWork {
    protected HdfsRollingUpgradeFinalizeCmdWork(
        @JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.command.service.hdfs.rollingUpgradeFinalize.desc");
    }

    @Override
    public String getProcessName() {
      return "hdfs-NAMENODE-rollingUpgradeFinalize";
    }

    @Override
    protected String getProcessArg() {
      return "finalize";
    }

    /**
     * Only the role's id is kept in the work.
     */
    static public HdfsRollingUpgradeFinalizeCmdWork of(DbRole r) {
      return new HdfsRollingUpgradeFinalizeCmdWork(r.getId());
    }
  }

}
