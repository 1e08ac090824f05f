/*
 * Copies Hive export metadata for cloud replication as one step of a command flow. doWork picks
 * the account and copies the first source path to the destination path. It then handles each
 * export-meta entry through the static copyFile, which builds an HDFS client and the account's
 * Hadoop credentials and runs a Callable on that client. Depending on a flag, the callable either
 * copies a file between filesystems or loads it to a local path and records that path, and
 * possibly a multithreading flag, in the context bag. A false, null or thrown result ends in a
 * failure output.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.ObjectStoreUtils;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.DistCpCloudCommand;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This work transfers the Hive export metadata files for cloud replication.
 */
class HiveCloudXferMetaFileWork implements HiveCmdWork {
  private static final Logger LOG = LoggerFactory
      .getLogger(HiveCloudXferMetaFileWork.class);

  /**
   * Only the id is kept, and doWork reloads the service from the entity manager each time it runs.
   */
  protected Long hdfsId;

  /**
   * Copy settings that doWork reads and partly overwrites before each run; sourcePaths must hold
   * at least one entry, since its first element is always read.
   */
  @VisibleForTesting
  DistCpCloudCommand.DistCpCloudCommandArgs args;

  // the first string is the source file; the second string is the destination.
  @VisibleForTesting
  Map<String, String> exportMetaFile;

  /**
   * Leaves all three fields null.
   */
  protected HiveCloudXferMetaFileWork() {
  }

