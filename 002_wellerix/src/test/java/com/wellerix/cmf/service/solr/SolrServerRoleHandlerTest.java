/*
 * Tests how the Solr server role handler turns cluster, service and role settings into the
 * environment map for a Solr server process. Each test first builds a mock cluster through
 * setupCluster or setupClusterRanger. Those calls fill the shared fields (solr, hdfs, hue,
 * solrServer, clusterVersion), so getEnv, configureSecurity and checkCommonFields only work after
 * one of them. The test then adds configs with createConfig and reads the result through getEnv,
 * which looks up the handler in the registry shr and calls prepareConfiguration followed by
 * getEnvironment. Other tests check release-gated behaviour: config file conditions and
 * generators, direct memory consumption, and which stop command the handler returns.
 */
package com.wellerix.cmf.service.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.GenericBringDownRoleCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EmptyConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.SolrConfigFileDefintions;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Relies on the inherited fixtures sdp, ch, em and shr and on the inherited factories
 * createCluster, createService, createHost, createRole and createConfig, none of which are
 * declared here.
 */
public class SolrServerRoleHandlerTest extends MockBaseTest {

  /**
   * Release used by the no-argument setupCluster; tests that depend on version gates pass their
   * own release instead.
   */
  private final Release RELEASE = CdhReleases.CDH5_0_0;
  /**
   * Set only by setupCluster(Release); checkCommonFields reads it to choose between JAVA_OPTS and
   * CATALINA_OPTS, so that check needs setupCluster rather than setupClusterRanger.
   */
  private Release clusterVersion;

  /**
   * Handles into the current mock cluster, reassigned on every setup call so that later
   * createConfig calls and getEnv act on the objects just built.
   */
  private DbService hdfs;
  private DbService solr;
  private DbService hue;
  private DbService ranger;
  private DbRole solrServer;

  /**
   * Runs once before any test in the class, so the extra service bundle and the reduced invocation
   * tracking apply to every test.
   */
  @BeforeClass
  public static void setup() throws Exception {
    // Load an extra service description file with a ranger CSD so that it can be
    // added as a dependency to solr.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getRangerBundle()));
    // There is a lot of hue role handler invocation, so don't track it.
    setMinimizeMockInvocationTracking(true);
  }

  /**
   * Builds the standard cluster at the default release.
   */
  private void setupCluster() {
    setupCluster(RELEASE);
  }

  private void setupCluster(Release release) {
    // Recorded before anything else so that later JVM option checks match the release the cluster
    // was built with.
    this.clusterVersion = release;

    // Stubbed first so that handlers reaching the config helper through sdp get the mock ch that
    // the Hue lookup below is registered on.
    Mockito.when(sdp.getConfigHelper()).thenReturn(ch);
    DbCluster cluster = createCluster(1L, "cluster1", release);
    DbService zk = createService(1L, "zk1", "ZOOKEEPER", cluster);
    DbService hive = createService(1L, "hive1", "HIVE", cluster);
    hdfs = createService(1L, "hdfs1", "HDFS", cluster);
    solr = createService(1L, "search1", "SOLR", cluster);
    hue = createService(2L, "hue1", "HUE", cluster);

    // The only dependent-service lookup stubbed, with both flags false; it is how Solr finds Hue
    // and so gains the "hue" proxy user that checkCommonFields expects by default.
    Mockito.when(ch.getDependentServicesOfType(em, solr, "HUE", false, false))
        .thenReturn(Lists.newArrayList(hue));

    // Two hosts, each running a ZooKeeper server below, produce the two-member ensemble
    // "h1:2181,h2:2181" in SOLR_ZK_ENSEMBLE.
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);

    createRole(1L, "SERVER", h1, zk);
    createRole(2L, "SERVER", h2, zk);

    createRole(3L, "NAMENODE", h1, hdfs);
    solrServer = createRole(4L, "SOLR_SERVER", h1, solr);

    // Links Solr to its HDFS and ZooKeeper services; the znode "/foobar" is appended to the
    // ensemble, giving "h1:2181,h2:2181/foobar".
    createConfig(solr, SolrParams.DFS_CONNECTOR, hdfs);
    createConfig(solr, SolrParams.ZOOKEEPER, zk);
    createConfig(solr, SolrParams.HDFS_DATA_DIR, "/blah");
    createConfig(solr, SolrParams.ZOOKEEPER_ZNODE, "/foobar");

