/*
 * Runs the copy-listing step of an HDFS replication on the source peer. The RemoteCmdWork base
 * class drives the flow, calling populateCmdArgs and getExportTask. populateCmdArgs adjusts the
 * DistCpCommandArgs using the summary left by the pre-copylisting step, then strips arguments the
 * peer's CM version does not support. CopyListingExportTask then sends the adjusted arguments to
 * the peer's replication API.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs.FileAttribute;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsRemoteCmdWork extends RemoteCmdWork {
  private static Logger LOG = LoggerFactory.getLogger(HdfsRemoteCmdWork.class);

  /**
   * Keys read from the pre-copylisting summary map.
   */
  @VisibleForTesting
  static final String CHANGES_TO_TARGET = "changesToTarget";

  @VisibleForTesting
  static final String PRESERVE_ACL = "preserveAcl";

  @VisibleForTesting
  static final String PRESERVE_XATTR = "preserveXattr";

  /**
   * Message key for this step's description; it takes no arguments.
   */
  public static final I18nKey HDFS_REMOTE_CMD = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.service.hdfs.replication.remoteCmd.name";
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  };

  static final String COPYLISTING_FILE_KEY = "CopyListingFile";

  /**
   * Constructor.
   * @param args arguments to the distcp command.
   */
  public HdfsRemoteCmdWork(DistCpCommandArgs args) {
    // Targets args.sourcePeer and passes COPYLISTING_FILE_KEY to the base class.
    super(args.sourcePeer, null, args, COPYLISTING_FILE_KEY);
  }

  protected HdfsRemoteCmdWork() {
  }

  @Override
  @VisibleForTesting
  protected CmdArgs populateCmdArgs(CmdWorkCtx ctx, CmdArgs cmdArgs) {
    Preconditions.checkState(cmdArgs instanceof DistCpCommandArgs,
        "Unexpected cmdArgs, was expecting DistCpCommandArgs");
    DistCpCommandArgs args = (DistCpCommandArgs) cmdArgs;
    // The Boolean unboxing below throws NullPointerException if any of the three summary keys is
    // missing.
    Map summary = getSummaryFromBag(ctx);

    // The remote command runs as the source proxy user.
    args.proxyUser = args.sourceProxyUser;

    // When the summary reports changes to the target, snapshot diff is disabled for this run.
    boolean changesToTarget = (Boolean) summary.get(CHANGES_TO_TARGET);
    if (changesToTarget) {
      args.ignoreSnapshotDiff = true;
    }

    // Drop ACL/XATTR preservation when the pre-copylisting summary disallows it.
    boolean preserveAcl = (Boolean) summary.get(PRESERVE_ACL);
    boolean preserveXattr = (Boolean) summary.get(PRESERVE_XATTR);
    // Skipped when both are allowed. Otherwise each disallowed symbol found in preserve has one
    // character deleted at its first occurrence.
    if (args.preserve != null && !(preserveAcl && preserveXattr)) {
      StringBuilder sb = new StringBuilder(args.preserve);
      if (!preserveAcl && sb.indexOf(FileAttribute.ACL.symbol()) != -1) {
        sb.deleteCharAt(sb.indexOf(FileAttribute.ACL.symbol()));
      }
      if (!preserveXattr && sb.indexOf(FileAttribute.XATTR.symbol()) != -1) {
        sb.deleteCharAt(sb.indexOf(FileAttribute.XATTR.symbol()));
      }
      args.preserve = sb.toString();
    }

    // remove un-supported arguments for a source cluster.
    clearExtraArgs(ctx, args);
    return args;
  }

  /**
   * Return the CM API version of the given source peer.
   */
  @VisibleForTesting
  int getSourceCmApiVersion(CmfEntityManager em, String peer) {
    return ReplicationUtils.getCmApiVersion(em, peer);
  }

  /**
   * Return the CM version of the given source peer.
   */
  @VisibleForTesting
  String getSourceCmVersion(CmfEntityManager em, String peer) {
    return ReplicationUtils.getCmVersion(em, peer);
  }

  /**
   * Both versions come from overridable methods, so tests can supply fixed values.
   */
  private void clearExtraArgs(CmdWorkCtx ctx, DistCpCommandArgs args) {
    int apiVersion = getSourceCmApiVersion(ctx.getCmfEM(), args.sourcePeer);
    String sourceCmVersion = getSourceCmVersion(ctx.getCmfEM(), args.sourcePeer);
    ReplicationUtils.clearUnsupportedBdrArgs(args, apiVersion, sourceCmVersion);
  }

  @VisibleForTesting
  Map getSummaryFromBag(CmdWorkCtx ctx) {
    // Reads the summary the PreCopyListing step stored in the context bag.
    return ReplicationUtils.getSummaryFromBag(ctx, "PreCopyListing", "pre-copylisting result file");
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HDFS_REMOTE_CMD);
  }

  @Override
  protected ExportTask getExportTask(String peerUrl, String peerUser, String peerPassword,
      String urlToInvoke, String successMsg, CmdArgs args, String resultPath, Long remoteCmdId,
      boolean httpsEnabled) {
    return new CopyListingExportTask(peerUrl, peerUser, peerPassword, urlToInvoke,
        successMsg, args, resultPath, remoteCmdId, httpsEnabled);
  }

  public static class CopyListingExportTask extends ExportTask {
    protected CopyListingExportTask(String peerUrl,
        String peerUser, String peerPassword, String urlToInvoke, String successMsg,
        CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
      super(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEnabled);
    }

    /**
     * Calls the peer's v18 API with version-safe serialized arguments on the source cluster's
     * replications resource.
     */
    @Override
    protected ApiCommand executeRemoteCommand(CmdArgs args, String urlToInvoke,
        String peerUrl, String peerUser, String peerPassword) throws
        IOException, JsonParseException, JsonMappingException {
      Preconditions.checkState(args instanceof DistCpCommandArgs,
          "Expected args to be an instance of DistCpCommandArgs");
      DistCpCommandArgs distcpArgs = (DistCpCommandArgs) args;
      ApiClient client = new ApiClient(peerUrl, peerUser, peerPassword,
          AppContext.getBeanByClass(SslHelper.class));
      try {
        return client.getRootV18()
            .getClustersResource()
            .getServicesResource(distcpArgs.sourceCluster)
            .getReplicationsResource(distcpArgs.sourceService)
            .runCopyListing(serializeCmdArgsVersionSafe(distcpArgs));
      } catch (RuntimeException e) {
        LOG.error(e.getMessage(), e);
        // Throwables.propagate always rethrows a RuntimeException, so the null return is never
        // reached.
        Throwables.propagate(e);
        return null;
      } finally {
        // The client is closed on both success and failure.
        client.close();
      }
    }
  }
}
