/*
 * Tests the work that creates Atlas's HBase tables, built for an HBase service. Each test checks
 * that the work launches a process on the HBase master role with the expected script, argument,
 * user and group, and with a zipped configuration. A shared helper builds a three-host mock
 * cluster running HDFS, HBase, ZooKeeper, Solr, Kafka and Atlas, with Kerberos on or off, and sets
 * the configs the work relies on. Each test runs doWork on a new context, finds the launched
 * process by its name prefix among the master role's processes, and unzips its configuration data
 * to see which files it carries. The secure test also expects a keytab among those files.
 */
package com.wellerix.cmf.service.atlas;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class AtlasCreateHBaseTablesCommandWorkTest extends MockBaseTest {

  /**
   * Sets up the mock base with the Atlas, Kafka, Ranger and Tez CSD bundles.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // Registers the Atlas, Kafka, Ranger and Tez CSD bundles once for the class, before any test
    // builds a cluster. The ATLAS and KAFKA service types and the KAFKA_BROKER and ATLAS_SERVER
    // role types used in createCluster come from these bundles.
    AbstractMockBaseTest.setup(ImmutableList.of(
        CsdTestUtils.getAtlasBundle(),
        CsdTestUtils.getKafkaBundle(),
        CsdTestUtils.getRangerBundle(),
        CsdTestUtils.getTezBundle()
    ));

    setMinimizeMockInvocationTracking(true);
  }

  /**
   * The enableKerberos flag is the only difference between the clusters of the two tests. All
   * roles are placed on host1 except the Atlas server, which goes on host2, and host3 gets no
   * roles.
   */
  private MockTestCluster createCluster(boolean enableKerberos) {
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH7_RELEASE)
        .services("HDFS", "HBASE", "SOLR", "ZOOKEEPER", "ATLAS", "KAFKA")
        .avoidAutoDependency("hbase1", "ATLAS")
        .hostCount(3)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT, MockTestCluster.RS_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("atlas1", "host2", "ATLAS_SERVER")
        .enableKerberos(enableKerberos)
        .build();

    // Configure HDFS
    DbService hdfs = c.getService("hdfs1");
    // HDFS gets one name directory and one data directory. The data directory is given as a
    // prefix/path pair with an empty prefix.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    // Configure Kafka
    DbService kafka = c.getService("kafka1");
    // The Kafka znode is set through the untyped config call, keyed by the template name taken
    // from the CSD role-type constant.
    createConfigUnsafe(kafka, FirstPartyCsdServiceTypes.RoleTypes.KAFKA_ZNODE.getTemplateName(), "/kafka-root2");

    //Configure Hbase
    DbService hbase = c.getService("hbase1");
    // Turns on the Atlas hook flag on hbase1.
    createConfig(hbase, HbaseParams.HBASE_ATLAS_HOOK_ENABLE, true);

    return c;
  }

  @Test
  public void testCommandExecutionInUnsecureCluster() {
    MockTestCluster cluster = createCluster(false);
    DbService hbaseService = cluster.getService("hbase1");
    DbRole hbaseMasterR = cluster.getRole("hbase1", "host1", MockTestCluster.HBMASTER_RT);

    AtlasCreateHBaseTablesCommandWork atlasCreateHBaseTablesCommandWork =
        AtlasCreateHBaseTablesCommandWork.createHBaseTablesForAtlas(hbaseService);
    Assert.assertNotNull(atlasCreateHBaseTablesCommandWork);

    // Spy in order to add entries to the bag
    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"), sdp, em);
    CmdWorkCtx spy = Mockito.spy(ctx);
    Map<String, String> mockBag = Maps.newHashMap();
    // Stubs getBag on the spy so that it returns a plain empty HashMap.
    Mockito.when(spy.getBag()).thenReturn(mockBag);

    // doWork is expected to return non-null output and to leave the launched process attached to
    // the HBase master role, where the loop below looks for it.
    WorkOutput output = atlasCreateHBaseTablesCommandWork.doWork(ctx);
    Assert.assertNotNull(output);

    DbProcess proc = null;

    // Takes the first process whose name starts with the prefix. If none matches, proc stays null
    // and the assertNotNull below fails.
    for (DbProcess process: hbaseMasterR.getImmutableProcesses()) {
      if (process.getName().startsWith("hbase-create-hbase-tables-for-atlas")) {
        proc = process;
        break;
      }
    }


    Assert.assertNotNull(proc);
    // The work must run the HBase script with exactly one argument. The argument list is compared
    // as its JSON string form.
    Assert.assertEquals("Wrong program executed", "hbase/hbase.sh", proc.getProgram());
    Assert.assertEquals(JsonUtil.listToJsonString(ImmutableList.of("create_hbase_tables_for_atlas")),
        proc.getArguments());
    Assert.assertEquals("Wrong process owner", "hbase", proc.getUser());
    Assert.assertEquals("Wrong process group", "hbase", proc.getGroup());

    Map<String, String> configData;
    try {
      // The configuration data is a zip archive, and unzipping it gives a map from file name to
      // contents. IOException is rethrown unchecked, so the test method needs no throws clause.
      configData = ZipUtil.unzip(proc.getConfigurationData());
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
    // The process must ship the HBase, core and HDFS client configs together.
    Assert.assertTrue("hbase-site.xml not in config", configData.containsKey("hbase-site.xml"));
    Assert.assertTrue("core-site.xml not in config", configData.containsKey("core-site.xml"));
    Assert.assertTrue("hdfs-site.xml not in config", configData.containsKey("hdfs-site.xml"));
  }

  @Test
  public void testCommandExecutionInSecureCluster() {
    // The same cluster as in the unsecure test, but with Kerberos enabled.
    MockTestCluster cluster = createCluster(true);
    DbService hbaseService = cluster.getService("hbase1");
    DbRole hbaseMasterR = cluster.getRole("hbase1", "host1", MockTestCluster.HBMASTER_RT);

    // Stubs the master role's merged keytab with a short byte array so the work has keytab content
    // to pack. The final assertion looks for that content as hbase.keytab.
    Mockito.when(hbaseMasterR.getMergedKeytab()).thenReturn("foobar".getBytes());

    AtlasCreateHBaseTablesCommandWork atlasCreateHBaseTablesCommandWork =
        AtlasCreateHBaseTablesCommandWork.createHBaseTablesForAtlas(hbaseService);
    Assert.assertNotNull(atlasCreateHBaseTablesCommandWork);

    // Spy in order to add entries to the bag
    CmdWorkCtx ctx = CmdWorkCtx.of(CommandUtils.createCommand("FOO"), sdp, em);
    CmdWorkCtx spy = Mockito.spy(ctx);
    Map<String, String> mockBag = Maps.newHashMap();
    Mockito.when(spy.getBag()).thenReturn(mockBag);

    WorkOutput output = atlasCreateHBaseTablesCommandWork.doWork(ctx);
    Assert.assertNotNull(output);

    DbProcess proc = null;

    for (DbProcess process: hbaseMasterR.getImmutableProcesses()) {
      if (process.getName().startsWith("hbase-create-hbase-tables-for-atlas")) {
        proc = process;
        break;
      }
    }


    Assert.assertNotNull(proc);
    Assert.assertEquals("Wrong program executed", "hbase/hbase.sh", proc.getProgram());
    Assert.assertEquals(JsonUtil.listToJsonString(ImmutableList.of("create_hbase_tables_for_atlas")),
        proc.getArguments());
    Assert.assertEquals("Wrong process owner", "hbase", proc.getUser());
    Assert.assertEquals("Wrong process group", "hbase", proc.getGroup());

    Map<String, String> configData;
    try {
      configData = ZipUtil.unzip(proc.getConfigurationData());
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
    Assert.assertTrue("hbase-site.xml not in config", configData.containsKey("hbase-site.xml"));
    Assert.assertTrue("core-site.xml not in config", configData.containsKey("core-site.xml"));
    Assert.assertTrue("hdfs-site.xml not in config", configData.containsKey("hdfs-site.xml"));
    // This check is the one difference from the unsecure test's assertions: a Kerberos cluster
    // must also ship the keytab.
    Assert.assertTrue("hbase.keytab not in config", configData.containsKey("hbase.keytab"));
  }
}
