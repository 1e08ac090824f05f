/*
 * Tests the v6 services API against two clusters built once for the whole class from CLI-style
 * commands. Every test reads or changes that shared data, and afterClass wipes the database. The
 * tests cover HBase table listing through a mocked HBase object factory, including a remote
 * snapshot query that throws. They also cover the enable and disable table commands and the config
 * staleness fields as seen at v6 and at v5. The rest cover raw service config writes and deletes,
 * and running a service command by name.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.ApiTestUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.internal.ApiHBaseTable;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HBaseSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.service.TestUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class ServicesResourceV6Test extends ApiBaseTest {
  @BeforeClass
  public static void beforeClass() {
    // The two clusters differ in version (6 and 7) and in one config: only hbase2 gets
    // hbase_snapshot_s3_path. This matches testGetHBaseTables, which expects remote snapshot
    // tables to be listed for hbase2 and not for hbase1.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
    		"createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 1.1.1.2 /default",
            "createhost baz baz 1.1.1.3 /default",
            "createhost bat bat 1.1.1.4 /default",

            // First cluster
            "createcluster cdh_old 6",
            "createservice hdfs1 HDFS cdh_old",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole sbn1 hdfs1 bar NAMENODE",
            "createrole dn1 hdfs1 bar DATANODE",
            "createservice zookeeper1 ZOOKEEPER cdh_old",
            "createrole zs1 zookeeper1 foo SERVER",
            "createservice hbase1 HBASE cdh_old",
            "createrole m1 hbase1 foo MASTER",
            "createrole rs1 hbase1 foo REGIONSERVER",
            "createrole rs2 hbase1 foo REGIONSERVER",
            "createconfig hdfs_service hdfs1 hbase1",
            "createconfig zookeeper_service zookeeper1 hbase1",
            
            // Second cluster
            "createcluster cdh_new 7",
            "createservice hdfs2 HDFS cdh_new",
            "createrole nn2 hdfs2 bat NAMENODE",
            "createrole sbn2 hdfs2 bat NAMENODE",
            "createrole dn2 hdfs2 bat DATANODE",
            "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
            "createservice zookeeper2 ZOOKEEPER cdh_new",
            "createrole zs2 zookeeper2 foo2 SERVER",
            "createservice hbase2 HBASE cdh_new",
            "createrole m2 hbase2 foo2 MASTER",
            "createrole rs2_1 hbase2 foo2 REGIONSERVER",
            "createrole rs2_2 hbase2 foo2 REGIONSERVER",
            "createconfig hdfs_service hdfs2 hbase2",
            "createconfig zookeeper_service zookeeper2 hbase2",
            "createconfig hbase_snapshot_s3_path test hbase2"
            ));
  }
  
  @AfterClass
  public static void afterClass() {
	// The fixture is class-wide, so the database is cleared once, after the last test has run.
	cleanDatabase();
  }
  
  /**
   * Returns the v6 services resource scoped to cdh_old, which holds hdfs1, zookeeper1 and hbase1.
   */
  private ServicesResourceV6Impl getCdhOldProxy() {
	return getRootProxy().getRootV6().getClustersResource().getServicesResource("cdh_old");
  }
  
  /**
   * Returns the v6 services resource scoped to cdh_new, which holds hbase2, the service with the
   * snapshot path set.
   */
  private ServicesResourceV6Impl getCdhNewProxy() {
	return getRootProxy().getRootV6().getClustersResource().getServicesResource("cdh_new");
  }
  
  @Test
  public void testGetHBaseTables() throws IOException {
	// One live table, t1; the tests expect it reported with false as its second field.
	HTableDescriptor[] tables = new HTableDescriptor[1];
	tables[0] = new HTableDescriptor(new byte[] {1, 2}, "t1", false);
	
	// Local snapshots: s1 is of t1, which also exists as a table, and s2 is of t2, which exists
	// only as a snapshot. The second timestamp is 2000 ms later.
	HBaseSnapshotDescriptor[] snapshots = new HBaseSnapshotDescriptor[2];
	snapshots[0] = new HBaseSnapshotDescriptor("s1", "t1", new Instant());
	snapshots[1] = new HBaseSnapshotDescriptor("s2", "t2", new Instant().plus(2000));
	
	// Remote snapshots: s3 repeats t1, and s4 adds t3, a table seen nowhere else.
	HBaseSnapshotDescriptor[] remoteSnapshots = new HBaseSnapshotDescriptor[2];
    remoteSnapshots[0] = new HBaseSnapshotDescriptor("s3", "t1", new Instant());
    remoteSnapshots[1] = new HBaseSnapshotDescriptor("s4", "t3", new Instant().plus(2000));
	
    List<ApiHBaseTable> result;
    // mockContext swaps in a mocked context, so each such block pairs it with unmockContext in
    // finally. Without that, later tests would see the mock even after a failed assertion.
    CdhContext context = AbstractCdhContextTest.mockContext();
	try {
	  CdhHbaseObjectFactory factory =
		createMockHBaseFactory(tables, snapshots, remoteSnapshots);

	  Mockito.when(context.getHbaseFactory()).thenReturn(factory);
	  // hbase1 expects 2 entries. t1 appears once although it is both a table and in s1, t2 comes
	  // only from s2, and the remote t3 is absent.
	  result = getCdhOldProxy().getHBaseTables("hbase1");
	  Assert.assertEquals(2, result.size());
	  Assert.assertTrue(result.contains(new ApiHBaseTable("t1", false)));
	  Assert.assertTrue(result.contains(new ApiHBaseTable("t2", true)));
	  
	  // hbase2 expects 3 entries. t1 still appears once although it shows up in the table list, s1
	  // and s3; t2 and t3 come from snapshots only and carry true.
	  result = getCdhNewProxy().getHBaseTables("hbase2");
	  Assert.assertEquals(3, result.size());
	  Assert.assertTrue(result.contains(new ApiHBaseTable("t1", false)));
	  Assert.assertTrue(result.contains(new ApiHBaseTable("t2", true)));
      Assert.assertTrue(result.contains(new ApiHBaseTable("t3", true)));
	} finally {
	  AbstractCdhContextTest.unmockContext();
	}
	
    context = AbstractCdhContextTest.mockContext();
    try {
	  // Test failure of S3 query
	  CdhHbaseObjectFactory factory =
		createMockHBaseFactory(tables, snapshots, new Answer<HBaseSnapshotDescriptor[]>() {
          public HBaseSnapshotDescriptor[] answer(InvocationOnMock invocation) throws Throwable {
        	throw new Exception("test exception");
          }
		});
	  
	  Mockito.when(context.getHbaseFactory()).thenReturn(factory);
	  result = getCdhNewProxy().getHBaseTables("hbase2");
	  // The thrown exception must not reach the caller. hbase2 then falls back to the local
	  // sources only, so the count drops from 3 to 2 and t3 disappears.
	  Assert.assertEquals(2, result.size());
	  Assert.assertTrue(result.contains(new ApiHBaseTable("t1", false)));
	  Assert.assertTrue(result.contains(new ApiHBaseTable("t2", true)));
    } finally {
      AbstractCdhContextTest.unmockContext();
    }
  }
  
  @Test
  public void testEnableHBaseTable() {
    ApiCommand apiCmd = getCdhOldProxy().enableHBaseTable("hbase1", "t1");
    // validateCmd checks the returned command's name and args; the only argument expected is the
    // table name.
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = ImmutableList.of("t1");
    validateCmd(apiCmd, "Enable table", cmdArgs);
  }
 
  @Test
  public void testDisableHBaseTable() {
    ApiCommand apiCmd = getCdhOldProxy().disableHBaseTable("hbase1", "t1");
    // Mirrors the enable test: same table argument, different command name.
    SvcCmdArgs cmdArgs = new SvcCmdArgs();
    cmdArgs.args = ImmutableList.of("t1");
    validateCmd(apiCmd, "Disable table", cmdArgs);
  }
  
  @Test
  public void testConfigStalenessStatus() {
    // At v6 the service carries the two staleness status fields and leaves the older configStale
    // flag null.
    ApiService service = getCdhOldProxy().readService("hdfs1");
    Assert.assertNotNull("Role in v6 should have a config staleness status.",
        service.getConfigStalenessStatus());
    Assert.assertNull("Role in v6 should not have config stale set.",
        service.getConfigStale());
    Assert.assertNotNull("Role in v6 should have a client config staleness status.",
        service.getClientConfigStalenessStatus());

    // The same service read through v5 shows the reverse: the status fields are null and
    // configStale is set.
    service = getRootProxy().getRootV5().getClustersResource()
        .getServicesResource("cdh_old").readService("hdfs1");
    Assert.assertNull("Role in v5 should not have a config staleness status.",
        service.getConfigStalenessStatus());
    Assert.assertNotNull("Role in v5 should have config stale set.",
        service.getConfigStale());
    Assert.assertNull("Role in v5 should not have a client config staleness status.",
        service.getClientConfigStalenessStatus());
  }

  @Test
  public void testRawReadAndWrite() {
    String svcName = "hdfs1";
    // Builds a root resource directly from the DAO factory singleton instead of going through
    // getRootProxy.
    ServicesResourceV6Impl servicesResource = new ApiRootResourceImpl(
        ScmDAOFactory.getSingleton()).getRootV6().getClustersResource()
        .getServicesResource("cdh_old");
    ApiServiceConfig hdfsConfig = new ApiServiceConfig();

    // The config name has no template. The test expects the raw view to show it while the summary
    // view does not.
    String missingTemplate = "missing_template";
    String initialValue = "initialSvcValue";
    hdfsConfig.setConfigs(ImmutableList.of(
        new ApiConfig(missingTemplate, initialValue)
    ));

    servicesResource.updateServiceConfigRaw(svcName, "raw update", hdfsConfig);
    // Make sure the summary view does not contain the value
    Assert.assertFalse(ApiTestUtils.hasConfig(missingTemplate, "Xx no value should match xX",
        servicesResource.readServiceConfig(svcName, DataView.SUMMARY).getConfigs()));
    Assert.assertTrue(ApiTestUtils.hasConfig(missingTemplate, "initialSvcValue",
        servicesResource.readServiceConfigRaw(svcName).getConfigs()));

    String changedValue = "changedSvcValue";
    hdfsConfig.setConfigs(ImmutableList.of(
        new ApiConfig(missingTemplate, changedValue)
    ));
    // A second raw update under the same name replaces the stored value.
    servicesResource.updateServiceConfigRaw(svcName, "raw update 2", hdfsConfig);
    Assert.assertTrue(ApiTestUtils.hasConfig(missingTemplate, "changedSvcValue",
        servicesResource.readServiceConfigRaw(svcName).getConfigs()));

    // Sending a null value under the same name removes the raw entry, which the following read
    // confirms.
    hdfsConfig.setConfigs(ImmutableList.of(
        new ApiConfig(missingTemplate, null)
    ));
    servicesResource.updateServiceConfigRaw(svcName, "raw delete", hdfsConfig);
    Assert.assertFalse(ApiTestUtils.hasConfig(missingTemplate, "Xx no value should match xX",
        servicesResource.readServiceConfigRaw(svcName).getConfigs()));
  }

  @Test
  public void testServiceCommand() {
    // The returned command echoes back the name it was started with.
    ApiCommand cmd = getCdhOldProxy().serviceCommandByName("hbase1", "CreateRootDir");
    Assert.assertEquals("CreateRootDir", cmd.getName());
  }
}
