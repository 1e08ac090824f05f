/*
 * Tests config generation and validation for the HIVE_EXEC service in two layouts. setupBefore
 * builds a four-host base cluster with highly available HDFS (two NameNodes, three JournalNodes,
 * nameservice ns1) and Kerberos, wraps it in a data context, and builds a compute cluster holding
 * a data context connector plus a HIVE_EXEC HiveServer2 on host1. Tests generate hive-site.xml for
 * HiveServer2 roles and assert the metastore URI or Kerberos principal, or run the proxy-groups
 * validator before and after a bad HDFS setting. testBaseClusterOnly ignores the compute cluster
 * and places HIVE_EXEC beside HIVE in one cluster.
 */
package com.wellerix.cmf.service.hive.exec;

import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.core.CoreSettingsParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveProxyGroupsValidator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class HiveExecutionServiceHandlerTest extends MockBaseTest {

  /**
   * Passed to every builder so the base, compute and standalone clusters share one CDH release.
   */
  private final Release RELEASE = CdhReleases.CDH5_13_0;
  /**
   * Rebuilt before each test by setupBefore; tests may add roles or services to it freely.
   */
  private MockTestCluster baseCluster;

  private DbDataContext dataContext;

  private MockTestCluster computeMTC;
  private DbService computeHiveExec;
  private DbService baseHdfs;

  /**
   * Role layout: NameNodes on host1 and host2, JournalNodes on host1 to host3, DataNodes on host2
   * to host4; the metastore sits on host2, which testConfigGeneration later looks up.
   */
  public MockTestCluster createBaseCluster() {
    final MockTestCluster baseCluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(RELEASE)
        .services("HDFS", "HIVE", "YARN", "ZOOKEEPER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("hive1", "host1", MockTestCluster.HS2_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .startAllRoles(true)
        .build();

    DbService hdfs = baseCluster.getService("hdfs1");
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
    // HA settings go on the base NameNode role config group, so both NameNodes share nameservice
    // ns1, automatic failover and quorum journal qj1.
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");

    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
    // Set on the shared JournalNode group, covering all three JournalNodes.
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");
    return baseCluster;
  }

  @Before
  public void setupBefore() {
    baseCluster = createBaseCluster();
    baseHdfs = baseCluster.getService("hdfs1");

    // Kerberos on base HDFS is what makes a Kerberos principal appear in the generated
    // hive-site.xml checked by testLoadBalancerPrincipal.
    createConfig(baseHdfs, SecurityParams.SECURE_AUTHENTICATION,
        Authentication.AUTHENTICATION_TYPES.kerberos.name());

    createConfig(baseHdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nndir1"));

    // Data context 1 named "dc1" over the base cluster; the compute cluster reaches base services
    // only through it.
    dataContext = createDataContext(1L, "dc1", baseCluster.getCluster());

    // The compute cluster gets no HIVE or HDFS of its own, so the expected metastore URI in
    // testConfigGeneration comes from the base cluster's metastore role.
    computeMTC = MockTestClusterUtil.addComputeServicesTo(MockTestCluster.builder(this)
        .services("DATA_CONTEXT_CONNECTOR", "HIVE_EXEC")
        .cdhVersion(RELEASE)
        .dataContext(dataContext))
        .roles("hive_exec1", "host1", MockTestCluster.HS2_RT)
        .build();
    computeHiveExec = computeMTC.getService("hive_exec1");
  }

  @Test
  public void testConfigGeneration() {
    DbRole hs2 = computeMTC.getRole("hive_exec1", "host1", MockTestCluster.HS2_RT);

    Assert.assertNotNull(computeHiveExec);
    Assert.assertNotNull(hs2);

    final Map<String, EvaluatedConfig> configs = generateConfigs(hs2,
        "hive-site.xml");

    // Expected URI is built from the real host of the base metastore role (host2) plus port 9083,
    // then compared with hive.metastore.uris.
    final String hmsUri = String.format("thrift://%s:9083",
        baseCluster.getRole("hive1", "host2", MockTestCluster.HMS_RT).getHost().getName());
    Assert.assertThat(configs, EvaluatedConfigMatchers.configEquals(hmsUri, "hive.metastore.uris"));
  }

  @Test
  public void testBaseClusterOnly() {
    // Same HDFS/YARN layout as the base cluster, but HIVE_EXEC runs on host3 in the same cluster
    // and no data context is involved.
    final MockTestCluster cluster = MockTestCluster.builder(this)
        .hostCount(4)
        .cdhVersion(RELEASE)
        .services("HDFS", "HIVE", "HIVE_EXEC", "ZOOKEEPER", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT)
        .roles("hdfs1", "host2", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT,
            MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.JN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("yarn1", "host1", MockTestCluster.JHS_RT, MockTestCluster.NM_RT, MockTestCluster.RM_RT)
        .roles("hive1", "host1", MockTestCluster.HS2_RT)
        .roles("hive1", "host2", MockTestCluster.HMS_RT)
        .roles("hive_exec1", "host3", MockTestCluster.HS2_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .startAllRoles(true)
        .build();

    final DbService hdfs = cluster.getService("hdfs1");
    DbRoleConfigGroup nnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.NN_RT);
    createConfig(nnRcg, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, "ns1");
    createConfig(nnRcg, HdfsParams.AUTOFAILOVER_ENABLED, true);
    createConfig(nnRcg, HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME, "qj1");

    DbRoleConfigGroup jnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.JN_RT);
    createConfig(jnRcg, HdfsParams.DFS_JOURNALNODE_EDITS_DIR, "/dfs/jn");

    final DbService hiveExec = cluster.getService("hive_exec1");
    final DbService hive1 = cluster.getService("hive1");
    // Dependencies are set by template name: both Hive services use yarn1, and hive1 uses hdfs1.
    createConfigUnsafe(hiveExec, HiveExecutionParams.MAPREDUCE_YARN.getTemplateName(), "yarn1");
    createConfigUnsafe(hive1, HiveParams.MAPREDUCE_YARN.getTemplateName(),
        "yarn1");
    createConfigUnsafe(hive1, HiveParams.DFS_CONNECTOR.getTemplateName(),
        "hdfs1");

    final DbRole hs2 = cluster.getRole("hive_exec1", "host3", MockTestCluster.HS2_RT);

    final Map<String, EvaluatedConfig> configs = generateConfigs(hs2,
        "hive-site.xml");

    final String uri = String.format("thrift://%s-host2:9083",
        cluster.getCluster().getName());
    Assert.assertThat(configs, EvaluatedConfigMatchers.configEquals(uri, "hive.metastore.uris"));
  }

  @Test
  public void testLoadBalancerPrincipal() {
    // Adds a second HiveServer2 on host2 in each cluster so each gets its own role config group
    // for a load balancer.
    DbRole baseRole = baseCluster.addRole("hive1", "host2", MockTestCluster.HS2_RT);
    DbRole computeRole =
        computeMTC.addRole("hive_exec1", "host2", MockTestCluster.HS2_RT);

    createConfig(baseRole.getRoleConfigGroup(), HiveExecutionParams.HS2_LOAD_BALANCER,
        "hive-base-lb.test:10001");
    createConfig(computeRole.getRoleConfigGroup(), HiveExecutionParams.HS2_LOAD_BALANCER,
        "hive-compute-lb.test:10001");

    Assert.assertThat(generateConfigs(baseRole, "hive-site.xml"),
        EvaluatedConfigMatchers.configEquals("hive/hive-base-lb.test@HADOOP.COM",
            "hive.server2.authentication.kerberos.principal"));

    // The compute role must take its principal from its own load balancer, not the base one.
    Assert.assertThat(generateConfigs(computeRole, "hive-site.xml"),
        EvaluatedConfigMatchers.configEquals("hive/hive-compute-lb.test@HADOOP.COM",
            "hive.server2.authentication.kerberos.principal"));
  }

  @Test
  public void testHiveProxyGroupsValidator() {
    // add in sentry service/role
    baseCluster.addService("SENTRY");
    baseCluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);

    // force mocked dc to update its base services to include sentry1.
    Set<DbService> baseServices = new HashSet<>();
    // dataContext is a Mockito mock, so adding sentry1 needs re-stubbing getBaseServices with a
    // copy of the old set plus the new service.
    baseServices.addAll(dataContext.getBaseServices());
    baseServices.add(baseCluster.getService("sentry1"));
    Mockito
        .when(dataContext.getBaseServices())
        .thenReturn(baseServices);

    final DbService connector = computeMTC.getService("DATA_CONTEXT_CONNECTOR1");
    // The Sentry dependency points at the connector, so Sentry is resolved through the data
    // context.
    createConfig(computeHiveExec, HiveParams.SENTRY, connector);

    final HiveProxyGroupsValidator validator = new HiveProxyGroupsValidator();
    ValidationContext vc = ValidationContext.of(computeHiveExec);
    Collection<Validation> validations = validator.validate(shr, vc);

    // With default proxy groups the validator returns nothing.
    Assert.assertEquals(ImmutableList.of(), validations);

    // bad config on HDFS.
    createConfigUnsafe(baseHdfs, CoreSettingsParams.HIVE_PROXY_GROUPS, "foo");

    // re-validate.
    validations = validator.validate(shr, vc);
    // After "foo" is set as the HDFS Hive proxy groups, exactly one validation is expected, and it
    // is a WARNING rather than an error.
    Validation v = validations.stream().findFirst().orElse(null);
    Assert.assertNotNull(v);
    Assert.assertEquals(Validation.ValidationState.WARNING, v.getState());
    Assert.assertEquals(1L, validations.size());
  }
}
