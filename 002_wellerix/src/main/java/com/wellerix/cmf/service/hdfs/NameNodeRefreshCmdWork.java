/*
 * Work item that runs hdfs/hdfs.sh "dfsadmin -fs <address> -refreshNodes" against one NameNode. It
 * gives AbstractRefreshCmdWork the program, the arguments and an empty special-file list. of()
 * accepts only a NAMENODE role that has an ID.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.wellerix.cmf.service.AbstractRefreshCmdWork;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * One-off command work item that refreshes the state of a namenode.
 */
public class NameNodeRefreshCmdWork extends AbstractRefreshCmdWork<NameNodeRoleHandler> {

  @VisibleForTesting
  static final String PROC_NAME = "hdfs-NAMENODE-refresh";

  private NameNodeRefreshCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  protected String getProgram() {
    return "hdfs/hdfs.sh";
  }

  @Override
  protected List<String> getArguments(NameNodeRoleHandler nnrh, DbRole nn) {
    // -fs points dfsadmin at this NameNode's address, and -refreshNodes tells it to reread its
    // host include and exclude lists.
    return ImmutableList.of("dfsadmin", "-fs", nnrh.getNameNodeAddress(nn), "-refreshNodes");
  }

  @Override
  protected List<SpecialFileInfo> getSpecialFileInfo(ScmParamTrackerStore scmParamTrackerStore,
      DbRole role, NameNodeRoleHandler nnrh, Map<String, Object> confData) {
    // An empty list means no special files go with the process.
    return ImmutableList.of();
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.hdfs.nameNodeRefresh.help");
  }

  @Override
  public String getProcessName() {
    return PROC_NAME;
  }

  public static NameNodeRefreshCmdWork of(DbRole nn) {
    Preconditions.checkNotNull(nn);
    Preconditions.checkNotNull(nn.getId());
    // A null role or ID throws NullPointerException; any role type other than NAMENODE throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        HdfsServiceHandler.RoleNames.NAMENODE.name().equals(nn.getRoleType()));
    return new NameNodeRefreshCmdWork(nn.getId());
  }
}
