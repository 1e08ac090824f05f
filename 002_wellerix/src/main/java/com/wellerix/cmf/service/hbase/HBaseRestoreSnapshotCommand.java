/*
 * Builds the work sequence that restores an HBase table from a named snapshot, optionally
 * importing the snapshot from remote storage first. Availability depends on the handler finding a
 * running or busy master. constructWork rejects the request if a conflicting restore or clone
 * command is found. It then chains these steps into one sequential work: an optional import under
 * a temporary name, a table-enabled check, a conditional disable, the restore, a conditional
 * re-enable, and an optional delete of the temporary snapshot. The steps must run in that order.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ConditionalCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class HBaseRestoreSnapshotCommand
    extends AbstractServiceCmdWorkCommand<HBaseRestoreSnapshotCommand.RestoreSnapshotArgs> {
  public static final String COMMAND_NAME = "HBaseRestoreSnapshot";

  /**
   * The handler locates the master for the availability check and builds the table enable, disable
   * and state-check works.
   */
  private final HbaseServiceHandler sh;

  /**
   * When remote is true, the snapshot is first imported from storageLocation under a temporary
   * local name, and creationTime is passed to that import.
   */
  public static class RestoreSnapshotArgs extends SvcCmdArgs {
    public String tableName;
    public String snapshotName;
    public boolean remote;
    public Date creationTime;
    public String storageLocation;

    @Override
    public boolean equals(Object obj) {
      // The cast below only runs after super.equals returns true, so it relies on that check
      // rejecting objects of other classes.
      if (!super.equals(obj)) {
        return false;
      }
      RestoreSnapshotArgs that = (RestoreSnapshotArgs) obj;
      return Objects.equal(tableName, that.tableName)
          && Objects.equal(snapshotName, that.snapshotName)
          && remote == that.remote
          && Objects.equal(creationTime, that.creationTime)
          && Objects.equal(storageLocation, that.storageLocation);
    }

    @Override
    public int hashCode() {
      // This hashes the same fields that equals compares, so equal argument objects produce equal
      // hashes.
      return Objects.hashCode(super.hashCode(), tableName, snapshotName,
          remote, creationTime, storageLocation);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper()
          .add("tableName", tableName)
          .add("snapshotName", snapshotName)
          .add("remote", remote)
          .add("creationTime", creationTime)
          .add("storageLocation", storageLocation);
    }
  }


  /**
   * argc is the number of arguments each message takes. For example, CONFLICT takes two: the
   * snapshot name and the service display name.
   */
  public enum I18nKeys implements I18nKey {
    CONFLICT("message.command.service.hbase.snapshot.clone_restore.conflict", 2),
    DISPLAY_NAME("message.command.service.hbase.restoreSnapshot.name", 0),
    HELP("message.command.service.hbase.restoreSnapshot.help", 0),
    FAILURE("message.command.service.hbase.restoreSnapshot.failure", 0),
    RUNNING_MASTER("message.command.service.hbase.snapshot.runningMaster", 1),
    SUCCESS("message.command.service.hbase.restoreSnapshot.success", 2);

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

  HBaseRestoreSnapshotCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_RESTORE_SNAPSHOT;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // A null result means the command is available. Without a running or busy master, the command
    // reports RUNNING_MASTER instead.
    if (null == sh.getRunningOrBusyMaster(service)) {
      return getUnavailableMessage(service);
    }
    return null;
  }

  private MessageWithArgs getUnavailableMessage(DbService service) {
    return MessageWithArgs.of(I18nKeys.RUNNING_MASTER, service.getDisplayName());
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  public CmdWork constructWork(DbService service, RestoreSnapshotArgs arg)
      throws CmdNoopException {
    CmfEntityManager cmfEntityManager = CmfEntityManager.currentCmfEntityManager();

    // The conflict check uses the snapshot's remote flag, creation time and location. A detected
    // conflict aborts work creation before any step is built.
    if (SnapshotCmdConflictUtils.checkConflictsForRestoreAndCloneCmds(cmfEntityManager, service,
        arg.snapshotName, arg.remote, arg.creationTime, arg.storageLocation)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(I18nKeys.CONFLICT, arg.snapshotName, service.getDisplayName()));
    }

    List<CmdWork> cmdWorks = Lists.newArrayList();
    String localSnapshotName;
    // A remote snapshot is restored from a temporary local copy, so the restore step and the final
    // delete both use localSnapshotName rather than the requested name.
    if (arg.remote) {
      localSnapshotName = HBaseUtils.genTmpSnapshotName(arg.snapshotName);
      cmdWorks.add(HBaseExpImpSnapshotCmdWork.importSnapshotFromS3(
          service, arg.tableName, arg.snapshotName, arg.creationTime, localSnapshotName, arg.storageLocation));
    } else {
      localSnapshotName = arg.snapshotName;
    }

    // If the table is enabled, disable it first, and re-enable after the restore is done.
    // isTableEnabled -> if needed, disableTable -> restoreSnapshot -> enableTable
    Collections.addAll(cmdWorks,
        HBaseTableEnableCmdWork.isEnabled(sh, service, arg.tableName),
        ConditionalCmdWork.onBag(HBaseTableEnableCmdWork.disable(sh, service, arg.tableName), "IS_TABLE_ENABLED", Boolean.TRUE.toString()),
        HBaseShellCmdWork.restoreSnapshot(service, localSnapshotName),
        ConditionalCmdWork.onBag(HBaseTableEnableCmdWork.enable(sh, service, arg.tableName), "IS_TABLE_ENABLED", Boolean.TRUE.toString()));

    // The temporary imported snapshot is deleted last, only after the table has been restored and
    // re-enabled.
    if (arg.remote) {
      cmdWorks.add(HBaseShellCmdWork.deleteSnapshot(service, localSnapshotName));
    }
    // SeqCmdWork runs the steps in list order, which the disable, restore, enable ordering depends
    // on.
    return SeqCmdWork.of(cmdWorks.toArray(new CmdWork[cmdWorks.size()]));
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.restoreSnapshot";
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service, RestoreSnapshotArgs arg) {
    // These two arguments match the argc of 2 declared for SUCCESS.
    return ImmutableList.of(arg.snapshotName, service.getDisplayName());
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

}
