/*
 * Tests how the ECHO dynamic service's Ranger plugin extension turns cluster state into role and
 * service variables and into Ranger repository names. Before each test, setup registers the ECHO
 * and Ranger handlers and builds a fresh one-host cluster with HDFS, ECHO, SOLR, ZooKeeper and
 * Ranger. It also stores the Ranger HDFS audit URL on ranger1. Most tests then point echo1's
 * ranger_service at ranger1 or at null, get the role handler for an ECHO role through shr, and
 * check the map from getExtendedVariables. Each test rebuilds the shared cluster field, so config
 * written in one test does not carry into the next.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.dependencyExtension.RangerPluginExtension;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.EvaluatedConfigMatchers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.function.Function;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class DynamicServiceRangerExtensionTest extends MockBaseTest {

  /**
   * Service and role type names used both to build the cluster and to look roles up later, so they
   * have to match the types the ECHO handler registered in setup.
   */
  private static final String ECHO_ST = "ECHO";
  private static final String ECHO_MASTER_RT = "ECHO_MASTER_SERVER";
  private static final String ECHO_WEBSERVER_RT = "ECHO_WEBSERVER";

  private MockTestCluster cluster;

  @Before
  public void setupMockCluster() {
    final Release cdhVersion = CdhReleases.LATEST_CDH7_RELEASE;
    // Both handlers are registered for the same release the cluster is built with, before the
    // cluster exists, so every ECHO and RANGER service created below has a handler behind it.
    CsdTestUtils.createServiceFullServiceHandler(shr, sdp, cdhVersion);
    CsdTestUtils.createServiceHandlerFromBundle(
        CsdTestUtils.getRangerBundle(), sdp, cdhVersion);
    // Every role sits on the single host, so each host name in the expected URLs below is the same
    // host.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(cdhVersion)
        .hostCount(1)
        .services("HDFS", ECHO_ST, "SOLR", "ZOOKEEPER", "RANGER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("echo1", "host1", ECHO_MASTER_RT, ECHO_WEBSERVER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("ranger1", "host1", "RANGER_ADMIN")
        .build();

    // The audit URL is set by template name rather than through a typed parameter; the SSL and
    // non-SSL tests both expect this exact string back as ranger_base_audit_url.
    createConfigUnsafe(cluster.getService("ranger1"), FirstPartyCsdServiceTypes.RoleTypes.RANGER_HDFS_AUDIT_URL
        .getTemplateName(), "s3a://test-bucket/asubdir");
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST, ImmutableList.of(
        new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));
  }

  @Test
  public void testNameSanitization() {
    // The expected outputs show hyphen, dollar sign and asterisk each becoming an underscore,
    // while letters, digits, underscores and the space pass through, e.g. "cld$hwx*8" gives
    // "cld_hwx_8".
    Assert.assertEquals("cld7_0", DependencyExtensionEvaluatorsBuilder.sanitizer(Function
        .identity())
        .apply("cld7_0"));
    Assert.assertEquals("cld7_1", DependencyExtensionEvaluatorsBuilder.sanitizer(Function
        .identity())
        .apply("cld7-1"));
    Assert.assertEquals("cld_hwx_8", DependencyExtensionEvaluatorsBuilder.sanitizer(Function
        .identity())
        .apply("cld$hwx*8"));
    Assert.assertEquals("Cluster 1", DependencyExtensionEvaluatorsBuilder.sanitizer(Function
        .identity())
        .apply("Cluster 1"));
  }

  @Test
  public void testRepositoryNameGeneration() {
    final DependencyExtensionEvaluatorsBuilder deeb =
        new DependencyExtensionEvaluatorsBuilder(ECHO_ST);
    final DbRole master = cluster.getRole("echo1", "host1", ECHO_MASTER_RT);
    final ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, master);
    // Only the extension id, plugin type and repository strategy are stubbed, so the repo-name
    // evaluator is expected to need nothing else from the extension.
    final RangerPluginExtension ext = Mockito.mock(RangerPluginExtension.class);
    Mockito.when(ext.getExtensionId()).thenReturn(ProvidesFactory.ExtensionIds.RANGER_PLUGIN.getId());
    Mockito.when(ext.getPluginType()).thenReturn("HIVE");
    Mockito.when(ext.getRepositoryStrategy()).thenReturn(null);
    // A null strategy gives the same name as SHARED: "cm_" plus the plugin type in lower case, so
    // HIVE gives "cm_hive" whatever the cluster is called.
    Assert.assertEquals("cm_hive", DependencyExtensionHelper.evaluateInline(DependencyExtensionEvaluatorsBuilder
            .makeRepoNameEvaluator(ext),
        ctx));
    Mockito.when(ext.getRepositoryStrategy()).thenReturn(RangerPluginExtension.RepositoryStrategy.SHARED);
    Assert.assertEquals("cm_hive", DependencyExtensionHelper.evaluateInline(DependencyExtensionEvaluatorsBuilder
            .makeRepoNameEvaluator(ext),
        ctx));
    // UNIQUE_PER_TYPE puts the cluster name in front of the lower-cased type, giving
    // "<cluster>_hive".
    Mockito.when(ext.getRepositoryStrategy()).thenReturn(RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_TYPE);
    DbService service = master.getService();
    String expectedName = service.getCluster().getName() + "_hive";
    Assert.assertEquals(expectedName, DependencyExtensionHelper.evaluateInline(DependencyExtensionEvaluatorsBuilder
            .makeRepoNameEvaluator(ext),
        ctx));
    Mockito.when(ext.getRepositoryStrategy()).thenReturn(RangerPluginExtension.RepositoryStrategy.UNIQUE_PER_SERVICE);
    service = master.getService();
    // UNIQUE_PER_SERVICE joins the cluster name and the service name with an underscore, turning
    // hyphens in the service name into underscores; service "echo1" gives "<cluster>_echo1".
    expectedName = service.getCluster().getName() + "_" + service.getName().replaceAll(
        "-", "_");
    Assert.assertEquals(expectedName, DependencyExtensionHelper.evaluateInline(DependencyExtensionEvaluatorsBuilder
            .makeRepoNameEvaluator(ext),
        ctx));
  }

  @Test
  public void testRangerPluginExtensionLoaded() {
    DbService echo1 = cluster.getService("echo1");
    // With no Ranger service linked, the extension is still expected to be found, because it comes
    // from the role's descriptor rather than from a dependency.
    createConfigUnsafe(echo1, "ranger_service", null);

    DbRole master = cluster.getRole("echo1", "host1", ECHO_MASTER_RT);
    DynamicDaemonRoleHandler drh = (DynamicDaemonRoleHandler) shr.getRoleHandler(master);

    // findFirst().get() throws NoSuchElementException if the role has no Ranger extension, which
    // fails the test instead of yielding null.
    RangerPluginExtension ext = (RangerPluginExtension) drh.getExtensions(ProvidesFactory.ExtensionIds.RANGER_PLUGIN
        .getId())
        .stream().findFirst().get();
    // Nothing is mocked here, so KAFKA has to come from the ECHO descriptor's own extension
    // definition.
    Assert.assertEquals("KAFKA", ext.getPluginType());
  }

  @Test
  public void testRangerPluginExtensionNoRangerDep() {
    DbService echo1 = cluster.getService("echo1");
    createConfigUnsafe(echo1, "ranger_service", null);

    DbRole master = cluster.getRole("echo1", "host1", ECHO_MASTER_RT);
    DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(master);
    Map<String, String> vars = drh.getExtendedVariables(ConfigEvaluationContext.of(sdp,
        master));
    // Without a Ranger dependency the keys are expected to hold empty strings; a missing key would
    // return null and fail these asserts.
    Assert.assertEquals("", vars.get("ranger_rest_url"));
    Assert.assertEquals("", vars.get("solr_audit_collection"));
    Assert.assertEquals("", vars.get("ranger_base_audit_url"));
  }

  @Test
  public void testRangerPluginExtensionNoSSL() {
    DbService echo1 = cluster.getService("echo1");
    DbService ranger1 = cluster.getService("ranger1");
    DbService solr1 = cluster.getService("solr1");
    createConfigUnsafe(echo1, "ranger_service", ranger1.getName());
    // The Solr znode is appended to the ZooKeeper address to form solr_audit_collection.
    createConfig(solr1, SolrParams.ZOOKEEPER_ZNODE, "/infra-solr");

    DbRole master = cluster.getRole("echo1", "host1", ECHO_MASTER_RT);
    DbRole rangerAdmin = cluster.getRole("ranger1", "host1", "RANGER_ADMIN");
    DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(master);
    Map<String, String> vars = drh.getExtendedVariables(ConfigEvaluationContext.of(sdp,
        master));
    // Without SSL the REST URL is plain http on port 6080 of the Ranger admin host, with a
    // trailing slash.
    String expectedUrl = String.format("http://%s:6080/", rangerAdmin.getHost()
        .getName());
    Assert.assertEquals(expectedUrl, vars.get("ranger_rest_url"));
    String displayName = cluster.getCluster().getDisplayName();
    Assert.assertEquals(displayName, vars.get("cluster_display_name"));
    DbRole solrServer = cluster.getRole("solr1", "host1", MockTestCluster.SOLRSERVER_RT);
    // Expected as host, ZooKeeper client port 2181, then the znode set above, e.g.
    // "host1:2181/infra-solr".
    String expectedSolr = String.format("%s:2181/infra-solr", solrServer.getHost()
        .getName());
    Assert.assertEquals(expectedSolr, vars.get("solr_audit_collection"));
    Assert.assertEquals("s3a://test-bucket/asubdir", vars.get("ranger_base_audit_url"));

    ServiceHandler dsh = drh.getServiceHandler();
    // A context with a null role still yields the base audit URL, so the service handler exposes
    // it without any role.
    vars = dsh.getExtendedVariables(ConfigEvaluationContext.of(sdp,
        echo1, null));
    Assert.assertEquals("s3a://test-bucket/asubdir", vars.get("ranger_base_audit_url"));
  }

  @Test
  public void testRangerPluginExtensionWithSSL() {
    DbService echo1 = cluster.getService("echo1");
    DbService ranger1 = cluster.getService("ranger1");
    DbService solr1 = cluster.getService("solr1");
    createConfigUnsafe(echo1, "ranger_service", ranger1.getName());
    // Turning on SSL for Ranger admin is what moves the expected URL below to https.
    createConfigUnsafe(ranger1, FirstPartyCsdServiceTypes.RoleTypes.RANGER_ADMIN_SSL_ENABLED.getTemplateName(),
        "true");
    createConfig(solr1, SolrParams.ZOOKEEPER_ZNODE, "/infra-solr");

    DbRole master = cluster.getRole("echo1", "host1", ECHO_MASTER_RT);
    DbRole rangerAdmin = cluster.getRole("ranger1", "host1", "RANGER_ADMIN");
    DaemonRoleHandler drh = (DaemonRoleHandler) shr.getRoleHandler(master);
    Map<String, String> vars = drh.getExtendedVariables(ConfigEvaluationContext.of(sdp,
        master));
    // With SSL the REST URL switches to https on port 6182.
    String expectedUrl = String.format("https://%s:6182/", rangerAdmin.getHost()
        .getName());
    Assert.assertEquals(expectedUrl, vars.get("ranger_rest_url"));
    String displayName = cluster.getCluster().getDisplayName();
    Assert.assertEquals(displayName, vars.get("cluster_display_name"));
    DbRole solrServer = cluster.getRole("solr1", "host1", MockTestCluster.SOLRSERVER_RT);
    String expectedSolr = String.format("%s:2181/infra-solr", solrServer.getHost()
        .getName());
    Assert.assertEquals(expectedSolr, vars.get("solr_audit_collection"));
    Assert.assertEquals("s3a://test-bucket/asubdir", vars.get("ranger_base_audit_url"));

    ServiceHandler dsh = drh.getServiceHandler();
    vars = dsh.getExtendedVariables(ConfigEvaluationContext.of(sdp,
        echo1, null));
    Assert.assertEquals("s3a://test-bucket/asubdir", vars.get("ranger_base_audit_url"));

    // Renders sample_xml_file.xml for the master role; the repo property is expected in the
    // UNIQUE_PER_SERVICE form, cluster name plus service name with hyphens as underscores.
    Map<String, EvaluatedConfig> echoCfg = generateConfigs(master, "sample_xml_file.xml");
    String expectedRepo = cluster.getCluster().getName() + "_" + echo1.getName()
        .replaceAll("-", "_");
    Assert.assertThat(echoCfg, EvaluatedConfigMatchers.configEquals(expectedRepo, "echo.ranger.policy.repo"));
  }

  /**
   * Test that a role handler which doesn't define a Ranger extension still exposes
   * the variables from the service handler's extension.
   */
  @Test
  public void testRangerPluginExtensionInheritance() {
    DbRole rangerAdmin = cluster.getRole("ranger1", "host1", "RANGER_ADMIN");
    DbRole webServer = cluster.getRole("echo1", "host1", ECHO_WEBSERVER_RT);
    DynamicDaemonRoleHandler ddrh = (DynamicDaemonRoleHandler) shr.getRoleHandler(
        webServer);
    // The web server's own extension set is expected to be empty, not null.
    Assert.assertEquals(ImmutableSet.of(), ddrh.getExtensions(ProvidesFactory.ExtensionIds.RANGER_PLUGIN
        .getId()));
    // No ranger_service is set in this test, yet the REST URL is still expected; the variables
    // come from the service handler's extension, not the role's.
    Map<String, String> vars = ddrh.getExtendedVariables(ConfigEvaluationContext.of(sdp,
        webServer));
    String expectedUrl = String.format("http://%s:6080/", rangerAdmin.getHost()
        .getName());
    Assert.assertEquals(expectedUrl, vars.get("ranger_rest_url"));
  }
}
