/*
 * Defines an internal HBase service command that deletes one named snapshot, either from the
 * cluster or from a remote S3 location. constructWork first asks SnapshotCmdConflictUtils whether
 * the deletion conflicts with other snapshot work, and it aborts with a CONFLICT message if it
 * does. Otherwise the remote flag in DeleteSnapshotArgs chooses between a remote snapshot tool
 * work and an HBase shell work. The command is available only when the handler finds a running or
 * busy master, and its success and failure messages are filled with the snapshot name and the
 * service's display name.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

/**
 * HBase service level command to delete snapshots.
 */
public class HBaseDeleteSnapshotCommand extends
    AbstractServiceCmdWorkCommand<HBaseDeleteSnapshotCommand.DeleteSnapshotArgs> {

  public static final String COMMAND_NAME = "HBaseDeleteSnapshotCommand";

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  /**
   * I18n keys.
   */
  public static enum I18nKeys implements I18nKey {
    /**
     * The argument count beside each key matches what the code supplies. CONFLICT, FAILURE and
     * SUCCESS get the snapshot name and the service display name, while RUNNING_MASTER gets only
     * the display name.
     */
    CONFLICT("message.command.service.hbase.deleteSnapshot.conflict", 2),

    DISPLAY_NAME("message.command.service.hbase.deleteSnapshot.name", 0),

    FAILURE("message.command.service.hbase.deleteSnapshot.failure", 2),

    HELP("message.command.service.hbase.deleteSnapshot.help", 0),

    RUNNING_MASTER("message.command.service.hbase.snapshot.runningMaster", 1),

    SUCCESS("message.command.service.hbase.deleteSnapshot.success", 2);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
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

  /**
   * Carries the request. snapshotName is always used, storageLocation is read only on the remote
   * path, and creationTime goes to the conflict check and to the remote work.
   */
  public static class DeleteSnapshotArgs extends SvcCmdArgs {
    public String snapshotName;
    public boolean remote;
    public Date creationTime;
    public String storageLocation;

    /**
     * Two argument sets are equal only if the base fields match and all four fields here match,
     * compared null-safely through Objects.equal. hashCode mixes the same fields, so equal
     * instances hash alike.
     */
    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      DeleteSnapshotArgs that = (DeleteSnapshotArgs)obj;
      return Objects.equal(snapshotName, that.snapshotName) &&
          remote == that.remote &&
          Objects.equal(creationTime, that.creationTime) &&
          Objects.equal(storageLocation, that.storageLocation);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), snapshotName, remote,
          creationTime, storageLocation);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper().add("snapshotName", snapshotName)
          .add("remote", remote)
          .add("creationTime", creationTime)
          .add("storageLocation", storageLocation);
    }
  }

  private final HbaseServiceHandler sh;

  HBaseDeleteSnapshotCommand(HbaseServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.DISPLAY_NAME.key);
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP.key);
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_DELETE_SNAPSHOT;
  }

  /**
   * Returns null when the command can run, meaning a running or busy master was found. Otherwise
   * it returns RUNNING_MASTER naming the service.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    return sh.getRunningOrBusyMaster(service) == null ?
        MessageWithArgs.of(I18nKeys.RUNNING_MASTER, service.getDisplayName()) :
        null;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CmdWork constructWork(DbService target, DeleteSnapshotArgs args)
      throws CmdNoopException {
    // A conflict fails work creation with a CmdWorkCreationException that carries the snapshot and
    // service names, so no work is built.
    if (SnapshotCmdConflictUtils.checkConflictsForDeleteCmd(
        CmfEntityManager.currentCmfEntityManager(), target,
        args.snapshotName, args.remote, args.creationTime)) {
      throw new CmdWorkCreationException(
          MessageWithArgs.of(I18nKeys.CONFLICT, args.snapshotName, target.getDisplayName()));
    }
    CmdWork cmdWork;
    // Remote deletes run the remote snapshot tool against the S3 location, while local ones go
    // through the HBase shell and need only the service and the snapshot name.
    if (args.remote) {
      cmdWork = new HBaseDeleteRemoteSnapshotCmdWork(
          target,
          args.snapshotName,
          args.creationTime,
          args.storageLocation);
    } else {
      cmdWork = HBaseShellCmdWork.deleteSnapshot(
          target, args.snapshotName);
    }
    return cmdWork;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.deleteSnapshot";
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService target,
      DeleteSnapshotArgs args) {
    // ImmutableList.of rejects nulls, so a null snapshot name or display name throws while these
    // arguments are being built. The success arguments below follow the same order.
    return ImmutableList.of(args.snapshotName, target.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService target,
      DeleteSnapshotArgs args) {
    return ImmutableList.of(args.snapshotName, target.getDisplayName());
  }
}
