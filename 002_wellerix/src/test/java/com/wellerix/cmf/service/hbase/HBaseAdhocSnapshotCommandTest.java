/*
 * Checks that the HBase ad hoc snapshot command expands into a three-step sequential work: a
 * remote snapshot creation, a restore, then a delete. Each test picks a CDP environment through
 * SCM config and sets the matching HBase storage parameter. It then builds the command arguments
 * from API objects, calls constructWork, and checks each step's work type and arguments against
 * those inputs. The expected storage location comes from one helper, so all three steps are
 * checked against the same path for the chosen environment.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.model.ApiAdhocHBaseSnapshot;
import com.wellerix.api.model.ApiAdhocSnapshot;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HBaseAdhocSnapshotCommandTest extends MockBaseTest {
  /**
   * Reassigned before each test by setupCluster; the tests read the HBase service from it by the
   * name hbase1.
   */
  MockTestCluster cluster;

  @Before
  public void setupCluster() {
    // Four hosts: the first role listed for HDFS, YARN and HBase sits on host1 and the other roles
    // on host2 to host4, while ZooKeeper runs the same role type on all four hosts.
    cluster = MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH7_2_0)
        .services("HDFS", "HBASE", "YARN", "ZOOKEEPER").hostCount(4)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT)
        .roles("yarn1", "host2", MockTestCluster.NM_RT)
        .roles("yarn1", "host3", MockTestCluster.NM_RT)
        .roles("yarn1", "host4", MockTestCluster.NM_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
        .roles("zookeeper1", "host4", MockTestCluster.ZKSERVER_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("hbase1", "host2", MockTestCluster.RS_RT)
        .roles("hbase1", "host3", MockTestCluster.RS_RT)
        .roles("hbase1", "host4", MockTestCluster.RS_RT)
        .build();
  }

  /**
   * Fetches the command registered under the name HBaseAdhocSnapshotCommand from the service's
   * handler, and fails the test with an assertion rather than a ClassCastException if another
   * handler type is registered.
   */
  private HBaseAdhocSnapshotCommand getCmdHandler(DbService hbase) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(hbase);
    ServiceCommandHandler<? extends SvcCmdArgs> hdlr =
        sh.getServiceCommand("HBaseAdhocSnapshotCommand");
    Assert.assertTrue(hdlr instanceof HBaseAdhocSnapshotCommand);
    return (HBaseAdhocSnapshotCommand)hdlr;
  }

  /**
   * Mirrors the location the command should pick: the configured S3 snapshot path in a data
   * center, otherwise the HDFS root directory plus /.hbase-snapshot. For example, root
   * /user/hbase-99/root-99 gives /user/hbase-99/root-99/.hbase-snapshot. It reads the same config
   * the test just wrote, so the expectation follows whatever value was set.
   */
  private String getExpectedStorageLocation(boolean isDataCenter, DbService hbase) throws ParamParseException {
    String expected;
    if (isDataCenter) {
      expected = HbaseParams.SNAPSHOT_S3_PATH.extract(hbase);
    } else {
      expected =
          HbaseParams.HDFS_ROOTDIR.extract(hbase) + "/.hbase-snapshot";
    }
    return expected;
  }

  /**
   * Gives each source field a distinct value ending in 99, so each assertion can tell which input
   * reached which output field; AdhocHBaseSnapshotArgs.of converts them into the fields that the
   * step checks read back.
   */
  private HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs getTestArgs() {
    ApiServiceRef apiServiceRef = new ApiServiceRef();
    apiServiceRef.setPeerName("peer99");
    apiServiceRef.setClusterName("Cluster 99");
    apiServiceRef.setServiceName("HBase-99");
    apiServiceRef.setServiceType("HBASE");
    ApiAdhocHBaseSnapshot apiAdhocHBaseSnapshot = new ApiAdhocHBaseSnapshot();
    apiAdhocHBaseSnapshot.setSourceAccount("sourceAccount99");
    apiAdhocHBaseSnapshot.setSourceNumMappers(99);
    apiAdhocHBaseSnapshot.setSourceSchedulerPool("schedulerPool99");
    apiAdhocHBaseSnapshot.setSourceTable("sourceTable99");
    apiAdhocHBaseSnapshot.setSourceService(apiServiceRef);

    ApiAdhocSnapshot apiAdhocSnapshot = new ApiAdhocSnapshot();
    apiAdhocSnapshot.setSnapshotName("snap99");
    apiAdhocSnapshot.setHbaseSnapshot(apiAdhocHBaseSnapshot);

    HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args = HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs.of(apiAdhocSnapshot);
    return args;
  }

  /**
   * First step: the work must be HBaseRemoteCreateSnapshotCmdWork, and its args must carry the
   * source peer, cluster, service, table, scheduler pool and mapper count unchanged. The source
   * account is expected as the external name and the snapshot name as the cloud name.
   */
  private void assertRemoteSnapshotExportStep(CmdStep step, HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args,
          boolean isDataCenter, DbService hbase) throws ParamParseException {
    CmdWork work = step.getWork();
    Assert.assertTrue(work instanceof HBaseRemoteCreateSnapshotCmdWork);
    HBaseRemoteCreateSnapshotCmdWork remoteCreateSnapshotWork =
        (HBaseRemoteCreateSnapshotCmdWork) work;
    CmdArgs svcArgs = remoteCreateSnapshotWork.args;
    Assert.assertTrue(svcArgs instanceof HBaseRemoteCreateSnapshotCmdArgs);
    HBaseRemoteCreateSnapshotCmdArgs rmtCreateSnapshotArgs =
        (HBaseRemoteCreateSnapshotCmdArgs) svcArgs;
    Assert.assertEquals(args.sourcePeerName, rmtCreateSnapshotArgs.getSourcePeerName());
    Assert.assertEquals(args.sourceClusterName, rmtCreateSnapshotArgs.getSourceClusterName());
    Assert.assertEquals(args.sourceServiceName, rmtCreateSnapshotArgs.getSourceServiceName());
    Assert.assertEquals(args.sourceTable, rmtCreateSnapshotArgs.getTableName());
    Assert.assertEquals(args.sourceAccount, rmtCreateSnapshotArgs.getExternalName());
    Assert.assertEquals(args.sourceSchedulerPool, rmtCreateSnapshotArgs.getSchedulerPoolName());
    Assert.assertEquals(args.numMappers, rmtCreateSnapshotArgs.getNumMappers());
    Assert.assertEquals(args.snapshotName, rmtCreateSnapshotArgs.getCloudName());
    Assert.assertEquals(getExpectedStorageLocation(isDataCenter, hbase), rmtCreateSnapshotArgs.getStorageLocation());
  }

  /**
   * Second step: an HBaseRestoreSnapshot service command on the same HBase service that restores
   * the source table from the snapshot name; its remote flag equals isDataCenter and no creation
   * time is set.
   */
  private void assertRestoreSnapshotStep(CmdStep step, HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args,
          boolean isDataCenter, DbService hbase) throws ParamParseException {
    CmdWork work = step.getWork();
    Assert.assertTrue(work instanceof ExecSvcCmdWork);
    ExecSvcCmdWork execWork = (ExecSvcCmdWork)work;
    Assert.assertEquals("HBaseRestoreSnapshot", execWork.getCmdName());
    Assert.assertEquals(hbase.getId(), execWork.getServiceId());
    SvcCmdArgs svcArgs = execWork.getArgs();
    Assert.assertTrue(svcArgs instanceof HBaseRestoreSnapshotCommand.RestoreSnapshotArgs);
    HBaseRestoreSnapshotCommand.RestoreSnapshotArgs restoreSnapshotArgs =
        (HBaseRestoreSnapshotCommand.RestoreSnapshotArgs)svcArgs;
    Assert.assertEquals(args.sourceTable, restoreSnapshotArgs.tableName);
    Assert.assertEquals(args.snapshotName, restoreSnapshotArgs.snapshotName);
    Assert.assertEquals(isDataCenter, restoreSnapshotArgs.remote);
    Assert.assertNull(restoreSnapshotArgs.creationTime);
    Assert.assertEquals(getExpectedStorageLocation(isDataCenter, hbase), restoreSnapshotArgs.storageLocation);
  }

  /**
   * Third step: an HBaseDeleteSnapshotCommand on the same service for the snapshot name; unlike
   * the restore step, remote is expected to be true in both environments, with the same storage
   * location as the other steps.
   */
  private void assertDeleteSnapshotStep(CmdStep step, HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args,
          boolean isDataCenter, DbService hbase) throws ParamParseException {
    CmdWork work = step.getWork();
    Assert.assertTrue(work instanceof ExecSvcCmdWork);
    ExecSvcCmdWork execWork = (ExecSvcCmdWork)work;
    Assert.assertEquals("HBaseDeleteSnapshotCommand", execWork.getCmdName());
    Assert.assertEquals(hbase.getId(), execWork.getServiceId());
    SvcCmdArgs svcArgs = execWork.getArgs();
    Assert.assertTrue(svcArgs instanceof HBaseDeleteSnapshotCommand.DeleteSnapshotArgs);
    HBaseDeleteSnapshotCommand.DeleteSnapshotArgs deleteSnapshotArgs =
        (HBaseDeleteSnapshotCommand.DeleteSnapshotArgs)svcArgs;
    Assert.assertEquals(args.snapshotName, deleteSnapshotArgs.snapshotName);
    Assert.assertTrue(deleteSnapshotArgs.remote);
    Assert.assertNull(deleteSnapshotArgs.creationTime);
    Assert.assertEquals(getExpectedStorageLocation(isDataCenter, hbase), deleteSnapshotArgs.storageLocation);
  }

  @Test
  public void testDataCenter() throws ParamParseException {
    // The DATA_CENTER environment selects the S3 path, which is set here so the expected location
    // is a known value.
    createScmConfig(ScmParams.CDP_ENV, ScmParams.CdpEnv.DATA_CENTER);
    DbService hbase = cluster.getService("hbase1");
    createConfig(hbase, HbaseParams.SNAPSHOT_S3_PATH, "s3a://cloud-bucket99");
    HBaseAdhocSnapshotCommand hdlr = getCmdHandler(hbase);
    HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args = getTestArgs();
    CmdWork work = hdlr.constructWork(hbase, args);
    Assert.assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork)work;
    // Exactly three steps, in the order create, restore, delete, with isDataCenter true for every
    // check.
    Assert.assertEquals(3, seqCmdWork.getSteps().size());
    assertRemoteSnapshotExportStep(seqCmdWork.getSteps().get(0), args, true, hbase);
    assertRestoreSnapshotStep(seqCmdWork.getSteps().get(1), args, true, hbase);
    assertDeleteSnapshotStep(seqCmdWork.getSteps().get(2), args, true, hbase);
  }

  @Test
  public void testDataHub() throws ParamParseException {
    // The PUBLIC_CLOUD environment selects the HDFS root directory branch, so every step expects
    // /user/hbase-99/root-99/.hbase-snapshot.
    createScmConfig(ScmParams.CDP_ENV, ScmParams.CdpEnv.PUBLIC_CLOUD);
    DbService hbase = cluster.getService("hbase1");
    // Test non-default path to make sure it's getting picked up from the right place.
    createConfig(hbase, HbaseParams.HDFS_ROOTDIR, "/user/hbase-99/root-99");
    HBaseAdhocSnapshotCommand hdlr = getCmdHandler(hbase);
    HBaseAdhocSnapshotCommand.AdhocHBaseSnapshotArgs args = getTestArgs();
    CmdWork work = hdlr.constructWork(hbase, args);
    Assert.assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork)work;
    Assert.assertEquals(3, seqCmdWork.getSteps().size());
    assertRemoteSnapshotExportStep(seqCmdWork.getSteps().get(0), args, false, hbase);
    assertRestoreSnapshotStep(seqCmdWork.getSteps().get(1), args, false, hbase);
    assertDeleteSnapshotStep(seqCmdWork.getSteps().get(2), args, false, hbase);
  }
}
