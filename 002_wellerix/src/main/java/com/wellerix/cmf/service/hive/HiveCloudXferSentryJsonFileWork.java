/*
 * Transfers the sentry.json file as a variant of the metadata transfer work. It reuses the
 * parent's settings and static copyFile but copies only the first source path, records in the
 * context bag whether the copy returned, and reports success when the source file is missing.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbService;
import com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This work transfers the sentry.json file for cloud replication.
 */
public class HiveCloudXferSentryJsonFileWork extends HiveCloudXferMetaFileWork {
  private static final Logger LOG = LoggerFactory
      .getLogger(HiveCloudXferSentryJsonFileWork.class);

  private HiveCloudXferSentryJsonFileWork() {}

  /**
   * Shares the other work's args object and export map rather than copying them, so the flag
   * changes doWork makes are visible to both works.
   */
  HiveCloudXferSentryJsonFileWork(HiveCloudXferMetaFileWork other,
                                  DbService hdfs) {
    super(hdfs, other.args, other.exportMetaFile);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    args.rebase = false;
    args.preserve = null;
    DbService hdfs = ctx.getCmfEM().findService(hdfsId);
    Preconditions.checkState(hdfs != null, "HDFS service not found.");

    // Destination Account can be null, that means the target is same
    // as that of the source
    String accountName = StringUtils.isNotBlank(args.destinationAccount) ?
      args.destinationAccount : args.sourceAccount;
    try {
      // Written before the copy so that the bag still holds the not-copied value if copyFile
      // throws; it is overwritten as soon as copyFile returns.
      ctx.putIntoBag("SENTRY_JSON_FILE_COPIED", "\"sentry.json not copied\"");
      Boolean isCopied = copyFile(
          accountName,
          ctx,
          hdfs,
          args.sourcePaths.get(0),
          args.destinationPath,
          false,
          true);
      ctx.putIntoBag("SENTRY_JSON_FILE_COPIED", "\"sentry.json copied\"");
      // A null result counts as failure, just like false.
      if (isCopied == null || !isCopied) {
        return WorkOutputs.failure(ctx.getCommandId(), HiveReplicationCommand
          .I18nKeys.HIVE_META_XFER_FAILED.getKey());
      }
    } catch (ExecutionException ee){
      // A missing sentry.json is not treated as a failure
      if (ee.getCause() instanceof FileNotFoundException) {
        // Task errors come wrapped in an ExecutionException from get(). Only a
        // FileNotFoundException cause is accepted, and the bag then keeps the not-copied value.
        return WorkOutputs.success(
          HiveReplicationCommand.I18nKeys.HIVE_META_XFER_SUCCESS.getKey());
      }
      LOG.error("Transfer metadata operation failed: ", ee);
      return WorkOutputs.failure(ctx.getCommandId(),
        HiveReplicationCommand.I18nKeys.HIVE_META_XFER_FAILED.getKey(),
        ee.getMessage());

    } catch (Exception e) {
      // Covers the other exceptions, including those thrown before the task runs, such as a failed
      // credential evaluation.
      LOG.error("Transfer metadata operation failed: ", e);
      return WorkOutputs.failure(ctx.getCommandId(),
          HiveReplicationCommand.I18nKeys.HIVE_META_XFER_FAILED.getKey(),
          e.getMessage());
    }
    return WorkOutputs.success(
        HiveReplicationCommand.I18nKeys.HIVE_META_XFER_SUCCESS.getKey());
  }
}
