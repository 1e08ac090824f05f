package com.wellerix.cmf.service.hive;

import com.wellerix.api.ApiFeature;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveRemoteExportWork extends
    RemoteCmdWork implements HiveCmdWork, WorkOutput {

  private static final Logger LOG =
      LoggerFactory.getLogger(HiveRemoteExportWork.class);

  public static final I18nKey HIVE_REMOTE_EXPORT = new I18nKey() {
    @Override
    public String getKey() {
      return "message.command.service.hive.replication.remote_export";
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  };

  /**
   * Path on the peer CM that runs the Hive export.
   */
  static final String PEER_EXPORT_URL_TO_INVOKE = "/cmf/services/replication/hiveExport";

  /**
   * Id of the Hive instance to use for exporting
   */
  private Long serviceId;
  /**
   * Whether the HDFS arguments are kept when clearing extra args
   */
  private boolean preserveHdfsArgs = false;

  public HiveRemoteExportWork(DbService service,
      HiveReplicationCmdArgs args) {
    this(service, args, false);
  }

  public HiveRemoteExportWork(DbService service,
      HiveReplicationCmdArgs args, boolean preserveHdfsArgs) {
    // The fourth argument names the result key for the export.
    super(args.sourcePeer, PEER_EXPORT_URL_TO_INVOKE,
        args, "export-final-result");
    this.serviceId = service.getId();
    this.preserveHdfsArgs = preserveHdfsArgs;
  }

  protected HiveRemoteExportWork() {

  }

  @Override
  protected CmdArgs populateCmdArgs(CmdWorkCtx ctx, CmdArgs cmdArgs) {

    // Only HiveReplicationCmdArgs carry the HDFS and peer fields used below.
    Preconditions.checkState(cmdArgs instanceof HiveReplicationCmdArgs,
        "Unexpected cmdArgs, was expecting HiveReplicationCmdArgs");

    HiveReplicationCmdArgs args = (HiveReplicationCmdArgs) cmdArgs ;
    // Works on a clone, so the stored args are never changed by the pruning below.
    args = clearExtraArgs(ctx.getCmfEM(), args);

    // Find our own Hive instance
    DbService hive = ctx.getCmfEM().findService(serviceId);
    // The service id was captured at construction; if that service is gone the step fails with
    // IllegalStateException.
    Preconditions.checkState(hive != null, "Hive service not found.");

    // Fetch the client config for the target Hive's HDFS
    if (args.skipExportToTarget == null || args.skipExportToTarget == false) {
      // The target client config is built only when skipExportToTarget is null or false.
      createTargetClientConfig(ctx, hive, args);
    }

    return args;
  }

  /**
   * @return the CM API version for a peer.
   */
  @VisibleForTesting
  int getSourceCmApiVersion(CmfEntityManager em, String peer) {
    return ReplicationUtils.getCmApiVersion(em, peer);
  }

  @VisibleForTesting
  String getSourceCmVersion(CmfEntityManager em, String peer) {
    return ReplicationUtils.getCmVersion(em, peer);
  }

  @VisibleForTesting
  HiveReplicationCmdArgs clearExtraArgs(CmfEntityManager em,
      HiveReplicationCmdArgs args){
    // Clone first so that nulling fields does not alter the caller's args.
    args = HiveReplicationCmdArgs.cloneCmdArgs(args);

    // Clear the args that aren't supported by the source CM version
    int srcApiVersion = getSourceCmApiVersion(em, args.sourcePeer);
    String srcCmVersion = getSourceCmVersion(em, args.sourcePeer);
    // Pruning is keyed to the source CM API version, since the args are sent to the source for
    // execution.
    clearUnsupportedArgs(args, srcApiVersion);
    // By default hdfsArguments are pruned or dropped; with preserveHdfsArgs they are kept and only
    // cut down to what the source version supports.
    if (!preserveHdfsArgs) {
      clearHdfsExtraArgs(args, srcApiVersion, srcCmVersion);
    } else {
      // TODO: can we assume the Hive & HDFS versions are the same?
      ReplicationUtils.clearUnsupportedBdrArgs(
          args.hdfsArguments, srcApiVersion, srcCmVersion);
    }
    // Runs last on the top-level args, after the HDFS sub-args are handled.
    ReplicationUtils.clearUnsupportedBdrArgs(args, srcApiVersion,
        srcCmVersion);
    return args;
  }

  private static void clearUnsupportedArgs(SvcCmdArgs args, int srcApiVersion){
    clearTargetRoleIdsIfNotSupported(args, srcApiVersion);
    clearScheduleIdIfNotSupported(args, srcApiVersion);
    clearScheduleNameIfNotSupported(args, srcApiVersion);
    clearScheduleTimeIfNotSupported(args, srcApiVersion);
    clearSkipUrlPermissionsIfNotSupported(args, srcApiVersion);
    clearSentryMigrationIfNotSupported(args, srcApiVersion);
  }

  /**
   * Sentry URL permission is not supported by source CM.
   */
  private static void clearSkipUrlPermissionsIfNotSupported(SvcCmdArgs args, int srcApiVersion) {
    // Applies only to the cloud args subtype; other args have no such field.
    if (srcApiVersion < ApiFeature.SENTRY_URL_PERMISSIONS.getMinVersion()
        && args instanceof HiveCloudReplicationCmdArgs) {
      ((HiveCloudReplicationCmdArgs)args).skipUrlPermissions = null;
    }
  }

  private static void clearSentryMigrationIfNotSupported(SvcCmdArgs args, int srcApiVersion) {
    // All three migration fields are cleared together when the source predates Sentry migration
    // support.
    if (srcApiVersion < ApiFeature.SENTRY_MIGRATION.getMinVersion()
            && args instanceof HiveCloudReplicationCmdArgs) {
      ((HiveCloudReplicationCmdArgs)args).sentryMigration = null;
      ((HiveCloudReplicationCmdArgs)args).sentryExportFile = null;
      ((HiveCloudReplicationCmdArgs)args).cloudMigration = null;
    }
  }

  private static void clearHdfsExtraArgs(HiveReplicationCmdArgs args, int srcApiVersion,
                                         String srcCmVersion){
    // Below the CDH5_SUPPORT version, hdfsArguments are kept only when replicateData is not false.
    // From that version on they are always dropped.
    if (srcApiVersion < ApiFeature.CDH5_SUPPORT.getMinVersion()) {
      // This is for a CDH3 source cluster
      if (args.replicateData == false) {
        args.hdfsArguments = null;
      }
    } else {
      // Newer source clusters don't use the hdfsArguments
      args.hdfsArguments = null;
    }

    // Kept HDFS args are pruned by the same version rules as the top-level args.
    if(args.hdfsArguments != null){
      ReplicationUtils.clearUnsupportedBdrArgs(
          args.hdfsArguments, srcApiVersion, srcCmVersion);
      clearUnsupportedArgs(args.hdfsArguments, srcApiVersion);
    }
  }

  private static void clearScheduleIdIfNotSupported(CmdArgs svcCmdArgs, int srcApiVersion){
    if (srcApiVersion < ApiFeature.CDH5_SUPPORT.getMinVersion()) {
      // This is for a CDH3 source cluster
      svcCmdArgs.setScheduleId(null);
    }
  }

  private static void clearScheduleTimeIfNotSupported(CmdArgs svcCmdArgs, int srcApiVersion) {
    if (srcApiVersion < ApiFeature.CDH5_SUPPORT.getMinVersion()) {
      // This is for a CDH3 source cluster
      svcCmdArgs.setScheduledTime(null);
    }
  }

  private static void clearTargetRoleIdsIfNotSupported(
      SvcCmdArgs hdfsArguments, int srcApiVersion) {
    // If we don't support the support bundle being restricted to a role, unset
    // the value from the remote end that we will be sending the support
    // bundles to.
    if ( srcApiVersion < ApiFeature.SUPPORT_BUNDLE_ROLE_RESTRICTION.getMinVersion() ){
      // Null means no role restriction on the source side.
      hdfsArguments.targetRoleIds = null;
    }
  }

  private static void clearScheduleNameIfNotSupported(CmdArgs svcCmdArgs, int srcApiVersion) {
    if (srcApiVersion < ApiFeature.REPLICATION_NAME.getMinVersion()) {
      svcCmdArgs.setScheduleName(null);
    }
  }

  private void createTargetClientConfig(CmdWorkCtx ctx, DbService hive,
      HiveReplicationCmdArgs args){
    // Find HDFS instance
    DbService hdfs = ReplicationUtils.findHdfsService(ctx.getCmfEM(), hive);
    // hdfs is assumed non-null; it is dereferenced below with no check.
    CmfEntityManager em = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();

    Release srcVersion = getSourceCDHVersion(em, sdp, args);
    Release tgtVersion = hdfs.getServiceVersion();
    byte[] clientConfig = null;
    // A WebHDFS client config is built when the major versions differ,
    // unless the target is Isilon
    if (srcVersion.sameMajor(tgtVersion) ||
        hdfs.getServiceType().equals("ISILON")){
      clientConfig = CommandUtils.buildClientConfigBytes(sdp, em, hdfs);
    } else {
      clientConfig =
          ReplicationUtils.createWebHdfsClientConfig(em, sdp, hdfs, srcVersion);
    }

    ServiceHandler sh = ctx.getServiceDataProvider()
        .getServiceHandlerRegistry().get(hdfs);

    // Credential failures are only logged, except an IOException while merging, which is wrapped
    // and then caught by the outer handler. In every failure case the config is sent without the
    // TGT.
    if (sh.requiresCredentials(ctx.getCmfEM(), hdfs)) {
      try {
        KerberosCredentials credentials = ScmDAOFactory.getSingleton()
            .newServiceManager().getKerberosCredentials(hdfs.getCluster().getName(), hdfs.getName());
        if (credentials != null) {
          // We need to pass the credentials in as a Zip field in the same
          // clientConfig object that gets passed to the target cluster. That
          // will allow the remote side to fetch credentials as if they came
          // from their local cluster.
          byte[] targetTgt = ZipUtil.toZipFromBytes("hdfs.tgt", credentials.getTgt());
          try {
            // Merges the TGT entry, "hdfs.tgt", into the client config zip.
            clientConfig =
                ZipUtil.mergeZip(Arrays.asList(new ZipInputStream(new ByteArrayInputStream(clientConfig)),
                    new ZipInputStream(new ByteArrayInputStream(targetTgt))));
          } catch (IOException ioe) {
            throw new RuntimeException(ioe);
          }
        } else {
          // TODO: make this an exception?
          LOG.warn("Cluster is secure but kerberos credentials were not identified/configured for service {}; continuing", hdfs);
        }
      } catch (Exception e) {
        LOG.warn("Cluster is secure; failed to generate required " +
            "kerberos credentials for service " + hdfs + " : ", e);
      }
    }

    // Rebase the client config zip file contents under target-conf/
    args.targetClientConfig =
        ZipUtil.rebaseZip(clientConfig, "target-conf");
  }

  @VisibleForTesting
  Release getSourceCDHVersion(CmfEntityManager em, ServiceDataProvider sdp,
      HiveReplicationCmdArgs args) {
    return ReplicationUtils.getServiceCDHVersion(em, sdp, args.sourceCluster,
        args.sourceService, args.sourcePeer,
        AppContext.getBeanByClass(SslHelper.class));
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(HiveRemoteExportWork.HIVE_REMOTE_EXPORT);
  }

  @Override
  public String getSuccessMsgKey() {
    return HiveReplicationCommand.I18nKeys.REMOTE_EXPORT_SUCCESS.getKey();
  }

  @Override
  public HiveCmdWork.Type getHiveWorkType() {
    return HiveCmdWork.Type.EXPORT;
  }
}
