/*
 * Checks that a Ranger cloud-import work item turns Hive replication arguments and an export
 * summary into a `hive/hive.sh importRanger` process that runs as user and group hive. Each test
 * fills in a HiveCloudReplicationCmdArgs and calls the shared helper. The helper builds a
 * Kerberized mock cluster, writes the summary to a JSON file and stubs a spied command context so
 * that the path comes back under "export-final-result". It then runs beforeProcessCreation and
 * unzips the process configuration. There it requires core-site.xml and checks each
 * authorization-migration-site.xml property against the arguments.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveCloudReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;

public class RangerCloudImportCmdWorkTest extends MockBaseTest {

  /**
   * A fresh folder per test, so the fixed file name used in makeTempResult cannot collide between
   * tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void setup() throws Exception {
    // Loads the internal service bundles once for the class, before any test builds a mock
    // cluster.
    AbstractMockBaseTest.setup(CsdTestUtils.getInternalBundles("target/classes/csd"));
  }

  /**
   * Four hosts with Kerberos enabled. ZooKeeper runs on host1 to host3, the NameNode on host1, the
   * secondary NameNode and a DataNode on host2, and the metastore, Solr and both Ranger roles on
   * host1.
   */
  private MockTestCluster setupSentryCluster(Release release) {
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .hostCount(4)
            .cdhVersion(release)
            .services("ZOOKEEPER", "HDFS", "HIVE", "RANGER", "SOLR")
            .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT)
            .roles("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT)
            .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
            .roles("hive1", "host1", MockTestCluster.HMS_RT)
            .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
            .roles("ranger1", "host1", "RANGER_ADMIN", "RANGER_TAGSYNC")
            .enableKerberos(true)
            .build();

    // Gives the NameNode one name directory and the three ZooKeeper servers the distinct ids 1, 2
    // and 3.
    createConfig(
        cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT).getRoleConfigGroup(),
        (ParamSpec) HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/data/foo"));
    createConfig(
        cluster.getRole("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT),
        (ParamSpec) ZooKeeperParams.SERVER_ID, 1L);
    createConfig(
        cluster.getRole("zookeeper1", "host2", MockTestCluster.ZKSERVER_RT),
        (ParamSpec) ZooKeeperParams.SERVER_ID, 2L);
    createConfig(
        cluster.getRole("zookeeper1", "host3", MockTestCluster.ZKSERVER_RT),
        (ParamSpec) ZooKeeperParams.SERVER_ID, 3L);
    // Points the Hive service's Ranger parameter at ranger1.
    createConfig(
        cluster.getService("hive1"),
        (ParamSpec) HiveParams.RANGER,
        cluster.getService("ranger1"));

    // set HMS merged keytab
    DbRole hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);
    // The metastore role is stubbed here to return these fixed bytes as its merged keytab; no test
    // inspects their content.
    byte[] keytab = "Random-Key-Tab".getBytes();
    Mockito.when(hms.getMergedKeytab()).thenReturn(keytab);

    return cluster;
  }

  /**
   * The migration_objects value expected for the default summary: "db=<db>/tbl=<table>" entries
   * joined by commas, db1 first.
   */
  private String testTables() {
    return "db=db1/tbl=t11,db=db2/tbl=t21";
  }
  /**
   * Wraps per-database table lists under the key "tables". A null argument yields db1 with [t11]
   * and db2 with [t21], which matches testTables().
   */
  private Map<String, Map<String, List<String>>> makeMockSummaryTables(Map<String, List<String>> tables) {
    Map<String, Map<String, List<String>>> map = Maps.newHashMap();
    if ( tables == null) {
      tables = Maps.newHashMap();
      tables.put("db1", ImmutableList.of("t11"));
      tables.put("db2", ImmutableList.of("t21"));
    }
    map.put("tables", tables);
    return map;
  }

  // Makes temporary file with json string of the given map.
  // returns an absolute path to the temporary file.
  private String makeTempResult(Map<String, Map<String, List<String>>> mockExportSummary) throws IOException {
    // For the default input this yields an object whose "tables" field maps each database to its
    // table array.
    String json = JsonUtil2.valueAsString(mockExportSummary);
    File tempFile = folder.newFile("summary.json");
    FileUtils.writeStringToFile(tempFile, json);

    return tempFile.getAbsolutePath();
  }

  /**
   * Shared body of all tests. It derives every expected configuration value from args, apart from
   * the table list, which the caller passes in.
   */
  private void testMakeProcess(
      HiveCloudReplicationCmdArgs args,
      String expectedExportFileName,
      Map<String, Map<String, List<String>>> mockExportSummary,
      String expectedTables) throws IOException {

    MockTestCluster cluster = setupSentryCluster(CdhReleases.CDH7_0_0);
    DbRole hms = cluster.getRole("hive1", "host1", MockTestCluster.HMS_RT);

    // A default root, so the destination-prefix assertion always compares against a non-null path.
    if (args.cloudRootPath == null) {
      args.cloudRootPath = "s3a://test-root";
    }

    // The same sentryExportFile is passed both as the export file and inside args.
    RangerCloudImportCmdWork work = RangerCloudImportCmdWork.of(hms, args.sentryExportFile, args);
    DbProcess proc = new DbProcess("dummy");

    // Setup a mock command work context so we can simulate the export command output
    CmdWorkCtx ctx = CmdWorkCtx.of((DbCommand)null, sdp, em);
    CmdWorkCtx spy = Mockito.spy(ctx);
    Map<String, String> mockBag = Maps.newHashMap();
    String path = makeTempResult(mockExportSummary);
    // Both getBag and getFromBag are stubbed, so looking up this key either way returns the
    // summary file path.
    mockBag.put("export-final-result", path);

    // Mock bag
    Mockito.when(spy.getBag()).thenReturn(mockBag);

    // Mock commandWorkCtx.getFromBag
    Mockito.when(spy.getFromBag(Mockito.eq("export-final-result")))
        .thenReturn(path);

    // The step under test. It fills proc's program, arguments, user, group and zipped
    // configuration data.
    work.beforeProcessCreation(spy, proc, hms);

    Assert.assertEquals("Wrong program executed", "hive/hive.sh", proc.getProgram());
    // The arguments are stored as a JSON list string, so the expectation is built the same way.
    Assert.assertEquals(
        JsonUtil.listToJsonString(
            ImmutableList.of("importRanger")),
        proc.getArguments());
    Assert.assertEquals("Wrong process owner", "hive", proc.getUser());
    Assert.assertEquals("Wrong process group", "hive", proc.getGroup());

    // Decompress the configuration data for examination
    byte[] bytes = proc.getConfigurationData();

    boolean found = false;
    boolean coreSiteFound = false;
    // The configuration data is a zip archive. The loop only notes whether core-site.xml is
    // present and fully parses only the migration site file.
    try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        if (!StringUtils.equals(entry.getName(), "authorization-migration-site.xml")) {
          if (StringUtils.equals(entry.getName(), "core-site.xml")) {
            coreSiteFound = true;
          }
          continue;
        }
        found = true;
        // The entry contains an xml configuration, extract and examine the properties
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies just the current entry, since reads from a ZipInputStream stop at the end of the
        // entry. Configuration then parses that entry alone from memory.
        ByteStreams.copy(zis, baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        Configuration conf = new Configuration();
        // Clears any properties loaded so far
        conf.clear();
        conf.addResource(bais);

        Assert.assertEquals("Wrong service type", "HIVE",
            conf.get("authorization.migration.export.target_services"));
        Assert.assertEquals(
            "Wrong cluster name",
            cluster.getCluster().getDisplayName(),
            conf.get("authorization.migration.export.cluster_name"));
        Assert.assertEquals(
            "Wrong dry run setting",
            String.valueOf(args.dryRun),
            conf.get("authorization.migration.ingest.is_dry_run"));
        Assert.assertEquals(
            "Wrong cloud path",
            String.valueOf(args.cloudRootPath),
            conf.get("authorization.migration.destination.location.prefix"));
        // The URL-privileges flag is the inverse of skipUrlPermissions, with null treated as
        // false. For example, skipUrlPermissions = true expects "false", and null expects "true".
        Assert.assertEquals(
            "Wrong skip url privileges",
            String.valueOf(args.skipUrlPermissions == null || !args.skipUrlPermissions),
            conf.get("authorization.migration.migrate.url.privileges"));
        // The table list comes from the summary file, not from args.
        Assert.assertEquals(
            "Wrong tables",
            String.valueOf(expectedTables),
            conf.get("authorization.migration.export.migration_objects"));
      }
    }
    // Both files must appear, or the test fails even when every property inside matched.
    Assert.assertTrue("authorization-migration-site.xml was not found", found);
    Assert.assertTrue("core-site.xml was not found", coreSiteFound);
  }

  @Test
  public void testMakeProcess() throws IOException {
    // Default arguments: dryRun unset, skipUrlPermissions null and cloudRootPath defaulted by the
    // helper, so URL privileges are expected as "true".
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    args.sentryExportFile = "dummy";
    testMakeProcess(args, "hdfs://dummy", makeMockSummaryTables(null), testTables());
  }

  @Test
  public void testMakeProcessDryRun() throws IOException {
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    // The is_dry_run property is then expected as "true".
    args.dryRun = true;
    args.sentryExportFile = "dummy";
    testMakeProcess(args, "hdfs://dummy", makeMockSummaryTables(null), testTables());
  }

  @Test
  public void testMakeProcessMultipleObjects() throws IOException {
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    args.sentryExportFile = "/multiple/objects";

    // Three databases, with four, four and one tables.
    Map<String, List<String>> exportedTables = Maps.newHashMap();
    exportedTables.put("dbA", ImmutableList.of("tA1", "tA2", "tB1", "tB2"));
    exportedTables.put("dbB", ImmutableList.of("tAB1", "tAB2", "tBB1", "tBB2"));
    exportedTables.put("dbZ", ImmutableList.of("tzz"));

    // The expected order is dbA, dbB, dbZ, each table in list order, with no comma after the last
    // entry.
    StringBuilder expectedMigrationObjects = new StringBuilder();

    expectedMigrationObjects.append("db=dbA/tbl=tA1,");
    expectedMigrationObjects.append("db=dbA/tbl=tA2,");
    expectedMigrationObjects.append("db=dbA/tbl=tB1,");
    expectedMigrationObjects.append("db=dbA/tbl=tB2,");

    expectedMigrationObjects.append("db=dbB/tbl=tAB1,");
    expectedMigrationObjects.append("db=dbB/tbl=tAB2,");
    expectedMigrationObjects.append("db=dbB/tbl=tBB1,");
    expectedMigrationObjects.append("db=dbB/tbl=tBB2,");

    expectedMigrationObjects.append("db=dbZ/tbl=tzz");

    testMakeProcess(
        args,
        "hdfs:///multiple/objects",
        makeMockSummaryTables(exportedTables),
        expectedMigrationObjects.toString());
  }

  @Test
  public void testMakeProcessSkipUrlPermissions() throws IOException {
    // Combines dry run with skipping URL permissions.
    HiveCloudReplicationCmdArgs args = new HiveCloudReplicationCmdArgs();
    args.dryRun = true;
    args.sentryExportFile = "dummy";
    // With this set, migrate.url.privileges is expected to be "false".
    args.skipUrlPermissions = true;
    testMakeProcess(args, "hdfs://dummy", makeMockSummaryTables(null), testTables());
  }
}
