/*
 * Turns a clone request into a sequence of command works that produce a new HBase table from a
 * snapshot. The command is offered only while the service handler reports a running or busy
 * master. constructWork first rejects the request if another restore or clone command conflicts
 * with the same snapshot. For a remote snapshot it imports the snapshot from its storage location
 * under a generated name, clones the table from that name, then deletes the imported copy; a local
 * snapshot is cloned directly. Failure and success messages take the snapshot name, table name and
 * service display name, in that order.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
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
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

/**
 * The command to clone a snapshot in either HDFS or S3.
 *
 * This command would create the desired table.
 */
public class HBaseCloneSnapshotCommand
    extends AbstractServiceCmdWorkCommand<HBaseCloneSnapshotCommand.CloneSnapshotArgs> {

  public static final String COMMAND_NAME = "HBaseCloneSnapshotCommand";

  /*
   * Command arguments
   */
  public static class CloneSnapshotArgs extends SvcCmdArgs {
    public String tableName;
    public String snapshotName;
    /**
     * When true, snapshotName refers to a snapshot held at storageLocation, and constructWork adds
     * an import step before the clone and a delete step after it.
     */
    public boolean remote;
    public Date creationTime;
    public String storageLocation;

    /**
     * Past the parent check, every field declared here is compared, with Objects.equal treating
     * two nulls as equal.
     */
    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      CloneSnapshotArgs that = (CloneSnapshotArgs) obj;
      return Objects.equal(this.tableName, that.tableName) &&
          Objects.equal(this.snapshotName, that.snapshotName) &&
          this.remote == that.remote &&
          Objects.equal(this.creationTime, that.creationTime) &&
          Objects.equal(this.storageLocation, that.storageLocation);
    }

    /**
     * Hashes the same fields that equals compares, so equal arguments produce equal hash codes.
     */
    @Override
    public int hashCode() {
      return Objects.hashCode(
          super.hashCode(),
          tableName,
          snapshotName,
          remote,
          creationTime,
          storageLocation
      );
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
   * String key of the command's I18n strings.
   */
  public enum I18nKeys implements I18nKey {
    /**
     * The second value is the number of message arguments: CONFLICT takes the snapshot name and
     * service display name, RUNNING_MASTER only the service display name, and FAILURE and SUCCESS
     * the three values from getFailureMsgArgs and getSuccessMsgArgs.
     */
    CONFLICT("message.command.service.hbase.snapshot.clone_restore.conflict", 2),
    DISPLAY_NAME("message.command.service.hbase.cloneSnapshot.name", 0),
    FAILURE("message.command.service.hbase.cloneSnapshot.failure", 3),
    HELP("message.command.service.hbase.cloneSnapshot.help", 0),
    RUNNING_MASTER("message.command.service.hbase.snapshot.runningMaster", 1),
    SUCCESS("message.command.service.hbase.cloneSnapshot.success", 3);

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

  /*
   * The parent service handler.
   */
  private final HbaseServiceHandler sh;

  HBaseCloneSnapshotCommand(HbaseServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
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
    return CommandEventCode.EV_HBASE_CLONE_SNAPSHOT;
  }

  /**
   * Returns null when the handler finds a running or busy master, meaning the command can run;
   * otherwise returns a message naming the service.
   */
  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    return (sh.getRunningOrBusyMaster(service) == null)
        ? MessageWithArgs.of(I18nKeys.RUNNING_MASTER,
        service.getDisplayName())
        : null;
  }

  @Override
  public boolean isInternal() {
    return true;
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
  public CmdWork constructWork(DbService service, CloneSnapshotArgs arg)
      throws CmdNoopException {
    // Checks that there is no restore/clone command using the snapshot to be
    // cloned.
    if (SnapshotCmdConflictUtils.checkConflictsForRestoreAndCloneCmds(
        CmfEntityManager.currentCmfEntityManager(), service, arg.snapshotName,
        arg.remote, arg.creationTime, arg.storageLocation)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.CONFLICT, arg.snapshotName, service.getDisplayName()));
    }

    List<CmdWork> cmdWorks = Lists.newArrayList();
    // Name under which the clone step finds the snapshot in the cluster: the generated name after
    // a remote import, or the requested name as is.
    String localSnapshotName;
    if (arg.remote) {
      // Example: with remote set and snapshotName "s1", the import step brings "s1" from
      // storageLocation into the cluster under the generated name, and both later steps use that
      // generated name.
      localSnapshotName = HBaseUtils.genTmpSnapshotName(arg.snapshotName);
      cmdWorks.add(HBaseExpImpSnapshotCmdWork
          .importSnapshotFromS3(service, arg.tableName, arg.snapshotName,
              arg.creationTime, localSnapshotName, arg.storageLocation));
    } else {
      localSnapshotName = arg.snapshotName;
    }
    cmdWorks.add(HBaseShellCmdWork.cloneSnapshot(
        service, localSnapshotName, arg.tableName));
    // The delete step is added only for remote snapshots, so the imported copy is removed after
    // cloning while a local snapshot the user named is left in place.
    if (arg.remote) {
      cmdWorks.add(HBaseShellCmdWork.deleteSnapshot(
          service, localSnapshotName));
    }
    // The works go to SeqCmdWork.of in the order added: import (remote only), clone, delete
    // (remote only).
    return SeqCmdWork.of(cmdWorks.toArray(new CmdWork[cmdWorks.size()]));
  }

  /**
   * This infix matches the middle of the DISPLAY_NAME, HELP, FAILURE and SUCCESS keys above.
   */
  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.cloneSnapshot";
  }

  /**
   * These three values fill the FAILURE key's three arguments; getSuccessMsgArgs returns the same
   * list for SUCCESS.
   */
  @Override
  protected List<String> getFailureMsgArgs(DbService target, CloneSnapshotArgs args) {
    return ImmutableList.of(args.snapshotName, args.tableName,
        target.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService target, CloneSnapshotArgs args) {
    return ImmutableList.of(args.snapshotName, args.tableName,
        target.getDisplayName());
  }
}
