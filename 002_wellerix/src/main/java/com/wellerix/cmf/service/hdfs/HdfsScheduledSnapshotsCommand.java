/*
 * Defines the internal command that runs scheduled HDFS snapshots. The constructor hands the
 * shared scheduled-snapshot base class the command name, event code, snapshot script, HDFS process
 * user and group params, and the NameNode role name. The class adds only the message shown when
 * the service cannot run it.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractScheduledSnapshotsCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

/**
 * A command for running scheduled snapshots.
 *
 */
public class HdfsScheduledSnapshotsCommand
    extends AbstractScheduledSnapshotsCommand {
  public static final String COMMAND_NAME = "HdfsScheduledSnapshotsCommand";
  /**
   * Script path is relative and passed to the base class unchanged.
   */
  private static final String scriptPath = "dr/snapshot-hdfs.sh";

  /**
   * Keys for message returned if service is unavailable.
   */
  @VisibleForTesting
  static enum I18nKeys implements I18nKey {
    /**
     * This key takes one argument, which getUnavailableMessage fills with the service's display
     * name.
     */
    NO_RUNNING_NN("message.command.service.hdfs.snapshot.runningNameNode", 1);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public HdfsScheduledSnapshotsCommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    // The NameNode role is passed by its enum constant's name as a string.
    super(sh, sdp, COMMAND_NAME, CommandEventCode.EV_HDFS_SCHEDULED_SNAPSHOTS,
        scriptPath, HdfsParams.HDFS_PROCESS_USER_NAME,
        HdfsParams.HDFS_PROCESS_GROUP_NAME,
        HdfsServiceHandler.RoleNames.NAMENODE.name());
  }

  @Override
  protected MessageWithArgs getUnavailableMessage(final DbService service) {
    return MessageWithArgs.of(I18nKeys.NO_RUNNING_NN, service.getDisplayName());
  }

  @Override
  public boolean isInternal() {
    return true;
  }
}
