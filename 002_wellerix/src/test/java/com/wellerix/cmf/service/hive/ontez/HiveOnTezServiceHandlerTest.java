/*
 * Checks config generation, validation and connector choices for Hive on Tez running in a compute
 * cluster that reaches a base cluster through a data context. setupClusters builds the base
 * cluster with HA HDFS and Kerberos authentication, wraps it in a data context, and builds a
 * compute cluster with Hive on Tez, ZooKeeper, Tez and a local HDFS that uses it. Each test calls
 * setupClusters first, so the shared fields are rebuilt per test. Tests then generate
 * hive-site.xml, Ranger audit or client configs and assert on single properties, or run a
 * validator or list valid DFS connector values.
 */
package com.wellerix.cmf.service.hive.ontez;

import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.FLAGS;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HOT_HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.JN_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static com.wellerix.server.cmf.MockTestCluster.SENTRYSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.SOLRSERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKFC_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;
import static org.hamcrest.CoreMatchers.allOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveProxyGroupsValidator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hamcrest.CoreMatchers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.Mockito;

public class HiveOnTezServiceHandlerTest extends MockBaseTest {

  /**
   * Used for every compute cluster. setupClusters passes its argument only to the base cluster, so
   * one test pairs a CDH 7 base cluster with a compute cluster on this release.
   */
  private final Release RELEASE = CdhReleases.LATEST_CDH_RELEASE;

  private MockTestCluster baseCluster;
  private DbDataContext dataContext;
  private DbService baseHdfs;
  private DbService computeHiveOnTez;
  private MockTestCluster computeMTC;