  /**
   * Keeps the given args object and map themselves, not copies, so changes made through either
   * reference are shared; only the id is read from hdfs.
   */
  HiveCloudXferMetaFileWork(DbService hdfs, DistCpCloudCommand.DistCpCloudCommandArgs args,
                            Map<String, String> exportMetaFile) {
    this.args = args;
    this.hdfsId = hdfs.getId();
    this.exportMetaFile = exportMetaFile;
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // Cleared on the args object at the start of every run, so a retry, which reruns this same
    // instance, starts from the same settings.
    args.rebase = false;
    args.preserve = null;
    DbService hdfs = ctx.getCmfEM().findService(hdfsId);
    // This check is outside the try block, so the IllegalStateException it throws on a null lookup
    // leaves doWork instead of becoming a failure output.
    Preconditions.checkState(hdfs != null, "HDFS service not found.");
    // Destination Account can be null, that means the target is same
    // as that of the source
    String accountName = StringUtils.isNotBlank(args.destinationAccount) ?
                           args.destinationAccount :
                           args.sourceAccount;
    try {
      // The main copy is mandatory (optional=false, so a missing source is not skipped) and always
      // runs in copy mode.
      Boolean isCopied = copyFile(
          accountName,
          ctx,
          hdfs,
          args.sourcePaths.get(0),
          args.destinationPath,
          false,
          true);
      // A null result from the task counts as a failure, just like false.
      if (isCopied == null || !isCopied) {
        return WorkOutputs.failure(ctx.getCommandId(), HiveReplicationCommand
            .I18nKeys.HIVE_META_XFER_FAILED.getKey());
      }

      // Each entry is optional, so a missing source is logged and counts as success. With a
      // destination account set, the file is copied; with none, the read task loads it locally and
      // passes the map value to that load. The loop stops at the first failing entry.
      for (Map.Entry<String, String> srcDest: exportMetaFile.entrySet()) {
        Boolean copyFile = copyFile(accountName, ctx, hdfs, srcDest.getKey(),
            srcDest.getValue(), true, StringUtils.isNotBlank(
                args.destinationAccount));
        if (copyFile == null || !copyFile) {
          return WorkOutputs.failure(ctx.getCommandId(), HiveReplicationCommand
              .I18nKeys.HIVE_META_XFER_FAILED.getKey());
        }
      }
    } catch (Exception e) {
      // Catches IOException, ExecutionException and InterruptedException from copyFile and runtime
      // errors such as the one translateToHadoopConf throws; the exception message becomes the
      // failure's extra argument.
      LOG.error("Transfer metadata operation failed: ", e);
      return WorkOutputs.failure(ctx.getCommandId(),
          HiveReplicationCommand.I18nKeys.HIVE_META_XFER_FAILED.getKey(),
          e.getMessage());
    }
    return WorkOutputs.success(
        HiveReplicationCommand.I18nKeys.HIVE_META_XFER_SUCCESS.getKey());
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HiveReplicationCommand.I18nKeys.HIVE_META_XFER
        .getKey());
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
  }

  @Override
  public File getResultFile() {
    return null;
  }

  @Override
  public Type getHiveWorkType() {
    return Type.XFER_META_FILE;
  }

  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    // The same instance is reused, so a retry starts again from the main copy and handles every
    // map entry again.
    return this;
  }

  /**
   * Evaluates the account's credential configs for the given service into a name-to-value map,
   * where a later duplicate name overwrites an earlier one; a ConfigGenException is rethrown as an
   * unchecked RuntimeException.
   */
  @VisibleForTesting
  static Map<String, String> translateToHadoopConf(
      ServiceDataProvider sdp,
      DbService service,
      DbExternalAccount externalAccount) {

    Map<String, String> configs = Maps.newHashMap();
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);
    try {
      List<EvaluatedConfig> accountConfigs =
          ObjectStoreUtils.getCredentialsConfig(service, externalAccount, ctx);
      for (EvaluatedConfig ec: accountConfigs) {
        configs.put(ec.getName(), ec.getValue());
      }
      return configs;
    } catch (ConfigGenException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * srcPath and destPath are checked for null first, before any client is built. The last flag
   * chooses the task: true copies srcPath to destPath, false reads srcPath locally. The caller
   * blocks on get() until the client has run the task, and exceptions from inside the task arrive
   * wrapped in an ExecutionException.
   */
  public static Boolean copyFile(String accountName, CmdWorkCtx ctx,
                                 DbService targetHdfs, String srcPath,
                                 String destPath, boolean optional,
                                 boolean copyFile)
      throws IOException, ExecutionException, InterruptedException {
    Preconditions.checkNotNull(srcPath);
    Preconditions.checkNotNull(destPath);

    LOG.debug("Copying Hive-on-Cloud contents via [" + accountName + "] from ["
        + srcPath + "] to [" + destPath + "].");

    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    CmfEntityManager em = ctx.getCmfEM();
    GenericServiceCdhClient hdfsClient = DistCpLogFetcher
        .createHdfsClient(sdp, targetHdfs);
    DbExternalAccount account = em.findExternalAccountByName(accountName);
    Map<String, String> accountKeys = translateToHadoopConf(sdp, targetHdfs,
        account);
    Callable<Boolean> fileCopier = null;

    if (copyFile) {
      fileCopier = createCopyTask(srcPath, destPath, optional,
          hdfsClient, accountKeys);
    } else {
      fileCopier = createReadExportMetaFileTask(srcPath, destPath, optional,
          hdfsClient, accountKeys, ctx);
    }
    Boolean result = hdfsClient
        .runTask(fileCopier)
        .get();

    // Also logged when the task returned false or null, because only an exception skips this line.
    LOG.debug("Hive-on-Cloud contents copied successfully.");
    return result;
  }

  /**
   * The filesystem is opened inside call(), so all filesystem work runs where the client runs the
   * task. The client's config is overlaid with the account keys, so account values win on a
   * clashing name, and that one map serves as both source and destination config.
   */
  private static Callable<Boolean> createCopyTask(
      final String srcPath,
      final String destPath,
      final boolean optional,
      final GenericServiceCdhClient hdfsClient,
      final Map<String, String> accountKeys) {
    final Callable<Boolean> fileCopier;
    fileCopier = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        FileSystem fs = null;
        try {
          Map<String, String> configMap = HadoopConfiguration.toStringMap(
              hdfsClient.getConfig());
          configMap.putAll(accountKeys);
          fs = ReplicationUtils.getFileSystem(null, accountKeys,
              configMap);
          // Only an optional, missing source is skipped with true; a missing mandatory source goes
          // on to fs.copy.
          if (optional && !fs.exists(srcPath)) {
            LOG.warn("Did not copy source path {} as it does not exist",
                srcPath);
            return true;
          }
          return fs.copy(srcPath, configMap, destPath, configMap, null, null,
              false);
        } finally {
          // Closing in finally releases the filesystem on both return and exception; the null
          // check covers a getFileSystem call that threw.
          if (fs != null) {
            IOUtils.closeQuietly(fs);
          }
        }

      }
    };
    return fileCopier;
  }
  /**
   * The task loads srcPath to a local file and records the local path in the bag. It returns true
   * whenever it does not throw.
   */
  private static Callable<Boolean> createReadExportMetaFileTask(
      final String srcPath,
      final String destPath,
      final boolean optional,
      final GenericServiceCdhClient hdfsClient,
      final Map<String, String> accountKeys,
      final CmdWorkCtx ctx) {
    final Callable<Boolean> fileCopier;
    fileCopier = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        FileSystem fs = null;
        try {
          Map<String, String> configMap = HadoopConfiguration.toStringMap(
              hdfsClient.getConfig());
          configMap.putAll(accountKeys);
          fs = ReplicationUtils.getFileSystem(srcPath,
              accountKeys, configMap);
          if (optional && !fs.exists(srcPath)) {
            LOG.warn("Did not read source path {} as it does not exist",
                srcPath);
            return true;
          }
          String localPath = ReplicationUtils
              .loadFileLocally(fs, srcPath, ctx.getCmfEM(), ctx.getCommandId(),
                  destPath);
          // This must be stored before addUseMultithreadingToBag runs, since that method reads the
          // summary back through this same key.
          ctx.putIntoBag(".export.json.meta", localPath);
          // records whether or not the exportJson is multithreaded or not.
          addUseMultithreadingToBag(ctx);
          // TODO: Delete the local file when import is successful
          return true;
        } finally {
          if (fs != null) {
            IOUtils.closeQuietly(fs);
          }
        }
      }
    };
    return fileCopier;
  }

  // Read the summary from the bag and, if it enables multithreading,
  // record useMultithreading in the bag.
  private static boolean addUseMultithreadingToBag(CmdWorkCtx ctx) {
    // Returns false when the summary is null, has no useMultithreading entry, or that entry parses
    // as false; the return value only says whether the bag was written.
    Map summary = ReplicationUtils.getSummaryFromBag(ctx,
        ".export.json.meta", "export meta file.");
    if (summary != null) {
      // The entry must be a String, otherwise the cast throws ClassCastException.
      String value = (String) summary.get("useMultithreading");
      if (value == null) {
        return false;
      }
      // Boolean.parseBoolean ignores case and never returns null: "TRUE" gives true, while "yes"
      // or "1" give false.
      Boolean useMultithreading = Boolean.parseBoolean(value);
      if (useMultithreading != null && useMultithreading) {
        ctx.putIntoBag("useMultithreading",
            Boolean.TRUE.toString());
        return true;
      }
    }
    return false;
  }
}
