/*
 * Tests the v6 snapshots REST resource, plus its v7 and v8 roots, against two clusters that
 * before() builds from CLI-style commands. Each cluster has an HDFS, a ZooKeeper and an HBase
 * service, and only hbase2 gets an S3 snapshot path. Endpoints that issue commands are checked
 * with validateCmd against hand-built argument objects. Listing endpoints run against mocked HBase
 * and HDFS client factories, reached through a mocked CdhContext that each test unmocks in a
 * finally block. Policy tests create policies through the proxy, then read the stored schedules or
 * add command rows in transactions to check history and last-command lookups.
 */
package com.wellerix.api.v6.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiFeature;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.snapshots.SnapshotPolicyHandler;
import com.wellerix.api.internal.ApiHdfsRestoreSnapshotArgs;
import com.wellerix.api.internal.ApiHdfsSnapshottableDirectoryStatus;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHBaseSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHBaseSnapshotResult;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiHdfsSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHdfsSnapshotResult;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotCommandList;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.api.model.ApiSnapshotPolicyList;
import com.wellerix.api.v6.SnapshotsResource;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.DistributedFileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.cdhclient.common.hdfs.SnapshottableDirectoryStatus;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HBaseCloneSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseCreateSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseDeleteSnapshotCommand;
import com.wellerix.cmf.service.hbase.HBaseRestoreSnapshotCommand;
import com.wellerix.cmf.service.hdfs.HdfsRestoreSnapshotCommand;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.components.RequestRecastService;
import com.wellerix.server.cmf.components.RequestRecastTable;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Each test starts from the topology that before() builds and ends with cleanDatabase and removal
 * of tempDir, so persisted policies, schedules and commands do not carry over between tests.
 */
public class SnapshotsResourceTest extends ApiBaseTest {
  /**
   * Scratch directory, made fresh for each test; createPolicyCommand writes result JSON files into
   * it and after() deletes it with its contents.
   */
  private File tempDir;

  /**
   * Runs once for the class, before any per-test setup, because the DAO factory singleton has to
   * be set up before the first policy is created through the resource.
   */
  @BeforeClass
  public static void initScheduleManager() {
    // A real schedule manager over the provider's operations manager and entity manager factory,
    // so creating a policy produces real command schedule rows that verifyScheduleForPolicy can
    // read back.
    ScheduleManager schManager = new ScheduleManagerImpl(sdp.getOperationsManager(),
        sdp.getEntityManagerFactory(), new CmfSchedulerImpl());
    // A spy keeps every other method of sdp real and overrides only getScheduleManager.
    ServiceDataProvider spy = Mockito.spy(sdp);
    Mockito.when(spy.getScheduleManager()).thenReturn(schManager);
    // From here on the DAO layer takes its schedule manager from the spy, so policy create, update
    // and delete calls go through schManager.
    ScmDAOFactory.getSingleton().initialize(spy);
  }

