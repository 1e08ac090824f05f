package com.wellerix.cmf.service.hdfs;

import com.wellerix.api.ApiClient;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.security.UserGroupInformation;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.GenericServiceCdhClient;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AppContext;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal command that copies a file from the HDFS used by the target service (HBase) to the
 * HDFS of a cluster managed by a replication peer. HBase replication setup uses it to hand the
 * credentials keystore to the source peer; the copyHdfsFile API runs it directly.
 * <p/>
 * Arguments, in order: source path, destination path, peer name, destination cluster name and
 * destination service name. The destination service is an HDFS service, or a service of the
 * destination cluster whose HDFS receives the file.
 */
public class RemoteHdfsCopyCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteHdfsCopyCommand.class);

  public static final String COMMAND_NAME = "remote hdfs copy command";
  private static final String MSG_KEY_INFIX = "service.hdfs.remoteCopy";
  /** Longest error text put into a step's result; the full error goes to the server log. */
  private static final int MAX_MESSAGE_LENGTH = 200;

  enum I18nKeys implements I18nKey {
    DESCRIPTION("desc", 3),
    SUCCESS("copied", 0),
    COPY_FAILED("copyFailed", 0),
    FAILED("failed", 1),
    NO_REMOTE_HDFS("noRemoteHdfs", 2);

    private final String suffix;
    private final int argc;

    I18nKeys(String suffix, int argc) {
      this.suffix = suffix;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return "message.command." + MSG_KEY_INFIX + "." + suffix;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  /**
   * The handler is not used; it is taken so that the command is built like the other commands of
   * the service.
   */
  public RemoteHdfsCopyCommand(ServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_REMOTE_COPY_COMMAND;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  /**
   * Runs as a step of other commands (replication setup) while they are active on the service.
   */
  @Override
  protected boolean isExclusive() {
    return false;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    return null;
  }

  @Override
  protected List<String> getSuccessMsgArgs(DbService service, SvcCmdArgs args) {
    return ImmutableList.of(args.getArgs().get(0), args.getArgs().get(1), args.getArgs().get(2));
  }

  @Override
  protected List<String> getFailureMsgArgs(DbService service, SvcCmdArgs args) {
    return getSuccessMsgArgs(service, args);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args) throws CmdNoopException {
    List<String> argList = args.getArgs();
    Preconditions.checkArgument(argList != null && argList.size() == 5,
        "Expected source path, destination path, peer, cluster and service");
    for (String arg : argList) {
      Preconditions.checkNotNull(arg, "Arguments of %s cannot be null", COMMAND_NAME);
    }
    DfsConnector dfs = DependencyUtils.getDfsConnectorForService(service,
        sdp.getServiceHandlerRegistry(), CmfEntityManager.currentCmfEntityManager());
    Preconditions.checkState(dfs != null, "No HDFS found for service %s", service.getName());
    return CopyToPeerCmdWork.of(dfs.getService(), argList.get(0), argList.get(1), argList.get(2),
        argList.get(3), argList.get(4));
  }

  /**
   * Copies one path of a local HDFS service to an HDFS service of a replication peer, keeping the
   * source. Runs on the local HDFS client's class loader.
   */
  static class CopyToPeerCmdWork extends AbstractCmdWork {
    private Long hdfsId;
    private String sourcePath;
    private String destinationPath;
    private String peerName;
    private String clusterName;
    private String serviceName;

    private CopyToPeerCmdWork() {
    }

    private CopyToPeerCmdWork(@JsonProperty("hdfsId") Long hdfsId,
        @JsonProperty("sourcePath") String sourcePath,
        @JsonProperty("destinationPath") String destinationPath,
        @JsonProperty("peerName") String peerName,
        @JsonProperty("clusterName") String clusterName,
        @JsonProperty("serviceName") String serviceName) {
      this.hdfsId = hdfsId;
      this.sourcePath = sourcePath;
      this.destinationPath = destinationPath;
      this.peerName = peerName;
      this.clusterName = clusterName;
      this.serviceName = serviceName;
    }

    static CopyToPeerCmdWork of(DbService hdfs, String sourcePath, String destinationPath,
        String peerName, String clusterName, String serviceName) {
      return new CopyToPeerCmdWork(Preconditions.checkNotNull(hdfs.getId()), sourcePath,
          destinationPath, peerName, clusterName, serviceName);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      final CmfEntityManager em = ctx.getCmfEM();
      final ServiceDataProvider sdp = ctx.getServiceDataProvider();
      final DbService hdfs = em.findService(hdfsId);
      Preconditions.checkState(hdfs != null, "HDFS service not found.");
      try {
        final String remoteHdfs = findRemoteHdfs(em);
        if (remoteHdfs == null) {
          return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.NO_REMOTE_HDFS.getKey(),
              clusterName, peerName);
        }
        final HadoopConfiguration srcConfig = ReplicationUtils.getClientConfig(sdp, hdfs);
        final HadoopConfiguration dstConfig =
            ReplicationUtils.getClientConfig(em, peerName, clusterName, remoteHdfs);
        // Each side logs in as its own user, so cached file systems must not be shared.
        srcConfig.setProperty("fs.hdfs.impl.disable.cache", true);
        dstConfig.setProperty("fs.hdfs.impl.disable.cache", true);
        final boolean secure =
            sdp.getServiceHandlerRegistry().get(hdfs).requiresCredentials(em, hdfs);
        final GenericServiceCdhClient client = DistCpLogFetcher.createHdfsClient(sdp, hdfs);

        Boolean copied = client.runTask(new Callable<Boolean>() {
          @Override
          public Boolean call() throws Exception {
            UserGroupInformation srcUgi = null;
            UserGroupInformation dstUgi = null;
            if (secure) {
              srcUgi = ReplicationUtils.getUgi(em, null, hdfs.getCluster().getName(),
                  hdfs.getName(), srcConfig, null);
              dstUgi = ReplicationUtils.getUgi(em, peerName, clusterName, remoteHdfs,
                  dstConfig, null);
            }
            FileSystem fs = null;
            try {
              fs = CdhContext.getCurrentContext().getHadoopFactory().getFileSystem(
                  ImmutableMap.copyOf(HadoopConfiguration.toStringMap(client.getConfig())));
              return fs.copy(sourcePath, srcConfig.asStringMap(), destinationPath,
                  dstConfig.asStringMap(), srcUgi, dstUgi, false);
            } finally {
              IOUtils.closeQuietly(fs);
            }
          }
        }).get();
        if (copied == null || !copied) {
          return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.COPY_FAILED.getKey());
        }
      } catch (Exception e) {
        LOG.error("Copying " + sourcePath + " to peer " + peerName + " failed: ", e);
        return WorkOutputs.failure(ctx.getCommandId(), I18nKeys.FAILED.getKey(),
            StringUtils.abbreviate(String.valueOf(e.getMessage()), MAX_MESSAGE_LENGTH));
      }
      return WorkOutputs.success(I18nKeys.SUCCESS.getKey());
    }

    /**
     * The named service when the peer reports it as HDFS, else the HDFS of its cluster.
     */
    private String findRemoteHdfs(CmfEntityManager em) {
      ApiClient client = ReplicationUtils.createApiClientForPeer(em, peerName,
          AppContext.getBeanByClass(SslHelper.class), false);
      try {
        String type = client.getRootV1().getClustersResource()
            .getServicesResource(clusterName).readService(serviceName).getType();
        if ("HDFS".equals(type)) {
          return serviceName;
        }
        return ReplicationUtils.findRemoteHdfsService(client, clusterName);
      } finally {
        client.close();
      }
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(I18nKeys.DESCRIPTION, sourcePath, destinationPath, peerName);
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Nothing to do
    }

    /** The copy keeps its source, so running it again repeats it unchanged. */
    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return this;
    }
  }
}
