/*
 * Copies the listing file written by an earlier CopyListingFile step by reusing the parent
 * file-copy work with a different source. doWork reads that step's summary map from the context.
 * It replaces args.sourcePaths with the single listing directory named in the summary, then hands
 * off to the parent's doWork. The replacement must happen before that hand-off, because the parent
 * copies whatever paths args holds when it runs.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work to copy meta file created by CopyListingFile mr job
 */
class HdfsXferMetaFileWork extends HdfsFileCopyCmdWork {
  private static Logger LOG = LoggerFactory.getLogger(HdfsXferMetaFileWork.class);

  @VisibleForTesting
  static final String FILE_LISTING_DIR = "fileListingDir";

  private HdfsXferMetaFileWork() {
  }

  HdfsXferMetaFileWork(DbService hdfs, DistCpCommand.DistCpCommandArgs args) {
    super(hdfs.getId(), args);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(DistCpCommand.I18nKeys.HDFS_LISTING_FILE_XFER.getKey());
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // The summary is looked up under the CopyListingFile step name, so that step must have stored
    // its result before this work runs.
    Map summary = ReplicationUtils.getSummaryFromBag(ctx, "CopyListingFile",
        "copylisting result file");
    updateSourcePath(summary);
    // The parent now copies the listing directory, not the paths the command was first built with.
    return super.doWork(ctx);
  }

  /**
   * update file xfer with correct source path
   */
  @VisibleForTesting
  void updateSourcePath(Map summary) {
    // If the summary has no fileListingDir entry this is null, and ImmutableList.of below then
    // throws NullPointerException.
    String fileListingDir = (String) summary.get(FILE_LISTING_DIR);
    LOG.info("File listing dir is {}", fileListingDir);
    // All original source paths are dropped in favour of this one directory.
    args.sourcePaths = ImmutableList.of(fileListingDir);
  }
}
