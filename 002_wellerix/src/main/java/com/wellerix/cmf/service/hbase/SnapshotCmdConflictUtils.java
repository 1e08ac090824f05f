/*
 * Decides whether a new HBase snapshot command must be refused because an already active command
 * on the same service would clash with it. Each check loads the service's active commands through
 * the entity manager's command DAO, picks out snapshot commands by their stored name, and reads
 * their arguments back through CommandUtils. It then compares those arguments field by field, and
 * the first match returns true. The methods share no state and can be called in any order.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;

/**
 * A helper class for checking conflicts within the create/delete/restore/clone
 * snapshot commands.
 */
public class SnapshotCmdConflictUtils {

  /**
   * Conflicts only with an active create of the same snapshot name on the same side, remote or
   * local; active restores, clones and deletes are not looked at here. For example, creating "s1"
   * remotely clashes with a running remote create of "s1" but not with a local one.
   */
  public static boolean checkConflictsForCreateCmd(
                                                   final CmfEntityManager em, final DbService service, final String snapshotName,
                                                   final boolean remote) {
    // Throws IllegalArgumentException for any service whose type is not HBASE, before any lookup
    // is made.
    Preconditions.checkArgument(service.getServiceType().equals("HBASE"));

    List<DbCommand> active = em.getCommandDao().getActiveServiceCommands(service);
    for (DbCommand activeCmd : active) {
      // Putting the constant first keeps a command with a null name from throwing.
      if ("HBaseCreateSnapshotCommand".equals(activeCmd.getName())) {
        HBaseCreateSnapshotCommand.CreateSnapshotArgs otherArgs = (HBaseCreateSnapshotCommand.CreateSnapshotArgs) CommandUtils
            .getCmdArguments(activeCmd);
        // Both the remote flag and the name must match; no creation time is compared for creates.
        if (otherArgs.remote == remote && otherArgs.snapshotName.equals(snapshotName)) {
          return true;
        }
      }
    }
    // An empty active list also ends here, so no active commands means no conflict.
    return false;
  }

  /**
   * Local restores and clones never conflict. A remote one conflicts with any
   * active remote restore or clone, and with an active remote delete of the
   * same snapshot at the same storage location.
   */
  public static boolean checkConflictsForRestoreAndCloneCmds(final CmfEntityManager em,
                                                             final DbService service, final String snapshotName, final boolean remote,
                                                             final Date creationTime, final String storageLocation) {
    Preconditions.checkArgument(service.getServiceType().equals("HBASE"));

    // Returning here means local operations never query the active commands at all.
    if (!remote) {
      return false;
    }

    List<DbCommand> active = em.getCommandDao().getActiveServiceCommands(service);
    for (DbCommand activeCmd : active) {
      if ("HBaseRestoreSnapshot".equals(activeCmd.getName())) {
        HBaseRestoreSnapshotCommand.RestoreSnapshotArgs otherArgs = (HBaseRestoreSnapshotCommand.RestoreSnapshotArgs) CommandUtils
            .getCmdArguments(activeCmd);
        // Any remote restore blocks, whatever snapshot it is restoring.
        if (otherArgs.remote) {
          return true;
        }
      } else if ("HBaseCloneSnapshotCommand".equals(activeCmd.getName())) {
        HBaseCloneSnapshotCommand.CloneSnapshotArgs otherArgs = (HBaseCloneSnapshotCommand.CloneSnapshotArgs) CommandUtils.getCmdArguments(activeCmd);
        if (otherArgs.remote) {
          return true;
        }
      } else if ("HBaseDeleteSnapshotCommand".equals(activeCmd.getName())) {
        HBaseDeleteSnapshotCommand.DeleteSnapshotArgs otherArgs = (HBaseDeleteSnapshotCommand.DeleteSnapshotArgs) CommandUtils.getCmdArguments(activeCmd);
        // Objects.equal treats two null storage locations as equal, while Date.equals returns
        // false for a null argument, so a null creation time never matches a delete.
        if (otherArgs.remote && otherArgs.snapshotName.equals(snapshotName)
            && otherArgs.creationTime.equals(creationTime)
            && Objects.equal(otherArgs.storageLocation, storageLocation)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A delete conflicts with any active restore, clone or delete of the same snapshot, meaning the
   * same remote flag, name and creation time; storage location is not compared here. For example,
   * deleting remote "s1" created at T clashes with a running remote clone of "s1" created at T,
   * but not with a local clone of it or one created at another time.
   */
  public static boolean checkConflictsForDeleteCmd(final CmfEntityManager em,
                                                   final DbService service,
                                                   final String snapshotName, final boolean remote,
                                                   final Date creationTime) {
    Preconditions.checkArgument(service.getServiceType().equals("HBASE"));

    List<DbCommand> active = em.getCommandDao().getActiveServiceCommands(service);
    for (DbCommand activeCmd : active) {
      if ("HBaseRestoreSnapshot".equals(activeCmd.getName())) {
        HBaseRestoreSnapshotCommand.RestoreSnapshotArgs otherArgs = (HBaseRestoreSnapshotCommand.RestoreSnapshotArgs) CommandUtils
            .getCmdArguments(activeCmd);
        if (otherArgs.remote == remote && otherArgs.snapshotName.equals(snapshotName)
            && otherArgs.creationTime.equals(creationTime)) {
          return true;
        }
      } else if ("HBaseCloneSnapshotCommand".equals(activeCmd.getName())) {
        HBaseCloneSnapshotCommand.CloneSnapshotArgs otherArgs = (HBaseCloneSnapshotCommand.CloneSnapshotArgs) CommandUtils.getCmdArguments(activeCmd);
        if (otherArgs.remote == remote && otherArgs.snapshotName.equals(snapshotName)
            && otherArgs.creationTime.equals(creationTime)) {
          return true;
        }
      } else if ("HBaseDeleteSnapshotCommand".equals(activeCmd.getName())) {

        HBaseDeleteSnapshotCommand.DeleteSnapshotArgs otherArgs = (HBaseDeleteSnapshotCommand.DeleteSnapshotArgs) CommandUtils.getCmdArguments(activeCmd);

        // A second delete of the same snapshot counts as a conflict too, so a duplicate delete is
        // refused while the first is active.
        if (otherArgs.remote == remote && otherArgs.snapshotName.equals(snapshotName)
            && otherArgs.creationTime.equals(creationTime)) {
          return true;
        }

      }
    }
    // Reached when no active command matched, including when none are active.
    return false;
  }
}
