/*
 * Tests how client configs are generated for the data context connector's gateway roles on a
 * compute cluster that owns some services and borrows others from a base cluster. setupBefore
 * rebuilds a four-host base cluster before every test, fills in the parameters the tests depend on
 * and marks every host alive. Each test then builds a two-host compute cluster on top of it and
 * drives a deploy command's work tree by hand: it casts down to the generating work, calls doWork,
 * applies the output with update, and inspects the stored client configs or the unzipped files.
 * Any em.findRoles lookup the work makes must be stubbed with the exact id list beforehand.
 */
package com.wellerix.cmf.service.dataContextConnector;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HIVE_GW;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HOT_GW_RT;
import static com.wellerix.server.cmf.MockTestCluster.HOT_HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.STORAGEOP_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static com.wellerix.test.matchers.EvaluatedConfigMatchers.noneOfConfigs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.cluster.DeployClusterClientConfigCommand;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.GatherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.GenerateClientConfigsCmdWork;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestCluster.FLAGS;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class DataContextClientConfigHandlerTest extends MockBaseTest {
  private MockTestCluster baseCluster;
  private MockTestCluster computeCluster;
  /**
   * An instance field despite its constant-style name; every compute cluster uses this release
   * except the one in testOtherDeployConfig, which pins an older release constant.
   */
  private Release RELEASE = CdhReleases.LATEST_CDH_RELEASE;
  private DbService hdfs;
  private DbService hive;
  private DbService dcc;
  private DbRole dcRole;
  private DbRole dcRole2;

  @BeforeClass
  public static void setup() throws Exception {
    // Caching is turned off before any bundle is loaded, so the parcel helpers reuse nothing
    // between runs.
    ParcelHelpers.setCaching(false);
    List<CsdBundle> csds =
        Lists.newArrayList(CsdTestUtils.getInternalBundles("target/classes/csd"));
    // The Spark2 bundle is added on top of the internal bundles; testOtherDeployConfig builds a
    // SPARK2_ON_YARN service.
    csds.add(CsdTestUtils.getSpark2Bundle());
    AbstractMockBaseTest.setup(csds);
  }

  /**
   * Gateway archive entries that testDeployConfig requires; it only checks that each one is
   * present, so extra files in the archive still pass.
   */
  private static final String[] EXPECTED_HIVE_CONFIG_FILENAMES = {
    "hive-conf/hive-site.xml",
    "hive-conf/log4j.properties",
    "hive-conf/core-site.xml",
    "hive-conf/hdfs-site.xml",
    "hive-conf/mapred-site.xml",
    "hive-conf/hive-env.sh",
    "hive-conf/yarn-site.xml",
    "hive-conf/atlas-application.properties"
  };

  /**
   * Two properties in a safety-valve snippet, with escaped double quotes around the whole value.
   * prop1_name is the marker the tests search for, and prop2 carries a blank value and a final
   * flag.
   */
  private static final String TEST_SERVICE_SAFETY_VALVE =
      "\"<property><name>prop1_name</name><value>prop1_value</value></property>"
          + "<property><name>prop2_name</name><value> </value><final>true</final></property>\"";

  @Before
  public void setupBefore() {
    // The base ResourceManager sits on host4. Later assertions tell base YARN from compute YARN by
    // host name, so they rely on this host's name not matching the compute ResourceManager's host.
    baseCluster =
        MockTestCluster.builder(this)
            .hostCount(4)
            .cdhVersion(RELEASE)
            .services(
                "HDFS", "ZOOKEEPER", "HIVE", "YARN", "RANGER", "ATLAS", "SOLR", "HBASE", "KAFKA")
            .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
            .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
            .roles("hdfs1", "host3", JN_RT, DN_RT)
            .roles("zookeeper1", "host1", ZKSERVER_RT)
            .roles("hive1", "host2", HMS_RT, HIVE_GW)
            .roles("hive1", "host3", HS2_RT)
            .roles("yarn1", "host4", JHS_RT, RM_RT, NM_RT)
            .roles("atlas1", "host2", "ATLAS_SERVER")
            .roles("atlas1", "host2", "GATEWAY")
            .roles("solr1", "host1", SOLRSERVER_RT)
            .roles("ranger1", "host1", "RANGER_ADMIN", "RANGER_TAGSYNC")
            .roles("hbase1", "host1", HBMASTER_RT)
            .build();

    hdfs = baseCluster.getService("hdfs1");
    hive = baseCluster.getService("hive1");

    createConfig(
        hdfs,
        HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));
    // createConfigUnsafe sets the Atlas server parameters by raw name with string values, unlike
    // the typed param specs passed to createConfig above.
    createConfigUnsafe(
        baseCluster.getRole("atlas1", "host2", "ATLAS_SERVER"),
        "atlas_kafka_bootstrap_servers",
        "kaka-1.server.com");
    createConfigUnsafe(
        baseCluster.getRole("atlas1", "host2", "ATLAS_SERVER"), "ssl_enabled", "false");
    DbRole nmRole = baseCluster.getRole("yarn1", "host4", NM_RT);
    createConfig(nmRole, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/data/nm"));

    // Sets the HBase service's ATLAS parameter to null, leaving hbase1 with no value for that
    // dependency.
    createConfig(baseCluster.getService("hbase1"), HbaseParams.ATLAS, null);

    // Every base host gets a fresh heartbeat; testDeployConfigHivePriorities does the same for its
    // compute hosts.
    baseCluster.getAllHosts().forEach(this::setHb);
  }

  /**
   * Marks the host as last seen 1000 ms before now, so its heartbeat is one second old when the
   * test runs.
   */
  private void setHb(DbHost h) {
    // Set the heartbeat so that it is currently alive
    DbHostHeartbeat hb = new DbHostHeartbeat();
    hb.setLastSeen(Instant.now().minus(Duration.millis(1000)));
    h.setHeartbeat(hb);
  }

  @Test
  public void testDeployConfig() throws IOException {
    // The compute cluster owns HDFS and YARN and borrows hdfs, hive and atlas1 from the base
    // cluster. Role names such as yarn1-host1-RESOURCEMANAGER are looked up on computeCluster, so
    // they refer to the compute cluster's own yarn1.
    computeCluster =
        MockTestCluster.builder(this)
            .cdhVersion(RELEASE)
            .hostCount(2)
            .services("HDFS", "YARN")
            .baseServices(this.hdfs, this.hive, baseCluster.getService("atlas1"))
            .roles("hdfs1", "host1", NN_RT)
            .roles("yarn1", "host1", JHS_RT, RM_RT)
            .build();

    // The data-dir list is set on the compute NameNode's role config group, not on the role
    // itself.
    createConfig(
        computeCluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    // The builder is expected to have added a DATA_CONTEXT_CONNECTOR service; if it did not, get()
    // throws NoSuchElementException and the test errors out.
    dcc =
        computeCluster
            .getAllServices()
            .stream()
            .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
            .findFirst()
            .get();

    // Two gateway roles, one on each compute host; doWork is later expected to return one output
    // per role.
    dcRole =
        computeCluster.addRole(
            "data_context_connector1",
            "host1",
            DataContextConnectorServiceHandler.RoleNames.GATEWAY.toString());
    dcRole2 =
        computeCluster.addRole(
            "data_context_connector1",
            "host2",
            DataContextConnectorServiceHandler.RoleNames.GATEWAY.toString());
    DeployServiceClientConfigsCommand cmd = new DeployServiceClientConfigsCommand(sdp);
    // Mockito matches the id list by equals, which depends on order, so both orders are stubbed.
    // An order left unstubbed would get Mockito's default empty list instead of the roles.
    Mockito.when(em.findRoles(ImmutableList.of(dcRole2.getId(), dcRole.getId())))
        .thenReturn(ImmutableList.of(dcRole, dcRole2));
    Mockito.when(em.findRoles(ImmutableList.of(dcRole.getId(), dcRole2.getId())))
        .thenReturn(ImmutableList.of(dcRole, dcRole2));
    // The roles are passed as a set, which is why the lookup order is not fixed.
    CmdWork deployWork = cmd.constructWork(dcc, SvcCmdArgs.of(ImmutableSet.of(dcRole, dcRole2)));
    assertTrue(deployWork instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork) deployWork;
    List<CmdStep> steps = seqCmdWork.getSteps();
    assertEquals(1, steps.size());

    // The single-role lookup is stubbed after constructWork but before doWork, so it is in place
    // when the generating work runs.
    Mockito.when(em.findRoles(ImmutableList.of(dcRole.getId())))
        .thenReturn(ImmutableList.of(dcRole));
    CmdStep step = steps.get(0);
    assertTrue(step.getWork() instanceof GenerateClientConfigsCmdWork);

    GenerateClientConfigsCmdWork generateWork = (GenerateClientConfigsCmdWork) step.getWork();
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, em);
    // Two outputs means one per gateway role passed to constructWork.
    GatherWorkOutput outputs = (GatherWorkOutput) generateWork.doWork(ctx);
    assertEquals(2, outputs.getOutputs().size());

    // update applies the gathered outputs through the context, and only after that does
    // dcc.getClientConfigs reflect them.
    outputs.update(ctx);

    Set<DbClientConfig> configs = dcc.getClientConfigs();
    // Three stored configs come from two outputs; the lookup below filters on a non-null gateway
    // because not every entry has one.
    assertEquals(3, configs.size());

    DbClientConfig cc =
        dcc.getClientConfigs()
            .stream()
            .filter(clientConfig -> clientConfig.getGateway() != null)
            .filter(clientConfig -> clientConfig.getGateway().equals(dcRole))
            .findFirst()
            .get();

    Map<String, String> gwFiles = ZipUtil.unzip(cc.getConfigArchive());
    int found = 0;
    // The loop stops at the first missing file through assertTrue, so reaching the count check
    // means every name was found.
    for (String filename : EXPECTED_HIVE_CONFIG_FILENAMES) {
      assertTrue("Gateway config missing file " + filename, gwFiles.containsKey(filename));
      found += 1;
    }
    assertEquals(EXPECTED_HIVE_CONFIG_FILENAMES.length, found);

    // yarn-site.xml must name the compute ResourceManager's host, not the base host4, so the
    // gateway takes YARN from the compute cluster while Hive comes from the base cluster.
    String yarnSite = gwFiles.get("hive-conf/yarn-site.xml");
    DbHost computeYarnHost = computeCluster.getRole("yarn1-host1-RESOURCEMANAGER").getHost();
    DbHost baseYarnHost = baseCluster.getRole("yarn1-host4-RESOURCEMANAGER").getHost();

    assertTrue(yarnSite.contains(computeYarnHost.getName()));
    assertFalse(yarnSite.contains(baseYarnHost.getName()));
  }

  @Test
  public void testNoHiveDeploy() {
    // Only hdfs is borrowed here, with no hive; the test checks that no client config is stored
    // for the connector.
    computeCluster =
        MockTestCluster.builder(this)
            .cdhVersion(RELEASE)
            .hostCount(2)
            .services("HDFS", "YARN")
            .baseServices(this.hdfs)
            .roles("hdfs1", "host1", NN_RT)
            .build();

    createConfig(
        computeCluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    dcc =
        computeCluster
            .getAllServices()
            .stream()
            .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
            .findFirst()
            .get();

    dcRole =
        computeCluster.addRole(
            "data_context_connector1",
            "host1",
            DataContextConnectorServiceHandler.RoleNames.GATEWAY.toString());
    dcRole2 =
        computeCluster.addRole(
            "data_context_connector1",
            "host2",
            DataContextConnectorServiceHandler.RoleNames.GATEWAY.toString());

    // Cluster-wide deploy with no arguments, unlike the per-service command used in the other
    // tests.
    DeployClusterClientConfigCommand cmd = new DeployClusterClientConfigCommand(sdp);
    CmdWork deployWork =
        cmd.constructWork(computeCluster.getCluster(), SvcCmdArgs.of(new String[0]));
    assertTrue(deployWork instanceof SeqCmdWork);
    SeqCmdWork seqCmdWork = (SeqCmdWork) deployWork;
    List<CmdStep> steps = seqCmdWork.getSteps();
    assertEquals(1, steps.size());

    Mockito.when(em.findRoles(ImmutableList.of(dcRole.getId())))
        .thenReturn(ImmutableList.of(dcRole));
    CmdStep step = steps.get(0);
    // The tree is nested: one SeqCmdWork step holding an AsyncCmdWork, whose single step holds a
    // ScatterCmdWork.
    AsyncCmdWork asyncWork = (AsyncCmdWork) step.getWork();
    steps = asyncWork.getSteps();
    assertEquals(1, steps.size());
    step = steps.get(0);

    // This context carries a mocked command whose getId returns 5, where the other tests pass null
    // for the command.
    DbCommand mockCmd = mock(DbCommand.class);
    Mockito.when(mockCmd.getId()).thenReturn(5L);
    CmdWorkCtx ctx = CmdWorkCtx.of(mockCmd, sdp, em);

    ScatterCmdWork work = (ScatterCmdWork) step.getWork();

    WorkOutput output = work.doWork(ctx);

    output.update(ctx);

    // With no borrowed hive, running and applying the scatter work leaves the connector's
    // client-config set empty.
    assertTrue(dcc.getClientConfigs().isEmpty());
  }

  @Test
  public void testOtherDeployConfig() throws IOException {
    // The safety valve goes on the base yarn1 service before the compute cluster exists, so only
    // base-side roles should see prop1_name.
    createConfig(
        baseCluster.getService("yarn1"),
        YarnParams.SERVICE_MAPRED_SAFETY_VALVE,
        TEST_SERVICE_SAFETY_VALVE);

    computeCluster =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH5_16_0)
            .hostCount(2)
            .services("HDFS", "YARN", "SPARK2_ON_YARN")
            .baseServices(this.hdfs, this.hive)
            .roles("hdfs1", "host1", NN_RT)
            .roles("yarn1", "host1", JHS_RT, RM_RT)
            .roles("spark2_on_yarn1", "host1", "GATEWAY", "SPARK2_YARN_HISTORY_SERVER")
            .build();

    createConfig(
        computeCluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    DbRole gw = computeCluster.getRole("spark2_on_yarn1", "host1", "GATEWAY");

    // Generates one role's config archive straight from its role handler, bypassing the command
    // flow; the second argument is passed as null.
    RoleHandler rh = shr.getRoleHandler(gw);
    byte[] zipFile = rh.generateConfiguration(gw, null);
    Map<String, String> gwFiles = ZipUtil.unzip(zipFile);

    // Map.get returns null if the archive has no such entry, and the contains call below would
    // then throw NullPointerException.
    String mapredSite = gwFiles.get("yarn-conf/mapred-site.xml");

    DbHost computeYarnHost = computeCluster.getRole("yarn1-host1-RESOURCEMANAGER").getHost();
    DbHost baseYarnHost = baseCluster.getRole("yarn1-host4-RESOURCEMANAGER").getHost();

    // The compute Spark2 gateway's mapred-site.xml points at the compute ResourceManager and does
    // not carry the base YARN safety valve.
    assertTrue(mapredSite.contains(computeYarnHost.getName()));
    assertFalse(mapredSite.contains(baseYarnHost.getName()));
    assertFalse(mapredSite.contains("prop1_name"));

    // The gw variable is reused for the base cluster's Hive Metastore role, as a control case.
    gw = baseCluster.getRole("hive1", "host2", HMS_RT);

    rh = shr.getRoleHandler(gw);
    zipFile = rh.generateConfiguration(gw, null);
    gwFiles = ZipUtil.unzip(zipFile);

    mapredSite = gwFiles.get("yarn-conf/mapred-site.xml");

    // The same valve does show up in a base-cluster role's mapred-site.xml, which confirms the
    // previous negative check is not an artefact of the setup.
    assertTrue(mapredSite.contains("prop1_name"));
  }

  @Test
  public void testYarnCompute() {
    // This valve is set through MR2Params rather than YarnParams, on the base yarn1 service.
    createConfig(
        baseCluster.getService("yarn1"),
        MR2Params.YARN_CLIENT_CONFIG_SAFETY_VALVE,
        TEST_SERVICE_SAFETY_VALVE);

    // CORE_SETTINGS takes the place of an owned HDFS here, alongside FLAGS.CONFIGURE_HDFS; hive,
    // ranger1 and atlas1 are borrowed.
    computeCluster =
        MockTestCluster.builder(this)
            .cdhVersion(RELEASE)
            .hostCount(2)
            .services("YARN", "CORE_SETTINGS", "SPARK_ON_YARN")
            .baseServices(
                this.hdfs,
                this.hive,
                baseCluster.getService("ranger1"),
                baseCluster.getService("atlas1"))
            .roles("core_settings1", "host1", STORAGEOP_RT)
            .roles("yarn1", "host1", JHS_RT, RM_RT, NM_RT)
            .roles("spark_on_yarn1", "host2", "SPARK_YARN_HISTORY_SERVER")
            .flags(FLAGS.CONFIGURE_HDFS)
            .build();

    DbRole role = computeCluster.getRole("yarn1", "host1", NM_RT);
    createConfig(role, YarnParams.NM_LOCAL_DIRS, ImmutableList.of("/data/nm"));

    // The map is keyed by file name; hive-site.xml is absent even though the hive service is
    // borrowed.
    Map<String, ConfigFile> configs = getConfigFiles(role);
    assertFalse(configs.containsKey("hive-site.xml"));

    // Neither property from the base valve may appear in the compute NodeManager's yarn-site.xml.
    assertThat(
        mapConfigFile(configs.get("yarn-site.xml")),
        noneOfConfigs("prop1_name", "prop2_name"));
  }

  @Test
  public void testDeployConfigHivePriorities() {
    // The compute cluster has its own HIVE and HIVE_ON_TEZ services and also borrows the base
    // hive.
    computeCluster =
        MockTestCluster.builder(this)
            .cdhVersion(RELEASE)
            .hostCount(2)
            .services("HDFS", "YARN", "HIVE_ON_TEZ", "TEZ", "HIVE")
            .baseServices(this.hdfs, this.hive)
            .roles("hdfs1", "host1", NN_RT)
            .roles("yarn1", "host1", JHS_RT, RM_RT)
            .roles("hive1", "host1", HMS_RT, HIVE_GW)
            .roles("hive_on_tez1", "host1", HOT_HS2_RT, HOT_GW_RT)
            .build();

    computeCluster.getAllHosts().forEach(this::setHb);

    createConfig(
        computeCluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    dcc =
        computeCluster
            .getAllServices()
            .stream()
            .filter(s -> s.getServiceType().equals("DATA_CONTEXT_CONNECTOR"))
            .findFirst()
            .get();

    dcRole =
        computeCluster.addRole(
            "data_context_connector1",
            "host1",
            DataContextConnectorServiceHandler.RoleNames.GATEWAY.toString());
    dcRole2 =
        computeCluster.addRole(
            "data_context_connector1",
            "host2",
            DataContextConnectorServiceHandler.RoleNames.GATEWAY.toString());
    Mockito.when(em.findRoles(ImmutableList.of(dcRole2.getId(), dcRole.getId())))
        .thenReturn(ImmutableList.of(dcRole, dcRole2));
    Mockito.when(em.findRoles(ImmutableList.of(dcRole.getId(), dcRole2.getId())))
        .thenReturn(ImmutableList.of(dcRole, dcRole2));

    DbService hot =
        computeCluster
            .getAllServices()
            .stream()
            .filter(s -> s.getServiceType().equals("HIVE_ON_TEZ"))
            .findFirst()
            .get();

    DbRole hoths2 = computeCluster.getRole("hive_on_tez1", "host1", HOT_HS2_RT);
    // The HiveServer2 role's own lookup is stubbed so the helper can generate the Hive-on-Tez
    // config.
    Mockito.when(em.findRoles(ImmutableList.of(hoths2.getId())))
        .thenReturn(ImmutableList.of(hoths2));

    // Priority is stored as a string in the config metadata and parsed here; the connector's is 88
    // and Hive-on-Tez's is 92, so the connector's config ranks lower.
    int dccsPriority =
        Integer.parseInt(
            getDbClientConfigsFromCmdWork(dcc, ImmutableList.of(dcRole, dcRole2), true)
                .getMetadata()
                .get("priority"));
    int hotPriority =
        Integer.parseInt(
            getDbClientConfigsFromCmdWork(hot, ImmutableList.of(hoths2), false)
                .getMetadata()
                .get("priority"));

    assertTrue(dccsPriority < hotPriority);
    assertEquals(dccsPriority, 88);
    assertEquals(hotPriority, 92);
  }

  /**
   * Runs the per-service deploy flow for the given roles, applies its output, and returns one
   * stored client config. Its first step must be a GenerateClientConfigsCmdWork, or the cast
   * throws ClassCastException.
   */
  private DbClientConfig getDbClientConfigsFromCmdWork(
      DbService service, List<DbRole> roles, boolean dccs) {
    DeployServiceClientConfigsCommand cmd = new DeployServiceClientConfigsCommand(sdp);
    CmdWork deployWork = cmd.constructWork(service, SvcCmdArgs.of(roles));
    SeqCmdWork seqCmdWork = (SeqCmdWork) deployWork;
    List<CmdStep> steps = seqCmdWork.getSteps();
    CmdStep step = steps.get(0);
    GenerateClientConfigsCmdWork generateWork = (GenerateClientConfigsCmdWork) step.getWork();
    CmdWorkCtx ctx = CmdWorkCtx.of(null, sdp, em);
    WorkOutput outputs = generateWork.doWork(ctx);
    outputs.update(ctx);
    // For the connector it returns the first config that has a gateway, or null if none has one,
    // in which case the caller's getMetadata throws NullPointerException.
    if (dccs) {
      return service
          .getClientConfigs()
          .stream()
          .filter(s -> s.getGateway() != null)
          .findFirst()
          .orElse(null);
    }
    // For other services it takes whichever element the set's iterator yields first, so the result
    // is only well defined when there is a single config; an empty set throws
    // NoSuchElementException.
    return service.getClientConfigs().iterator().next();
  }
}
