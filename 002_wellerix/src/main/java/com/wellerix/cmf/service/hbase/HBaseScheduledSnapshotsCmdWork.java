/*
 * A scheduled snapshot work that adds MapReduce configuration for the export tool when its
 * snapshots are remote. For local snapshots it supplies no extra config.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdWork;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.List;
import java.util.Map;

public class HBaseScheduledSnapshotsCmdWork extends ScheduledSnapshotsCmdWork {

  /**
   * Chosen at construction from the command arguments, this decides whether getAdditionalConfig
   * builds the export tool configuration.
   */
  private boolean remoteSnapshots;

  private HBaseScheduledSnapshotsCmdWork() {
    super();
  }

  public HBaseScheduledSnapshotsCmdWork(DbRole role, String scriptPath, List<String> scriptArgs,
      String processNameBase, StringParamSpec userNameParamSpec, StringParamSpec groupNameParamSpec,
      MessageWithArgs description, boolean remoteSnapshots) {
    super(role, scriptPath, scriptArgs, processNameBase, userNameParamSpec, groupNameParamSpec, description);
    this.remoteSnapshots = remoteSnapshots;
  }

  @Override
  protected byte[] getAdditionalConfig(CmdWorkCtx ctx, DbRole role, Map<String, String> env) {
    // getMRConfigForExportTool receives env, so the export config can also affect the process
    // environment. The non-remote branch returns null.
    return remoteSnapshots ? HBaseUtils.getMRConfigForExportTool(ctx.getServiceDataProvider(), ctx.getCmfEM(), role.getService(), env) : null;
  }
}
