package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Generic snapshot restore command, that uses non-snapshotted HDFS commands for
 * a particular backup use case. The snapshot can be restored back to the
 * snapshottable directory, or to a custom destination path.
 */
public class HdfsRestoreSnapshotCommand
    extends AbstractHdfsSnapshotCommand<HdfsRestoreSnapshotCommand.HdfsRestoreSnapshotArgs> {
  public static final String COMMAND_NAME = "HdfsRestoreSnapshot";
  private static final String WILDCARD = "*";

  @VisibleForTesting
  public enum I18nKeys implements I18nKey {
    COPY("message.command.service.hdfs.copy.help", 2),
    DISPLAY_NAME("message.command.service.hdfs.restoreSnapshot.name", 0),
    DELETE_DIR("message.command.service.hdfs.delete.help", 1),
    FAILURE("message.command.service.hdfs.restoreSnapshot.failure", 3),
    HELP("message.command.service.hdfs.restoreSnapshot.help", 0),
    MISMATCH("message.command.service.hdfs.restoreSnapshot.mismatch", 0),
    MOVE("message.command.service.hdfs.move.help", 2),
    SUCCESS("message.command.service.hdfs.restoreSnapshot.success", 3);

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

  public HdfsRestoreSnapshotCommand(HdfsServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sh, sdp, COMMAND_NAME, CommandEventCode.EV_HDFS_RESTORE_SNAPSHOT,
        "service.hdfs.restoreSnapshot");
  }

  public static class HdfsRestoreSnapshotArgs extends SvcCmdArgs {
    // Where we're restoring the snapshot.
    public String destinationPath;
    // The original path of the snapshot if it was created, the destination path
    // can be different.
    public String originalPath;
    // Snapshot path.
    public String snapshotPath;
    // Whether to use DistCp or a simple HDFS copy.
    public boolean useDistCp;
    // DistCp command arguments.
    public DistCpCommand.DistCpCommandArgs distCpCommandArgs;

    @Override
    public boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      HdfsRestoreSnapshotArgs that = (HdfsRestoreSnapshotArgs) obj;
      return Objects.equal(this.destinationPath, that.destinationPath) &&
          Objects.equal(this.originalPath, that.originalPath) &&
          Objects.equal(this.snapshotPath, that.snapshotPath) &&
          Objects.equal(this.useDistCp, that.useDistCp) &&
          Objects.equal(this.distCpCommandArgs, that.distCpCommandArgs);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), this.destinationPath,
          this.originalPath, this.snapshotPath, this.useDistCp,
          this.distCpCommandArgs);
    }

    @Override
    protected MoreObjects.ToStringHelper toStringHelper() {
      return super.toStringHelper()
          .add("destinationPath", destinationPath)
          .add("originalPath", originalPath)
          .add("snapshotPath", snapshotPath)
          .add("useDistCp", useDistCp)
          .add("distCpCommandArgs", distCpCommandArgs);
    }
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService service,
      HdfsRestoreSnapshotArgs cmdArgs) {
    return ImmutableList.of(cmdArgs.snapshotPath, cmdArgs.destinationPath,
        service.getDisplayName());
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service,
      HdfsRestoreSnapshotArgs cmdArgs) {
    return ImmutableList.of(cmdArgs.snapshotPath,
        cmdArgs.destinationPath, service.getDisplayName());
  }

  @Override
  public CmdWork constructWork(DbService target, HdfsRestoreSnapshotArgs args)
      throws CmdNoopException {
    // Steps run in the order added: copy the snapshot to a temp path, move the old destination
    // aside, move the temp copy in, then delete the backup and any leftover temp directory.
    List<CmdStep> cmdSteps = Lists.newArrayList();
    HdfsClient client = new HdfsClient(sdp, target);

    // The path that is moved into the destination at the end, if any.
    String tmpRestorePathContents = null;
    // A temporary location where we'll copy the contents of the snapshot
    // we want to restore. We'll move this path to the destination path when
    // ready.
    StringBuilder tmpRestorePathSb = new StringBuilder();
    // The name carries a random UUID so repeated restores of the same snapshot never reuse a temp
    // path. For snapshot "/d/.snapshot/s1" and destination "/a/b" this gives
    // "/a/.snapshot_s1_<uuid>".
    tmpRestorePathSb.append(".snapshot") // hidden directory
        .append("_")
        .append(FilenameUtils.getBaseName(args.snapshotPath))
        .append("_")
        .append(UUID.randomUUID());
    // A temporary location where we'll copy the entire snapshot.
    String tmpRestorePath =
        FilenameUtils.concat(
            FilenameUtils.getFullPath(args.destinationPath),
            tmpRestorePathSb.toString());

    // A snapshot that is a file counts as non-empty, so it is always copied.
    boolean isSnapshotDir = client.getFileInfo(args.snapshotPath).isDir();
    boolean isSnapshotDirEmpty = isSnapshotDir ?
        client.isEmpty(args.snapshotPath) : true;

    // Empty snapshot directory: no copy step, and nothing is moved into the destination.
    if (!isSnapshotDir || !isSnapshotDirEmpty) {
      // An empty snapshot directory has nothing to copy.
      cmdSteps.add(getCopyStep(target, args.useDistCp, isSnapshotDir,
          args.snapshotPath, tmpRestorePath, args.distCpCommandArgs));
      tmpRestorePathContents = tmpRestorePath;
    }

    // A backup location next to the destination, where the existing
    // destination (or its contents) is moved before the restore.
    StringBuilder destBackupPathSb = new StringBuilder();
    // The backup sits beside the destination, so moving it stays inside the parent directory. For
    // "/a/b" this is "/a/.original_b_<uuid>".
    destBackupPathSb.append(".original_")
        .append(FilenameUtils.getBaseName(args.destinationPath))
        .append("_")
        .append(UUID.randomUUID());
    String destBackupPath =
        FilenameUtils.concat(
            FilenameUtils.getFullPath(args.destinationPath), destBackupPathSb.toString());

    String destPathContents = null;
    boolean deleteTmpRestorePath = false;
    // When the destination does not exist, no backup is made and the temp copy is moved straight
    // to the destination path.
    if (client.exists(args.destinationPath)) {
      // The destination counts as a snapshot root when a ".snapshot" entry is reported under it.
      boolean isDestSnapshotRootDir = client.exists(
          FilenameUtils.concat(args.destinationPath, ".snapshot"));
      // The directory itself cannot be moved aside here, so a single file has no place to go.
      if (!isSnapshotDir && isDestSnapshotRootDir) {
        throw new IllegalArgumentException(
            "Cannot restore snapshot of a file to a snapshotted directory.");
      }

      boolean isDestinationDir = client.getFileInfo(args.destinationPath).isDir();
      boolean isDestinationDirEmpty = isDestinationDir ?
          client.isEmpty(args.destinationPath) : true;

      // Nothing to back up; destPathContents stays null, so no backup move or backup delete is
      // added.
      if (isDestinationDir && isDestinationDirEmpty) {
        // An empty destination directory is kept; only the contents of the
        // snapshot are moved into it.
        if (!isSnapshotDirEmpty) {
          tmpRestorePathContents = FilenameUtils.concat(tmpRestorePath, WILDCARD);
          deleteTmpRestorePath = true;
        }
      } else {
        // Default case: a file or non-empty directory is moved away whole, and the restored copy
        // then takes its name.
        destPathContents = args.destinationPath;
        // A snapshot root cannot be renamed away, so it stays in place and only its children are
        // moved out.
        if (isDestSnapshotRootDir) {
          // Create the dest staging dir where we'll move the contents of the destination directory.
          HdfsShellCmdWork mkdir =
              HdfsShellCmdWork.mkdir(sh, target, destBackupPath);
          cmdSteps.add(CmdStep.of(mkdir));

          // We're moving all the contents inside this folder to the staging area so
          // that we can move the snapshot contents in where the directory contents
          // were once stored.
          destPathContents = FilenameUtils.concat(destPathContents, WILDCARD);

          if (!isSnapshotDirEmpty) {
            // Move only the contents of the temporary restore path and
            // delete the path itself at the end.
            tmpRestorePathContents = FilenameUtils.concat(tmpRestorePath, WILDCARD);
            deleteTmpRestorePath = true;
          }
        }
      }

      // The backup move must come before the restore move, or the restore would land inside the
      // old destination instead of replacing it.
      if (destPathContents != null) {
        // Move the existing destination (or its contents) to the backup path.
        HdfsShellCmdWork moveDest = HdfsShellCmdWork.move(sh, target,
            destPathContents, destBackupPath);
        cmdSteps.add(CmdStep.of(moveDest));
      }
    }

    // Move the restored snapshot into the destination.
    if (tmpRestorePathContents != null) {
      HdfsShellCmdWork move = HdfsShellCmdWork.move(sh, target,
          tmpRestorePathContents, args.destinationPath);
      cmdSteps.add(CmdStep.of(move));
    }

    // The backup is deleted only after the restore move has been added, so the old data is gone
    // only once the new data is in place.
    if (destPathContents != null) {
      // Delete temporary dest backup path
      HdfsShellCmdWork deleteDestBackup =
          HdfsShellCmdWork.delete(sh, target, destBackupPath);
      cmdSteps.add(CmdStep.of(deleteDestBackup));
    }

    // With a wildcard move, only the children leave, so the now-empty temp directory remains and
    // is removed here.
    if (deleteTmpRestorePath) {
      // Only the contents of the tmp restore path were moved, so the
      // directory itself is deleted.
      HdfsShellCmdWork deleteTmpRestore =
          HdfsShellCmdWork.delete(sh, target, tmpRestorePath);
      cmdSteps.add(CmdStep.of(deleteTmpRestore));
    }

    return SeqCmdWork.of(cmdSteps);
  }

  /**
   * DistCp is used only for directories. A single file always goes through a plain HDFS copy, even
   * when useDistCp is set.
   */
  private CmdStep getCopyStep(DbService target, boolean useDistCp,
      boolean isDir, String sourcePath, String destinationPath,
      DistCpCommand.DistCpCommandArgs distCpArgs) {
    MessageWithArgs copyMessage = MessageWithArgs.of(I18nKeys.COPY.getKey(),
        sourcePath, destinationPath);

    CmdStep copyStep;
    if (useDistCp && isDir) {
      // This mutates the caller's DistCp args. The wildcard copies the snapshot's children into
      // the destination rather than nesting the snapshot directory under it.
      distCpArgs.sourcePaths = Lists.newArrayList(
          FilenameUtils.concat(sourcePath, WILDCARD));
      distCpArgs.destinationPath = destinationPath;
      copyStep = CmdStep.of(
          ExecSvcCmdWork.of(target,
              "HdfsReplicationCommand", distCpArgs),
          copyMessage);
    } else {
      HdfsShellCmdWork copyCmdWork =
          HdfsShellCmdWork.copy(sh, target, sourcePath, destinationPath);
      copyStep = CmdStep.of(copyCmdWork, copyMessage);
    }

    return copyStep;
  }
}