  /**
   * Runs before every test, after the class-level initialization, so the singleton DAO factory
   * already points at the spied provider.
   */
  @Before
  public void before() {
    // interpretCli runs the commands in list order, so each service is created before its roles
    // and configs, and the hdfs and zookeeper services exist before hbase1 and hbase2 are pointed
    // at them. cluster1 holds hdfs1, zookeeper1 and hbase1; cluster2 holds hdfs2, zookeeper2 and
    // hbase2. Every remote-storage case below targets hbase2, which is the only service given
    // hbase_snapshot_s3_path.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default", "createhost bat bat 1.1.1.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zookeeper1 ZOOKEEPER cluster1",
        "createrole zs1 zookeeper1 foo SERVER",
        "createservice hbase1 HBASE cluster1",
        "createrole m1 hbase1 foo MASTER",
        "createrole rs1 hbase1 foo REGIONSERVER",
        "createrole rs2 hbase1 foo REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zookeeper1 hbase1",

        "createcluster cluster2 6",
        "createservice hdfs2 HDFS cluster2",
        "createrole nn2 hdfs2 bat NAMENODE",
        "createrole sbn2 hdfs2 bat NAMENODE",
        "createrole dn2 hdfs2 bat DATANODE",
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createservice zookeeper2 ZOOKEEPER cluster2",
        "createrole zs2 zookeeper2 foo2 SERVER",
        "createservice hbase2 HBASE cluster2",
        "createrole m2 hbase2 foo2 MASTER",
        "createrole rs2_1 hbase2 foo2 REGIONSERVER",
        "createrole rs2_2 hbase2 foo2 REGIONSERVER",
        "createconfig hdfs_service hdfs2 hbase2",
        "createconfig zookeeper_service zookeeper2 hbase2",
        "createconfig hbase_snapshot_s3_path test hbase2"
    ));
    // Created after the topology, so a failure in interpretCli leaves no directory behind for
    // after() to remove.
    tempDir = Files.createTempDir();
  }

  @After
  public void after() throws IOException {
    // The database is cleared first and the result files second; the command rows that point at
    // those files are gone before the files are removed.
    cleanDatabase();
    FileUtils.deleteDirectory(tempDir);
  }

  /**
   * Walks root, v6 root, clusters resource, services of clusterName, snapshots of serviceName; it
   * does no checking of its own, so a wrong cluster or service pair only fails when the resource
   * is called.
   */
  private SnapshotsResourceImpl getProxy(String clusterName, String serviceName) {
    return getRootProxy().getRootV6()
        .getClustersResource()
        .getServicesResource(clusterName)
        .getSnapshotsResource(serviceName);
  }

  /**
   * Proxy for a service in cluster1 (hdfs1, zookeeper1, hbase1).
   */
  private SnapshotsResourceImpl getCDH4Proxy(String serviceName) {
    return getProxy("cluster1", serviceName);
  }

  /**
   * Proxy for a service in cluster2 (hdfs2, zookeeper2, hbase2).
   */
  private SnapshotsResourceImpl getCDH5Proxy(String serviceName) {
    return getProxy("cluster2", serviceName);
  }

  @Test
  public void testCreateHBaseSnapshot() {
    // One snapshot object is reused for all three calls and changed between them, first to
    // REMOTE_S3 and then to a custom location.
    ApiHBaseSnapshot snapshot = new ApiHBaseSnapshot(
        "s1", "t1", null, ApiHBaseSnapshot.Storage.LOCAL);
    // CDH4 service.
    ApiCommand apiCmd = getCDH4Proxy("hbase1").createHBaseSnapshot(snapshot);
    // The expected arguments add up across the cases: the first holds only name and table, the
    // second adds remote=true, and the third also adds storageLocation "/foo/bar". Clearing a
    // field between cases would break the later expectations.
    HBaseCreateSnapshotCommand.CreateSnapshotArgs expArgs =
        new HBaseCreateSnapshotCommand.CreateSnapshotArgs();
    expArgs.snapshotName = "s1";
    expArgs.tableName = "t1";
    validateCmd(apiCmd, "HBaseCreateSnapshotCommand", expArgs);

    // CDH5 service, remote storage
    snapshot.setStorage(ApiHBaseSnapshot.Storage.REMOTE_S3);
    // Remote storage is only tried on hbase2, the service that has an S3 snapshot path configured.
    apiCmd = getCDH5Proxy("hbase2").createHBaseSnapshot(snapshot);
    expArgs.remote = true;
    validateCmd(apiCmd, "HBaseCreateSnapshotCommand", expArgs);

    // CDH5 service, remote storage wit a custom location
    snapshot.setStorageLocation("/foo/bar");
    apiCmd = getCDH5Proxy("hbase2").createHBaseSnapshot(snapshot);
    expArgs.storageLocation = "/foo/bar";
    validateCmd(apiCmd, "HBaseCreateSnapshotCommand", expArgs);
  }

  @Test
  public void testDeleteHBaseSnapshot() {
    // CDH4 service.
    HBaseDeleteSnapshotCommand.DeleteSnapshotArgs expArgs =
        new HBaseDeleteSnapshotCommand.DeleteSnapshotArgs();
    expArgs.snapshotName = "s1";
    // One Date serves both as the request value, passed as epoch milliseconds through getTime, and
    // as the expected value, so the command's creationTime has to equal the Date made from those
    // milliseconds.
    expArgs.creationTime = new Date();
    ApiCommand apiCmd = getCDH4Proxy("hbase1").deleteHBaseSnapshot(
        "s1", ApiHBaseSnapshot.Storage.LOCAL, expArgs.creationTime.getTime(), null);
    // The cluster1 local delete sets neither remote nor storageLocation, so both keep their
    // default values here.
    validateCmd(apiCmd, "HBaseDeleteSnapshotCommand", expArgs);

    // CDH5 service, remote storage
    apiCmd = getCDH5Proxy("hbase2").deleteHBaseSnapshot(
        "s1", ApiHBaseSnapshot.Storage.REMOTE_S3, expArgs.creationTime.getTime(), null);
    // Set only after the REMOTE_S3 call returns; the same object then also covers the
    // custom-location case once storageLocation is added.
    expArgs.remote = true;
    validateCmd(apiCmd, "HBaseDeleteSnapshotCommand", expArgs);

    // CDH5 service, remote storage with a custom location
    apiCmd = getCDH5Proxy("hbase2").deleteHBaseSnapshot(
        "s1", ApiHBaseSnapshot.Storage.REMOTE_S3, expArgs.creationTime.getTime(), "/foo/bar");
    expArgs.storageLocation = "/foo/bar";
    validateCmd(apiCmd, "HBaseDeleteSnapshotCommand", expArgs);
  }

  @Test
  public void testRestoreHBaseSnapshot() throws IOException {
    // Local listing returned by the mocked factory: one snapshot s1 of table t1.
    HBaseSnapshotDescriptor[] snapshots = {
        new HBaseSnapshotDescriptor("s1", "t1", new Instant())
    };
    // Remote listing returned by the mocked factory: one snapshot s2 of table t2, so the two
    // storage kinds resolve to different tables.
    HBaseSnapshotDescriptor[] remoteSnapshots = {
        new HBaseSnapshotDescriptor("s2", "t2", new Instant())
    };
    // mockContext installs a mock context for the code under test; the finally block below undoes
    // it so later tests see no mocked factories.
    CdhContext context = AbstractCdhContextTest.mockContext();
    CdhHbaseObjectFactory factory =
        createMockHBaseFactory(null, snapshots, remoteSnapshots);
    Mockito.when(context.getHbaseFactory()).thenReturn(factory);
    try {
      // CDH5 service, local storage.
      HBaseRestoreSnapshotCommand.RestoreSnapshotArgs expArgs =
          new HBaseRestoreSnapshotCommand.RestoreSnapshotArgs();
      expArgs.snapshotName = "s1";
      // The restore request carries only the snapshot name, so t1 here has to come from the mocked
      // local listing for s1.
      expArgs.tableName = "t1";
      expArgs.creationTime = new Date();
      ApiCommand apiCmd = getCDH5Proxy("hbase2").restoreHBaseSnapshot(
          "s1", ApiHBaseSnapshot.Storage.LOCAL, expArgs.creationTime.getTime(), null);
      // The expected command name has no Command suffix, unlike the create, delete and clone
      // cases.
      validateCmd(apiCmd, "HBaseRestoreSnapshot", expArgs);

      // CDH5 service, remote storage
      apiCmd = getCDH5Proxy("hbase2").restoreHBaseSnapshot(
          "s2", ApiHBaseSnapshot.Storage.REMOTE_S3, expArgs.creationTime.getTime(), null);
      // Remote restore of s2 is expected to resolve table t2 from the remote listing, so the name
      // and table are switched before remote is set.
      expArgs.snapshotName = "s2";
      expArgs.tableName = "t2";
      expArgs.remote = true;
      validateCmd(apiCmd, "HBaseRestoreSnapshot", expArgs);

      // CDH5 service, remote storage with a custom location
      apiCmd = getCDH5Proxy("hbase2").restoreHBaseSnapshot(
          "s2", ApiHBaseSnapshot.Storage.REMOTE_S3, expArgs.creationTime.getTime(), "/foo/bar");
      // The last case keeps s2, t2 and remote=true from the previous step and only adds the custom
      // location.
      expArgs.storageLocation = "/foo/bar";
      validateCmd(apiCmd, "HBaseRestoreSnapshot", expArgs);
    } finally {
      // Runs even when an assertion fails, so a failure here does not leave the mocked context in
      // place for other tests.
      AbstractCdhContextTest.unmockContext();
    }
  }

  @Test
  public void testCloneHBaseSnapshot() {
    // CDH4 service, local storage.
    HBaseCloneSnapshotCommand.CloneSnapshotArgs expArgs =
        new HBaseCloneSnapshotCommand.CloneSnapshotArgs();
    // The clone target table is passed as a separate request parameter ("t1" below) and is
    // expected back in tableName.
    expArgs.snapshotName = "s1";
    expArgs.tableName = "t1";
    expArgs.creationTime = new Date();
    // Local clone on cluster1 is done without any mocked HBase factory, unlike restore.
    ApiCommand apiCmd = getCDH4Proxy("hbase1").cloneHBaseSnapshot(
        "s1", ApiHBaseSnapshot.Storage.LOCAL, expArgs.creationTime.getTime(), "t1", null);
    validateCmd(apiCmd, "HBaseCloneSnapshotCommand", expArgs);

    // CDH5 service, remote storage.
    apiCmd = getCDH5Proxy("hbase2").cloneHBaseSnapshot(
        "s1", ApiHBaseSnapshot.Storage.REMOTE_S3, expArgs.creationTime.getTime(), "t1", null);
    // The same expected object is reused, as in the other HBase tests; remote is added for the
    // hbase2 call.
    expArgs.remote = true;
    validateCmd(apiCmd, "HBaseCloneSnapshotCommand", expArgs);

    // CDH5 service, remot storage with a custom location.
    apiCmd = getCDH5Proxy("hbase2").cloneHBaseSnapshot(
        "s1", ApiHBaseSnapshot.Storage.REMOTE_S3, expArgs.creationTime.getTime(), "t1", "/foo/bar");
    expArgs.storageLocation = "/foo/bar";
    validateCmd(apiCmd, "HBaseCloneSnapshotCommand", expArgs);
  }

  @Test
  public void testGetAllHBaseSnapshots() throws IOException {
    // The second snapshot is 1000 ms newer than the first. checkSnapshotList compares by index, so
    // the resource has to return them in this order.
    HBaseSnapshotDescriptor[] snapshots = {
        new HBaseSnapshotDescriptor("s1", "t1", new Instant()),
        new HBaseSnapshotDescriptor("s2", "t2", new Instant().plus(1000L))
    };
    // Remote snapshots reuse tables t1 and t2, so filtering by t1 has to give s1 for LOCAL and s3
    // for REMOTE_S3.
    HBaseSnapshotDescriptor[] remoteSnapshots = {
      new HBaseSnapshotDescriptor("s3", "t1", new Instant()),
      new HBaseSnapshotDescriptor("s4", "t2", new Instant().plus(1000L))
    };
    CdhContext context = AbstractCdhContextTest.mockContext();
    CdhHbaseObjectFactory factory =
        createMockHBaseFactory(null, snapshots, remoteSnapshots);
    Mockito.when(context.getHbaseFactory()).thenReturn(factory);
    try {
      // list all local snapshots
      checkSnapshotList(snapshots, getCDH5Proxy("hbase2").getHBaseSnapshots(
          null, ApiHBaseSnapshot.Storage.LOCAL, null));
      // list all remote snapshots
      checkSnapshotList(remoteSnapshots, getCDH5Proxy("hbase2").getHBaseSnapshots(
          null, ApiHBaseSnapshot.Storage.REMOTE_S3, null));

      // filter local snapshots by table name
      List<ApiHBaseSnapshot> result = getCDH5Proxy("hbase2").getHBaseSnapshots(
          "t1", ApiHBaseSnapshot.Storage.LOCAL, null);
      // Of s1/t1 and s2/t2, only s1 belongs to table t1.
      assertEquals(1, result.size());
      assertEquals("s1", result.get(0).getSnapshotName());

      // filter remote snapshots by table name; default location
      result = getCDH5Proxy("hbase2").getHBaseSnapshots(
          "t1", ApiHBaseSnapshot.Storage.REMOTE_S3, null);
      assertEquals(1, result.size());
      assertEquals("s3", result.get(0).getSnapshotName());

      // filter remote snapshots by table name; custom location.
      result = getCDH5Proxy("hbase2").getHBaseSnapshots(
          "t1", ApiHBaseSnapshot.Storage.REMOTE_S3, "/foo/bar");
      // A custom location still gives s3 from the mocked remote listing, and the location is
      // echoed onto each returned snapshot.
      assertEquals(1, result.size());
      assertEquals("s3", result.get(0).getSnapshotName());
      assertEquals("/foo/bar", result.get(0).getStorageLocation());
    } finally {
      AbstractCdhContextTest.unmockContext();
    }
  }

  @Test
  public void testHBasePolicies() {
    // Runs the shared policy lifecycle against the HBase service in cluster1.
    testPolicies("cluster1", "hbase1");
  }

  @Test
  public void testHdfsPolicies() {
    // Runs the shared policy lifecycle against the HDFS service in cluster2.
    testPolicies("cluster2", "hdfs2");
  }

  @Test
  public void testHBaseHistory() {
    ApiHBaseSnapshotResult result1 = new ApiHBaseSnapshotResult();
    result1.setProcessedTableCount(10);
    ApiHBaseSnapshotResult result2 = new ApiHBaseSnapshotResult();
    result1.setProcessedTableCount(20);
    ApiHBaseSnapshotResult result3 = new ApiHBaseSnapshotResult();
    result3.setProcessedTableCount(30);
    // testHistory attaches these results to fabricated runs and compares them, by equals, with
    // what readHistory returns.
    testHistory("cluster1", "hbase1", "HBaseScheduledSnapshotsCommand",
        result1, result2, result3);
  }

  @Test
  public void testHdfsHistory() {
    ApiHdfsSnapshotResult result1 = new ApiHdfsSnapshotResult();
    result1.setProcessedPathCount(10);
    ApiHdfsSnapshotResult result2 = new ApiHdfsSnapshotResult();
    result2.setProcessedPathCount(20);
    ApiHdfsSnapshotResult result3 = new ApiHdfsSnapshotResult();
    result3.setProcessedPathCount(30);
    // The three path counts (10, 20, 30) keep the three results unequal, so each history entry can
    // be told apart.
    testHistory("cluster2", "hdfs2", "HdfsScheduledSnapshotsCommand",
        result1, result2, result3);
  }

  /**
   * It ensures that we allow to create policies with the
   * same name as long as the service type is different.
   */
  @Test
  public void testPoliciesWithSameName() {
    // The test only runs when REPLICATION_NAME is not available; otherwise it passes without any
    // assertions.
    if (!ApiFeature.REPLICATION_NAME.isAvailable()) {
      SnapshotsResource hbaseProxy = getCDH4Proxy("hbase1");
      SnapshotsResource hdfsProxy = getCDH5Proxy("hdfs2");
      final String policyName = "name1";
      // Same name, different service types; the policies go to different services (hbase1 in
      // cluster1, hdfs2 in cluster2).
      ApiSnapshotPolicy hbasePolicy = createPolicy(policyName, "HBASE");
      ApiSnapshotPolicy hdfsPolicy = createPolicy(policyName, "HDFS");
      // Create a hbase policy.
      ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList();
      policies.add(hbasePolicy);
      // createPolicies is expected to return a list equal to the input.
      assertEquals(policies, hbaseProxy.createPolicies(policies));
  
      // Create a hdfs policy.
      policies = new ApiSnapshotPolicyList();
      policies.add(hdfsPolicy);
      assertEquals(policies, hdfsProxy.createPolicies(policies));
  
      // Reading by the shared name from each service's proxy has to return that service's own
      // policy.
      assertEquals(hbasePolicy, hbaseProxy.readPolicy(policyName, DataView.SUMMARY));
      assertEquals(hdfsPolicy, hdfsProxy.readPolicy(policyName, DataView.SUMMARY));
    }
  }
  
  @Test
  public void testHBasePoliciesV7() {
    // Both proxies point at hbase2 and share one database, so policies created through one are
    // visible to the other.
    SnapshotsResource v7Proxy = getRootProxy().getRootV7().getClustersResource()
        .getServicesResource("cluster2").getSnapshotsResource("hbase2");
    SnapshotsResource v8Proxy = getRootProxy().getRootV8().getClustersResource()
        .getServicesResource("cluster2").getSnapshotsResource("hbase2");
    String serviceType = getServiceType("hbase2");
    
    // New policies
    ApiSnapshotPolicy policy1 = createPolicy("name1", serviceType);
    ApiSnapshotPolicy policy2 = createPolicy("name2", serviceType);
    // Non-LOCAL storage is what v7 has to reject and v8 has to accept.
    policy2.getHBaseArguments().setStorage(ApiHBaseSnapshot.Storage.REMOTE_S3);

    // Create policies at v7
    ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList();
    policies.add(policy1);
    // policy1 uses default storage and is accepted at v7.
    ApiSnapshotPolicyList createdPolicies = v7Proxy.createPolicies(policies);
    assertEquals(1, createdPolicies.size());
    assertEquals(policy1.getName(), createdPolicies.get(0).getName());
    
    // Capture error creating policies at v7 when storage != LOCAL
    policies = new ApiSnapshotPolicyList();
    policies.add(policy2);
    try {
      v7Proxy.createPolicies(policies);
      // Reached only if v7 accepts REMOTE_S3; the empty catch below is the expected path.
      fail("Exception expected");
    } catch (BadRequestException e) {
    }

    // Create policies at v8
    createdPolicies = v8Proxy.createPolicies(policies);
    assertEquals(1, createdPolicies.size());
    
    // Read policies at v7 (only policy1 is listed)
    List<ApiSnapshotPolicy> readPolicies = v7Proxy.readPolicies(DataView.SUMMARY).getPolicies();
    // Both policies exist now, but the v7 listing is expected to hide the REMOTE_S3 one.
    assertEquals(1, readPolicies.size());
    assertEquals(policy1.getName(), readPolicies.get(0).getName());

    // Read policy1 at v7
    assertEquals(policy1.getName(), v7Proxy.readPolicy(policy1.getName(), DataView.SUMMARY).getName());
    
    // Capture read policy2 at v7
    try {
      // A single read of a remote-storage policy at v7 fails with BadRequestException, not
      // NotFoundException.
      v7Proxy.readPolicy(policy2.getName(), DataView.SUMMARY);
      fail("Exception expected");
    } catch (BadRequestException e) {
    }
    
    // Update policy1 at v7
    assertEquals(policy1.getName(), v7Proxy.updatePolicy(policy1.getName(), policy1).getName());
    
    // Capture update policy2 at v7
    try {
      v7Proxy.updatePolicy(policy2.getName(), policy2);
      fail("Exception expected");
    } catch (BadRequestException e) {
    }
    
    // Delete policy1 at v7
    assertEquals(policy1.getName(), v7Proxy.deletePolicy(policy1.getName()).getName());
    
    // Capture delete policy2 at v7
    try {
      // The v7 delete of policy2 is rejected as well, so policy2 is never removed in this test;
      // cleanup is left to after().
      v7Proxy.deletePolicy(policy2.getName());
      fail("Exception expected");
    } catch (BadRequestException e) {
    }
  }

  @Test
  public void testHBasePoliciesV8() {
    SnapshotsResource v8Proxy = getRootProxy().getRootV8().getClustersResource()
        .getServicesResource("cluster2").getSnapshotsResource("hbase2");
    String serviceType = getServiceType("hbase2");
    
    // New policies
    ApiSnapshotPolicy policy1 = createPolicy("name1", serviceType);
    ApiSnapshotPolicy policy2 = createPolicy("name2", serviceType);
    policy2.getHBaseArguments().setStorage(ApiHBaseSnapshot.Storage.REMOTE_S3);

    // Create policies at v8
    ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList();
    policies.add(policy1);
    policies.add(policy2);
    // Both local and remote-storage policies are accepted together at v8.
    ApiSnapshotPolicyList createdPolicies = v8Proxy.createPolicies(policies);
    assertEquals(2, createdPolicies.size());
    
    // Read policies at v8
    List<ApiSnapshotPolicy> readPolicies = v8Proxy.readPolicies(DataView.SUMMARY).getPolicies();
    assertEquals(2, readPolicies.size());

    // Read policies at v8
    assertEquals(policy1.getName(), v8Proxy.readPolicy(policy1.getName(), DataView.SUMMARY).getName());
    assertEquals(policy2.getName(), v8Proxy.readPolicy(policy2.getName(), DataView.SUMMARY).getName());

    // Update policies at v8
    assertEquals(policy1.getName(), v8Proxy.updatePolicy(policy1.getName(), policy1).getName());
    // policy2 is still REMOTE_S3 here, so this update keeps its storage and succeeds.
    assertEquals(policy2.getName(), v8Proxy.updatePolicy(policy2.getName(), policy2).getName());
    
    // Capture update to LOCAL snapshot
    policy2.getHBaseArguments().setStorage(ApiHBaseSnapshot.Storage.LOCAL);
    try {
      v8Proxy.updatePolicy(policy2.getName(), policy2);
      fail("Exception expected");
    } catch (BadRequestException e) {
    }    
    
    // Delete policies at v8
    assertEquals(policy1.getName(), v8Proxy.deletePolicy(policy1.getName()).getName());
    // The rejected update left policy2 stored as REMOTE_S3, and it can still be deleted by name.
    assertEquals(policy2.getName(), v8Proxy.deletePolicy(policy2.getName()).getName());
  }
  
  /**
   * Tests that the methods with a path are marked GET or carry the
   * authorization annotation, and that the authorization annotation is correct.
   */
  @Test
  public void testAnnotation() {
    // Maps each interface method name that has @Path to its @GET annotation, or to null if it has
    // none. Null values are stored on purpose, so the check below uses containsKey and not a null
    // test on get.
    Map<String, javax.ws.rs.GET> annMap = new HashMap<String, javax.ws.rs.GET>();

    Class<SnapshotsResource> testInterface = SnapshotsResource.class;
 
    // Gather the paths defined by the interface
    for (Method method: testInterface.getMethods()) {
      Path pathAnn = method.getAnnotation(Path.class);
      if (null != pathAnn) {
        annMap.put(method.getName(), method.getAnnotation(javax.ws.rs.GET.class));
      }
    }

    // Check that the methods in Impl are properly annotated
    boolean bPath = false;
    javax.ws.rs.GET getAnn = null;
    Class<SnapshotsResourceImpl> implClass = SnapshotsResourceImpl.class;
    // getMethods also returns inherited public methods such as those of Object; they have no
    // @Path, so they pass unless they carry @RolesAllowed.
    for (Method method: implClass.getMethods()) {
      String name = method.getName();
      // These two methods are only required to lack @RolesAllowed and skip the path and role
      // checks below.
      if (name.equals("enableHdfsDir") || name.equals("disableHdfsDir")) {
        // These methods must not declare RolesAllowed
        Assert.assertTrue("Method declared with wrong authority: " + name, 
            method.getAnnotation(javax.annotation.security.RolesAllowed.class) == null);
        continue;
      } else if (annMap.containsKey(name)) {
        getAnn = annMap.get(name);
        bPath = true;
      } else {
        // Methods not on the interface are judged only by their own annotations in the
        // implementation class.
        bPath = (null != method.getAnnotation(Path.class));
        getAnn = method.getAnnotation(javax.ws.rs.GET.class);
      }
      
      RolesAllowed roleAnn = method.getAnnotation(RolesAllowed.class);
    
      // A method with a path must be GET or have RolesAllowed
      Assert.assertTrue("Method declared with wrong annotation: " + name,
          !bPath || getAnn != null || roleAnn != null);
      
      if (roleAnn != null) {
        // RolesAllowed must be exactly AUTH_BDR_ADMIN
        String[] roles = roleAnn.value();
        // Exactly one role is allowed, and it has to be AUTH_BDR_ADMIN; extra roles fail the check
        // even if AUTH_BDR_ADMIN is among them.
        Assert.assertTrue("RolesAllowed with wrong authority: " + name,
            roles.length == 1 && roles[0].equals("AUTH_BDR_ADMIN"));      
      }
    }
  }

  private void testPolicies(String clusterName, String serviceName) {
    // Read from the database so createPolicy attaches HBase or HDFS arguments to match the
    // service.
    String serviceType = getServiceType(serviceName);
    
    // new policies
    ApiSnapshotPolicy policy1 = createPolicy("name1", serviceType);
    ApiSnapshotPolicy policy2 = createPolicy("name2", serviceType);
    SnapshotsResource proxy = getProxy(clusterName, serviceName);

    // create policies
    ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList();
    policies.add(policy1);
    policies.add(policy2);
    ApiSnapshotPolicyList createdPolicies = proxy.createPolicies(policies);
    // Equality with the input shows that creation returns each policy with every field as sent, in
    // the order sent.
    assertEquals(policies, createdPolicies);
    // check that the policies are scheduled
    verifyScheduleForPolicy(serviceName, policy1);
    verifyScheduleForPolicy(serviceName, policy2);

    // read all policies
    List<ApiSnapshotPolicy> readPolicies = proxy.readPolicies(DataView.SUMMARY).getPolicies();
    assertEquals(createdPolicies.size(), readPolicies.size());
    // contains is used because the order of readPolicies is not asserted.
    assertTrue(readPolicies.contains(createdPolicies.get(0)));
    assertTrue(readPolicies.contains(createdPolicies.get(1)));

    // read a single policy
    assertEquals(policy2, proxy.readPolicy(policy2.getName(), DataView.SUMMARY));

    // update policy
    policy1.setDailySnapshots(policy1.getDailySnapshots() + 1);
    assertEquals(policy1, proxy.updatePolicy(policy1.getName(), policy1));
    assertEquals(policy1, proxy.readPolicy(policy1.getName(), DataView.SUMMARY));
    // check again that this is scheduled properly.
    verifyScheduleForPolicy(serviceName, policy1);

    // delete policy
    assertEquals(policy2, proxy.deletePolicy(policy2.getName()));
    try {
      proxy.readPolicy(policy2.getName(), DataView.SUMMARY);
      // A deleted policy has to give NotFoundException, not an empty or null result.
      fail("Exception expected since deleted policy should not be found.");
    } catch (NotFoundException e) {
      // expected
    }
    // check the remaining schedules, also check that the policy1 is still scheduled properly.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // Counts every command schedule in the database, not only this service's, so other
        // schedules created by the setup also affect this number.
        assertEquals(3, cmfEM.findAllCommandSchedules().size());
      }
    });
    // Deleting policy2 must leave policy1's schedule unchanged.
    verifyScheduleForPolicy(serviceName, policy1);
  }

  @Test
  public void testLastCommands() {
    SnapshotsResource proxy = getCDH5Proxy("hdfs2");
    ApiSnapshotPolicy policy = createPolicy("name1", "HDFS");
    ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList();
    policies.add(policy);
    proxy.createPolicies(policies);

    // There's no command.
    assertNull(proxy.readPolicy(policy.getName(), DataView.SUMMARY).getLastCommand());
    assertNull(
        proxy.readPolicy(policy.getName(), DataView.SUMMARY).getLastSuccessfulCommand());

    String cmdName = "HdfsScheduledSnapshotsCommand";
    ApiHdfsSnapshotResult result = new ApiHdfsSnapshotResult();
    result.setProcessedPathCount(10);

    ApiHdfsSnapshotResult result1 = new ApiHdfsSnapshotResult();
    result1.setProcessedPathCount(10);

    ApiHdfsSnapshotResult result2 = new ApiHdfsSnapshotResult();
    result2.setProcessedPathCount(20);

    ApiHdfsSnapshotResult result3 = new ApiHdfsSnapshotResult();
    result3.setProcessedPathCount(30);

    ApiHdfsSnapshotResult result4 = new ApiHdfsSnapshotResult();
    result3.setProcessedPathCount(40);

    // There's a command but it's not successful.
    createPolicyCommand("hdfs2", policy, cmdName, result1, true, false);
    createPolicyCommand("hdfs2", policy, cmdName, result2, false, false);
    policy = proxy.readPolicy(policy.getName(), DataView.SUMMARY);
    // The assertions require the last command to be the active run (result1), even though a
    // finished run with a later start time exists.
    assertEquals(result1, policy.getLastCommand().getHdfsResult());
    // Neither run so far has success=true, so no last successful command exists yet.
    assertNull(policy.getLastSuccessfulCommand());

    // Command is run and successful but it's not the last command.
    createPolicyCommand("hdfs2", policy, cmdName, result3, false, true);
    createPolicyCommand("hdfs2", policy, cmdName, result4, false, false);
    policy = proxy.readPolicy(policy.getName(), DataView.SUMMARY);
    // A later finished, unsuccessful run changes neither lookup: the last command stays result1
    // and the last success is result3.
    assertEquals(result1, policy.getLastCommand().getHdfsResult());
    assertEquals(result3, policy.getLastSuccessfulCommand().getHdfsResult());
  }

  private <T> void testHistory(String clusterName, String serviceName,
      String expCmdName, T result1, T result2, T result3) {
    // Picks HBase or HDFS policy arguments, so one method serves both service types.
    String serviceType = getServiceType(serviceName);

    // new policies
    ApiSnapshotPolicy policy1 = createPolicy("name1", serviceType);
    ApiSnapshotPolicy policy2 = createPolicy("name2", serviceType);
    SnapshotsResource proxy = getProxy(clusterName, serviceName);

    // create policies
    ApiSnapshotPolicyList policies = new ApiSnapshotPolicyList();
    policies.add(policy1);
    policies.add(policy2);
    proxy.createPolicies(policies);

    // create a few policy runs
    createPolicyCommand(serviceName, policy1, expCmdName, result1, false, true);
    createPolicyCommand(serviceName, policy1, expCmdName, result2, true, false);
    // An active command without a result.
    createPolicyCommand(serviceName, policy1, expCmdName, null, true, false);

    // A run for policy2, which has to be left out of policy1's history.
    createPolicyCommand(serviceName, policy2, expCmdName, result3, true, false);

    // history of policy1
    ApiSnapshotCommandList cmdList = proxy.readHistory(policy1.getName(), 2, 0, DataView.SUMMARY);
    assertEquals(2, cmdList.size());
    assertEquals(expCmdName, cmdList.get(0).getName());
    // A run without a result file is expected to report no result in either field.
    assertEquals(null, getResult(cmdList.get(0)));
    assertEquals(expCmdName, cmdList.get(1).getName());
    assertEquals(result2, getResult(cmdList.get(1)));

    // Offset 2 skips the two newest runs, leaving only the oldest, result1; the page holds one
    // entry although 2 were asked for, which shows policy2's run is excluded.
    cmdList = proxy.readHistory(policy1.getName(), 2, 2, DataView.SUMMARY);
    assertEquals(1, cmdList.size());
    assertEquals(expCmdName, cmdList.get(0).getName());
    assertEquals(result1, getResult(cmdList.get(0)));
  }

  /**
   * Returns whichever result the command carries, and checks that an HBase result never comes with
   * an HDFS result as well.
   */
  private Object getResult(ApiSnapshotCommand cmd) {
    if (cmd.getHBaseResult() != null) {
      assertNull(cmd.getHdfsResult());
      return cmd.getHBaseResult();
    } else {
      return cmd.getHdfsResult();
    }
  }

  /**
   * Builds a policy with fixed schedule values; verifyScheduleForPolicy checks minute of hour 15
   * against the stored start time.
   */
  private ApiSnapshotPolicy createPolicy(String name, String serviceType) {
    ApiSnapshotPolicy policy = new ApiSnapshotPolicy(
        name, "test policy", 10L, 20L, 30L, 40L, 50L);
    policy.setMinuteOfHour((byte)15);
    policy.setHourOfDay((byte)2);
    policy.setDayOfWeek((byte)3);
    policy.setDayOfMonth((byte)4);
    policy.setMonthOfYear((byte)5);
    policy.setHoursForHourlySnapshots(Arrays.asList((byte)6, (byte)7));
    policy.setAlertOnStart(true);
    policy.setAlertOnFail(true);
    // Any type other than HBASE has to be HDFS. HBase policies target table t1, HDFS policies path
    // /a.
    if ("HBASE".equals(serviceType)) {
      ApiHBaseSnapshotPolicyArguments hbaseArgs =
          new ApiHBaseSnapshotPolicyArguments(Arrays.asList("t1"));
      policy.setHBaseArguments(hbaseArgs);
    } else {
      assertEquals("HDFS", serviceType);
      ApiHdfsSnapshotPolicyArguments hdfsArgs =
          new ApiHdfsSnapshotPolicyArguments(Arrays.asList("/a"));
      policy.setHdfsArguments(hdfsArgs);
    }
    return policy;
  }

  /**
   * Reads the stored schedule in a rolled-back transaction, so the check itself leaves no change
   * behind.
   */
  private void verifyScheduleForPolicy(final String serviceName, final ApiSnapshotPolicy policy) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        DbSnapshotPolicy dbPolicy =
            cmfEM.getSnapshotPolicyDao().findSnapshotPolicyByName(service, policy.getName());
        // Throws NullPointerException if the policy was never stored for this service, which fails
        // the test.
        DbCommandSchedule sch = dbPolicy.getSchedule();
        String serviceType = dbPolicy.getService().getServiceType();
        if ("HBASE".equals(serviceType)) {
          assertEquals("HBaseScheduledSnapshotsCommand", sch.getCommandName());
        } else {
          assertEquals("HDFS", serviceType);
          assertEquals("HdfsScheduledSnapshotsCommand", sch.getCommandName());
        }
        assertEquals(policy.getName(), sch.getDisplayName());
        assertEquals(policy.getDescription(), sch.getDescription());
        // The stored JSON arguments are compared with those the policy handler builds from the
        // stored policy, so the schedule has to match the policy's current state.
        ScheduledSnapshotsCmdArgs actCmdArgs = JsonUtil2.valueFromString(
            ScheduledSnapshotsCmdArgs.class, sch.getCommandArguments());
        ScheduledSnapshotsCmdArgs expCmdArgs = SnapshotPolicyHandler.getHandler(
            dbPolicy.getService()).createCmdArgsFromPolicy(dbPolicy);
        assertEquals(expCmdArgs, actCmdArgs);
        DateTime startTime = sch.getStartTime().toDateTime();
        assertEquals(policy.getMinuteOfHour().byteValue(), startTime.getMinuteOfHour());
        // Now, with the minute changed to the policy's minute. At 10:40 with minute 15 this is
        // 10:15 today, and the start time has to be at or before it.
        DateTime latestPossibleStartTime =
            new DateTime().withMinuteOfHour(policy.getMinuteOfHour().byteValue());
        assertTrue(startTime.getMillis() <= latestPossibleStartTime.getMillis());
        assertNull(sch.getEndTime());
        // Every policy is expected to be scheduled hourly, with no end time and not paused,
        // whatever its snapshot counts.
        assertEquals(new Long(1), sch.getRepeatInterval());
        assertEquals(ScheduleRepeatIntervalUnit.HOUR, sch.getRepeatIntervalUnit());
        assertFalse(sch.isPaused());
      }
    });
  }

  /**
   * Adds a command row for a policy run directly in the database, without running any command; the
   * proxy later reads these rows back.
   */
  private void createPolicyCommand(final String serviceName, final ApiSnapshotPolicy policy,
      final String cmdName, final Object result, final boolean active, final boolean success) {
    // Unlike the read helpers, this uses a committing transaction so the command stays for the
    // proxy calls that follow.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(final CmfEntityManager cmfEM) {
        DbSnapshotPolicy dbPolicy =
            cmfEM.getSnapshotPolicyDao().findSnapshotPolicyByName(
                cmfEM.findServiceByName(serviceName), policy.getName());
        DbCommand cmd = CommandUtils.createCommand(dbPolicy.getService(), cmdName);
        // The policy's schedule set on the command is the only link between this row and the
        // policy in this helper.
        cmd.setSchedule(dbPolicy.getSchedule());

        // We need to pause one millisecond to make sure the start time is different.
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          // Interruption is rethrown as an unchecked exception, since run cannot throw checked
          // exceptions.
          throw Throwables.propagate(e);
        }
        cmd.setStartInstant(new Instant());
        // Only finished runs get an end instant; active ones stay open-ended.
        if (!active) {
          cmd.setEndInstant(new Instant());
        }
        cmd.setActive(active);
        cmd.setSuccess(success);
        // A null result leaves no result data path, which is how a run with no result is modeled.
        if (result != null) {
          try {
            File resultFile = File.createTempFile("summary", ".json", tempDir);
            // The result is stored as JSON in tempDir, and the command keeps only the file's
            // absolute path.
            FileUtils.writeStringToFile(resultFile, JsonUtil2.valueAsString(result));
            cmd.setResultDataPath(resultFile.getAbsolutePath());
          } catch (IOException e) {
            throw Throwables.propagate(e);
          }
        }
        cmfEM.persistCommand(cmd);
      }
    });
  }

  @Test
  public void testListHdfsSnapshots() throws IOException {
    // Generate mock hdfs client.
    FileSystem fsClient = Mockito.mock(FileSystem.class);
    DistributedFileSystem dfs = Mockito.mock(DistributedFileSystem.class);
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    // Every file system request returns the same mocked client, whatever argument is given.
    Mockito.when(factory.getFileSystem(Mockito.anyObject())).thenReturn(fsClient);
    Mockito.when(fsClient.safeGetDistributedFileSystem()).thenReturn(dfs);

    // Mock "/a/.snapshot"
    String snapshottablePath = "/a";
    // Gives "/a/.snapshot", the directory whose listing names the snapshots of /a.
    String snapshotDir = FilenameUtils.concat(snapshottablePath, ".snapshot");
    String[] userSnapshotNames = {
        FilenameUtils.concat(snapshotDir, "sn1"),
        FilenameUtils.concat(snapshotDir, "sn2"),
    };
    // Listing /a/.snapshot yields two snapshots, sn1 and sn2.
    FileStatus[] partialListing = TestUtils.generateFileStatuses(userSnapshotNames);
    Mockito.when(fsClient.listStatus(snapshotDir)).thenReturn(partialListing);

    // Mock "/a/.snapshot/sn1/b"
    String sn1Snapshot = "/a/.snapshot/sn1/b";
    FileStatus sn1 = TestUtils.generateFileStatus(sn1Snapshot);
    // /a/b exists inside snapshot sn1, so sn1 is the one expected match.
    Mockito.when(fsClient.getFileStatus(sn1Snapshot)).thenReturn(sn1);
    Mockito.when(fsClient.exists(sn1Snapshot)).thenReturn(true);

    // Mock "/a/.snapshot/sn2/b", assume this path does not exist.
    Mockito.when(fsClient.getFileStatus("/a/.snapshot/sn2/b")).thenReturn(null);
    Mockito.when(fsClient.exists("/a/.snapshot/sn2/b")).thenReturn(false);

    // Mock snapshottable dir list
    String[] snapshottablePaths = new String[] {"/a", "/irrelevant"};
    SnapshottableDirectoryStatus[] sds =
        TestUtils.generateSnapshottableDirectoryStatuses(snapshottablePaths);
    Mockito.when(dfs.getSnapshottableDirListing()).thenReturn(sds);

    String queriedPath = "/a/b";
    List<ApiHdfsSnapshot> snapshots;
    CdhContext context = AbstractCdhContextTest.mockContext();
    Mockito.when(context.getHadoopFactory()).thenReturn(factory);
    try {
      // ****** Invoke the method. ********* //
      snapshots = getCDH5Proxy("hdfs2").listHdfsSnapshots(queriedPath);
    } finally {
      AbstractCdhContextTest.unmockContext();
    }
    assertEquals(1, snapshots.size());
    ApiHdfsSnapshot snapshot = snapshots.get(0);
    // The snapshot's creation time is taken from the modification time of the matching path inside
    // the snapshot.
    assertEquals(new Date(sn1.getModificationTime()), snapshot.getCreationTime());
    assertEquals(queriedPath, snapshot.getPath());
    assertEquals("sn1", snapshot.getSnapshotName());
    // The snapshot path is the full path inside the snapshot, not the snapshot root directory.
    assertEquals(sn1.getPath().toString(), snapshot.getSnapshotPath());
    // The status of the missing path must never be fetched.
    Mockito.verify(fsClient, Mockito.never()).getFileStatus("/a/.snapshot/sn2/b");
  }

  @Test
  public void testGetHdfsSnapshotDirListing() throws IOException {
    // Generate mock hdfs client.
    FileSystem fsClient = Mockito.mock(FileSystem.class);
    DistributedFileSystem dfs = Mockito.mock(DistributedFileSystem.class);
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    Mockito.when(factory.getFileSystem(Mockito.anyObject())).thenReturn(fsClient);
    Mockito.when(fsClient.safeGetDistributedFileSystem()).thenReturn(dfs);

    // Mock snapshottable dir list
    String[] snapshottablePaths = new String[] {"/a", "/irrelevant", "/nes/ted"};
    SnapshottableDirectoryStatus[] sds =
        TestUtils.generateSnapshottableDirectoryStatuses(snapshottablePaths);
    Mockito.when(dfs.getSnapshottableDirListing()).thenReturn(sds);

    List<ApiHdfsSnapshottableDirectoryStatus> statuses;
    CdhContext context = AbstractCdhContextTest.mockContext();
    Mockito.when(context.getHadoopFactory()).thenReturn(factory);
    try {
      // ****** Invoke the method. ********* //
      statuses = getCDH5Proxy("hdfs2").getHdfsSnapshottableDirListing();
    } finally {
      AbstractCdhContextTest.unmockContext();
    }
    // The result has to map the listing one to one and in order, since the loop compares by index.
    assertEquals(sds.length, statuses.size());
    for (int i = 0; i < sds.length; i++) {
      SnapshottableDirectoryStatus sd = sds[i];
      ApiHdfsSnapshottableDirectoryStatus status = statuses.get(i);
      assertEquals(sd.getSnapshotNumber(), status.getSnapshotNumber());
      assertEquals(sd.getSnapshotQuota(), status.getSnapshotQuota());
      assertEquals(sd.getFullPath().toString(), status.getAbsolutePath());
      assertEquals(sd.getParentFullPath(), status.getParentFullPath());
      // The directory status is compared by its path only.
      assertEquals(sd.getDirStatus().getPath().toString(),
          status.getDirStatus().getAbsolutePath());
    }
  }

  @Test
  public void testGetHdfsSnapshotRootDir() throws IOException {
    // Generate mock hdfs client.
    FileSystem fsClient = Mockito.mock(FileSystem.class);
    DistributedFileSystem dfs = Mockito.mock(DistributedFileSystem.class);
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    Mockito.when(factory.getFileSystem(Mockito.anyObject())).thenReturn(fsClient);
    Mockito.when(fsClient.safeGetDistributedFileSystem()).thenReturn(dfs);

    // Mock snapshottable dir list
    String[] snapshottablePaths = new String[] {"/a", "/irrelevant", "/nes/ted"};
    SnapshottableDirectoryStatus[] sds =
        TestUtils.generateSnapshottableDirectoryStatuses(snapshottablePaths);
    Mockito.when(dfs.getSnapshottableDirListing()).thenReturn(sds);

    CdhContext context = AbstractCdhContextTest.mockContext();
    Mockito.when(context.getHadoopFactory()).thenReturn(factory);
    try {
      // ****** Invoke the method. ********* //
      assertEquals("/nes/ted",
          getCDH5Proxy("hdfs2").getHdfsSnapshotRootDir("/nes/ted/abc").getAbsolutePath());
      // A path that is itself snapshottable is its own root.
      assertEquals("/a",
          getCDH5Proxy("hdfs2").getHdfsSnapshotRootDir("/a").getAbsolutePath());
      // No listed directory equals or contains /relevant, so the result is null and not an error.
      assertNull(
          getCDH5Proxy("hdfs2").getHdfsSnapshotRootDir("/relevant"));
    } finally {
      AbstractCdhContextTest.unmockContext();
    }
  }

  @Test
  public void testEnableHdfsDirForSnapshot() {
    // This endpoint has no @RolesAllowed (see testAnnotation), and it issues an EnableSnapshot
    // command with the path as its only argument.
    ApiCommand apiCmd = getCDH5Proxy("hdfs2").enableHdfsDir("/a");
    SvcCmdArgs expArgs = new SvcCmdArgs();
    expArgs.args = ImmutableList.of("/a");
    validateCmd(apiCmd, "EnableSnapshot", expArgs);
  }

  @Test
  public void testDisableHdfsDirForSnapshot() {
    // The disable command name is plural, DisableSnapshots, unlike EnableSnapshot.
    ApiCommand apiCmd = getCDH5Proxy("hdfs2").disableHdfsDir("/a");
    SvcCmdArgs expArgs = new SvcCmdArgs();
    expArgs.args = ImmutableList.of("/a");
    validateCmd(apiCmd, "DisableSnapshots", expArgs);
  }

  @Test
  public void testCreateHdfsSnapshot() {
    // A null third argument leaves the snapshot path unset; create only needs the directory and
    // name.
    ApiHdfsSnapshot snapshot = new ApiHdfsSnapshot("/a", "sn1", null);
    ApiCommand apiCmd = getCDH5Proxy("hdfs2").createHdfsSnapshot(snapshot);
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    // Arguments are ordered directory path, then snapshot name.
    cmdArgs.args = ImmutableList.of("/a", "sn1");
    validateCmd(apiCmd, "CreateSnapshot", cmdArgs);
  }

  @Test
  public void testDeleteHdfsSnapshot() {
    ApiHdfsSnapshot snapshot = new ApiHdfsSnapshot("/a", "sn1", null);
    ApiCommand apiCmd = getCDH5Proxy("hdfs2").deleteHdfsSnapshot(snapshot);
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    // Delete uses the same path-then-name argument order as create.
    cmdArgs.args = ImmutableList.of("/a", "sn1");
    validateCmd(apiCmd, "DeleteSnapshot", cmdArgs);
  }

  private String getServiceType(String serviceName) {
    // A one-element array carries the value out, because the anonymous class can only capture
    // effectively final locals.
    final String[] result = new String[1];
    // Rolled back, since the lookup only reads.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        result[0] = service.getServiceType();
      }
    });
    return result[0];
  }

  @Test
  public void testRestoreHdfsSnapshot() {
    // The third argument is the snapshot's full path, which restore needs, unlike create and
    // delete.
    ApiHdfsSnapshot snapshot = new ApiHdfsSnapshot("/a", "sn1", "/a/.snapshot/sn1");
    // Restores into /b; the null argument is not set on any field of the expected command
    // arguments.
    ApiHdfsRestoreSnapshotArgs args = new ApiHdfsRestoreSnapshotArgs(snapshot, "/b", null);
    ApiCommand apiCmd = getCDH5Proxy("hdfs2").restoreHdfsSnapshot(args);
    HdfsRestoreSnapshotCommand.HdfsRestoreSnapshotArgs cmdArgs =
        new HdfsRestoreSnapshotCommand.HdfsRestoreSnapshotArgs();
    // originalPath comes from the snapshot's directory and snapshotPath from its full snapshot
    // path.
    cmdArgs.originalPath = "/a";
    cmdArgs.snapshotPath = "/a/.snapshot/sn1";
    cmdArgs.destinationPath = "/b";
    validateCmd(apiCmd, "HdfsRestoreSnapshot", cmdArgs);
  }

  private void checkSnapshotList(
      HBaseSnapshotDescriptor[] expected, List<ApiHBaseSnapshot> actual) {
    // Compares by index, so actual has to keep the factory's order; the Instant creation time is
    // turned into a Date before comparing.
    assertEquals(expected.length, actual.size());
    for (int i = 0; i < expected.length; i++) {
      assertEquals(expected[i].getName(), actual.get(i).getSnapshotName());
      assertEquals(expected[i].getTableName(), actual.get(i).getTableName());
      assertEquals(expected[i].getCreationTime().toDate(), actual.get(i).getCreationTime());
    }
  }
  
  /**
   * Tests that the HBase snapshot paths are recast to the leader.
   */
  @Test
  public void testSnapshotRecast() {
    
    // Maps each HBase snapshot method to a sample request path for it; the key only labels the
    // assertion message.
    Map<String, String> recastedMethods = ImmutableMap.of(
        "cloneHBaseSnapshot", "/v6/clusters/Cluster 1/services/HBASE-1/snapshots/hbase/snap100/clone",
        "createHBaseSnapshot", "/v6/clusters/Cluster 1/services/HBASE-1/snapshots/hbase",
        "deleteHBaseSnapshot", "/v6/clusters/Cluster 1/services/HBASE-1/snapshots/hbase/snap100",
        "restoreHBaseSnapshot", "/v6/clusters/Cluster 1/services/HBASE-1/snapshots/hbase/snap100/restore",
        "updateHBaseSnapshot", "/v6/clusters/Cluster 1/services/HBASE/snapshots/hbase/snap100"
    );

    RequestRecastTable table = RequestRecastTable.of();
    for (Map.Entry<String, String> item : recastedMethods.entrySet()) {
      // An empty Optional means the path is not recast at all, which fails the presence check
      // before the type check.
      Optional<RequestRecastService.RECAST_TYPE> recast = table.hasPath(item.getValue());
      Assert.assertTrue(item.getKey() + " not present", recast.isPresent());
      // Each of these paths has to be sent to the leader alone, not broadcast or handled locally.
      Assert.assertEquals("Recast should be to leader", 
          RequestRecastService.RECAST_TYPE.UNICAST_LEADER, recast.get());
    }
  }
}