  @BeforeClass
  public static void setup() throws Exception {
    setup(ImmutableList.of(CsdTestUtils.getTezBundle(),
        CsdTestUtils.getRangerBundle()));
  }
  /**
   * The base cluster has two NameNodes and three JournalNodes, and HMS runs on host2. The release
   * argument decides which authorization service is added below.
   */
  private MockTestCluster createBaseCluster(Release release) {
    MockTestCluster cluster = MockTestCluster
        .builder(this)
        .hostCount(4)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "YARN", "ZOOKEEPER", "SOLR")
        .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
        .roles("hdfs1", "host3", JN_RT, DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("hive1", "host2", HMS_RT)
        .roles("yarn1", "host1", JHS_RT, NM_RT, RM_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("solr1", "host1", SOLRSERVER_RT)
        .startAllRoles(true).build();

    // Releases before 7.0.0 get a Sentry server on host2, later ones get Ranger Admin on host2.
    // Which authorizer and audit settings a test sees therefore depends on the release passed in.
    if(release.lessThan(CdhReleases.CDH7_0_0)) {
      cluster.addService("SENTRY");
      cluster.addRole("sentry1", "host2", SENTRYSERVER_RT);
    } else {
      cluster.addService("RANGER");
      cluster.addRole("ranger1","host2","RANGER_ADMIN");
    }

    //HA for HDFS
    DbService hdfs = cluster.getService("hdfs1");
    // Gives both NameNodes one nameservice, automatic failover and a quorum journal name so they
    // form an HA pair. The JournalNodes then get an edits directory.
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(NN_RT);
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");

    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(JN_RT);
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");

    return cluster;
  }

  private void setupClusters(Release release) {
    // Overwrites every shared field on each call, so a test that calls this starts from new
    // clusters.
    baseCluster = createBaseCluster(release);
    baseHdfs = baseCluster.getService("hdfs1");
    createConfig(baseHdfs, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());
    createConfig(baseHdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nndir1"));

    // The data context, with id 1 and name dc1, wraps the base cluster. The compute builder
    // receives it, and the tests below expect base HMS, Ranger and Solr ZooKeeper settings to come
    // through it.
    dataContext = createDataContext(1L, "dc1", baseCluster.getCluster());
    // The builder goes through MockTestClusterUtil.addComputeServicesTo before roles are placed.
    // The compute HDFS keeps its NameNode and DataNode together on host1.
    computeMTC = MockTestClusterUtil.addComputeServicesTo(
        MockTestCluster.builder(this)
            .services("HIVE_ON_TEZ", "ZOOKEEPER", "TEZ", "HDFS")
            .cdhVersion(RELEASE)
            .dataContext(dataContext)
    )
        .roles("hive_on_tez1", "host1", HOT_HS2_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .flags(FLAGS.CONFIGURE_HDFS)
        .build();

    computeHiveOnTez = computeMTC.getService("hive_on_tez1");
  }

  @Test
  public void testConfigGeneration() {
    setupClusters(RELEASE);
    DbRole hs2 = computeMTC.getRole("hive_on_tez1", "host1", HOT_HS2_RT);

    assertNotNull(computeHiveOnTez);
    assertNotNull(hs2);

    Map<String, EvaluatedConfig> configs = generateConfigs(hs2, "hive-site.xml");

    // The URI must name the base cluster's HMS host on port 9083, which shows that the compute
    // HiveServer2 finds the metastore through the data context.
    String hmsUri = String.format("thrift://%s:9083",
        baseCluster.getRole("hive1", "host2", HMS_RT).getHost().getName());
    assertThat(configs, EvaluatedConfigMatchers.configEquals(hmsUri,
        "hive.metastore.uris"));

    assertThat(
        generateConfigs(hs2, "hive-site.xml"),
        allOf(
            EvaluatedConfigMatchers.configEquals(
                "true", "hive.security.authorization.enabled"),
            EvaluatedConfigMatchers.configEquals(
                "org.apache.ranger.authorization.hive.authorizer." +
                    "RangerHiveAuthorizerFactory", "hive.security.authorization.manager")
        ));

    // The Solr audit destination must point at the base cluster's ZooKeeper on host1, with the
    // /solr chroot and port 2181.
    String zkhost = baseCluster.getHost("host1").getName();
    assertThat(generateConfigs(hs2, "ranger-hive-audit.xml"), allOf(
        EvaluatedConfigMatchers.configEquals("/ranger/audit/hive",
            "xasecure.audit.destination.hdfs.dir"),
        EvaluatedConfigMatchers.configEquals("/var/log/hive/audit/hdfs/spool",
            "xasecure.audit.destination.hdfs.batch.filespool.dir"),
        EvaluatedConfigMatchers.configEquals("/var/log/hive/audit/solr/spool",
            "xasecure.audit.destination.solr.batch.filespool.dir"),
        EvaluatedConfigMatchers.configEquals(String.format("%s:2181/solr", zkhost),
            "xasecure.audit.destination.solr.zookeepers")
        ));

  }

  @Test
  public void testBaseClusterOnly() {
    setupClusters(RELEASE);
    // A single cluster holds both Hive and Hive on Tez with no data context, so the metastore URI
    // must come from hive1 in the same cluster.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(RELEASE)
        .services("HDFS", "HIVE", "HIVE_ON_TEZ", "ZOOKEEPER", "RANGER", "SOLR",
            "YARN", "TEZ")
        .roles("hdfs1", "host1", NN_RT, JN_RT, ZKFC_RT)
        .roles("hdfs1", "host2", NN_RT, JN_RT, ZKFC_RT, DN_RT)
        .roles("hdfs1", "host3", JN_RT, DN_RT)
        .roles("hdfs1", "host4", DN_RT)
        .roles("hive1", "host1", HS2_RT)
        .roles("hive1", "host2", HMS_RT)
        .roles("hive_on_tez1", "host3", HOT_HS2_RT)
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("ranger1","host2", "RANGER_ADMIN")
        .roles("solr1", "host1", SOLRSERVER_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT, NM_RT)
        .flags(FLAGS.CONFIGURE_HDFS)
        .startAllRoles(true)
        .build();

    // Repeats the HA HDFS settings from createBaseCluster, because this cluster is built with its
    // own builder.
    DbService hdfs = cluster.getService("hdfs1");
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(NN_RT);
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");

    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(JN_RT);
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");

    DbRole hs2 = cluster.getRole("hive_on_tez1", "host3", HOT_HS2_RT);
    Map<String, EvaluatedConfig> configs = generateConfigs(hs2, "hive-site.xml");
    // Expects the host to be named from the cluster name plus -host2, the host where hive1's
    // metastore runs.
    String uri = String.format("thrift://%s-host2:9083", cluster.getCluster().getName());
    assertThat(configs, EvaluatedConfigMatchers.configEquals(uri, "hive.metastore.uris"));

  }

  /**
   * Sets `hive_server2_load_balancer` on a HiveServer2 role of the base Hive
   * service and on a HiveServer2 role of the Hive on Tez service, and checks
   * that the kerberos principal of each is built from its load balancer host.
   */
  @Test
  public void testLoadBalancerPrincipal() {
    setupClusters(RELEASE);
    // Both new HiveServer2 roles sit on host2, yet the expected principals below name the load
    // balancer host rather than host2.
    DbRole baseRole = baseCluster.addRole("hive1", "host2", HS2_RT);
    DbRole computeRole = computeMTC.addRole("hive_on_tez1", "host2", HOT_HS2_RT);

    createConfig(baseRole.getRoleConfigGroup(), HiveParams.HS2_LOAD_BALANCER,
        "hive-base-lb.test:10001");
    createConfig(computeRole.getRoleConfigGroup(), HiveParams.HS2_LOAD_BALANCER,
        "hive-compute-lb.test:10001");

    assertThat(generateConfigs(baseRole, "hive-site.xml"),
        EvaluatedConfigMatchers.configEquals("hive/hive-base-lb.test@HADOOP.COM",
            "hive.server2.authentication.kerberos.principal"));
    assertThat(generateConfigs(computeRole, "hive-site.xml"),
        EvaluatedConfigMatchers.configEquals("hive/hive-compute-lb.test@HADOOP.COM",
            "hive.server2.authentication.kerberos.principal"));
  }

  @Ignore("OPSAPS-53402")
  @Test
  public void testHiveProxyGroupsValidator() {

    setupClusters(CdhReleases.LATEST_CDH7_RELEASE);

    // Copies the base services into a modifiable HashSet and makes getBaseServices return that
    // set.
    Set<DbService> baseServices = new HashSet<>();
    baseServices.addAll(dataContext.getBaseServices());
    Mockito.when(dataContext.getBaseServices()).thenReturn(baseServices);
    computeMTC.getService("DATA_CONTEXT_CONNECTOR1");
    HiveProxyGroupsValidator validator = new HiveProxyGroupsValidator();

    // With no proxy group value set, the validator must return an empty list.
    ValidationContext vc = ValidationContext.of(computeHiveOnTez);
    Collection<Validation> validations = validator.validate(shr, vc);
    assertEquals(ImmutableList.of(), validations);

    // Setting the Hive proxy groups on base HDFS to foo must yield exactly one validation, in the
    // WARNING state.
    createConfigUnsafe(baseHdfs, CoreSettingsParams.HIVE_PROXY_GROUPS, "foo");
    validations = validator.validate(shr, vc);
    Validation v = validations.stream().findFirst().orElse(null);
    Assert.assertNotNull(v);
    assertEquals(Validation.ValidationState.WARNING, v.getState());
    assertEquals(1, validations.size());
  }

  @Test
  public void testClientConfigsForDas() throws ConfigGenException {
    setupClusters(RELEASE);
    // Compute Hive on Tez client configs use the hiveserver2 namespace, with the same proto hook
    // directory and discovery flag that the LLAP test expects.
    Map<String, EvaluatedConfig> hiveSite = generateClientConfigs(computeHiveOnTez, "hive-conf/hive-site.xml");
    assertThat(
        hiveSite,
        CoreMatchers.allOf(
            EvaluatedConfigMatchers.configEquals("hiveserver2", "hive.server2.zookeeper.namespace"),
            EvaluatedConfigMatchers.configEquals("/warehouse/tablespace/managed/hive/sys.db/query_data/",
                "hive.hook.proto.base-directory"),
            EvaluatedConfigMatchers.configEquals("true", "hive.server2.support.dynamic.service.discovery")
        )
    );
  }

  @Test
  public void testDfsConnectorAllowedLocalOnly() {
    setupClusters(RELEASE);

    DbService computeHdfs = computeMTC.getService("hdfs1");
    // Only the compute cluster's own HDFS is offered as a DFS connector. The base HDFS reached
    // through the data context is not listed.
    List<String> validValues = HiveOnTezParams.DFS_CONNECTOR.getValidValues(computeHiveOnTez,
        shr, em);
    assertEquals(ImmutableList.of(computeHdfs.getName()), validValues);

    // Once the compute HDFS is deleted, the list is empty rather than falling back to the base
    // HDFS.
    deleteService(computeHdfs);
    validValues = HiveOnTezParams.DFS_CONNECTOR.getValidValues(computeHiveOnTez,
        shr, em);
    assertEquals(ImmutableList.of(), validValues);


  }
}
