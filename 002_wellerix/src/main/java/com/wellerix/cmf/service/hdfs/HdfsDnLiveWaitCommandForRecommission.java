/*
 * Reuses HdfsDnLiveWaitCommand's per-NameNode scatter logic under its own name, overriding only
 * the hook that builds each NameNode's work so it uses recommission mode instead of rolling
 * restart.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.util.Set;

/**
 * A specialization of {@link HdfsDnLiveWaitCommand} that creates its works in
 * recommission mode.
 */
public class HdfsDnLiveWaitCommandForRecommission extends HdfsDnLiveWaitCommand {

  public static final String COMMAND_NAME = "HdfsDnLiveWaitCommandForRecommission";

  public HdfsDnLiveWaitCommandForRecommission(HdfsServiceHandler sh,
                                              ServiceDataProvider sdp) {
    super(sh, sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  protected NameNodeDnLiveWaitOrchestrationCmdWork constructWork(DbRole nnRole,
                                                                 Set<DbRole> targetRoles) {
    // The parent's constructWork calls this once per NameNode, with the same target role set each
    // time.
    return NameNodeDnLiveWaitOrchestrationCmdWork.forRecommission(nnRole, targetRoles);
  }

}
