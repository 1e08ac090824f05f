/*
 * Exercises the Hue server and keytab-renewer role handlers on mock clusters. One test builds a
 * multi-service cluster with two Solr services and checks only that the Hue server's configuration
 * can be prepared and rendered to bytes. The other two tests build two Hue services on separate
 * hosts. They then change the auth backend and add load-balancer and server roles step by step.
 * After each step they ask each role's handler for its required Kerberos principals and for the
 * Hue server's environment. The private check helpers fetch the handler anew on every call, so
 * each assertion sees the roles and configs added before it.
 */
package com.wellerix.cmf.service.hue;

import com.beust.jcommander.internal.Maps;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HueServerAndRenewerRoleHandlerTest extends MockBaseTest {

  @BeforeClass
  public static void setup() {
    // Runs once before all tests in the class, so every test shares the mock base prepared here.
    AbstractMockBaseTest.setup(true);
    setMinimizeMockInvocationTracking(true);
  }

  @Test
  public void testSolrDependencyWith2SolrServices() throws CsdException {
    // The bundles are installed before the cluster is built, so the builder below can use the TEZ
    // and RANGER service types and role names given as plain strings, such as GATEWAY and
    // RANGER_ADMIN.
    installCsds(ImmutableList.of(CsdTestUtils.getTezBundle(), CsdTestUtils.getRangerC711Bundle()));

    // Builds two hosts. host1 carries roles of every listed service, while host2 gets only the
    // secondary NameNode, a DataNode and a Tez gateway until the second Solr server is placed
    // there below.
    MockTestCluster c = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_1_1)
        .hostCount(2)
        .services("HDFS", "ZOOKEEPER", "YARN", "HIVE", "OOZIE", "HBASE", "IMPALA", "SOLR", "HUE", "TEZ", "HIVE_ON_TEZ", "RANGER")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .roles("hdfs1", "host2", MockTestCluster.SNN_RT, MockTestCluster.DN_RT)
        .roles("zookeeper1", "host1", MockTestCluster.ZKSERVER_RT)
        .roles("yarn1", "host1", MockTestCluster.NM_RT, MockTestCluster.RM_RT, MockTestCluster.JHS_RT)
        .roles("hive1", "host1", MockTestCluster.HMS_RT)
        .roles("oozie1", "host1", MockTestCluster.OOZIESERVER_RT)
        .roles("hbase1", "host1", MockTestCluster.HBMASTER_RT)
        .roles("impala1", "host1", MockTestCluster.IMPALAD_RT, MockTestCluster.IMPSTATESTORE_RT, MockTestCluster.IMPCATALOG_RT)
        .roles("solr1", "host1", MockTestCluster.SOLRSERVER_RT)
        .roles("tez1", "host1", "GATEWAY")
        .roles("tez1", "host2", "GATEWAY")
        .roles("hive_on_tez1", "host1", MockTestCluster.HOT_HS2_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("ranger1", "host1", "RANGER_ADMIN")
        .roles("ranger1", "host1", "RANGER_USERSYNC")
        .roles("ranger1", "host1", "RANGER_TAGSYNC")
        .build();

    // The extra SOLR service is added after the build and looked up as solr2, next to solr1, with
    // its server on host2, so each Solr service has one server on its own host.
    c.addService("SOLR");
    DbService infraSolr = c.getService("solr2");
    c.addRole("solr2", "host2", MockTestCluster.SOLRSERVER_RT);
    DbService ranger = c.getService("ranger1");
    // Ranger's solr_service config names solr2, so the Hue configuration below is generated with
    // two Solr services present and Ranger tied to the second.
    createConfigUnsafe(ranger, "solr_service", infraSolr.getName());

    DbService hdfs = c.getService("hdfs1");
    // HDFS name and data directories are set before Hue's configuration is generated; the data
    // directory list takes PrefixAndPath entries rather than plain strings.
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    DbRole hue = c.getRole("hue1", "host1", MockTestCluster.HUESERVER_RT);
    RoleHandler rh = shr.getRoleHandler(hue);

    // prepareConfiguration builds the data map that generateConfiguration renders for the same
    // role. The assertion requires only non-null bytes, so content is not checked, but an
    // exception from either call fails the test.
    Map<String, Object> configData = rh.prepareConfiguration(hue);
    byte[] bytes = rh.generateConfiguration(hue, configData);
    Assert.assertNotNull(bytes);

  }

  @Test
  public void testPrincipalGenerationForMinimumSpnegoVersion() {
    // The cluster is pinned at CDH5_1_0. All three hosts join it, but h3 has no roles until the
    // last step.
    DbCluster cluster = createCluster(1L, "cluster", CdhReleases.CDH5_1_0);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);
    DbHost h3 = createHost(3L, "h3", "h3", cluster);

    DbService hue = createService(1L, "Hue1", "HUE", cluster);
    DbRole server = createRole(1L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h1, hue);
    DbRole renewer = createRole(2L, HueServiceHandler.RoleNames.KT_RENEWER.name(), h1, hue);

    DbService hue2 = createService(1L, "Hue2", "HUE", cluster);
    DbRole serverHue2 = createRole(1L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h2, hue2);
    DbRole renewerHue2 = createRole(2L, HueServiceHandler.RoleNames.KT_RENEWER.name(), h2, hue2);

    // No SPNEGO backed or LB do not request HTTP Principal and the env. variable KRB5_KTNAME
    // is not set
    checkRequiredEnvVar(server, false);
    checkRequiredEnvVar(serverHue2, false);

    // Without SPNEGO, each of the four roles needs exactly one principal: the hue/<host> role
    // principal checked next.
    checkPrincipalsCountPerRole(1, server, renewer, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkNonExistence(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, server, renewer, serverHue2, renewerHue2);

    // SPNEGO only on the server h1
    createConfig(hue, HueParams.AUTH_BACKEND, "desktop.auth.backend.SpnegoDjangoBackend");

    // The backend is set on Hue1 only. Hue1's server and renewer now need two principals (hue/h1
    // plus HTTP/h1), and its server gets KRB5_KTNAME, while Hue2 keeps one principal and no
    // variable.
    checkRequiredEnvVar(server, true);
    checkRequiredEnvVar(serverHue2, false);
    checkPrincipalsCountPerRole(2, server, renewer);
    checkPrincipalsCountPerRole(1, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkForPrincipals(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/h1@HADOOP.COM", server, renewer);
    checkNonExistence(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, serverHue2, renewerHue2);

    // SPNEGO on h1 and another instance on h3
    DbRole server2 = createRole(5L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h3, hue);
    DbRole renewer2 = createRole(6L, HueServiceHandler.RoleNames.KT_RENEWER.name(), h3, hue);

    // The new h3 pair picks up Hue1's backend setting and reports two principals named for its own
    // host (hue/h3, HTTP/h3), while the h1 pair keeps its h1 names.
    checkRequiredEnvVar(server, true);
    checkRequiredEnvVar(server2, true);
    checkRequiredEnvVar(serverHue2, false);
    checkPrincipalsCountPerRole(2, server, renewer);
    checkPrincipalsCountPerRole(2, server2, renewer2);
    checkPrincipalsCountPerRole(1, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h3@HADOOP.COM", server2, renewer2);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkForPrincipals(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/h3@HADOOP.COM", server2, renewer2);
    checkNonExistence(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, serverHue2, renewerHue2);
  }

  @Test
  public void testPrincipalGenerationForMinimumLBVersion() {
    // The cluster version comes from the lower endpoint of HueLoadBalancerRoleHandler.SINCE; up to
    // the SPNEGO step the expectations match the previous test.
    DbCluster cluster = createCluster(1L, "cluster", HueLoadBalancerRoleHandler.SINCE.lowerEndpoint());
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);
    DbHost h3 = createHost(3L, "h3", "h3", cluster);

    DbService hue = createService(1L, "Hue1", "HUE", cluster);
    DbRole server = createRole(1L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h1, hue);
    DbRole renewer = createRole(2L, HueServiceHandler.RoleNames.KT_RENEWER.name(), h1, hue);

    DbService hue2 = createService(1L, "Hue2", "HUE", cluster);
    DbRole serverHue2 = createRole(1L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h2, hue2);
    DbRole renewerHue2 = createRole(2L, HueServiceHandler.RoleNames.KT_RENEWER.name(), h2, hue2);

    // No SPNEGO backed or LB do not request HTTP Principal and the env. variable KRB5_KTNAME
    // is not set
    checkRequiredEnvVar(server, false);
    checkRequiredEnvVar(serverHue2, false);

    checkPrincipalsCountPerRole(1, server, renewer, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkNonExistence(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, server, renewer, serverHue2, renewerHue2);

    // SPNEGO only on the server h1
    createConfig(hue, HueParams.AUTH_BACKEND, "desktop.auth.backend.SpnegoDjangoBackend");

    checkRequiredEnvVar(server, true);
    checkRequiredEnvVar(serverHue2, false);
    checkPrincipalsCountPerRole(2, server, renewer);
    checkPrincipalsCountPerRole(1, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkForPrincipals(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/h1@HADOOP.COM", server, renewer);
    // No LB
    checkNonExistence("loadbalancer_" + h1.getName(), server, renewer);

    // add LB to h1, this should also generate a new principal for host h1
    createRole(3L, HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name(), h1, hue);

    // With a load balancer on h1 the count stays at two. The loadbalancer_h1 key now holds HTTP/h1
    // and the generic HTTP key is absent, so the HTTP entry moves to a new key instead of being
    // added.
    checkRequiredEnvVar(server, true);
    checkRequiredEnvVar(serverHue2, false);
    checkPrincipalsCountPerRole(2, server, renewer);
    checkPrincipalsCountPerRole(1, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkForPrincipals("loadbalancer_" + h1.getName(), "HTTP/h1@HADOOP.COM", server, renewer);

    // Generic HTTP Principal is not set because there is an LB on h1
    checkNonExistence(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, server, renewer);

    // add LB to h2
    createRole(4L, HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name(), h2, hue);

    checkRequiredEnvVar(server, true);
    checkRequiredEnvVar(serverHue2, false);
    // The load balancer on h2 belongs to Hue1, not Hue2. Hue1's h1 pair rises to three principals
    // (hue/h1, loadbalancer_h1, loadbalancer_h2), and Hue2's pair on h2 stays at one.
    checkPrincipalsCountPerRole(3, server, renewer);
    checkPrincipalsCountPerRole(1, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkForPrincipals("loadbalancer_" + h1.getName(), "HTTP/h1@HADOOP.COM", server, renewer);
    // Each load balancer entry uses the balancer's own host, here HTTP/h2, although the roles
    // asking for it run on h1.
    checkForPrincipals("loadbalancer_" + h2.getName(), "HTTP/h2@HADOOP.COM", server, renewer);
    // Generic HTTP Principal is not set because there is an LB on h1
    checkNonExistence(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, server, renewer);

    // SPNEGO on h1 and another instance on h3
    DbRole server2 = createRole(5L, HueServiceHandler.RoleNames.HUE_SERVER.name(), h3, hue);
    DbRole renewer2 = createRole(6L, HueServiceHandler.RoleNames.KT_RENEWER.name(), h3, hue);

    checkRequiredEnvVar(server, true);
    checkRequiredEnvVar(server2, true);
    checkRequiredEnvVar(serverHue2, false);
    checkPrincipalsCountPerRole(3, server, renewer);
    // Worked counts: the h3 pair has hue/h3, loadbalancer_h1 and loadbalancer_h2, and since h3 has
    // no balancer it keeps the generic HTTP/h3 as a fourth. The h1 pair stays at three because its
    // generic entry gives way to loadbalancer_h1.
    checkPrincipalsCountPerRole(4, server2, renewer2);
    checkPrincipalsCountPerRole(1, serverHue2, renewerHue2);

    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h1@HADOOP.COM", server, renewer);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h3@HADOOP.COM", server2, renewer2);
    checkForPrincipals(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "hue/h2@HADOOP.COM", serverHue2, renewerHue2);
    checkForPrincipals("loadbalancer_" + h1.getName(), "HTTP/h1@HADOOP.COM", server2, renewer2);
    checkForPrincipals("loadbalancer_" + h2.getName(), "HTTP/h2@HADOOP.COM", server2, renewer2);
    // Generic HTTP Principal for h3 instance
    checkForPrincipals(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP/h3@HADOOP.COM", server2, renewer2);
  }

  /**
   * Casts to HueServerRoleHandler, so only HUE_SERVER roles may be passed. The environment starts
   * from an empty map, and KRB5_KTNAME is compared as the literal string with its {{CMF_CONF_DIR}}
   * placeholder.
   */
  private void checkRequiredEnvVar(DbRole server, boolean isSet) {
    Map<String, String> env =
        ((HueServerRoleHandler) shr.getRoleHandler(server)).getEnvironmentForConcreteRole(server, Maps.newHashMap());
    if (isSet) {
      Assert.assertEquals("{{CMF_CONF_DIR}}/hue.keytab", env.get("KRB5_KTNAME"));
    } else {
      Assert.assertNull(env.get("KRB5_KTNAME"));
    }
  }

  /**
   * Recomputes each role's principal map with a null second argument and compares the entry under
   * key; a missing key yields null and fails unless expectedValue is null.
   */
  private void checkForPrincipals(String key, String expectedValue, DbRole... roles) {
    for (DbRole role : roles) {
      Assert.assertEquals(expectedValue, shr.getRoleHandler(role).getRequiredPrincipals(role, null).get(key));
    }
  }

  /**
   * Passes when the key is absent or maps to null; the map's other entries are not checked.
   */
  private void checkNonExistence(String key, DbRole... roles) {
    for (DbRole role : roles) {
      Assert.assertNull(shr.getRoleHandler(role).getRequiredPrincipals(role, null).get(key));
    }
  }

  /**
   * Compares only the map size, catching extra principals that the key-based checks would not
   * notice.
   */
  private void checkPrincipalsCountPerRole(int expectedCount, DbRole... roles) {
    for (DbRole role : roles) {
      Assert.assertEquals(expectedCount, shr.getRoleHandler(role).getRequiredPrincipals(role, null).size());
    }
  }

}
