/*
 * Tests Kerberos handling for the CSD-defined ECHO service against a small cluster built once for
 * the class. The cluster has an HDFS service and an ECHO service whose hdfs_service config points
 * at hdfs1, with a NameNode, an echo master and an echo webserver all on host h1. Most tests run
 * their work through runInRollbackTransaction with a CmfEntityManager, and all of them share the
 * static handler built in setupCluster. The tests cover auth-to-local rules in client configs,
 * keytab generators, when credentials are required, principal construction from descriptors, and
 * the config changes that switch Kerberos on.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class DynamicServiceKerberosTest extends AbstractServiceTest {
  /**
   * Realm expected at the end of principals built in testPrincipalGeneration, where no realm is
   * configured.
   */
  private static final String DEFAULT_REALM = ScmParams.SECURITY_REALM
      .getDefaultValueNoVersion();
  /**
   * Used both to build the handler and as the cluster version in the CLI script, and again in
   * testKeytabFile, so role handlers looked up by release match the cluster.
   */
  private static long cdhVersion = 5L;
  /**
   * Set once in setupCluster and shared by every test; testAuthToLocalEvaluator shadows it with a
   * local of the same name.
   */
  private static DynamicServiceHandler sh;

  @BeforeClass
  public static void setupCluster() throws FileNotFoundException {
    // Built from shr and sdp before the script below creates echo1 as an ECHO service.
    sh = CsdTestUtils.createServiceFullServiceHandler(shr, sdp, cdhVersion);
    // Setting hdfs_service on echo1 makes hdfs1 its dependency, which
    // testRequiresCredentialsForDependency relies on. Placing every role on h1 is why ${host}
    // resolves to h1 in the principal tests.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cluster1 "
        + cdhVersion, "createservice hdfs1 HDFS cluster1",
        "createservice echo1 ECHO cluster1",
        "createconfig hdfs_service hdfs1 echo1",
        "createconfig dfs_name_dir_list /blah hdfs1 NAMENODE",
        "createconfig service_var1 foobar echo1",
        "createhost h1 h1 1.1.1.1 /default", "createrole nn1 hdfs1 h1 NAMENODE",
        "createrole m1 echo1 h1 ECHO_MASTER_SERVER",
        "createrole w1 echo1 h1 ECHO_WEBSERVER"));
  }

  /**
   * Asserts that the gateway-log4j.properties files hold exactly one auth.to.local.rules entry,
   * and that its value contains BLAH.COM exactly when realmPresent is true.
   */
  private void checkAuthToLocalConfig(
      Map<ConfigFile, ConfigFileGenerator> cfgs, boolean realmPresent) {
    boolean cfgFound = false;
    for (Map.Entry<ConfigFile, ConfigFileGenerator> kv : cfgs.entrySet()) {
      if ("gateway-log4j.properties".equals(kv.getKey().getFilename())) {
        for (EvaluatedConfig ec : kv.getKey().getConfigs()) {
          if (ec.getName().equals("auth.to.local.rules")) {
            // Fails on a second entry, whether it comes from another file of the same name or from
            // the same file.
            assertFalse(cfgFound); // Only one copy
            cfgFound = true;
            assertEquals(realmPresent, ec.getValue().contains("BLAH.COM"));
          }
        }
      }
    }
    // Fails if no such entry was found in any file.
    assertTrue(cfgFound);
  }

  @Test
  public void testAuthToLocalEvaluator() {
    // Builds echo1's client configs before and after setting HDFS trusted realms on hdfs1, so the
    // realm set on the dependency must appear in echo1's rules.
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName("echo1");
        ServiceHandler sh = shr.get(s);
        try {
          // First, with no trusted realms
          Map<ConfigFile, ConfigFileGenerator> cfgs = sh
              .getClientConfigHandler().buildClientConfigFiles(s);
          checkAuthToLocalConfig(cfgs, false);

          // Now set it
          om.setConfig(cmfEM, HdfsParams.TRUSTED_REALMS,
              ImmutableList.of("BLAH.COM"), cmfEM.findServiceByName("hdfs1"),
              null, null, null, null);
          cfgs = sh.getClientConfigHandler().buildClientConfigFiles(s);
          checkAuthToLocalConfig(cfgs, true);
        } catch (Exception e) {
          // Wraps checked exceptions from buildClientConfigFiles, because run cannot declare them.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void testKeytabFile() {
    // Handlers are looked up by service type and release, with no database access; the webserver
    // declares no principal, so it has no keytab generator.
    RoleHandler webRH = shr.get("ECHO", CdhReleases.of(cdhVersion))
        .getRoleHandler("ECHO_WEBSERVER"); // no principal
    assertNull(getKeytabGenerator(webRH));

    RoleHandler masterRH = shr.get("ECHO", CdhReleases.of(cdhVersion))
        .getRoleHandler("ECHO_MASTER_SERVER"); // has principal
    assertEquals("echo.keytab", getKeytabGenerator(masterRH)
        .getOutputFileName());
  }

  /**
   * Returns the first KerberosKeytabGenerator among the role's config generators, or null if there
   * is none.
   */
  private KerberosKeytabGenerator getKeytabGenerator(RoleHandler rh) {
    for (ConfigFileGenerator cfg : rh.getConfigSpec().getAllGenerators()) {
      if (cfg instanceof KerberosKeytabGenerator) {
        return (KerberosKeytabGenerator) cfg;
      }
    }
    return null;
  }

  // Test that kerberos doesn't get requested
  @Test
  public void testDoesntRequiresCredentials() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName("echo1");
        // With neither secure authentication on hdfs1 nor service_kerb_var set, echo1 needs no
        // Kerberos credentials.
        assertFalse(sh.requiresCredentials(cmfEM, s));
      }
    });
  }

  // Test that kerberos gets requested due to dependency
  @Test
  public void testRequiresCredentialsForDependency() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Make HDFS secure");
        // Only the dependency hdfs1 is switched to kerberos, yet echo1 must then require
        // credentials.
        om.setConfig(cmfEM, SecurityParams.SECURE_AUTHENTICATION, "kerberos",
            cmfEM.findServiceByName("hdfs1"), null, null, null, null);
        DbService s = cmfEM.findServiceByName("echo1");
        assertTrue(sh.requiresCredentials(cmfEM, s));
        checkRolePrincipals(cmfEM);
      }
    });
  }

  // Test that kerberos gets requested due to service
  @Test
  public void testRequiresCredentialsForItself() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName("echo1");
        om.beginConfigWork(cmfEM, "Make Echo secure");
        // The param is looked up by name in the dynamic config spec; setting service_kerb_var to
        // true makes echo1 require credentials on its own.
        om.setConfigUnsafe(cmfEM,
            sh.getConfigSpec().getParam("service_kerb_var"), "true", s, null,
            null, null, null);
        assertTrue(sh.requiresCredentials(cmfEM, s));
        checkRolePrincipals(cmfEM);
      }
    });
  }

  /**
   * Run after Kerberos is switched on. Checks that the webserver needs no principals, that the
   * master needs two, and that the same two values reach the master's environment. These
   * expectations use HADOOP.COM rather than DEFAULT_REALM.
   */
  private void checkRolePrincipals(CmfEntityManager cmfEM) {
    DbRole web = cmfEM.findRoleByName("w1");
    RoleHandler webRH = shr.getRoleHandler(web);
    assertFalse(webRH.requiresCredentials(cmfEM, web));
    assertTrue(webRH.getRequiredPrincipals(web, null).isEmpty());

    DbRole master = cmfEM.findRoleByName("m1");
    RoleHandler masterRH = shr.getRoleHandler(master);
    assertTrue(masterRH.requiresCredentials(cmfEM, master));
    assertEquals(ImmutableMap.of("ECHO_PRINCIPAL",
        "serviceprinc/h1@HADOOP.COM", "HTTP_PRINCIPAL", "HTTP/foobar@HADOOP.COM"),
        masterRH.getRequiredPrincipals(master, null));

    // The cast is needed because getEnvironment is called on DynamicDaemonRoleHandler.
    Map<String, String> env = ((DynamicDaemonRoleHandler) masterRH)
        .getEnvironment(master, masterRH.prepareConfiguration(master));
    assertEquals("serviceprinc/h1@HADOOP.COM", env.get("ECHO_PRINCIPAL"));
    assertEquals("HTTP/foobar@HADOOP.COM", env.get("HTTP_PRINCIPAL"));
  }

  @Test
  public void testExternalPrincipals() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // One external principal is hardcoded, and the other takes foobar as its instance.
        assertEquals(
            ImmutableMap.of("EXT_HARDCODED", "ext@HADOOP.COM", "EXT_CONFIG",
                "ext2/foobar@HADOOP.COM"),
            sh.getExternalPrincipals(cmfEM.findServiceByName("echo1"), null));
      }
    });
  }

  @Test
  public void testPrincipalGeneration() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName("w1");
        DynamicDaemonRoleHandler rh = (DynamicDaemonRoleHandler) shr
            .getRoleHandler(role);

        // ${host} resolves to the role's host, h1.
        runPrincipalTest(rh, role, ImmutableMap.of(
            new String[] { "key1", "FOO", "${host}" }, "FOO/h1@" + DEFAULT_REALM));

        runPrincipalTest(
            rh,
            role,
            ImmutableMap.of(new String[] { "key1", "FOO", "${host}" }, "FOO/h1@"
                + DEFAULT_REALM, new String[] { "key2", "FOO", "other_host" },
                "FOO/other_host@" + DEFAULT_REALM));

        runPrincipalTest(
            rh,
            role,
            ImmutableMap.of(new String[] { "key1", "FOO", "${host}" }, "FOO/h1@"
                + DEFAULT_REALM, new String[] { "key2", "FOO",
                "http://other_host:1234/suffix" }, "FOO/other_host@"
                + DEFAULT_REALM));

        // A null instance gives primary@realm with no slash.
        runPrincipalTest(
            rh,
            role,
            ImmutableMap.of(new String[] { "FOO", "FOO", "${host}" },
                "FOO/h1@" + DEFAULT_REALM, new String[] { "BAR", "BAR",
                    null }, "BAR@" + DEFAULT_REALM));

        // role_var5 has no default value, so the instance resolves to nothing
        ParamSpec<?> ps = rh.getConfigSpec().getParam("role_var5");
        assertNotNull(ps);
        assertNull(ps.getDefaultValue(role.getService().getServiceVersion()));
        // A ${role_var5} with no value drops the instance, just as an empty string does.
        runPrincipalTest(
            rh,
            role,
            ImmutableMap.of(
                new String[] { "FOO", "FOO", "${role_var5}" },
                "FOO@" + DEFAULT_REALM, new String[] { "BAR", "BAR", "" }, "BAR@"
                    + DEFAULT_REALM));
      }
    });
  }

  /**
   * Each key array is {name, primary, instance}, and each value is the expected principal. The key
   * arrays use identity hashing, but the map is only iterated. Two cases with the same name would
   * collapse into one expected entry.
   */
  private void runPrincipalTest(DynamicDaemonRoleHandler rh, DbRole role,
      Map<String[], String> testCase) {
    Map<String, String> expected = Maps.newHashMap();
    List<KerberosPrincipalDescriptor> descriptors = Lists.newArrayList();
    for (Map.Entry<String[], String> entry : testCase.entrySet()) {
      KerberosPrincipalDescriptor desc = Mockito
          .mock(KerberosPrincipalDescriptor.class);
      Mockito.when(desc.getName()).thenReturn(entry.getKey()[0]);
      Mockito.when(desc.getPrimary()).thenReturn(entry.getKey()[1]);
      Mockito.when(desc.getInstance()).thenReturn(entry.getKey()[2]);
      descriptors.add(desc);
      // desc.getName() returns the stubbed key[0], so the expected map is keyed by descriptor
      // name.
      expected.put(desc.getName(), entry.getValue());
    }
    assertEquals(expected, rh.constructPrincipals(descriptors, role, null));
  }

  @Test
  public void testGetConfigChangesForKerberos() {
    // With the real spec, switching on Kerberos sets service_kerb_var to true. The DbService mock
    // only needs to supply version CDH5_0_0.
    Map<ParamSpec, String> expected = ImmutableMap.of(
        sh.getConfigSpec().getParam("service_kerb_var"), "true");
    DbService s = Mockito.mock(DbService.class);
    Mockito.when(s.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    assertEquals(expected, sh.getConfigChangesForKerberos(s));

    // The spy swaps in a spec whose service_kerb_var is the secure-authentication param, so the
    // expected value becomes kerberos instead of true.
    DynamicServiceHandler sh2 = Mockito.spy(sh);
    ConfigSpec cs = Mockito.mock(ConfigSpec.class);
    Mockito.doReturn(SecurityParams.SECURE_AUTHENTICATION).when(cs)
        .getParam("service_kerb_var");
    // Stubbing a spy with when() calls the real getConfigSpec once while the stub is being set up.
    Mockito.when(sh2.getConfigSpec()).thenReturn(cs);
    expected = ImmutableMap.of(SecurityParams.SECURE_AUTHENTICATION,
        "kerberos");
    assertEquals(expected, sh2.getConfigChangesForKerberos(s));
  }

  @Test
  public void testGetKerberosPrincipal() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName("echo1");
        // With no config set, the principal name is serviceprinc; after kerberos_princ_name is
        // set, the configured name is returned.
        assertEquals("serviceprinc", sh.getKerberosPrincipalName(s));

        // Check with custom principal name
        om.setConfigUnsafe(cmfEM,
            sh.getConfigSpec().getParam("kerberos_princ_name"), "foobar", s,
            null, null, null, null);
        assertEquals("foobar", sh.getKerberosPrincipalName(s));
      }
    });
  }
}
