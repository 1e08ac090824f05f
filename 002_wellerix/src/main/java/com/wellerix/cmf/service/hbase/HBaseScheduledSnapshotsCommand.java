/*
 * Configures the shared scheduled-snapshots command for HBase. It runs the snapshot-hbase.sh
 * script on the MASTER role, as the HBase process user and group. Each run produces an
 * HBaseScheduledSnapshotsCmdWork that carries the remote flag from the command arguments. For
 * remote snapshots, the S3 path of the service is used as the target directory.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractScheduledSnapshotsCommand;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdWork;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * The command to take scheduled snapshots
 */
public class HBaseScheduledSnapshotsCommand extends AbstractScheduledSnapshotsCommand {

  public static final String COMMAND_NAME = "HBaseScheduledSnapshotsCommand";
  /**
   * This path is relative and is handed to the base class, which passes it on to each work it
   * constructs.
   */
  private static final String scriptPath = "dr/snapshot-hbase.sh";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {

    /**
     * The single argument is the service display name.
     */
    NO_RUNNING_MASTER("message.command.service.hbase.snapshot.runningMaster", 1);
    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    public String getKey() {
      return key;
    }

    public int getNumArgs() {
      return argc;
    }
  }

  public HBaseScheduledSnapshotsCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    // The base class gets the HBase process user and group parameter specs and the MASTER role
    // name, to pick where and as whom the script runs.
    super(sh, sdp, COMMAND_NAME, CommandEventCode.EV_HBASE_SCHEDULED_SNAPSHOTS, scriptPath,
        HbaseParams.HBASE_PROCESS_USER_NAME, HbaseParams.HBASE_PROCESS_GROUP_NAME, HbaseServiceHandler.RoleNames.MASTER.name());
  }

  @Override
  protected ScheduledSnapshotsCmdWork constructWorkImpl(DbRole role, ScheduledSnapshotsCmdArgs cmdArgs, String scriptPath,
      List<String> scriptArgs, String processNameBase, StringParamSpec userParamSpec, StringParamSpec groupParamSpec, MessageWithArgs description) {
    // Only the remote flag is taken from cmdArgs here. It decides whether the work adds export
    // tool configuration.
    return new HBaseScheduledSnapshotsCmdWork(role, scriptPath, scriptArgs, processNameBase, userParamSpec, groupParamSpec,
        description, cmdArgs.isRemote());
  }

  @Override
  protected MessageWithArgs getUnavailableMessage(DbService service) {
    return MessageWithArgs.of(I18nKeys.NO_RUNNING_MASTER, service.getDisplayName());
  }

  @Override
  protected String getRemoteSnapshotDir(DbService service) {
    // Remote snapshots for this service are stored under its S3 path.
    return HBaseUtils.getS3Path(service);
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