    // Some other random services & configs to make sure their things don't
    // get picked up.
    createConfig(hive, HiveParams.DFS_CONNECTOR, hdfs);
    createConfig(hue, HueParams.HMS, hive);
    createConfig(hue, HueParams.DFS_CONNECTOR, hdfs);
  }

  /**
   * Builds a three-host Kerberos cluster with Ranger admin, usersync and tagsync on host2 and Solr
   * on host1, then turns on Kerberos auth and Ranger authorization for Solr. It leaves
   * clusterVersion and hue untouched.
   */
  private void setupClusterRanger(Release release) {
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "HIVE", "RANGER", "SOLR", "YARN", "ZOOKEEPER", "IMPALA")
        .hostCount(3)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .roles("hive1", "host1", MockTestCluster.HS2_RT, MockTestCluster.HMS_RT)
        .roles("impala1", "host3", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPCATALOG_RT,
            MockTestCluster.IMPSTATESTORE_RT)
        .roles("ranger1", "host2", "RANGER_ADMIN")
        .roles("ranger1", "host2", "RANGER_USERSYNC")
        .roles("ranger1", "host2", "RANGER_TAGSYNC")
        .build();
    // Enabled before the Solr configs are added, so the later getEnv sees a Kerberos cluster.
    c.enableKerberos();

    solr = c.getService("solr1");
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, true);
    solrServer = c.getRole("solr1", "host1", MockTestCluster.SOLRSERVER_RT);
    hdfs = c.getService("hdfs1");
  }

  private void configureSolrSSLConfiguration(Release release) {
    // Solr SSL settings only exist from release 5.4.0 on; the HTTPS port 8983 matches the
    // SOLR_PORT value checkCommonFields expects.
    if (release.atLeast(CdhReleases.CDH5_4_0)) {
      createConfig(solr, SolrParams.SOLR_USE_SSL, true);
      createConfig(solrServer, SolrParams.SOLR_HTTPS_PORT, 8983L);
      createConfig(solrServer, SolrParams.SOLR_HTTPS_KEYSTORE_FILE,
          "/dir1/keystore.jks");
      createConfig(solrServer, SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD,
          "password");
      createConfig(solrServer, SolrParams.SOLR_HTTPS_TRUSTSTORE_FILE,
          "/dir1/truststore.jks");
      createConfig(solrServer, SolrParams.SOLR_HTTPS_TRUSTSTORE_PASSWORD,
          "password");
    } else {
      // Fails loudly instead of skipping, so a test that pairs SSL with an older release reports
      // the mistake instead of passing without SSL.
      fail("Solr SSL is available starting CDH 5.4.0 release");
    }
  }

  /**
   * Kerberos for Solr plus the trusted realm FOO.COM on HDFS; the realm is what produces the
   * FOO.COM name rules checked in checkCommonSecureSolrFields.
   */
  private void configureSecurity() {
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
  }

  private Map<String, String> getEnv(CmfEntityManager cmfEM) {
    // Looks up the handler for whatever solrServer is current, and reads configs at call time, so
    // a second call after more createConfig calls sees the new values.
    SolrServerRoleHandler rh = (SolrServerRoleHandler)shr.getRoleHandler(solrServer);
    try {
      return rh.getEnvironment(solrServer, rh.prepareConfiguration(solrServer));
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      // Wraps the checked exception so test methods need no throws clause; any failure still fails
      // the test.
      throw new RuntimeException(e);
    }
  }

  private void checkCommonFields(Map<String, String> env) {
    // Default case: Hue's proxy user is "hue" and neither a management nor a Knox proxy user is
    // expected.
    checkCommonFields(env, "hue", null, null);
  }

  private void checkCommonFields(Map<String, String> env, String hueUser, String mgmtUser, String knoxUser) {
    // The expected users must differ, because the set below would merge duplicates and the joined
    // list would then not show the cases each test means to cover.
    Preconditions.checkNotNull(hueUser);
    Preconditions.checkArgument(!Objects.equal(hueUser, mgmtUser));
    if (mgmtUser != null) {
      Preconditions.checkArgument(!Objects.equal(knoxUser, mgmtUser));
    }
    String jvmOpts;
    // From release 6.0.0 the JVM options are read from JAVA_OPTS; earlier releases put them in
    // CATALINA_OPTS.
    if (clusterVersion.atLeast(CdhReleases.CDH6_0_0)) {
      jvmOpts = env.get("JAVA_OPTS");
    } else {
      jvmOpts = env.get("CATALINA_OPTS");
    }
    assertTrue(jvmOpts.contains("-Djava.net.preferIPv4Stack=true"));
    assertTrue(jvmOpts.contains("-Dsolr.hdfs.blockcache.enabled=true"));
    assertTrue(jvmOpts.contains("-Dsolr.hdfs.blockcache.direct.memory.allocation=true"));
    assertTrue(jvmOpts.contains("-Dsolr.hdfs.blockcache.slab.count=1"));
    assertTrue(jvmOpts.contains("-Dsolr.hdfs.blockcache.blocksperbank=16384"));
    // 1073741824 bytes is 2^30, so both the initial and the maximum heap are 1 GiB.
    assertTrue(jvmOpts.contains("-Xms1073741824"));
    assertTrue(jvmOpts.contains("-Xmx1073741824"));
    assertEquals("h1:2181,h2:2181/foobar", env.get("SOLR_ZK_ENSEMBLE"));
    // SOLR_PORT and SOLR_ADMIN_PORT are expected as 8983 and 8984 with no port configs set in
    // setupCluster.
    assertEquals("8983", env.get("SOLR_PORT"));
    assertEquals("/var/log/solr", env.get("SOLR_LOG"));
    assertEquals("8984", env.get("SOLR_ADMIN_PORT"));
    assertEquals("/var/lib/solr", env.get("SOLR_HOME"));
    assertEquals("hdfs://h1:8020/blah", env.get("SOLR_HDFS_HOME"));
    assertEquals("70", env.get("SOLRD_WATCHDOG_TIMEOUT"));

    // A TreeSet keeps the names sorted, so the expected list does not depend on the order they are
    // added; for example "huePrinc" and "hue" join as "hue,huePrinc", and "hue" and "knox" as
    // "hue,knox".
    Set<String> proxyUsers = Sets.newTreeSet();
    proxyUsers.add(hueUser);
    // Solr default config uses "hue" which is the hue role handler's default proxy
    // user. The test passes in that user in this instance.
    assertEquals("*", env.get(String.format("SOLR_SECURITY_PROXYUSER_%s_GROUPS", hueUser)));
    assertEquals("*", env.get(String.format("SOLR_SECURITY_PROXYUSER_%s_HOSTS", hueUser)));

    if (mgmtUser != null) {
      proxyUsers.add(mgmtUser);
      assertEquals("*", env.get(String.format("SOLR_SECURITY_PROXYUSER_%s_GROUPS", mgmtUser)));
      assertEquals("*", env.get(String.format("SOLR_SECURITY_PROXYUSER_%s_HOSTS", mgmtUser)));
    }

    if (knoxUser != null) {
      proxyUsers.add(knoxUser);
      assertEquals("*", env.get(String.format("SOLR_SECURITY_PROXYUSER_%s_GROUPS", knoxUser)));
      assertEquals("*", env.get(String.format("SOLR_SECURITY_PROXYUSER_%s_HOSTS", knoxUser)));
    }

    // The allowed proxy users are one comma-joined string that must match the sorted set exactly,
    // with no extra names.
    assertEquals(Joiner.on(',').join(proxyUsers), env.get("SOLR_SECURITY_ALLOWED_PROXYUSERS"));
  }

  /**
   * With LDAP on, the handler is expected to use the multi-scheme delegation token handler: Basic
   * via ldap and Negotiate via kerberos, while delegation token management uses Negotiate only.
   */
  private void checkCommonLdapFields(Map<String, String> env) {
    assertEquals("org.apache.solr.servlet.authentication.DelegationTokenMultiSchemeAuthHandler",
        env.get("SOLR_AUTHENTICATION_TYPE"));
    assertEquals("Basic,Negotiate", env.get("SOLR_AUTHENTICATION_HTTP_SCHEMES"));
    assertEquals("Negotiate", env.get("SOLR_AUTHENTICATION_HTTP_DELEGATION_MGMT_SCHEMES"));
    assertEquals("ldap", env.get("SOLR_AUTHENTICATION_HTTP_BASIC_HANDLER"));
    assertEquals("kerberos", env.get("SOLR_AUTHENTICATION_HTTP_NEGOTIATE_HANDLER"));
  }

  @Test
  public void testGetEnvNonSecure() {
    setupCluster();
    Map<String, String> env = getEnv(em);
    // The exact size guards against extra variables leaking in from the unrelated Hive and Hue
    // configs set up in setupCluster.
    assertEquals(15, env.size());
    checkCommonFields(env);
    assertEquals("true", env.get("SOLR_AUTHENTICATION_SIMPLE_ALLOW_ANON"));
  }

  @Test
  public void testGetEnvNonSecureCustomHue() {
    setupCluster();

    // A custom Hue process user "fooHue" replaces the default "hue" as the proxy user, with the
    // entry count unchanged at 15.
    createConfig(hue, HueParams.HUE_PROCESS_USER_NAME, "fooHue");
    Map<String, String> env = getEnv(em);
    assertEquals(15, env.size());
    checkCommonFields(env, "fooHue", null, null);
    assertEquals("true", env.get("SOLR_AUTHENTICATION_SIMPLE_ALLOW_ANON"));
  }

  @Test
  public void testGetEnvSolrWithSSL() {
    // At 5.4.0 SSL is available but SYNC_CONFIG_TO_ZK is not set; testSyncZkConfigProps shows it
    // appearing at 5.4.1.
    setupCluster(CdhReleases.CDH5_4_0);
    configureSolrSSLConfiguration(CdhReleases.CDH5_4_0);
    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    assertEquals("true", env.get("SOLR_SSL_ENABLED"));
    assertEquals("tomcat-conf.https", env.get("SOLR_SERVER_DIR"));
    assertEquals("/dir1/keystore.jks", env.get("SOLR_KEYSTORE_PATH"));
    assertEquals("password", env.get("SOLR_KEYSTORE_PASSWORD"));
    assertEquals("/dir1/truststore.jks", env.get("SOLR_TRUSTSTORE_PATH"));
    assertEquals("password", env.get("SOLR_TRUSTSTORE_PASSWORD"));
    assertNull(env.get("SYNC_CONFIG_TO_ZK"));
  }

