/*
 * Tests how the IMPALA service handler builds each role's generated configuration. Each test first
 * builds a cluster by feeding CLI command strings to TestUtils.interpretCli on the shared sdp,
 * adding HBase, Sentry, SSL, LDAP or Kerberos settings where asked. It then runs a transaction on
 * the entity manager, starts hosts and roles, and asks a RoleHandler to prepare and generate
 * configuration. The result is unzipped into a map from file path to content. Helper checks parse
 * flag files as Properties or site XML and compare them against expected values, and the @After
 * hook wipes the database so every test builds its cluster from scratch.
 */
package com.wellerix.cmf.service.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.license.License;
import com.wellerix.cmf.license.MockLicenseDataProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HadoopConfParser;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * sdp, shr and the transaction runners are not declared here, so they come from CmfEmBaseTest.
 * Every fixture uses the cluster impalaTestCluster and the service impala1, so the helpers look
 * roles and services up by these fixed names.
 */
public class ImpalaServiceTest extends CmfEmBaseTest {
  /**
   * Written as impalad_ldap_ca_certificate on IMPALAD and expected back unchanged in the
   * -ldap_ca_certificate flag.
   */
  private static final String PATH_TO_LDAP_CA_CERT = "/path/to/ldap/ca/cert";
  /**
   * Used when setLdapConfigs gets ldaps false. checkLdapConfigs expects this exact string in
   * -ldap_uri, so it only passes after a non-ldaps setup.
   */
  private static final String LDAP_URI = "ldap://test.foo.com:1234";
  private static final String LDAPS_URI = "ldaps://test.foo.com:1234";
  /**
   * Parameters the IMPALA service writes into its own hbase-site.xml in place of the HBase client
   * values. The HBase check puts each default into the expected map, and each key must already
   * exist in the client config.
   */
  private static final ParamSpec<?>[] HBASE_SITE_OVERRIDES = new ParamSpec[] {
    ImpalaParams.IMPALA_HBASE_CLIENT_RETRIES_NUMBER,
    ImpalaParams.IMPALA_HBASE_RPC_TIMEOUT
  };

  /**
   * Clears everything the CLI commands created, so the next test can again create
   * impalaTestCluster, hosts and roles under the same names.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Overload for enum versions: Llama is included when the version is CDH5 or later, and there is
   * no HBase, Sentry or SSL. The version string is the enum's numeric getVersion() written in
   * decimal.
   */
  public static void createClusterWithImpala(boolean secure,
      Enums.HostCDHVersion version) {
    createClusterWithImpala(secure, hasLlama(version), false, false, false,
        Long.toString(version.getVersion()));
  }

  /**
   * Overload for Release values that lets callers choose HBase and Sentry. SSL stays off, and
   * Llama follows the release.
   */
  public static void createClusterWithImpala(boolean secure, boolean hasHbase,
      boolean hasSentry, Release version) {
    createClusterWithImpala(secure, hasLlama(version), hasHbase, hasSentry,
        false, version.getVersion().toString());
  }

  /**
   * Overload for a Release with only the secure switch. HBase, Sentry and SSL are all off.
   */
  public static void createClusterWithImpala(boolean secure, Release release) {
    createClusterWithImpala(secure, hasLlama(release), false, false, false,
        release.getVersion().toString());
  }

  /**
   * Overload for a Release with the secure and HBase switches. Sentry and SSL are off.
   */
  public static void createClusterWithImpala(boolean secure, boolean hasHbase,
      Release release) {
    createClusterWithImpala(secure, hasLlama(release), hasHbase, false, false,
        release.getVersion().toString());
  }

