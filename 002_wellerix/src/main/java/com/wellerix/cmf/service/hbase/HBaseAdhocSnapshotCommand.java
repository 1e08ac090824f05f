/*
 * Internal BDR command that copies a table from a remote source HBase service into this one using
 * a snapshot. constructWork builds a sequence of three steps: create the snapshot on the source,
 * restore it here, then delete it. All three steps share one snapshot name and one storage
 * location. The location depends on the CDP environment: in a data center it is the configured S3
 * snapshot path, otherwise the HBase root directory plus "/.hbase-snapshot".
 * AdhocHBaseSnapshotArgs.of converts the API request into the arguments, and the command is
 * available only while a master is running or busy.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.model.ApiAdhocHBaseSnapshot;
import com.wellerix.api.model.ApiAdhocSnapshot;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A command for taking adhoc snapshot
 *
 */
public class HBaseAdhocSnapshotCommand
    extends AbstractServiceCmdWorkCommand<HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs> {

  /**
   * Used only to log a failure to read the HBase root directory before it is rethrown.
   */
  private static Logger Log =
      LoggerFactory.getLogger(HBaseAdhocSnapshotCommand.class);


  public static final String COMMAND_NAME = "HBaseAdhocSnapshotCommand";
  private final HbaseServiceHandler sh;

  public static class AdhocHBaseSnapshotArgs
      extends SvcCmdArgs {

    public String snapshotName;
    public String sourceAccount;
    public String sourceTable;
    public String sourceSchedulerPool;
    public String sourcePeerName;
    public String sourceClusterName;
    public String sourceServiceName;
    public Integer numMappers;

    /**
     * Requires both the HBase snapshot section and its source service to be present, failing with
     * IllegalArgumentException otherwise. numMappers is copied as given and may be null.
     */
    public static AdhocHBaseSnapshotArgs of(ApiAdhocSnapshot apiAdhocSnapshot) {
      Preconditions.checkArgument(apiAdhocSnapshot.getHbaseSnapshot() != null);
      ApiAdhocHBaseSnapshot apiAdhocHbaseSnapshot = apiAdhocSnapshot.getHbaseSnapshot();
      AdhocHBaseSnapshotArgs args = new AdhocHBaseSnapshotArgs();
      args.snapshotName  = apiAdhocSnapshot.getSnapshotName();
      args.sourceAccount = apiAdhocHbaseSnapshot.getSourceAccount();
      args.sourceTable = apiAdhocHbaseSnapshot.getSourceTable();
      args.sourceSchedulerPool = apiAdhocHbaseSnapshot.getSourceSchedulerPool();
      Preconditions.checkArgument(apiAdhocHbaseSnapshot.getSourceService() != null);
      args.sourcePeerName = apiAdhocHbaseSnapshot.getSourceService().getPeerName();
      args.sourceClusterName = apiAdhocHbaseSnapshot.getSourceService().getClusterName();
      args.sourceServiceName = apiAdhocHbaseSnapshot.getSourceService().getServiceName();
      args.numMappers = apiAdhocHbaseSnapshot.getSourceNumMappers();
      return args;
    }
  }

  protected HBaseAdhocSnapshotCommand(HbaseServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HBASE_ADHOC_SNAPSHOT;
  }

  @Override
  public CmdWork constructWork(DbService hbase, AdhocHBaseSnapshotArgs args) throws
      CmdNoopException {
    // The snapshot name is the only argument checked here; it names the snapshot in all three
    // steps.
    Preconditions.checkArgument(! Strings.isNullOrEmpty(args.snapshotName), "snapshotName cannot be null/empty");

    String cloudPath;
    boolean isCloud;
    // Determine if this is external cloud
    CmfEntityManager cmfEntityManager = CmfEntityManager.currentCmfEntityManager();
    // The enum value is compared by identity; any environment other than DATA_CENTER takes the
    // cloud branch.
    if (ScmHandler.getScmConfigValue(ScmParams.CDP_ENV, cmfEntityManager.getScmConfigProvider()) ==
        ScmParams.CdpEnv.DATA_CENTER) {
      isCloud = false;
      try {
        cloudPath = HbaseParams.SNAPSHOT_S3_PATH.extract(hbase);
        // An unset S3 path fails the command with IllegalStateException before any step is built.
        Preconditions.checkState(cloudPath != null, "%s must be defined", HbaseParams.SNAPSHOT_S3_PATH.getDisplayName());
      } catch (ParamParseException e) {
        // The parse failure is wrapped unchecked because constructWork declares only
        // CmdNoopException.
        throw new RuntimeException(e);
      }
    } else {
      isCloud = true;
      try {
        String rootDir = HbaseParams.HDFS_ROOTDIR.extract(hbase);
        // For example, a root directory of "/hbase" gives "/hbase/.hbase-snapshot".
        cloudPath = rootDir + "/" + ".hbase-snapshot";
      } catch (ParamParseException e) {
        Log.error("Unable to extract " + HbaseParams.HDFS_ROOTDIR.getTemplateName() + " " + e.toString());
        throw new RuntimeException(e);
      }
    }

    // The same name is used to create, restore and delete, so the later steps find the snapshot
    // made by the first.
    String cloudName = args.snapshotName;
    // Execution
    List<CmdStep> steps = Lists.newArrayList();

    HBaseRemoteCreateSnapshotCmdArgs remoteArgs = new HBaseRemoteCreateSnapshotCmdArgs();
    remoteArgs.setSourcePeerName(args.sourcePeerName);
    remoteArgs.setSourceClusterName(args.sourceClusterName);
    remoteArgs.setSourceServiceName(args.sourceServiceName);
    remoteArgs.setTableName(args.sourceTable);
    remoteArgs.setCloudName(cloudName);
    remoteArgs.setStorageLocation(cloudPath);
    remoteArgs.setExternalName(args.sourceAccount);
    remoteArgs.setSchedulerPoolName(args.sourceSchedulerPool);
    remoteArgs.setNumMappers(args.numMappers);

    // Create the snapshot on the source cluster
    steps.add(CmdStep.of(
        new HBaseRemoteCreateSnapshotCmdWork(remoteArgs)));

    HBaseRestoreSnapshotCommand.RestoreSnapshotArgs restoreArgs =
        new HBaseRestoreSnapshotCommand.RestoreSnapshotArgs();
    restoreArgs.tableName = args.sourceTable;
    restoreArgs.snapshotName = cloudName;
    restoreArgs.storageLocation = cloudPath;
    // Inverted from isCloud, so the restore is marked remote in a data center (S3 path) and local
    // in the cloud case (root directory).
    restoreArgs.remote = !isCloud;
    restoreArgs.creationTime = null;
    // The restore runs as the service command named "HBaseRestoreSnapshot" on this HBase service.
    steps.add(CmdStep.of(
        ExecSvcCmdWork.of(
            hbase, "HBaseRestoreSnapshot", restoreArgs)));

    HBaseDeleteSnapshotCommand.DeleteSnapshotArgs deleteArgs = new HBaseDeleteSnapshotCommand.DeleteSnapshotArgs();
    deleteArgs.snapshotName = cloudName;
    // Unlike the restore, the delete is marked remote in both environments.
    deleteArgs.remote = true;
    deleteArgs.creationTime = null;
    deleteArgs.storageLocation = cloudPath;
    steps.add(CmdStep.of(
        ExecSvcCmdWork.of(
            hbase, "HBaseDeleteSnapshotCommand", deleteArgs)));
    // The steps are supplied in create, restore, delete order, so the snapshot is removed only
    // after it has been restored.
    return SeqCmdWork.of(steps);
  }

  @Override
  protected String getMsgKeyInfix() {
    return "service.hbase.adhocSnapshot";
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    // check Hbase Master
    if (sh.getRunningOrBusyMaster(service) == null) {
      return MessageWithArgs.of(HBaseCreateSnapshotCommand.I18nKeys.RUNNING_MASTER, service.getDisplayName());
    }
    return null;

  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.BDR;
  }

  @Override
  protected boolean isExclusive() {
    // Not exclusive, so this command does not claim exclusive use of the service while it runs.
    return false;
  }
}
