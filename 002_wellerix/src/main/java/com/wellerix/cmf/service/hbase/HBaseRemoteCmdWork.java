/*
 * Wraps an HBase shell script, built by HBaseRemoteCmdWorkBuilder, into remote command work aimed
 * at the source peer named in the replication args. getExportTask supplies an inner task whose
 * executeRemoteCommand opens an ApiClient to the peer. The task wraps the stored payload in an
 * ApiHBaseShellCommand and posts it to the source cluster's service through the v41 API. The
 * payload lives on the outer instance and the inner task reads it from there. With the no-argument
 * constructor, setHbasePayload must therefore be called before the task runs.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseShellCommand;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a remote HBase shell command for HBase Replication
 */
public class HBaseRemoteCmdWork extends RemoteCmdWork {
  private static final Logger LOG = LoggerFactory.getLogger(HBaseRemoteCmdWork.class);

  public static final I18nKey HBASE_REMOTE_CMD = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.service.hbase.replication.remoteCmd.name";
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  };

  /**
   * Handed to the superclass constructor as this work's file key. The snapshot work passes its own
   * separate key.
   */
  static final String HBASE_SHELL_FILE_KEY = "HBaseShellCmdResultFile";

  private String hbasePayload;

  /**
   * Leaves hbasePayload null and skips the superclass setup of peer name, args and file key.
   */
  public HBaseRemoteCmdWork() {

  }

  protected HBaseRemoteCmdWork(HBaseReplicationCmdArgs cmdArgs, String hbasePayload) {
    // The target peer is the source peer named in the args. The second superclass argument is left
    // null.
    super(cmdArgs.getSourcePeerName(), null, cmdArgs, HBASE_SHELL_FILE_KEY);
    this.hbasePayload = hbasePayload;
  }

  public static HBaseRemoteCmdWorkBuilder builder(HBaseReplicationCmdArgs cmdArgs) {
    return new HBaseRemoteCmdWorkBuilder(cmdArgs);
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HBASE_REMOTE_CMD);
  }

  public String getHbasePayload() {
    return hbasePayload;
  }

  public void setHbasePayload(String hbasePayload) {
    this.hbasePayload = hbasePayload;
  }

  protected HBaseReplicationCmdArgs getCmdArgs() {
    // The cast assumes the constructor received HBaseReplicationCmdArgs. The task's checkState
    // tests its own args parameter, not this field.
    return (HBaseReplicationCmdArgs) this.args;
  }

  @Override
  protected ExportTask getExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke, String successMsg,
      CmdArgs args, String resultPath, Long remoteCmdId, boolean httpsEnabled) {
    return new HBaseShellExportTask(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEnabled);
  }

  /**
   * Non-static so that it can read the outer instance's payload and args.
   */
  private class HBaseShellExportTask extends ExportTask {

    protected HBaseShellExportTask(String peerUrl, String peerUser, String peerPassword, String urlToInvoke, String successMsg, CmdArgs args,
        String resultPath, Long remoteCmdId, boolean httpsEncrypted) {
      super(peerUrl, peerUser, peerPassword, urlToInvoke, successMsg, args, resultPath, remoteCmdId, httpsEncrypted);
    }

    @Override
    protected ApiCommand executeRemoteCommand(CmdArgs args, String urlToInvoke, String peerUrl, String peerUser, String peerPassword)
        throws IOException, JsonParseException, JsonMappingException {
      Preconditions.checkState(args instanceof HBaseReplicationCmdArgs, "Expected args to be an instance of HBaseReplicationCmdArgs");

      SslHelper sslHelper = AppContext.getBeanByClass(SslHelper.class);
      // try-with-resources closes the client on both the success path and the exception path.
      try (ApiClient client = new ApiClient(peerUrl, peerUser, peerPassword, sslHelper)) {
        ApiHBaseShellCommand apiHBaseShellCommand = createApiHBaseShellCommand();

        // Cluster and service names come from the outer work's args, not from the args parameter.
        return client.getRootV41().getClustersResource().getServicesResource(getCmdArgs().getSourceClusterName())
            .hbaseShellCommand(getCmdArgs().getSourceServiceName(), apiHBaseShellCommand);

      } catch (RuntimeException e) {
        LOG.error(e.getMessage(), e);
        // propagate always throws, so control never gets past this catch; the trailing return null
        // only satisfies Java's return rule.
        Throwables.propagate(e);
      }

      return null;
    }

    private ApiHBaseShellCommand createApiHBaseShellCommand() {
      ApiHBaseShellCommand shellCmd = new ApiHBaseShellCommand();
      shellCmd.setPayload(getHbasePayload());
      // The whole script is logged at info level, including every peer id, cluster key and table
      // name.
      LOG.info("HBase shell payload = " + getHbasePayload());

      return shellCmd;
    }
  }
}
