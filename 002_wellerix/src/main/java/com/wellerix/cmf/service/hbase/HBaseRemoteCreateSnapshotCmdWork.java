/*
 * Asks the source peer to create an HBase snapshot of a table from remote S3 storage.
 * getExportTask returns a static nested task. Its executeRemoteCommand builds an ApiHBaseSnapshot
 * from the args. It then walks the root, clusters, services and snapshots resources of the v42
 * API, checking each for null. A test can inject a ready-made client; otherwise one is created per
 * call, and the client used is closed in finally.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.v42.impl.ClustersResourceV42Impl;
import com.wellerix.api.v42.impl.RootResourceV42Impl;
import com.wellerix.api.v42.impl.ServicesResourceV42Impl;
import com.wellerix.api.v42.impl.SnapshotsResourceV42Impl;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBaseRemoteCreateSnapshotCmdWork extends RemoteCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(HBaseRemoteCreateSnapshotCmdWork.class);

  public static final I18nKey HBASE_REMOTE_CREATE_SNAPSHOT_CMD = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.service.hbase.replication.remoteCreateSnapshot.name";
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  };

  /**
   * A file key separate from the shell command work's key.
   */
  static final String HBASE_CREATE_SNAPSHOT_FILE_KEY = "HBaseCreateSnapshotCmdResultFile";

  /**
   * As with the shell command work, the remote target is the source peer named in the args.
   */
  public HBaseRemoteCreateSnapshotCmdWork(HBaseRemoteCreateSnapshotCmdArgs cmdArgs) {
    super(cmdArgs.getSourcePeerName(), null, cmdArgs, HBASE_CREATE_SNAPSHOT_FILE_KEY);
  }

  public HBaseRemoteCreateSnapshotCmdWork () {

  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HBASE_REMOTE_CREATE_SNAPSHOT_CMD);
  }

  @Override
  protected ExportTask getExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke, String successMsg,
      CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
    return new HBaseCreateSnapshotExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEnabled);
  }

  /**
   * Static, so it reads the args only from the executeRemoteCommand parameter.
   */
  public static class HBaseCreateSnapshotExportTask extends ExportTask {

    /**
     * Null unless setApiClientForTesting was called.
     */
    private ApiClient apiClient;

    protected HBaseCreateSnapshotExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke, String successMsg, CmdArgs
        args, String resultPath, Long remoteCmdId, boolean httpsEncrypted) {
      super(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEncrypted);
    }

    @VisibleForTesting
    void setApiClientForTesting(ApiClient apiClient) {
      this.apiClient = apiClient;
    }

    @Override
    public ApiCommand executeRemoteCommand(
        CmdArgs args, String urlToInvoke, String peerUrl, String peerUser,
        String peerPassword) throws IOException,
        JsonParseException, JsonMappingException {
      Preconditions.checkState(args instanceof HBaseRemoteCreateSnapshotCmdArgs, "Expected args to be an instance of HBaseRemoteCreateSnapshotCmdArgs");
      HBaseRemoteCreateSnapshotCmdArgs cmdArgs = (HBaseRemoteCreateSnapshotCmdArgs) args;

      ApiClient client = apiClient;
      // The new client is not stored in the field, so every call without an injected client builds
      // a fresh one.
      if (apiClient == null) {
        client = new ApiClient(peerUrl, peerUser, peerPassword, AppContext.getBeanByClass(SslHelper.class));
      }
      try {
        ApiHBaseSnapshot rmtArgs = new ApiHBaseSnapshot();
        // The snapshot name is taken from cloudName, not tableName. externalName is sent
        // separately in the create call below.
        rmtArgs.setSnapshotName(cmdArgs.getCloudName());
        rmtArgs.setTableName(cmdArgs.getTableName());
        rmtArgs.setStorageLocation(cmdArgs.getStorageLocation());
        rmtArgs.setStorage(ApiHBaseSnapshot.Storage.REMOTE_S3);

        RootResourceV42Impl root = client.getRootV42();
        // A failed checkState throws IllegalStateException, which is a RuntimeException. The catch
        // below logs it and wraps it.
        Preconditions.checkState(root != null, "CM API V42 not configured correctly");
        ClustersResourceV42Impl clusters = root.getClustersResource();
        Preconditions.checkState(clusters != null, "CM API V42 not configured correctly");
        ServicesResourceV42Impl services = clusters.getServicesResource(cmdArgs.getSourceClusterName());
        Preconditions.checkState(services != null, "CM API V42 not configured correctly");
        SnapshotsResourceV42Impl snapshots = services.getSnapshotsResource(cmdArgs.getSourceServiceName());
        Preconditions.checkState(snapshots != null, "CM API V42 not configured correctly");
        ApiCommand snapCommand = snapshots.createHBaseSnapshotFromRemote(cmdArgs.getExternalName(), cmdArgs.getSchedulerPoolName(), cmdArgs.getNumMappers(),
            rmtArgs);

        return snapCommand;
      } catch (RuntimeException e) {
        LOG.error(e.getMessage(), e);
        // Callers receive a new RuntimeException whose cause is the original exception.
        throw new RuntimeException(e);
      } finally {
        // Runs on every path and closes whichever client was used, including an injected one.
        client.close();
      }
    }
  }
}
