package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Command Work for export and import actions. It creates the sub-commands to
 * execute the commands for these processes.
 */
public class HBaseExpImpSnapshotCmdWork extends HBaseCmdWork {

  // external account passed to the export tool configuration
  private String externalAccount;
  /**
   * Scheduler pool for the export job; null for import work.
   */
  private String schedulerPoolName;

  /**
   * I18n keys.
   */
  public static enum I18nKeys implements I18nKey {

    EXPORT_HELP("message.command.service.hbase.exportSnapshot.help", 0),

    IMPORT_HELP("message.command.service.hbase.importSnapshot.help", 0);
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
   * Used by Jackson to rebuild persisted work; externalAccount and schedulerPoolName survive
   * serialization through these properties.
   */
  protected HBaseExpImpSnapshotCmdWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("args") List<String> args,
      @JsonProperty("externalAccount") String externalAccount,
      @JsonProperty("schedulerPoolName") String schedulerPoolName,
      @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, args, description);
    this.externalAccount = externalAccount;
    this.schedulerPoolName = schedulerPoolName;
  }

  @Override
  protected byte[] getAdditionalConfig(CmdWorkCtx ctx, DbRole role,
      Map<String, String> env) {

    // Export and import both get MapReduce configuration; for import the account and pool are
    // null.
    return HBaseUtils.getMRConfigForExportTool(ctx.getServiceDataProvider(),
        ctx.getCmfEM(), role.getService(), env, externalAccount, schedulerPoolName);
  }

  /**
   * Create the list of arguments for a Process to be created.
   *
   * @param sourceDir source location of snapshot
   * @param snapshotName name of source snapshot
   * @param destDir dest dir location to copy the snapshot to
   * @param destSnapshotName name of the dest snapshot
   * @param numMappers number of data copy tasks to run; only used for export.
   * @return the list of args for a Process.
   */
  private static List<String> createArgsList(String sourceDir,
      String snapshotName, String destDir, String destSnapshotName,
      Integer numMappers, Tasks task) {
    // A mutable list, because the import factory appends the creation-time flag after this.
    List<String> args = Lists.newArrayList();
    args.addAll(Arrays.asList(
        "remoteSnapshotTool",
        task == Tasks.EXPORT ? "export" : "import",
        "-copy-from", sourceDir,
        "-snapshot", snapshotName,
        "-copy-to", destDir,
        "-target", destSnapshotName));
    // Mappers are ignored for import even when given, and a null count leaves the flag out, for
    // example export with 4 adds "-mappers 4".
    if (task == Tasks.EXPORT && numMappers != null) {
      args.addAll(Arrays.asList("-mappers", String.valueOf(numMappers)));
    }
    return args;
  }

  /**
   * Create a {@link com.wellerix.cmf.service.hbase.HBaseExpImpSnapshotCmdWork} for export
   * to s3.
   */
  public static HBaseExpImpSnapshotCmdWork exportSnapshotToS3(DbService hbase,
      String tableName,
      String snapshotName,
      String s3SnapshotName) {
    // Uses the default path, mapper count, account and pool, all passed as null.
    return exportSnapshotToS3(hbase, tableName, snapshotName, s3SnapshotName, null, null, null, null);
  }

  /**
   * Create a {@link com.wellerix.cmf.service.hbase.HBaseExpImpSnapshotCmdWork} for export
   * to s3.
   */
  public static HBaseExpImpSnapshotCmdWork exportSnapshotToS3(DbService hbase,
      String tableName,
      String snapshotName,
      String s3SnapshotName,
      String path,
      Integer numMappers,
      String externalAccount, 
      String schedulerPoolName) {
    // Export copies from the HBase root to the S3 path; tableName is accepted but not used in the
    // arguments.
    List<String> args = createArgsList(
        HBaseUtils.getHBaseRoot(hbase),
        snapshotName,
        HBaseUtils.getS3Path(hbase, path),
        s3SnapshotName,
        numMappers, Tasks.EXPORT);
    return new HBaseExpImpSnapshotCmdWork("export", getRole(hbase), args, externalAccount, schedulerPoolName,
        MessageWithArgs.of(I18nKeys.EXPORT_HELP));
  }

  /**
   * Factory method to create import snapshot task.
   */
  public static HBaseExpImpSnapshotCmdWork importSnapshotFromS3(DbService hbase,
      String tableName,
      String s3SnapshotName,
      Date snapshotCreationTime,
      String snapshotName) {
    // A null path is passed through to getS3Path.
    return importSnapshotFromS3(hbase, tableName, s3SnapshotName,
        snapshotCreationTime, snapshotName, null);
  }

  /**
   * Factory method to create import snapshot task.
   */
  public static HBaseExpImpSnapshotCmdWork importSnapshotFromS3(DbService hbase,
      String tableName,
      String s3SnapshotName,
      Date snapshotCreationTime,
      String snapshotName,
      String path) {
    // Import reverses the direction, copying from the S3 path into the HBase root.
    List<String> args = createArgsList(
        HBaseUtils.getS3Path(hbase, path),
        s3SnapshotName,
        HBaseUtils.getHBaseRoot(hbase),
        snapshotName,
        null, Tasks.IMPORT);
    // The creation time is appended last as epoch milliseconds, for example "-creation-time 1000";
    // a null time leaves it out.
    if (snapshotCreationTime != null) {
      args.add("-creation-time");
      args.add(Long.toString(snapshotCreationTime.getTime()));
    }
    // Import work never carries an external account or scheduler pool.
    return new HBaseExpImpSnapshotCmdWork("import", getRole(hbase), args, null, null,
        MessageWithArgs.of(I18nKeys.IMPORT_HELP));
  }

  private enum Tasks {
    EXPORT, IMPORT
  }

  public String getExternalAccount() {
    return externalAccount;
  }

  public String getSchedulerPoolName() {
    return schedulerPoolName;
  }
}