/**
 * Check that SOLR_AUTHENTICATION_LDAP_BIND_DOMAIN is not populated when base DN is given instead of bind domain
 */
  @Test
  public void testGetEnvSolrWithLdapBaseDN() {
    // Release 5.5.0 is used together with Kerberos, because the LDAP variables are checked in
    // combination with the Kerberos multi-scheme fields.
    setupCluster(CdhReleases.CDH5_5_0);

    // Enable Kerberos
    configureSecurity();
    // Enable LDAP
    createConfig(solr, SolrParams.SOLR_ENABLE_LDAP_AUTH, true);
    createConfig(solr, SolrParams.SOLR_LDAP_URI, "ldaps://example.com");
    createConfig(solr, SolrParams.SOLR_LDAP_BASEDN, "ou=Users,dc=example,dc=com");

    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    checkCommonLdapFields(env);
    // Verify LDAP properties
    assertEquals("ldaps://example.com", env.get("SOLR_AUTHENTICATION_LDAP_PROVIDER_URL"));
    // Verify that SOLR_AUTHENTICATION_LDAP_BASE_DN holds the correct
    // value, and that bind domain is not populated
    assertEquals("ou=Users,dc=example,dc=com", env.get("SOLR_AUTHENTICATION_LDAP_BASE_DN"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_BIND_DOMAIN"));
    // StartTLS is reported as "false" when SOLR_LDAP_ENABLE_STARTTLS is never set.
    assertEquals("false", env.get("SOLR_AUTHENTICATION_LDAP_ENABLE_STARTTLS"));
  }

/**
 * Check that SOLR_AUTHENTICATION_LDAP_BASE_DN is not populated when bind domain is given instead of a ldap base dn.
 */
  @Test
  public void testGetEnvSolrWithLdapBindDomain() {
    // Same as the base DN case but with SSL on and a bind domain instead of a base DN; only the
    // bind domain variable should be filled.
    setupCluster(CdhReleases.CDH5_5_0);
    createConfig(solr, SolrParams.SOLR_USE_SSL, true);
    configureSolrSSLConfiguration(CdhReleases.CDH5_5_0);
    // Enable Kerberos
    configureSecurity();
    // Enable LDAP
    createConfig(solr, SolrParams.SOLR_ENABLE_LDAP_AUTH, true);
    createConfig(solr, SolrParams.SOLR_LDAP_URI, "ldaps://example.com");
    createConfig(solr, SolrParams.SOLR_LDAP_BIND_DOMAIN, "example.com");

    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    checkCommonLdapFields(env);
    // Verify LDAP properties
    assertEquals("ldaps://example.com", env.get("SOLR_AUTHENTICATION_LDAP_PROVIDER_URL"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_BASE_DN"));
    assertEquals("example.com", env.get("SOLR_AUTHENTICATION_LDAP_BIND_DOMAIN"));
    assertEquals("false", env.get("SOLR_AUTHENTICATION_LDAP_ENABLE_STARTTLS"));
  }

  @Test
  public void testGetEnvSolrWithStartTLS() {
    setupCluster(CdhReleases.CDH5_5_0);
    configureSolrSSLConfiguration(CdhReleases.CDH5_5_0);
    // Enable Kerberos
    configureSecurity();
    // Enable LDAP
    createConfig(solr, SolrParams.SOLR_ENABLE_LDAP_AUTH, true);
    createConfig(solr, SolrParams.SOLR_LDAP_URI, "ldap://example.com");
    createConfig(solr, SolrParams.SOLR_LDAP_BIND_DOMAIN, "example.com");
    createConfig(solr, SolrParams.SOLR_LDAP_ENABLE_STARTTLS, true);

    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    checkCommonLdapFields(env);
    // Verify LDAP properties
    assertEquals("ldap://example.com", env.get("SOLR_AUTHENTICATION_LDAP_PROVIDER_URL"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_BASE_DN"));
    assertEquals("example.com", env.get("SOLR_AUTHENTICATION_LDAP_BIND_DOMAIN"));
    assertEquals("true", env.get("SOLR_AUTHENTICATION_LDAP_ENABLE_STARTTLS"));
  }

/**
 * Check that if basic auth is not present, then Basic handler and http schemes should not exist.
 */
  @Test
  public void testGetEnvSolrWithoutLdap() {
    // Kerberos without LDAP: every LDAP and HTTP scheme variable must be missing.
    setupCluster(CdhReleases.CDH5_5_0);
    configureSolrSSLConfiguration(CdhReleases.CDH5_5_0);
    configureSecurity();

    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    // With LDAP disabled no basic auth so we expect a single "kerberos" value
    assertEquals("kerberos", env.get("SOLR_AUTHENTICATION_TYPE"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_PROVIDER_URL"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_BASE_DN"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_BIND_DOMAIN"));
    assertNull(env.get("SOLR_AUTHENTICATION_LDAP_ENABLE_STARTTLS"));
    assertNull(env.get("SOLR_AUTHENTICATION_HTTP_SCHEMES"));
    assertNull(env.get("SOLR_AUTHENTICATION_HTTP_BASIC_HANDLER"));
    assertNull(env.get("SOLR_AUTHENTICATION_HTTP_NEGOTIATE_HANDLER"));
  }

  @Test
  public void testSyncZkConfigProps() {
    // Sync ZK config enabled for CDH 5.4.1 onwards
    setupCluster(CdhReleases.CDH5_4_1);
    // Same SSL configuration as testGetEnvSolrWithSSL; only the release differs, so
    // SYNC_CONFIG_TO_ZK is the variable that tells the two apart.
    configureSolrSSLConfiguration(CdhReleases.CDH5_4_1);
    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    assertEquals("true", env.get("SOLR_SSL_ENABLED"));
    assertEquals("tomcat-conf.https", env.get("SOLR_SERVER_DIR"));
    assertEquals("/dir1/keystore.jks", env.get("SOLR_KEYSTORE_PATH"));
    assertEquals("password", env.get("SOLR_KEYSTORE_PASSWORD"));
    assertEquals("/dir1/truststore.jks", env.get("SOLR_TRUSTSTORE_PATH"));
    assertEquals("password", env.get("SOLR_TRUSTSTORE_PASSWORD"));
    assertEquals("true", env.get("SYNC_CONFIG_TO_ZK"));
  }

  /*
   * Tests that when a load balancer is configured, the SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL
   * is set to "*".
   */
  @Test
  public void testLoadBalancerProps() {
    setupCluster(CdhReleases.CDH5_5_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
    createConfig(hue, HueParams.HUE_KERBEROS_PRINC, "huePrinc");
    // Load balancer given as host:port; its presence alone is what the assertion depends on.
    createConfig(solr, SolrParams.SOLR_LOAD_BALANCER, "host1.foo.com:5000");
    Map<String, String> env = getEnv(em);
    assertEquals("*", env.get(
        "SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL"));
  }

  /*
   * Tests that when no load balancer is configured, the SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL
   * is set to the host's HTTP kerberos principal.
   */
  @Test
  public void testNoLoadBalancerProps() {
    setupCluster(CdhReleases.CDH5_5_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
    createConfig(hue, HueParams.HUE_KERBEROS_PRINC, "huePrinc");
    Map<String, String> env = getEnv(em);
    // Without a load balancer the principal is built from the Solr role's host h1 and the realm
    // HADOOP.COM.
    assertEquals("HTTP/h1@HADOOP.COM", env.get(
        "SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL"));
  }

  @Test
  public void testZkAclProviderConfig() {
    // At 5.5.0 with Kerberos the SASL-aware ZooKeeper ACL provider class is set;
    // testNoZkAclProviderConfig shows it absent at 5.4.0 with the same configs.
    setupCluster(CdhReleases.CDH5_5_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
    Map<String, String> env = getEnv(em);
    assertEquals("org.apache.solr.common.cloud.ConfigAwareSaslZkACLProvider", env.get(
        "SOLR_ZKACL_PROVIDER"));
  }

  @Test
  public void testNoZkAclProviderConfig() {
    setupCluster(CdhReleases.CDH5_4_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
    Map<String, String> env = getEnv(em);
    assertNull(env.get("SOLR_ZKACL_PROVIDER"));
  }

  @Test
  public void testSSLEnabled() throws ConfigGenException {
    setupCluster(CdhReleases.CDH5_4_0);
    // The condition is evaluated directly against the config definitions, with a null final
    // argument, instead of through getEnv.
    SolrServerRoleHandler rh = (SolrServerRoleHandler) shr.getRoleHandler(solrServer);
    assertFalse(SolrConfigFileDefintions.solrSSLEnabled()
        .checkCondition(sdp, solr, solrServer, rh, null));
    // Setting SOLR_USE_SSL alone is enough to make the condition true at 5.4.0, with no keystore
    // configured.
    createConfig(solr, SolrParams.SOLR_USE_SSL, true);
    assertTrue(SolrConfigFileDefintions.solrSSLEnabled()
        .checkCondition(sdp, solr, solrServer, rh, null));
    // Test no SSL for old versions of Solr
    setupCluster(CdhReleases.CDH5_2_0);
    assertFalse(SolrConfigFileDefintions.solrSSLEnabled()
        .checkCondition(sdp, solr, solrServer, rh, null));
  }

  @Test
  public void testGetEnvSolrWithSSLAndDefaultTrustStore() {
    setupCluster(CdhReleases.CDH5_4_0);
    // Only a keystore is configured, so the truststore variables must be missing instead of being
    // filled from some default.
    createConfig(solr, SolrParams.SOLR_USE_SSL, true);
    createConfig(solrServer, SolrParams.SOLR_HTTPS_PORT, 8983L);
    createConfig(solrServer, SolrParams.SOLR_HTTPS_KEYSTORE_FILE,
        "/dir1/keystore.jks");
    createConfig(solrServer, SolrParams.SOLR_HTTPS_KEYSTORE_PASSWORD,
        "password");
    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    assertEquals("true", env.get("SOLR_SSL_ENABLED"));
    assertEquals("tomcat-conf.https", env.get("SOLR_SERVER_DIR"));
    assertEquals("/dir1/keystore.jks", env.get("SOLR_KEYSTORE_PATH"));
    assertEquals("password", env.get("SOLR_KEYSTORE_PASSWORD"));
    assertNull(env.get("SOLR_TRUSTSTORE_PATH"));
    assertNull(env.get("SOLR_TRUSTSTORE_PASSWORD"));
  }

  @Test
  public void testGetEnvSolrWithSSLPre() {
    // At 5.3.0 with no SSL configs, every keystore and truststore variable is absent.
    setupCluster(CdhReleases.CDH5_3_0);
    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    assertNull(env.get("SOLR_KEYSTORE_PATH"));
    assertNull(env.get("SOLR_KEYSTORE_PASSWORD"));
    assertNull(env.get("SOLR_TRUSTSTORE_PATH"));
    assertNull(env.get("SOLR_TRUSTSTORE_PASSWORD"));
  }

  @Test
  public void testGetEnvSecureSolrWithCredStore() {
    setupCluster(CdhReleases.CDH6_0_0);
    // On 6.0.0 with a jceks password set, the store passwords leave the environment while their
    // paths stay; the credential provider path and HADOOP_CREDSTORE_PASSWORD appear in their
    // place.
    configureSolrSSLConfiguration(CdhReleases.CDH6_0_0);
    // Sets the credential store password through the parameter spec built for the name
    // "AUTH_POWER_OPS".
    createConfig(solrServer, SecurityParams.jceksPasswordParamSpec("AUTH_POWER_OPS"), "jceksPw");
    Map<String, String> env = getEnv(em);
    checkCommonFields(env);
    assertNotNull(env.get("SOLR_KEYSTORE_PATH"));
    assertNull(env.get("SOLR_KEYSTORE_PASSWORD"));
    assertNotNull(env.get("SOLR_TRUSTSTORE_PATH"));
    assertNull(env.get("SOLR_TRUSTSTORE_PASSWORD"));
    assertNotNull(env.get("SOLR_HADOOP_CREDENTIAL_PROVIDER_PATH"));
    assertNotNull(env.get("HADOOP_CREDSTORE_PASSWORD"));
  }

  @Test
  public void testGetEnvSecureHdfs() {
    setupCluster();
    // Kerberos on HDFS alone adds exactly the three SOLR_KERBEROS_* variables: 15 non-secure
    // entries plus 3 gives the expected 18, and anonymous access stays allowed.
    createConfig(hdfs, SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    Map<String, String> env = getEnv(em);
    assertEquals(18, env.size());
    checkCommonFields(env);
    assertEquals("true", env.get("SOLR_AUTHENTICATION_SIMPLE_ALLOW_ANON"));
    assertEquals("true", env.get("SOLR_KERBEROS_ENABLED"));
    assertEquals("solr/h1@HADOOP.COM", env.get("SOLR_KERBEROS_PRINCIPAL"));
    assertEquals("solr.keytab", env.get("SOLR_KERBEROS_KEYTAB"));
  }

  /**
   * Shared assertions for Solr with its own Kerberos auth plus the FOO.COM trusted realm. The name
   * rules hold one rule for one-component and one for two-component principals, each stripping the
   * FOO.COM realm, followed by DEFAULT.
   */
  private void checkCommonSecureSolrFields(Map<String, String> env) {
    assertEquals("true", env.get("SOLR_KERBEROS_ENABLED"));
    assertEquals("solr/h1@HADOOP.COM", env.get("SOLR_KERBEROS_PRINCIPAL"));
    assertEquals("solr.keytab", env.get("SOLR_KERBEROS_KEYTAB"));

    assertEquals("kerberos", env.get("SOLR_AUTHENTICATION_TYPE"));
    assertEquals("HTTP/h1@HADOOP.COM",
        env.get("SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL"));
    assertEquals("solr.keytab",
        env.get("SOLR_AUTHENTICATION_KERBEROS_KEYTAB"));

    // The \Q and \E markers quote the realm text, so the dot in FOO.COM is matched literally
    // instead of as a regex wildcard.
    assertEquals("RULE:[1:$1@$0](.*@\\QFOO.COM\\E$)s/@\\QFOO.COM\\E$//RULE:" +
        "[2:$1@$0](.*@\\QFOO.COM\\E$)s/@\\QFOO.COM\\E$//DEFAULT",
        env.get("SOLR_AUTHENTICATION_KERBEROS_NAME_RULES"));

    assertEquals("jaas.conf", env.get("SOLR_AUTHENTICATION_JAAS_CONF"));
  }

  /**
   * Checks that the hue default principal and the proxy user fields. Primarily
   * this is to check the case that both hue and mgmt have the same proxy user.
   */
  @Test
  public void testGetEnvSecureSolrHueAndMgmtHaveSameProxyUser() {
    setupCluster();
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
    Map<String, String> env = getEnv(em);

    // Hue and management share the proxy user "hue", so only one set of proxy user entries
    // appears; compare the 24 entries when the two differ.
    assertEquals(22, env.size());
    checkCommonFields(env);
    checkCommonSecureSolrFields(env);
  }

  @Test
  public void testGetEnvSecureSolrHueAndMgmtHaveDiffProxyUser() {
    setupCluster();
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));
    // Hue's Kerberos principal "huePrinc" becomes Hue's proxy user, and "hue" is then expected as
    // the management proxy user. The two extra GROUPS and HOSTS entries raise the count from 22 to
    // 24.
    createConfig(hue, HueParams.HUE_KERBEROS_PRINC, "huePrinc");

    Map<String, String> env = getEnv(em);
    assertEquals(24, env.size());

    checkCommonFields(env, "huePrinc", "hue", null);
    checkCommonSecureSolrFields(env);
  }

  @Test
  public void testGetEnvSecureSolrWithSentry() {
    setupCluster();
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    // Sentry enabled without a trusted realm: the count is one more than the 22 of the plain
    // secure case, and the name rules fall back to just DEFAULT.
    createConfig(solr, SolrParams.SENTRY_ENABLED, true);

    Map<String, String> env = getEnv(em);
    assertEquals(23, env.size());
    checkCommonFields(env);

    assertEquals("true", env.get("SOLR_KERBEROS_ENABLED"));
    assertEquals("solr/h1@HADOOP.COM", env.get("SOLR_KERBEROS_PRINCIPAL"));
    assertEquals("solr.keytab", env.get("SOLR_KERBEROS_KEYTAB"));

    assertEquals("kerberos", env.get("SOLR_AUTHENTICATION_TYPE"));
    assertEquals("HTTP/h1@HADOOP.COM",
        env.get("SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL"));
    assertEquals("solr.keytab",
        env.get("SOLR_AUTHENTICATION_KERBEROS_KEYTAB"));

    assertEquals("DEFAULT", env.get("SOLR_AUTHENTICATION_KERBEROS_NAME_RULES"));

    assertEquals("jaas.conf", env.get("SOLR_AUTHENTICATION_JAAS_CONF"));

    assertEquals("hue", env.get("SOLR_SECURITY_ALLOWED_PROXYUSERS"));
    assertEquals("*", env.get("SOLR_SECURITY_PROXYUSER_hue_GROUPS"));
    assertEquals("*", env.get("SOLR_SECURITY_PROXYUSER_hue_HOSTS"));

    assertEquals("true", env.get("SOLR_SENTRY_ENABLED"));
  }

  @Test
  public void testGetSearchZnode() {
    setupCluster();
    // The service handler builds the znode string from the ZooKeeper ensemble plus the "/foobar"
    // znode, the same value the server environment receives.
    SolrServiceHandler sh = (SolrServiceHandler)shr.get(solr);
    try {
      assertEquals("h1:2181,h2:2181/foobar", sh.getSolrServiceZnode(solr));
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void testGetSolrHdfsHome() {
    setupCluster();
    // HDFS home is the NameNode address joined with the configured data dir "/blah".
    SolrServerRoleHandler rh = (SolrServerRoleHandler)shr.getRoleHandler(solrServer);
    try {
      assertEquals("hdfs://h1:8020/blah", rh.getSolrHdfsHome(solrServer));
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new RuntimeException(e);
    }
  }

/**
 * Convenience function for testing direct memory size selection.
 *
 * @param expectedValue       The value that is expected from getConsumption.
 * @param enabled             The value for SolrParams.SOLR_HDFS_BLOCKCACHE_ENABLE.
 * @param isDirect            The value for SolrParams.SOLR_HDFS_BLOCKCACHE_DIRECT_MEMORY_ALLOCATION.
 * @param heapSize            The value for SolrParams.SOLR_JAVA_HEAPSIZE.
 * @param directMemSize       The value for SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE
 */
  private void runTestJavaDirectMemorySize(
      Long expectedValue,
      boolean enabled,
      boolean isDirect,
      long heapSize,
      long directMemSize) {
    // Uses bare mocks instead of the cluster: getConsumption is given only a role whose service
    // version is Release.NULL and whose config map is keyed by each parameter's template name,
    // with every value as a string.
    DbService s = mock(DbService.class);
    DbRole r = mock(DbRole.class);

    when(s.getServiceVersion()).thenReturn(Release.NULL);
    when(r.getService()).thenReturn(s);
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    b.put(SolrParams.SOLR_HDFS_BLOCKCACHE_ENABLE.getTemplateName(),
        String.valueOf(enabled));
    b.put(
        SolrParams.SOLR_HDFS_BLOCKCACHE_DIRECT_MEMORY_ALLOCATION.getTemplateName(),
        String.valueOf(isDirect)
    );
    b.put(SolrParams.SOLR_JAVA_HEAPSIZE.getTemplateName(),
        String.valueOf(heapSize));
    b.put(SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE.getTemplateName(),
        String.valueOf(directMemSize));
    // The map is the only source of settings, so each of the four parameters must be put under its
    // own template name.
    when(r.getConfigsMap()).thenReturn(b.build());
    try {
      assertEquals(
          expectedValue,
          SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE.getConsumption(r)
      );
    } catch (ParamParseException e) {
      // Rethrows the parse error unchecked, so a value that cannot be parsed fails the test
      // instead of being swallowed.
      Throwables.propagate(e);
    }
  }

/**
 * Verify that getConsumption returns null when hdfs off-heap cache is disabled.
 */
  @Test
  public void testJavaDirectMemorySizeBlockCacheDisabled() {
    setupCluster();
    // Block cache off: consumption is null even with direct allocation on and a direct memory size
    // of 200.
    runTestJavaDirectMemorySize(null, false, true, 100L, 200L);
  }

/**
 * Verify that getConsumption returns null when hdfs off-heap cache is enabled but it is set to on-heap.
 */
  @Test
  public void testJavaDirectMemorySizeBlockCacheNotDirect() {
    setupCluster();
    // Block cache on but allocated on heap: consumption is still null, so both flags must be true
    // for a value.
    runTestJavaDirectMemorySize(null, true, false, 100L, 200L);
  }

/**
 * Verify that getConsumption returns directMemSize when the hdfs cache flag is on.
 *
 * This is because Solr needs off heap memory for the block cache when the flag is turned on.
 */
  @Test
  public void testJavaDirectMemorySizeBlockCache() {
    setupCluster();
    // With both flags on, the result is the direct memory size 200 itself; the heap size of 100
    // does not enter into it.
    runTestJavaDirectMemorySize(200L, true, true, 100L, 200L);
  }

  @Test
  public void testGracefulStopCommandConfig() {
    // From 5.7.0 the STOP purpose maps to the graceful shutdown command, and the forced shutdown
    // stays available under its own name as the generic bring-down command.
    setupCluster(CdhReleases.CDH5_7_0);
    RoleHandler rh = shr.getRoleHandler(solrServer);

    RoleCommandHandler<?> cmd = rh.getRoleCommand(CommandPurpose.STOP);
    RoleCommandHandler<?> cmd1 = rh.getRoleCommand("SolrServerForcedShutDown");

    assertTrue(cmd instanceof SolrServerGracefulShutDownCommand);
    assertTrue(cmd1 instanceof GenericBringDownRoleCommand);
  }

  @Test
  public void testNoGracefulStopCommandConfig() {
    // At 5.6.0 STOP falls back to the generic bring-down command.
    setupCluster(CdhReleases.CDH5_6_0);
    RoleHandler rh = shr.getRoleHandler(solrServer);

    RoleCommandHandler<?> cmd = rh.getRoleCommand(CommandPurpose.STOP);

    assertFalse(cmd instanceof SolrServerGracefulShutDownCommand);
    assertTrue(cmd instanceof GenericBringDownRoleCommand);
  }

  @Test
  public void testZkClientTimeoutConfig() {
    // Before release 6.0.0 the options sit in CATALINA_OPTS; the default client timeout is 15000,
    // and a 25000 override shows up because getEnv rebuilds the map on each call.
    setupCluster(CdhReleases.CDH5_9_0);
    assertTrue(getEnv(em).get("CATALINA_OPTS").contains(
        "-DzkClientTimeout=15000"));
    createConfig(solr, SolrParams.SOLR_ZK_CLIENT_TIMEOUT, 25000L);
    assertTrue(getEnv(em).get("CATALINA_OPTS").contains(
        "-DzkClientTimeout=25000"));
  }

  @Test
  public void testSolrWithAbsoluteKeytabJaasConfPaths() {
    // From release 6.0.0 the keytab and JAAS file paths carry the {{CMF_CONF_DIR}} prefix, where
    // earlier releases give the bare file names.
    setupCluster(CdhReleases.CDH6_0_0);
    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    Map<String, String> env = getEnv(em);
    assertEquals("{{CMF_CONF_DIR}}/solr.keytab",  env.get("SOLR_KERBEROS_KEYTAB"));
    assertEquals("{{CMF_CONF_DIR}}/solr.keytab",  env.get("SOLR_AUTHENTICATION_KERBEROS_KEYTAB"));
    assertEquals("{{CMF_CONF_DIR}}/jaas.conf",  env.get("SOLR_AUTHENTICATION_JAAS_CONF"));
  }

  @Test
  public void testSolrPluginsDirConfig() {
    setupCluster(CdhReleases.CDH6_0_0);
    // The plugins directory value is expected to appear unchanged in SOLR_PLUGINS_DIR.
    createConfig(solr, SolrParams.SOLR_PLUGINS_DIR, "/var/lib/solr/lib");
    Map<String, String> env = getEnv(em);
    assertEquals("/var/lib/solr/lib", env.get("SOLR_PLUGINS_DIR"));
  }

  /**
   * Looks through every config file generator of the current Solr role handler and stops at the
   * first EmptyConfigFileGenerator; expectFound states whether one should exist.
   */
  private void assertHasEmptyConfigFileGenerator(boolean expectFound) {
    AbstractRoleHandler rh = (AbstractRoleHandler)sdp.getServiceHandlerRegistry()
        .getRoleHandler(solrServer);
    boolean found = false;
    for (ConfigFileGenerator gen : rh.getConfigSpec().getAllGenerators()) {
      if (gen instanceof EmptyConfigFileGenerator) {
        found = true;
        break;
      }
    }
    assertEquals(expectFound, found);
  }

  @Test
  public void testSolrCredstoreFile6_0_0() {
    setupCluster(CdhReleases.CDH6_0_0);
    // The empty generator is present for 6.0.0 and 6.0.1 but not for 6.1.0 or 5.15.0, as the
    // neighbouring tests check.
    assertHasEmptyConfigFileGenerator(true);
  }

  @Test
  public void testSolrCredstoreFile6_0_1() {
    setupCluster(CdhReleases.CDH6_0_1);
    assertHasEmptyConfigFileGenerator(true);
  }

  @Test
  public void testSolrCredstoreFile6_1_0() {
    setupCluster(CdhReleases.CDH6_1_0);
    assertHasEmptyConfigFileGenerator(false);
  }

  @Test
  public void testSolrCredstoreFile5_15_0() {
    setupCluster(CdhReleases.CDH5_15_0);
    assertHasEmptyConfigFileGenerator(false);
  }

  @Test
  public void testGetEnvSecureSolrWithRanger() {
    // Ranger on release 7.0.0 brings in a "knox" proxy user next to "hue", giving "hue,knox". The
    // auth type becomes "multi-scheme" and the entry count rises to 32.
    setupCluster(CdhReleases.CDH7_0_0);

    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    createConfig(solr, SolrParams.RANGER_AUTHORIZATION_ENABLE, true);

    Map<String, String> env = getEnv(em);
    assertEquals(32, env.size());
    checkCommonFields(env, "hue", null, "knox");

    assertEquals("true", env.get("SOLR_KERBEROS_ENABLED"));
    assertEquals("solr/h1@HADOOP.COM", env.get("SOLR_KERBEROS_PRINCIPAL"));
    assertEquals("{{CMF_CONF_DIR}}/solr.keytab", env.get("SOLR_KERBEROS_KEYTAB"));

    assertEquals("multi-scheme", env.get("SOLR_AUTHENTICATION_TYPE"));
    assertEquals("HTTP/h1@HADOOP.COM",
        env.get("SOLR_AUTHENTICATION_KERBEROS_PRINCIPAL"));
    assertEquals("{{CMF_CONF_DIR}}/solr.keytab",
        env.get("SOLR_AUTHENTICATION_KERBEROS_KEYTAB"));

    assertEquals("DEFAULT", env.get("SOLR_AUTHENTICATION_KERBEROS_NAME_RULES"));
    assertEquals("{{CMF_CONF_DIR}}/jaas.conf", env.get("SOLR_AUTHENTICATION_JAAS_CONF"));

    assertEquals("hue,knox", env.get("SOLR_SECURITY_ALLOWED_PROXYUSERS"));
    assertEquals("*", env.get("SOLR_SECURITY_PROXYUSER_hue_GROUPS"));
    assertEquals("*", env.get("SOLR_SECURITY_PROXYUSER_hue_HOSTS"));

    assertEquals("true", env.get("SOLR_RANGER_ENABLED"));
  }

  @Test
  public void testRangerAuthToLocalRules() {
    // The Ranger cluster already has Kerberos auth, so the name rules start with one rule per
    // Ranger principal, each mapped to its local user, before DEFAULT.
    setupClusterRanger(CdhReleases.LATEST_CDH7_RELEASE);

    Map<String, String> env = getEnv(em);
    // Has the auth to local rules for Ranger.
    assertEquals("RULE:[2:$1@$0](rangeradmin@HADOOP.COM)s/(.*)@HADOOP.COM/ranger/"
            + "RULE:[2:$1@$0](rangertagsync@HADOOP.COM)s/(.*)@HADOOP.COM/rangertagsync/"
            + "RULE:[2:$1@$0](rangerusersync@HADOOP.COM)s/(.*)@HADOOP.COM/rangerusersync/"
            + "DEFAULT",
        env.get("SOLR_AUTHENTICATION_KERBEROS_NAME_RULES"));


    createConfig(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, "kerberos");
    // Adding the FOO.COM trusted realm inserts the two realm-stripping rules after the Ranger
    // rules and before DEFAULT, as the second assertion shows.
    createConfig(hdfs, HdfsParams.TRUSTED_REALMS, ImmutableList.of("FOO.COM"));

    env = getEnv(em);
    // Has the auth to local rules for Solr and Ranger.
    assertEquals("RULE:[2:$1@$0](rangeradmin@HADOOP.COM)s/(.*)@HADOOP.COM/ranger/"
            + "RULE:[2:$1@$0](rangertagsync@HADOOP.COM)s/(.*)@HADOOP.COM/rangertagsync/"
            + "RULE:[2:$1@$0](rangerusersync@HADOOP.COM)s/(.*)@HADOOP.COM/rangerusersync/"
            + "RULE:[1:$1@$0](.*@\\QFOO.COM\\E$)s/@\\QFOO.COM\\E$//"
            + "RULE:[2:$1@$0](.*@\\QFOO.COM\\E$)s/@\\QFOO.COM\\E$//"
            + "DEFAULT",
        env.get("SOLR_AUTHENTICATION_KERBEROS_NAME_RULES"));
  }
}
