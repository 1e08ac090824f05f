/*
 * Checks that the evaluator resolves the Kerberos principal of the Hive metastore role into a
 * config named PRINC_PROP, whichever role asks for it. Each test first rebuilds a four-host
 * Kerberos-enabled cluster through setupCluster, which also stores TEST_REALM as the security
 * realm. The test then builds an evaluation context from a role found through em and its handler
 * from shr. The expected value is hive/<metastore host>@TEST_REALM, or only "hive" with
 * PRIMARY_ONLY, and an empty result when no role of the target type exists. KerberosName splitting
 * is checked separately.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for KerberosPrincEvaluator.
 */
public class KerberosPrincEvaluatorTest extends MockBaseTest {

  /**
   * Stored as the security realm in setupCluster, so every full principal the evaluator builds is
   * expected to end with this realm.
   */
  private static final String TEST_REALM =
      "KERBEROS_PRINC_EVALUATOR_TEST.COM";

  /**
   * Output config name, mapped from KERBEROS_ROLE_PRINCIPAL; each test asserts the single
   * evaluated config carries this name.
   */
  private static final String PRINC_PROP =
      "kerberos.princ.evaluator.test.principal";

  @Test
  public void testEvalPrincForCurrentRole() throws Exception {
    // The evaluating role is the metastore itself, so the principal names its own host.
    verifyEvalHmsPrinc("HIVE", MockTestCluster.HMS_RT);
  }

  @Test
  public void testEvalPrincForDifferentRoleInSameService() throws Exception {
    // The HiveServer2 role sits on host2, yet the expected principal still uses host3, where the
    // metastore runs.
    verifyEvalHmsPrinc("HIVE", MockTestCluster.HS2_RT);
  }

  @Test
  public void testEvalPrincForRoleInDependencyService() throws Exception {
    // The context belongs to the Impala service rather than Hive, and the test still expects the
    // metastore principal from hive1.
    verifyEvalHmsPrinc("IMPALA", MockTestCluster.IMPALAD_RT);
  }

  @Test
  public void testEvalPrincForOptionalRole() throws Exception {
    MockTestCluster cluster = setupCluster();
    DbService hdfs1 = cluster.getService("hdfs1");

    // modify context to have context role = gateway role, which exists.
    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, hdfs1, null,
        shr.getRoleHandler(hdfs1, HdfsServiceHandler.RoleNames.GATEWAY.name()));
    // setupCluster never adds an NFS gateway role, so the target role type has no instance in this
    // cluster.
    KerberosPrincEvaluator eval = new KerberosPrincEvaluator(null, "HDFS",
        HdfsServiceHandler.RoleNames.NFSGATEWAY,
        ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, PRINC_PROP),
        null);
    // A missing role yields an empty list rather than an exception.
    Assert.assertTrue(eval.evaluateConfig(context).isEmpty());
  }

  @Test
  public void testPrincOnlyFormat() throws Exception {
    setupCluster();
    List<DbRole> roles = em.findRolesByType("HIVE", MockTestCluster.HMS_RT);
    Assert.assertEquals(1, roles.size());
    DbRole evalRole = roles.get(0);

    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, evalRole.getService(), evalRole,
        shr.getRoleHandler(evalRole), null);
    // This constructor takes a ConfigLocator and a PrincipalFormat; PRIMARY_ONLY is expected to
    // reduce hive/host3@realm to just "hive".
    KerberosPrincEvaluator eval = new KerberosPrincEvaluator(
        null,
        ConfigLocator.getConfigLocator("HIVE", HiveServiceHandler.RoleNames.HIVEMETASTORE.name()),
        ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, PRINC_PROP),
        null,
        null,
        KerberosPrincEvaluator.PrincipalFormat.PRIMARY_ONLY);
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    Assert.assertEquals(1, ecs.size());
    EvaluatedConfig princConfig = ecs.get(0);
    Assert.assertEquals(PRINC_PROP, princConfig.getName());
    Assert.assertEquals("hive", princConfig.getValue());
  }

  @Test
  public void testKerberosName() {
    // Test that valid principal names parse.
    KerberosPrincEvaluator.KerberosName name =
        new KerberosPrincEvaluator.KerberosName("foo/bar@realm");
    // "foo/bar@realm" splits at '/' and '@' into primary foo, instance bar and realm realm.
    Assert.assertEquals("foo", name.getPrimary());
    Assert.assertEquals("bar", name.getInstance());
    Assert.assertEquals("realm", name.getRealm());
  }

  /**
   * @param evalServiceType Type of the service to evaluate configs for.
   * @param evalRoleType Type of the role in the evaluated service. This is
   *     always assumed to be HMS and host 3 in the cluster, for evaluating the
   *     principal name.
   */
  private void verifyEvalHmsPrinc(String evalServiceType, String evalRoleType)
      throws Exception {
    MockTestCluster cluster = setupCluster();

    // setupCluster adds exactly one role of each type: HS2 on host2, HMS on host3 and IMPALAD on
    // host4. That is why the size is asserted as 1.
    List<DbRole> roles = em.findRolesByType(evalServiceType, evalRoleType);
    Assert.assertEquals(1, roles.size());
    DbRole evalRole = roles.get(0);

    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, evalRole.getService(), evalRole,
        shr.getRoleHandler(evalRole), null);
    KerberosPrincEvaluator eval = new KerberosPrincEvaluator(null, "HIVE",
        HiveServiceHandler.RoleNames.HIVEMETASTORE,
        ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, PRINC_PROP),
        null);
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    Assert.assertEquals(1, ecs.size());
    EvaluatedConfig princConfig = ecs.get(0);
    // The metastore host is read from the cluster rather than hardcoded, so the expected string
    // uses its real host name.
    DbRole hms = cluster.getRole("hive1", "host3", MockTestCluster.HMS_RT);
    Assert.assertEquals(PRINC_PROP, princConfig.getName());
    Assert.assertEquals(String.format("hive/%s@%s", hms.getHost().getName(), TEST_REALM),
        princConfig.getValue());
  }

  private MockTestCluster setupCluster() {
    // Clears clusters from earlier tests, so that role lookups by type find only this cluster's
    // single role.
    deleteAllClusters();
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_6_0)
        .hostCount(4)
        .services("HDFS", "YARN", "HIVE", "IMPALA")
        .roles("hdfs1", "host1", MockTestCluster.DN_RT)
        .roles("hive1", "host2", MockTestCluster.HS2_RT)
        .roles("hive1", "host3", MockTestCluster.HMS_RT)
        .roles("impala1", "host4", MockTestCluster.IMPALAD_RT)
        .enableKerberos(true)
        .build();
    // Sets the realm after the cluster is built; principals evaluated afterwards append it.
    createScmConfig(ScmParams.SECURITY_REALM, TEST_REALM);
    return cluster;
  }
}