  /**
   * Builds the base cluster first, then the optional HBase, Sentry, SSL and Kerberos additions in
   * that order. The additions refer to hdfs1, impala1, host_id and the impala roles, so they must
   * run after the base commands.
   */
  private static void createClusterWithImpala(boolean secure,
      boolean hasLlama, boolean hasHbase, boolean hasSentry, boolean sslEnabled,
      String rawVersionString) {
    // Services are created before any config that refers to them, and hosts before roles. Two
    // hosts, each with an IMPALAD, let tests compare per-host values such as the htpasswd realm
    // and the Kerberos principal. Disabled Llama commands are passed as empty strings rather than
    // removed. The webserver user and password are set on all three web-serving role types, and
    // testHtPassword later rebuilds their digest.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster impalaTestCluster " + rawVersionString,
            "createservice hdfs1 HDFS impalaTestCluster",
            "createconfig dfs_name_dir_list /foo hdfs1 NAMENODE",
            "createservice yarn1 YARN impalaTestCluster",
            "createservice hive1 HIVE impalaTestCluster",
            "createservice impala1 IMPALA impalaTestCluster",
            "createconfig hive_service hive1 impala1",
            "createconfig hdfs_service hdfs1 impala1",
            hasLlama ? "createconfig yarn_service yarn1 impala1" : "",
            "createconfig hdfs_service hdfs1 yarn1",
            "createhost host_id host1 1.1.1.1 /default",
            "createhost host_id2 host2 2.2.2.2 /default",
            "createrole nn1 hdfs1 host_id NAMENODE",
            "createrole dn1 hdfs1 host_id DATANODE",
            "createrole dn2 hdfs1 host_id2 DATANODE",
            "createrole rm1 yarn1 host_id RESOURCEMANAGER",
            "createrole jh1 yarn1 host_id JOBHISTORY",
            "createrole hmf1 hive1 host_id HIVEMETASTORE",
            "createrole hs21 hive1 host_id HIVESERVER2",
            "createrole cs1 impala1 host_id CATALOGSERVER",
            "createrole ss1 impala1 host_id STATESTORE",
            "createrole impalad1 impala1 host_id IMPALAD",
            "createrole impalad2 impala1 host_id2 IMPALAD",
            hasLlama ? "createrole llama1 impala1 host_id LLAMA" : "",
            "createconfig navigator_audit_enabled true impala1",
            "createconfig audit_event_log_dir /tmp/audit_log_dir impala1 IMPALAD",
            "createconfig max_audit_event_log_file_size 20 impala1 IMPALAD",
            "createconfig navigator_audit_queue_policy SHUTDOWN impala1",
            "createconfig webserver_htpassword_user admin_user impala1 STATESTORE",
            "createconfig webserver_htpassword_password admin_passwd impala1 STATESTORE",
            "createconfig webserver_htpassword_user admin_user impala1 IMPALAD",
            "createconfig webserver_htpassword_password admin_passwd impala1 IMPALAD",
            "createconfig webserver_htpassword_user admin_user impala1 CATALOGSERVER",
            "createconfig webserver_htpassword_password admin_passwd impala1 CATALOGSERVER",
            hasLlama ? "createconfig linux_container_executor_cgroups_hierarchy h-y yarn1 NODEMANAGER"
                : ""));
    // hbase1 needs hdfs1 and a ZooKeeper service wired in. impala1 is pointed at hbase1 so its
    // roles receive the HBase client files that testConfigurationGeneration compares later.
    if (hasHbase) {
      TestUtils.interpretCli(sdp, Lists.newArrayList("createservice zk1 ZOOKEEPER impalaTestCluster",
          "createservice hbase1 HBASE impalaTestCluster",
          "createconfig hdfs_service hdfs1 hbase1",
          "createconfig zookeeper_service zk1 hbase1",
          "createconfig hbase_service hbase1 impala1",
          "createrole m1 hbase1 host_id MASTER"));
    }

    // Creates a Sentry service with one server role on host_id and points impala1 at it. This is
    // what makes sentry-site.xml and the -sentry_config flag appear.
    if (hasSentry) {
      TestUtils.interpretCli(sdp,
          Lists.newArrayList("createservice sentry1 SENTRY impalaTestCluster",
              "createrole sentrystore1 sentry1 host_id SENTRY_SERVER",
              "createconfig sentry_service sentry1 impala1"));
    }

    // Puts the same certificate path on cs1, ss1 and both impalads; createConfigString takes
    // template name, value, service and role. With these set, checkMonitorProperties expects
    // use_ssl=true in every one of these roles.
    if (sslEnabled) {
      TestUtils.interpretCli(sdp,
          ImmutableList.of(
              TestUtils.createConfigString(
                  ImpalaParams.CATALOGSERVER_WEBSERVER_SSL_CERT
                      .getTemplateName(), "/tmp/ssh_key.pem", "impala1", "cs1"),
              TestUtils.createConfigString(
                  ImpalaParams.STATESTORE_WEBSERVER_SSL_CERT.getTemplateName(),
                  "/tmp/ssh_key.pem", "impala1", "ss1"),
              TestUtils.createConfigString(
                  ImpalaParams.IMPALAD_WEBSERVER_SSL_CERT.getTemplateName(),
                  "/tmp/ssh_key.pem", "impala1", "impalad1"),
              TestUtils.createConfigString(
                  ImpalaParams.IMPALAD_WEBSERVER_SSL_CERT.getTemplateName(),
                  "/tmp/ssh_key.pem", "impala1", "impalad2")));
    }

    // Kerberos is switched on only through SECURE_AUTHENTICATION on hdfs1, with a null role name.
    // The impala roles must pick it up from there: testImpaladKerberosConfig expects principals
    // and a keytab flag when secure.
    if (secure) {
      String hdfsName = "hdfs1";
      TestUtils.interpretCli(
          sdp,
          ImmutableList.of(TestUtils.createConfigString(
              SecurityParams.SECURE_AUTHENTICATION.getTemplateName(),
              "kerberos", hdfsName, null)));
    }
  }

  /**
   * Applies LDAP settings to impala1, turning each disabled option into an empty command. Whether
   * a release accepts an option is decided inside interpretCli, which throws on a rejected
   * command, as testLdapConfigsCdh50 relies on.
   */
  public static void setLdapConfigs(boolean ldaps, boolean tls,
      boolean clientSsl, boolean hasCACert) {
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createconfig enable_ldap_auth true impala1",
            "createconfig impala_ldap_uri "
                + (ldaps ? LDAPS_URI : LDAP_URI) + " impala1",
            tls ? "createconfig enable_ldap_tls true impala1" : "",
            hasCACert ? "createconfig impalad_ldap_ca_certificate "
                + PATH_TO_LDAP_CA_CERT + " impala1 IMPALAD" : "",
            clientSsl ? "createconfig client_services_ssl_enabled true impala1"
                : "",
            clientSsl ? "createconfig ssl_server_certificate /path/to/ssl_cert impala1"
                : "",
            clientSsl ? "createconfig ssl_private_key /path/to/ssl_cert/pw impala1"
                : ""));
  }

  /**
   * Relies on enum declaration order: CDH5 and any constant declared after it count as having
   * Llama. For example, CDH5 itself gives true.
   */
  private static boolean hasLlama(Enums.HostCDHVersion version) {
    return version.compareTo(Enums.HostCDHVersion.CDH5) >= 0;
  }

  /**
   * Release-based form: any release at or above CDH5_0_0 has Llama, so CDH5_1_0 also does.
   */
  private static boolean hasLlama(Release release) {
    return release.atLeast(CdhReleases.CDH5_0_0);
  }

  /**
   * Builds a secure cluster with Sentry and no HBase at CDH5_1_0. The flag is set on hive1, not
   * impala1, so the test shows that both the catalog server and impalad read it from the Hive
   * service.
   */
  @Test
  public void testSentryAllowUri() {
    createClusterWithImpala(true, false, true, CdhReleases.CDH5_1_0);
    // Only cs1 and impalad1 are checked. ss1 and the second impalad are not part of this
    // expectation.
    String[] rolesToCheck = { "cs1", "impalad1" };
    // By default, the sentry_allow_uri_db_policyfile property should be false.
    checkSentryAllowUri(rolesToCheck, false);

    // Set the property in the Hive service to test that we pick it up.
    TestUtils.interpretCli(sdp, Lists
        .newArrayList("createconfig sentry_allow_uri_db_policyfile true hive1"));
    checkSentryAllowUri(rolesToCheck, true);
  }

  /**
   * Verifies that all the roles in the list pick up sentry_allow_uri_db_policyfile.
   */
  private void checkSentryAllowUri(String[] rolesToCheck, final boolean expected) {
    // Runs inside a rollback transaction, so preparing configuration and reading environments
    // leaves nothing behind.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        for (String roleName : rolesToCheck) {
          DbRole role = cmfEM.findRoleByName(roleName);
          assertNotNull(role);
          // The cast assumes the checked roles have daemon handlers. getEnvironment is given the
          // configuration prepared by the same handler for the same role.
          DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(role);
          Map<String, String> env = null;
          try {
            env = rh.getEnvironment(role, rh.prepareConfiguration(role));
          } catch (DaemonRoleHandler.ProcessSupplierException e) {
            throw new RuntimeException(e);
          }
          // The Sentry switch reaches the process only as a -D system property inside
          // JAVA_TOOL_OPTIONS.
          String value = env.get("JAVA_TOOL_OPTIONS");
          if (expected) {
            assertNotNull(value);
            assertTrue(value.contains("-Dsentry.allow.uri.db.policyfile=true"));
          } else {
            // When off, either the variable is missing or it contains no text with "sentry" in it.
            assertTrue(null == value || !value.contains("sentry"));
          }
        }
      }
    });
  }

  /**
   * At CDH5_0_0 a plain LDAP setup must apply, but asking for TLS must make interpretCli throw.
   * The message must name the rejected enable_ldap_tls command.
   */
  @Test
  public void testLdapConfigsCdh50() {
    createClusterWithImpala(false, CdhReleases.CDH5_0_0);
    setLdapConfigs(false, false, false, false);

    try {
      setLdapConfigs(false, true, false, true);
      // fail() throws an AssertionError, which the RuntimeException catch below does not catch, so
      // a call that wrongly succeeds still fails the test.
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(
          "command {createconfig enable_ldap_tls true impala1} was not applied"));
    }
  }

  /**
   * At CDH5_1_0 the same TLS and CA-certificate request must apply, and the flags must reach
   * impalad1.
   */
  @Test
  public void testLdapConfigsCdh51() {
    createClusterWithImpala(false, CdhReleases.CDH5_1_0);
    setLdapConfigs(false, true, false, true);
    checkLdapConfigs();
  }

  /**
   * Calls the private builder directly because only it exposes sslEnabled. Every role that got a
   * certificate must report use_ssl=true.
   */
  @Test
  public void testSSLEnabled() {
    createClusterWithImpala(false, false, false, false, true, CdhReleases.CDH5_1_0.getVersion().toString());
    // Only generated output is read, so a read-only rollback transaction is enough.
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        for (String roleName : ImmutableList.of("cs1", "ss1",
            "impalad1", "impalad2")) {
          DbRole role = cmfEM.findRoleByName(roleName);
          Map<String, String> cfgs = getGeneratedConfiguration(
              shr.getRoleHandler(role), role);
          try {
            checkMonitorProperties(cfgs, true);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      }
    });
  }

  /**
   * Checks only impalad1's impalad_flags. It expects the non-ldaps URI and both the TLS and
   * CA-certificate flags, matching a setLdapConfigs(false, true, false, true) call.
   */
  private void checkLdapConfigs() {
    runInRollbackAndReadOnlyTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbRole impalad = cmfEM.findRoleByName("impalad1");
        Map<String, String> cfgs = getGeneratedConfiguration(
            shr.getRoleHandler(impalad), impalad);
        String impaladFlags = cfgs.get("impala-conf/impalad_flags");
        assertTrue(impaladFlags.contains("-enable_ldap_auth=true"));
        assertTrue(impaladFlags.contains("-ldap_uri=" + LDAP_URI));
        assertTrue(impaladFlags.contains("-ldap_tls=true"));
        assertTrue(impaladFlags.contains("-ldap_ca_certificate="
            + PATH_TO_LDAP_CA_CERT));
      }
    });
  }


  /**
   * The tests below call the helper with arguments in the order release, hasHbase,
   * useLoadBalancer, secure, hasSentry.
   */
  @Test
  public void testConfigurationGenerationV5() throws Exception {
    testConfigurationGenerationHelper(CdhReleases.CDH5_0_0, false, false, false, false);
  }

  @Test
  public void testConfigurationGenerationV5WithLoadBalancer() throws Exception {
    testConfigurationGenerationHelper(CdhReleases.CDH5_0_0, false, true, false, false);
  }

  @Test
  public void testConfigurationGenerationV5WithLoadBalancerSecure() throws Exception {
    testConfigurationGenerationHelper(CdhReleases.CDH5_0_0, false, true, true, false);
  }

  @Test
  public void testConfigurationGenerationWithHbaseV5() throws Exception {
    testConfigurationGenerationHelper(CdhReleases.CDH5_0_0, true, false, false, false);
  }

  @Test
  public void testConfigurationGenerationWithSentryService() throws Exception {
    testConfigurationGenerationHelper(CdhReleases.CDH5_1_0, true, false, false, true);
  }

  @Test
  public void testConfigurationGenerationWithNoSentryService() throws Exception {
    testConfigurationGenerationHelper(CdhReleases.CDH5_1_0, true, false, false, false);
  }

  /**
   * Builds the cluster and, if asked, sets a load balancer address on IMPALAD before generation.
   * The load balancer host name must match the principal testImpaladKerberosConfig expects.
   */
  private void testConfigurationGenerationHelper(final Release v,
      final boolean hasHbase, final boolean useLoadBalancer,
      final boolean secure, final boolean hasSentry) throws Exception {
    createClusterWithImpala(secure, hasHbase, hasSentry, v);
    if (useLoadBalancer) {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig impalad_load_balancer loadbalancerhost:4242 impala1 IMPALAD"));
    }

    // Unlike the audit and SSL helpers, this uses runInTransaction rather than a rollback variant.
    // Any failure, including a checked one, is rethrown unchecked.
    runInTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        try {
          testConfigurationGeneration(em, hasHbase, hasSentry, useLoadBalancer,
              secure, v);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Starts all hosts at the release's major version and the NameNode and one DataNode before any
   * impala role. It then checks state store, each impalad, catalog server, Llama and the HBase
   * files in turn. impaladConfig is reassigned in the loop, so after it ends it holds impalad2's
   * files, and the HBase comparison uses that last impalad.
   */
  private void testConfigurationGeneration(CmfEntityManager em, final boolean hasHbase,
      boolean hasSentry, final boolean useLoadBalancer, boolean secure, Release version) throws Exception {
    TestUtils.startAllHosts(em, Enums.HostCDHVersion.fromMajorVersion(version.major()));
    TestUtils.startRole(em, "nn1");
    TestUtils.startRole(em, "dn1");

    DbService impalaService = em.findServiceByName("impala1");
    // The service handler is taken from sdp's registry. Its role handlers are then looked up by
    // the role type name from ImpalaServiceHandler.RoleNames.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(impalaService);

    DbRole ss = TestUtils.startRole(em, "ss1");
    RoleHandler ssRoleHandler =
      sh.getRoleHandler(ImpalaServiceHandler.RoleNames.STATESTORE.name());

    // Test statestored
    Map<String, String> ssConfig = getGeneratedConfiguration(ssRoleHandler, ss);
    // The state store must produce its htpasswd file, its own flag file and a keytab.
    testRoleHandlerConfig(ssConfig, ImmutableList.<String>of(
        "impala-conf/.htpasswd", "impala-conf/state_store_flags", "impala.keytab"));
    testHtPassword(ssConfig, ss);
    checkMonitorProperties(ssConfig, false);


    // Test impalad
    RoleHandler impaladRoleHandler =
        sh.getRoleHandler(ImpalaServiceHandler.RoleNames.IMPALAD.name());
    Map<String, String> impaladConfig = null;
    // Both impalads run the same checks. They sit on different hosts, so the htpasswd realm and
    // the host principal differ between them.
    for (String roleName : new String[]{"impalad1", "impalad2"}) {
      DbRole impalad = TestUtils.startRole(em, roleName);
      impaladConfig = getGeneratedConfiguration(impaladRoleHandler, impalad);
      List<String> expectedConfigFiles = Lists.newArrayList(
          "impala-conf/.htpasswd",
          "impala-conf/impalad_flags",
          "impala.keytab");
      // sentry-site.xml is required only when a Sentry service was wired in.
      if (hasSentry) {
        expectedConfigFiles.add("impala-conf/sentry-site.xml");
      }

      testRoleHandlerConfig(impaladConfig, expectedConfigFiles);
      testHtPassword(impaladConfig, impalad);
      // Only impalads get the Hive metastore timeout check and the audit check. The audit values
      // match the builder's defaults: /tmp/audit_log_dir, size 20 and the SHUTDOWN policy, which
      // means abort is true.
      testHiveMetastoreTimeout(impaladConfig, impalad);
      testAuditProperties(impaladConfig, true, "/tmp/audit_log_dir", "20", true);
      String impaladFlags = impaladConfig.get("impala-conf/impalad_flags");
      // Splitting into a set of lines makes the Llama and Sentry checks match whole flag lines.
      // The negative checks below use the raw text, so any occurrence at all fails them.
      Set<String> impaladLines = Sets.newHashSet(impaladFlags.split("\n"));

      testImpaladKerberosConfig(impaladConfig, impalad, useLoadBalancer, secure);
      checkMonitorProperties(impaladConfig, false);

      if (hasLlama(version)) {
        // llama1 runs on host_id, whose name is host1. The cgroup path keeps the unresolved
        // {{CGROUP_ROOT_CPU}} placeholder followed by the h-y hierarchy set on yarn1 NODEMANAGER.
        assertTrue(impaladLines.contains("-llama_host=" + "host1"));
        assertTrue(impaladLines.contains("-llama_port=" + "15000"));
        assertTrue(impaladLines.contains("-cgroup_hierarchy_path={{CGROUP_ROOT_CPU}}h-y"));
      } else {
        assertFalse(impaladFlags.contains("-llama_host"));
        assertFalse(impaladFlags.contains("-llama_port"));
      }

      if (hasSentry) {
        // The Sentry config path is written with the unresolved {{CMF_CONF_DIR}} placeholder,
        // pointing at the sentry-site.xml generated alongside.
        assertTrue(impaladLines
            .contains("-sentry_config={{CMF_CONF_DIR}}/impala-conf/sentry-site.xml"));
      }
    }

    //test catalog server
    DbRole impalaCs = TestUtils.startRole(em, "cs1");
    // The catalog server's handler is resolved from the role through shr rather than by role type
    // name on sh.
    RoleHandler impalaCsRoleHandler =
        shr.getRoleHandler(impalaCs);
    Map<String, String> impalaCsConfig =
        getGeneratedConfiguration(impalaCsRoleHandler, impalaCs);

    List<String> expectedConfigFiles = Lists.newArrayList(
        "impala-conf/.htpasswd",
        "impala-conf/catalogserver_flags",
        "impala.keytab");
    if (hasSentry) {
      expectedConfigFiles.add("impala-conf/sentry-site.xml");
    }

    testRoleHandlerConfig(impalaCsConfig, ImmutableList.<String>of(
        "impala-conf/.htpasswd",
        "impala-conf/catalogserver_flags",
        "impala.keytab"));
    testHtPassword(impalaCsConfig, impalaCs);
    checkMonitorProperties(impalaCsConfig, false);

    String catalogserverFlags = impalaCsConfig.get("impala-conf/catalogserver_flags");
    // The catalog server gets the same whole-line Sentry check as impalad.
    Set<String> catalogserverLines = Sets.newHashSet(catalogserverFlags.split("\n"));

    if (hasSentry) {
      assertTrue(catalogserverLines
          .contains("-sentry_config={{CMF_CONF_DIR}}/impala-conf/sentry-site.xml"));
    }

    // Test llama
    if (hasLlama(version)) {
      // Llama is checked only for releases that have it. It must produce yarn-site.xml and its own
      // keytab.
      DbRole llama = TestUtils.startRole(em, "llama1");
      RoleHandler llamaRoleHandler =
          sh.getRoleHandler(ImpalaServiceHandler.RoleNames.LLAMA.name());
      Map<String, String> llamaConfig = getGeneratedConfiguration(llamaRoleHandler, llama);
      testRoleHandlerConfig(llamaConfig, ImmutableList.<String>of(
          "yarn-conf/yarn-site.xml", "llama.keytab"));
    }

    // Check hbase client configuration was plumbed through into impala configuration
    if (hasHbase) {
      // Builds the HBase client configuration archive. Every file in it must also be in the
      // catalog server's output and in the last impalad's output.
      DbService hbase = em.findServiceByName("hbase1");
      ServiceHandler hbaseSh = shr.get(hbase);
      try {
        byte[] zipbuf =
            hbaseSh.getClientConfigHandler().createClientConfig(hbase)
                .getConfigArchive();
        Map<String, String> clientFiles = ZipUtil.unzip(zipbuf);
        boolean foundHbaseSite = false;
        for (Map.Entry<String, String> entry : clientFiles.entrySet()) {
          String fileName = entry.getKey();
          assertTrue(impalaCsConfig.containsKey(fileName));
          assertTrue(impaladConfig.containsKey(fileName));
          if (fileName.equals("hbase-conf/hbase-site.xml")) {
            assertFalse(foundHbaseSite);
            foundHbaseSite = true;

            // The parsed map is copied into a HashMap because the override values are put into it
            // next.
            Map<String, String> expectedHbaseSite = Maps.newHashMap(new HadoopConfParser(
                entry.getValue()).asMap());
            assertFalse(expectedHbaseSite.isEmpty());

            Release impalaVersion = impalaService.getServiceVersion();
            for (ParamSpec ps : HBASE_SITE_OVERRIDES) {
              // put returns the previous value, so assertNotNull also proves each override key was
              // already in the client file. The new value is the parameter's default for the
              // impala service version, written in config-file form.
              assertNotNull(expectedHbaseSite.put(ps.getPropertyName(impalaVersion),
                  ps.toConfigFileString(ps.getDefaultValue(impalaVersion))));
            }

            Map<String, String> impalaCsHbaseSite =
                new HadoopConfParser(impalaCsConfig.get(entry.getKey())).asMap();
            // Both roles must match the expected map exactly: client values with only the
            // overridden keys changed.
            assertEquals(expectedHbaseSite, impalaCsHbaseSite);
            Map<String, String> impaladHbaseSite =
                new HadoopConfParser(impaladConfig.get(entry.getKey())).asMap();
            assertEquals(expectedHbaseSite, impaladHbaseSite);
          }
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The DROP policy keeps auditing on but must turn -abort_on_failed_audit_event to false. The
   * builder's SHUTDOWN policy gives true.
   */
  @Test
  public void testDropAuditPolicy() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(sdp, Lists
        .newArrayList("createconfig navigator_audit_queue_policy DROP impala1"));
    testAuditPropertiesHelper(true, "/tmp/audit_log_dir", "20", false);
  }

  /**
   * With navigator audit off, the log directory and size are never compared, so "ignore" is only a
   * placeholder argument.
   */
  @Test
  public void testAuditDisabled() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(sdp, Lists
        .newArrayList("createconfig navigator_audit_enabled false impala1"));
    testAuditPropertiesHelper(false, "ignore", "ignore", true);
  }

  /**
   * Installs a mock provider reporting UNLICENSED with a License that lacks the NAVIGATOR feature.
   * It returns the provider that was installed before, which the caller must hand to
   * restoreLicense, because the provider is static LicenseData state shared by later tests. The
   * existing provider is cleared before the new one is set, as restoreLicense also does.
   */
  private LicenseData.LicenseDataProvider disableNavLicense() {
    MockLicenseDataProvider licenseLoader =
        new MockLicenseDataProvider(LicenseData.State.UNLICENSED);
    License license = Mockito.mock(License.class);
    Mockito.when(license.hasFeature(ProductState.Feature.NAVIGATOR)).thenReturn(
        false);
    licenseLoader.setLicense(license);
    LicenseData.LicenseDataProvider ret = LicenseData.getLicenseDataProvider();
    LicenseData.clearLicenseDataProvider();
    LicenseData.setLicenseDataProvider(licenseLoader,
        "impalaServiceTestDisableNavLicense");
    return ret;
  }

  /**
   * Puts back the provider saved by disableNavLicense, clearing the mock first.
   */
  private void restoreLicense(LicenseData.LicenseDataProvider licenseLoader) {
    LicenseData.clearLicenseDataProvider();
    LicenseData.setLicenseDataProvider(licenseLoader,
        "impalaServiceTestResoreLicense");
  }

  /**
   * Navigator audit off and no NAVIGATOR license together still give audit disabled, the same
   * result as navigator audit off alone.
   */
  @Test
  public void testAuditDisabledNoNavFeatureAndNavCollectionDisabled()
      throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(sdp, Lists
        .newArrayList("createconfig navigator_audit_enabled false impala1"));
    LicenseData.LicenseDataProvider licenseLoader = disableNavLicense();
    testAuditPropertiesHelper(false, "ignore", "ignore", true);
    restoreLicense(licenseLoader);
  }

  @Test
  public void testAuditDisabledNavCollectionDisabled() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(sdp, Lists
        .newArrayList("createconfig navigator_audit_enabled false impala1"));
    testAuditPropertiesHelper(false, "ignore", "ignore", true);
  }

  /**
   * With the builder's defaults (navigator_audit_enabled true and SHUTDOWN), impalad gets the
   * directory, size and abort=true flags.
   */
  @Test
  public void testNavAuditEnabledAsNavIsAllEnabled() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    testAuditPropertiesHelper(true, "/tmp/audit_log_dir", "20", true);
  }

  /**
   * Cases 1 to 4 set enable_audit_event_log on IMPALAD together with navigator audit off or on and
   * a license with or without NAVIGATOR. Case 1 is off with no license, 2 is off with the license,
   * 3 is on with no license and 4 is on with the license. All four expect auditing on, so the
   * IMPALAD switch alone turns it on.
   */
  @Test
  public void testImpalaAuditEnabledCase1() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createconfig navigator_audit_enabled false impala1",
            "createconfig enable_audit_event_log true impala1 IMPALAD"));
    LicenseData.LicenseDataProvider licenseLoader = disableNavLicense();
    testAuditPropertiesHelper(true, "/tmp/audit_log_dir", "20", true);
    restoreLicense(licenseLoader);
  }

  @Test
  public void testImpalaAuditEnabledCase2() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createconfig navigator_audit_enabled false impala1",
            "createconfig enable_audit_event_log true impala1 IMPALAD"));
    testAuditPropertiesHelper(true, "/tmp/audit_log_dir", "20", true);
  }

  @Test
  public void testImpalaAuditEnabledCase3() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createconfig enable_audit_event_log true impala1 IMPALAD"));
    LicenseData.LicenseDataProvider licenseLoader = disableNavLicense();
    testAuditPropertiesHelper(true, "/tmp/audit_log_dir", "20", true);
    restoreLicense(licenseLoader);
  }

  @Test
  public void testImpalaAuditEnabledCase4() throws Exception {
    createClusterWithImpala(false, Enums.HostCDHVersion.CDH5);
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createconfig enable_audit_event_log true impala1 IMPALAD"));
    testAuditPropertiesHelper(true, "/tmp/audit_log_dir", "20", true);
  }

  // Helpers

  private static Map<String, String> getGeneratedConfiguration(RoleHandler rh, DbRole role) {
    // Prepares and then generates the role's configuration as a zip byte array, and returns it
    // unzipped as a map from entry path to content. The IOException is wrapped so callers inside
    // run() need no throws clause.
    byte[] zipbuf =
        rh.generateConfiguration(role, rh.prepareConfiguration(role));
    try {
      Map<String, String> zipData = ZipUtil.unzip(zipbuf);
      return zipData;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks presence only: extra files are allowed, and the message lists every file actually
   * generated.
   */
  private static void testRoleHandlerConfig(Map<String, String> roleConfig,
      List<String> fileList) {
    for (String fileName : fileList) {
      assertTrue("Expected " + fileName + " to be in file listing: "
              + roleConfig.keySet(),
          roleConfig.containsKey(fileName));
    }
  }

  /**
   * Expects the single htpasswd line user:realm:md5(user:realm:password), where the realm is
   * impala@ plus the role's host name. For example, on host1 it is admin_user:impala@host1:
   * followed by md5Hex of "admin_user:impala@host1:admin_passwd". The whole file must equal this
   * line.
   */
  private static void testHtPassword(Map<String, String> roleConfig, DbRole role) {
    String htpasswd = roleConfig.get("impala-conf/.htpasswd");
    String hostName = role.getHost().getName();
    String digest = DigestUtils.md5Hex("admin_user:impala@" + hostName + ":admin_passwd");
    String expected = "admin_user:impala@" + hostName + ":" + digest;
    assertEquals(expected, htpasswd);
  }

  /**
   * Checks the "is overridden below" marker first so a property emitted twice fails with a clear
   * message. The timeout in hive-site.xml must equal the parameter's default for the service
   * version; a null default is compared as null.
   */
  private static void testHiveMetastoreTimeout(Map<String, String> roleConfig, DbRole role) {
    String hiveSiteString = roleConfig.get("hive-conf/hive-site.xml");
    assertFalse("Config was emitted twice", hiveSiteString.contains("is overridden below"));
    HadoopConfParser hiveSite = new HadoopConfParser(hiveSiteString);

    Release serviceVersion = role.getService().getServiceVersion();
    Long defaultValue = ImpalaParams.IMPALAD_HIVE_METASTORE_TIMEOUT.getDefaultValue(serviceVersion);
    String defaultString = null == defaultValue ? null : defaultValue.toString();
    String timeout = hiveSite.getRaw(ImpalaParams.IMPALAD_HIVE_METASTORE_TIMEOUT.getPropertyName(role.getService().getServiceVersion()));
    assertEquals(defaultString, timeout);
  }

  /**
   * Starts all hosts at CDH5 but only impalad1, then checks its audit flags inside a rollback
   * transaction. Any failure is rethrown with a context message.
   */
  private static void testAuditPropertiesHelper(final boolean auditEnabled,
      final String logDir, final String logSize, final Boolean queuePolicy) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      public void run(CmfEntityManager em) {
        TestUtils.startAllHosts(em, Enums.HostCDHVersion.CDH5);

        // Test impalad
        DbService impalaService = em.findServiceByName("impala1");
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get(impalaService);
        DbRole impalad = TestUtils.startRole(em, "impalad1");
        RoleHandler impaladRoleHandler =
            sh.getRoleHandler(ImpalaServiceHandler.RoleNames.IMPALAD.name());
        Map<String, String> impaladConfig =
            getGeneratedConfiguration(impaladRoleHandler, impalad);
        try {
          testAuditProperties(impaladConfig, auditEnabled, logDir, logSize,
              queuePolicy);
        } catch (Exception ex) {
          throw new RuntimeException("Failed when checking auditing properties",
              ex);
        }
      }
    });
  }

  /**
   * impalad_flags is loaded as Properties, so each -name=value line becomes a key -name with the
   * dash kept. When auditing is off, only the size and abort flags must be missing; the directory
   * flag is not checked. queuePolicy is compared by its toString(), so true expects the text
   * "true".
   */
  private static void testAuditProperties(Map<String, String> roleConfig,
      boolean auditEnabled, String logDir, String logSize, Boolean queuePolicy)
      throws Exception {
    String impalaConf = roleConfig.get("impala-conf/impalad_flags");
    Properties impalaFlags = new Properties();
    impalaFlags.load(new StringReader(impalaConf));

    if (auditEnabled) {
      assertEquals(logDir, impalaFlags.getProperty("-audit_event_log_dir"));
      assertEquals(logSize,
          impalaFlags.getProperty("-max_audit_event_log_file_size"));
      assertEquals(queuePolicy.toString(),
          impalaFlags.getProperty("-abort_on_failed_audit_event"));
    } else {
      assertNull(impalaFlags.getProperty("-max_audit_event_log_file_size"));
      assertNull(impalaFlags.getProperty("-abort_on_failed_audit_event"));
    }

    impalaConf.hashCode();
  }

  private static void testImpaladKerberosConfig(
      Map<String, String> impaladConfig, DbRole impalad,
      boolean useLoadBalancer, boolean secure) {
    String hostName = impalad.getHost().getName();
    String normalPrinc = "impala/" + hostName + "@HADOOP.COM";
    String loadbalancerPrinc = "impala/loadbalancerhost@HADOOP.COM";
    String flags =
        impaladConfig.get(String.format("%s/%s", "impala-conf",
            "impalad_flags"));
    // getRequiredPrincipals is called with null as its second argument.
    Map<String, String> requiredPrincipals = shr
        .getRoleHandler(impalad).getRequiredPrincipals(impalad, null);
    if (secure) {
      assertEquals(normalPrinc,
          requiredPrincipals.get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL));
      if (useLoadBalancer) {
        assertEquals(loadbalancerPrinc,
            requiredPrincipals.get("loadbalancer"));
        assertTrue(flags.contains("-principal=" + loadbalancerPrinc));
        assertTrue(flags.contains("-be_principal=" + normalPrinc));
      } else {
        assertFalse(requiredPrincipals.containsKey("loadbalancer"));
        assertTrue(flags.contains("-principal=" + normalPrinc));
        assertFalse(flags.contains("-be_principal"));
      }
      assertTrue(flags.contains("-keytab_file=" +
          "{{CMF_CONF_DIR}}/impala.keytab"));
    } else {
      assertFalse(flags.contains("-principal"));
      assertFalse(flags.contains("-be_principal"));
      assertFalse(flags.contains("-keytab_file"));
    }
  }

  /**
   * use_ssl in the monitor properties must be "true" when webserver certificates are set, and
   * absent otherwise. An explicit "false" would fail the check.
   */
  private static void checkMonitorProperties(Map<String, String> roleConfig,
      boolean sslEnabled) throws Exception {
    String monitorConf = roleConfig.get("cloudera-monitor.properties");
    Properties monitorProps = new Properties();
    monitorProps.load(new StringReader(monitorConf));
    if (sslEnabled) {
      assertEquals(monitorProps.getProperty("use_ssl"), "true");
    } else {
      assertNull(monitorProps.getProperty("use_ssl"));
    }
  }
}
