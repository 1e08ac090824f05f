/*
 * Turns a create-snapshot request into a sequence of command works for one HBase table. The
 * command is offered only while the service handler reports a running or busy master, and
 * constructWork refuses the request when the conflict check finds another command conflicting with
 * the snapshot name. A local request makes one snapshot under the requested name. A remote request
 * makes a snapshot under a generated name, exports it to the storage location under the requested
 * name, then deletes the in-cluster copy. Failure and success messages take the snapshot name,
 * table name and service display name, in that order.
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

import java.util.List;

public class HBaseCreateSnapshotCommand
    extends AbstractServiceCmdWorkCommand<HBaseCreateSnapshotCommand.CreateSnapshotArgs> {

  public static final String COMMAND_NAME = "HBaseCreateSnapshotCommand";

  /*
   * Command arguments
   */
  public static class CreateSnapshotArgs extends SvcCmdArgs {
    public String tableName;
    public String snapshotName;
    /**
     * storageLocation, externalAccount, schedulerPoolName and numMappers are read by constructWork
     * only in the remote branch, where they are passed to the export step.
     */
    public String storageLocation;
    public String externalAccount;
    public String schedulerPoolName;
    /**
     * Boxed, so it may be null; equals compares it with Objects.equal.
     */
    public Integer numMappers;
    public boolean remote;

    /**
     * Compares every field declared here once the parent's equality holds; hashCode lists the
     * fields in a different order but uses the same set, so equal arguments hash equally.
     */
    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      CreateSnapshotArgs that = (CreateSnapshotArgs) obj;
      return Objects.equal(this.tableName, that.tableName) &&
          Objects.equal(this.snapshotName, that.snapshotName) &&
          Objects.equal(this.storageLocation, that.storageLocation) &&
          this.remote == that.remote &&
          Objects.equal(this.externalAccount, that.externalAccount) &&
          Objects.equal(this.schedulerPoolName, that.schedulerPoolName) &&
          Objects.equal(this.numMappers, that.numMappers);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(
          super.hashCode(),
          tableName,
          snapshotName,
          remote,
          storageLocation,
          externalAccount,
          schedulerPoolName,
          numMappers
      );
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper()
          .add("tableName", tableName)
          .add("snapshotName", snapshotName)
          .add("remote", remote)
          .add("storageLocation", storageLocation)
          .add("externalAccount", externalAccount)
          .add("schedulerPoolName", schedulerPoolName)
          .add("numMappers", numMappers);
    }
  }

  /**
   * String key of the command's I18n strings.
   */
  public enum I18nKeys implements I18nKey {
    /**
     * Argument counts match the calls: CONFLICT gets the snapshot and service names,
     * RUNNING_MASTER the service name, and FAILURE and SUCCESS the three values from the
     * message-argument methods.
     */
    CONFLICT("message.command.service.hbase.createSnapshot.conflict", 2),
    DISPLAY_NAME("message.command.service.hbase.createSnapshot.name", 0),
    FAILURE("message.command.service.hbase.createSnapshot.failure", 3),
    HELP("message.command.service.hbase.createSnapshot.help", 0),
    RUNNING_MASTER("message.command.service.hbase.snapshot.runningMaster", 1),
    SUCCESS("message.command.service.hbase.createSnapshot.success", 3);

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

  HBaseCreateSnapshotCommand(HbaseServiceHandler sh,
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
    return CommandEventCode.EV_HBASE_CREATE_SNAPSHOT;
  }

  /**
   * A null result means a running or busy master was found and the command may run; otherwise the
   * message names the service.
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
  public CmdWork constructWork(DbService target, CreateSnapshotArgs args)
      throws CmdNoopException {
    // Checks that no other command conflicts with creating this snapshot.
    if (SnapshotCmdConflictUtils.checkConflictsForCreateCmd(
        CmfEntityManager.currentCmfEntityManager(), target, args.snapshotName,
        args.remote)) {
      throw new CmdWorkCreationException(MessageWithArgs.of(
          I18nKeys.CONFLICT, args.snapshotName, target.getDisplayName()));
    }

    // Example: remote with snapshotName "s1" creates the snapshot in the cluster under the
    // generated name, exports it so it appears as "s1" at storageLocation, then deletes the
    // generated one; without remote only "s1" is created.
    String localSnapshotName = args.remote
        ? HBaseUtils.genTmpSnapshotName(args.snapshotName) : args.snapshotName;
    List<CmdWork> cmdWorks = Lists.newArrayList();
    cmdWorks.add(HBaseShellCmdWork
        .createSnapshot(target, args.tableName, localSnapshotName));
    if (args.remote) {
      cmdWorks.add(HBaseExpImpSnapshotCmdWork.exportSnapshotToS3(target,
          args.tableName, localSnapshotName, args.snapshotName,
          args.storageLocation, args.numMappers, args.externalAccount,
          args.schedulerPoolName));
      // Added after the export, so it removes the generated-name snapshot only once it has been
      // exported; a snapshot made under the requested name is never deleted here.
      cmdWorks.add(HBaseShellCmdWork.deleteSnapshot(target, localSnapshotName));
    }
    return SeqCmdWork.of(cmdWorks.toArray(new CmdWork[cmdWorks.size()]));
  }

  /**
   * The infix matches the middle of the DISPLAY_NAME, HELP, FAILURE and SUCCESS keys above.
   */
  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.createSnapshot";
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
  protected List<String> getFailureMsgArgs(DbService target, CreateSnapshotArgs args) {
    return ImmutableList.of(args.snapshotName, args.tableName,
        target.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService target, CreateSnapshotArgs args) {
    return ImmutableList.of(args.snapshotName, args.tableName,
        target.getDisplayName());
  }
}
