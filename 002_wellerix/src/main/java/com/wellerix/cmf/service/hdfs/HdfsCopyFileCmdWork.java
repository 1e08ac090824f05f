/*
 * Command work step that copies one HDFS path from a source HDFS (a local service or a replication
 * peer) to a target HDFS. doWork reloads the target service from its stored id, builds source and
 * target client configurations with the HDFS FileSystem cache turned off, asks the service handler
 * whether Kerberos credentials are required, and then calls copyFile. copyFile runs a Callable on
 * a GenericServiceCdhClient for the target and blocks until it finishes. A thrown exception, or a
 * false or null result, becomes a failure output; otherwise a success output is returned.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work item that copies a file from a source HDFS to a target HDFS instance.
 */
public class HdfsCopyFileCmdWork implements CmdWork {

  private static final Logger LOG = LoggerFactory
      .getLogger(HdfsCopyFileCmdWork.class);

  /**
   * FAILED is the only key that takes an argument, the exception message passed to it in doWork;
   * getKey prepends I18N_PREFIX to each short key.
   */
  public enum I18nKeys implements I18nKey {
    DESCRIPTION("desc", 0), SUCCESS("success", 0), FAILED("failed", 1),
    COPY_FAILED("copyFailed", 0);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
     return I18N_PREFIX + key;
   }

