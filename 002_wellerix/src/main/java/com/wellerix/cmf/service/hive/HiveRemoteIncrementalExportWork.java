/*
 * Incremental variant of the Hive remote export step, reusing all of HiveRemoteExportWork's
 * argument preparation and remote export. It changes only the work type it reports, its
 * description key, and what it records at the end. onFinish runs the parent's finishing logic
 * first and then stores the outcome type name under "incr-export-status".
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;

public class HiveRemoteIncrementalExportWork
    extends HiveRemoteExportWork {

  public static final I18nKey HIVE_REMOTE_INCR_EXPORT = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.service.hive.replication.incrRemoteExport";
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  };

  /**
   * The two-argument parent constructor leaves preserveHdfsArgs false, so HDFS extra arguments are
   * cleared by the source-version rules.
   */
  public HiveRemoteIncrementalExportWork(DbService service,
      HiveReplicationCmdArgs args) {
    super(service, args);
  }

  protected HiveRemoteIncrementalExportWork() {

  }

  @Override
  public HiveCmdWork.Type getHiveWorkType() {
    return HiveCmdWork.Type.INCR_EXPORT;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HIVE_REMOTE_INCR_EXPORT);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    super.onFinish(output, ctx);
    ctx.putIntoBag("incr-export-status", output.getType().name());
  }
}