    @Override
    public int getNumArgs() {
     return argc;
   }
  }

  private static final String I18N_PREFIX =
                                            "message.command.service.hdfs.copyfile.";
  /**
   * Upper bound on the error text put into a failure output; longer messages are cut and end with
   * LOGS_FOR_DETAILS.
   */
  private static final int MAX_MESSAGE_LENGTH = 200;
  private static final String LOGS_FOR_DETAILS =
                                                     "... Please look at Cloudera Manager Server logs for additional details";


  /**
   * Only the id is kept, so doWork reloads the service through the entity manager at run time and
   * throws IllegalStateException if it is no longer found.
   */
  private Long hdfsId;

  @VisibleForTesting
  public DistCpCommand.DistCpCommandArgs args;

  /**
   * Leaves hdfsId and args unset; they must be assigned before doWork runs, because doWork
   * dereferences args.
   */
  public HdfsCopyFileCmdWork() {
  }

  public HdfsCopyFileCmdWork(DbService hdfs,
      DistCpCommand.DistCpCommandArgs args) {

    this.args = args;
    this.hdfsId = hdfs.getId();
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    DbService hdfs = ctx.getCmfEM().findService(hdfsId);
    Preconditions.checkState(hdfs != null, "HDFS service not found.");

    try {
      HadoopConfiguration srcConfig;

      // A null sourcePeer means the source is a service in this deployment, found by name;
      // otherwise the config is fetched for the peer's cluster and service.
      if (args.sourcePeer == null) {
        DbService localSrcHdfs =
            ctx.getCmfEM().findServiceByName(args.sourceService);
        srcConfig =
            ReplicationUtils.getClientConfig(ctx.getServiceDataProvider(), localSrcHdfs);
      } else {
        srcConfig =
            ReplicationUtils.getClientConfig(ctx.getCmfEM(), args.sourcePeer,
                args.sourceCluster, args.sourceService);
      }
      HadoopConfiguration tgtConfig =
          ReplicationUtils.getClientConfig(ctx.getServiceDataProvider(), hdfs);

      // With fs.hdfs.impl.disable.cache set, Hadoop creates a new FileSystem for each request
      // instead of returning a shared cached instance.
      disableFsCaching(srcConfig);
      disableFsCaching(tgtConfig);

      ServiceHandler hdfsHandler =
          ctx.getServiceDataProvider().getServiceHandlerRegistry().get(hdfs);
      // This flag decides in copyFile whether Kerberos UGIs are obtained for the source and
      // target.
      boolean isKerberosEnabled = hdfsHandler.requiresCredentials(ctx.getCmfEM(), hdfs);

      Boolean isCopied = null;
      // only the first source path is copied
      isCopied = copyFile(ctx, hdfs, args.sourcePaths.get(0),
          srcConfig, args.destinationPath,
          tgtConfig, args, isKerberosEnabled);
      // Both null and false count as a failed copy; COPY_FAILED needs no message argument.
      if ((isCopied == null) || !isCopied) {
        return WorkOutputs.failure(ctx.getCommandId(),
            I18nKeys.COPY_FAILED.getKey());
      }
    } catch (Exception e) {
      LOG.error("Hdfs copy file operation failed: ", e);
      String message = e.getMessage();
      // For example, a 500-character message keeps its first (200 minus suffix length) characters
      // and then gets LOGS_FOR_DETAILS, giving exactly 200 characters.
      if (message != null && message.length() > MAX_MESSAGE_LENGTH) {
        message =
                message.substring(0, (MAX_MESSAGE_LENGTH - LOGS_FOR_DETAILS.length()));
        message += LOGS_FOR_DETAILS;
      }

      return WorkOutputs.failure(ctx.getCommandId(),
          I18nKeys.FAILED.getKey(), message);
    }
    return WorkOutputs.success(I18nKeys.SUCCESS.getKey());
  }

  private void disableFsCaching(HadoopConfiguration config) {
    // Disable the Hadoop FileSystem cache for HDFS.
    config.setProperty("fs.hdfs.impl.disable.cache", true);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION);
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Nothing to do
  }

  /**
   * Returns the same instance, so a retry repeats the copy with the same hdfsId and args.
   */
  @Override
  public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
    return this;
  }

  /**
   * Static so callers can copy without building a work item. The copy runs inside the target
   * client's runTask, and get() blocks until it ends. Failures inside call() come back wrapped in
   * ExecutionException. The returned Boolean is whatever fsTgt.copy reports.
   */
  public static boolean copyFile(final CmdWorkCtx ctx,
                                 final DbService targetHdfs, final String srcPath,
                                 final HadoopConfiguration srcConfig, final String destPath,
                                 final HadoopConfiguration tgtConfig, final DistCpCommand.DistCpCommandArgs args,
                                 final boolean isKerberosEnabled) throws IOException,
      ExecutionException, InterruptedException {

    Preconditions.checkNotNull(srcPath);
    Preconditions.checkNotNull(destPath);

    LOG.debug("Copying HDFS contents from srcPath ["
        + srcPath + "] to destPath [" + destPath + "].");

    final ServiceDataProvider sdp = ctx.getServiceDataProvider();
    final CmfEntityManager em = ctx.getCmfEM();
    final GenericServiceCdhClient hdfsClient =
        DistCpLogFetcher.createHdfsClient(sdp, targetHdfs);

    Callable<Boolean> fileCopier = new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        FileSystem fsTgt = null;
        try {
          UserGroupInformation sourceUgi = null;
          UserGroupInformation tgtUgi = null;
          // With Kerberos, both UGIs come from ReplicationUtils. Without it, only a target proxy
          // user built on the current user is set, and only when proxyUser is non-empty. Any UGI
          // not set stays null.
          if (isKerberosEnabled) {
            if (args.sourcePeer == null) {
              sourceUgi = ReplicationUtils.getUgi(em, args.sourcePeer,
                  args.sourceCluster, args.sourceService, srcConfig, args.sourceProxyUser);
            } else {
              sourceUgi = ReplicationUtils.getUgi(em, args.sourcePeer,
                  args.sourceCluster, args.sourceService, tgtConfig, args.sourceProxyUser);
            }

            tgtUgi = ReplicationUtils.getUgi(em, null, targetHdfs.getCluster().getName(),
                  targetHdfs.getName(), tgtConfig, args.proxyUser);
          } else if (StringUtils.isNotEmpty(args.proxyUser)) {
            tgtUgi = CdhContext.getCurrentContext().getHadoopFactory()
                .createProxyUser(args.proxyUser,
                    CdhContext.getCurrentContext().getHadoopFactory().getCurrentUser()
                );
          }

          // The target FileSystem is opened from the target client's own configuration, copied
          // into an immutable map. The copy itself receives the string maps of both configurations
          // and both UGIs.
          Map<String, String> configMap =
              HadoopConfiguration.toStringMap(hdfsClient.getConfig());

          fsTgt = CdhContext.getCurrentContext().getHadoopFactory()
              .getFileSystem(ImmutableMap.copyOf(configMap));
          return fsTgt.copy(srcPath, srcConfig.asStringMap(), destPath,
              tgtConfig.asStringMap(), sourceUgi, tgtUgi, true);
        } finally {
          // The FileSystem is closed even when copy throws, and closeQuietly swallows close errors
          // so they do not replace the copy's own exception.
          if (fsTgt != null) {
            IOUtils.closeQuietly(fsTgt);
          }
        }
      }
    };

    Boolean result = hdfsClient.runTask(fileCopier).get();
    LOG.debug("HDFS contents copied.");
    return result;
  }
}
