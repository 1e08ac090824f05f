/*
 * Tests the HBase master and region server coprocessor evaluators against a one-host cluster. That
 * cluster has an HBase service with one MASTER and one REGIONSERVER role plus a management
 * service, and is built once for the whole class with Kerberos authentication and secure and
 * row-level authorization. Each test changes roles or settings through CLI commands, then runs the
 * matching evaluator on a role's prepared configuration inside a transaction and inspects the
 * coprocessor classes it returns. Tests that add the NAVIGATOR role delete it in a finally block,
 * and the Kerberos test reapplies the auth settings, so later tests see the roles and auth setup
 * left by setupCluster.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.Authentication;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class HbaseCoprocessorEvaluatorsTest extends AbstractServiceTest {

  @BeforeClass
  public static void setupCluster() {
    // Both HBase roles share host1; mgmt1 is created only so that tests can later add a NAVIGATOR
    // role to it.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList("createcluster cdh5 5.4",
            "createservice hbase1 HBASE cdh5",
            "createhost host1 host1 127.0.0.1 /default",
            "createrole m1 hbase1 host1 MASTER",
            "createrole rs1 hbase1 host1 REGIONSERVER",
            "createservice mgmt1 MGMT"));

    // Runs after the script because configureAuth writes settings on hbase1, which must already
    // exist.
    configureAuth();
  }

  @AfterClass
  public static void cleanupCluster() {
    cleanDatabase();
  }

  /**
   * Asserts whether the role's evaluated coprocessor value names the Navigator audit coprocessor.
   * A MASTER role is paired with MasterAuditCoProcessor and the master evaluator; any other role
   * type is paired with the region versions. Only the first EvaluatedConfig is inspected.
   */
  private void checkNavigatorCoProc(final String roleName, final boolean expected) {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // Looks up the handler with the version key 5L, whereas getCoProcessors passes
        // CdhReleases.CDH5_5_0.
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get("HBASE", 5L);
        DbRole role = em.findRoleByName(roleName);
        RoleHandler rh = sh.getRoleHandler(role.getRoleType());

        final String coprocClass;
        final ConfigEvaluator eval;
        if (role.getRoleType().equals(HbaseServiceHandler.RoleNames.MASTER.name())) {
          coprocClass = "com.wellerix.navigator.audit.hbase.MasterAuditCoProcessor";
          eval = new HbaseCoprocessorEvaluators.MasterCoprocessorEvaluator();
        } else {
          coprocClass = "com.wellerix.navigator.audit.hbase.RegionAuditCoProcessor";
          eval = new HbaseCoprocessorEvaluators.RegionServerCoprocessorEvaluator();
        }
        // The evaluator reads the role's prepared configuration map rather than the stored config
        // rows directly.
        Map<String, Object> configs = rh.prepareConfiguration(role);
        final List<EvaluatedConfig> evaluated;
        try {
          evaluated = eval.evaluateConfig(sdp, role.getService(), role, rh, configs);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        // An empty result is treated the same as having no coprocessor value at all.
        String coprocs = evaluated.size() > 0 ? evaluated.get(0).getValue() : null;
        if (expected) {
          Assert.assertNotNull(coprocs);
          Assert.assertNotSame(Integer.valueOf(-1), coprocs.indexOf(coprocClass));
        } else if (coprocs != null) {
          Assert.assertEquals(-1L, coprocs.indexOf(coprocClass));
        }
      }
    });
  }

  @Test
  public void testNavigatorCoprocessors() throws Exception {
    // With no NAVIGATOR role present, neither role gets an audit coprocessor.
    checkNavigatorCoProc("m1", false);
    checkNavigatorCoProc("rs1", false);

    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nav1 mgmt1 host1 NAVIGATOR"));
    try {

      // Adding the NAVIGATOR role alone is enough to add the audit coprocessor to both roles; the
      // collection flag has not been written yet at this point.
      checkNavigatorCoProc("m1", true);
      checkNavigatorCoProc("rs1", true);

      // Turning Navigator collection off on hbase1 removes the audit coprocessors even though the
      // NAVIGATOR role still exists.
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig " + HbaseParams.NAVIGATOR_COLLECTION_ENABLED.getTemplateName() + " false " + "hbase1"));

      checkNavigatorCoProc("m1", false);
      checkNavigatorCoProc("rs1", false);

    } finally {
      // Deleting nav1 returns the cluster to its setup state for the other tests; the collection
      // flag set above is left as it is.
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nav1"));
    }
  }

  @Test
  public void testMasterCoprocessorsOrdering() throws Exception {
    // Sets the collection flag to true explicitly, so the expected list does not depend on what
    // testNavigatorCoprocessors left behind.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nav1 mgmt1 host1 NAVIGATOR",
        TestUtils.createConfigString(HbaseParams.NAVIGATOR_COLLECTION_ENABLED.getTemplateName(), Boolean.TRUE.toString(),
            "hbase1", null)));

    try {

      // Config user defined Master coprocessors
      TestUtils.interpretCli(sdp, Lists.newArrayList(TestUtils.createConfigString(
          HbaseParams.HBASE_COPROCESSOR_MASTER_CLASSES.getTemplateName(),
          "master_user_defined_1,master_user_defined_2", "hbase1", HbaseServiceHandler.RoleNames.MASTER.name())));


      List<String> coProcessors = getCoProcessors("m1");
      // Expected order: the access and visibility controllers come first, then the Navigator audit
      // class, then the user classes in the order they were configured.
      Assert.assertEquals(
          Arrays.asList(
              "org.apache.hadoop.hbase.security.access.AccessController",
              "org.apache.hadoop.hbase.security.visibility.VisibilityController",
              "com.wellerix.navigator.audit.hbase.MasterAuditCoProcessor",
              "master_user_defined_1",
              "master_user_defined_2"),
          coProcessors);
    } finally {
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nav1"));
    }
  }

  @Test
  public void testRegionCoprocessorsOrdering() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nav1 mgmt1 host1 NAVIGATOR",
        TestUtils.createConfigString(HbaseParams.NAVIGATOR_COLLECTION_ENABLED.getTemplateName(), Boolean.TRUE.toString(),
            "hbase1", null)));

    try {

      // Config user defined RegionServer coprocessors
      TestUtils.interpretCli(sdp, Lists.newArrayList(TestUtils.createConfigString(
          HbaseParams.HBASE_COPROCESSOR_REGION_CLASSES.getTemplateName(),
          "region_user_defined_1,region_user_defined_2", "hbase1", HbaseServiceHandler.RoleNames.REGIONSERVER.name())));


      List<String> coProcessors = getCoProcessors("rs1");
      // Region servers also get TokenProvider and SecureBulkLoadEndpoint, placed between the
      // visibility controller and the Navigator audit class.
      Assert.assertEquals(
          Arrays.asList(
              "org.apache.hadoop.hbase.security.access.AccessController",
              "org.apache.hadoop.hbase.security.visibility.VisibilityController",
              "org.apache.hadoop.hbase.security.token.TokenProvider",
              "org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint",
              "com.wellerix.navigator.audit.hbase.RegionAuditCoProcessor",
              "region_user_defined_1",
              "region_user_defined_2"),
          coProcessors);
    } finally {
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nav1"));
    }
  }

  @Test
  public void testRegionCoprocessorsKerbNoAuthZ() throws Exception {
    try {
      // Only authorization is switched off, while authentication stays Kerberos. The result drops
      // AccessController and VisibilityController but keeps the token and bulk-load endpoints
      // ahead of the user classes.
      TestUtils.interpretCli(
          sdp,
          Lists.newArrayList(
            TestUtils.createConfigString(HbaseParams.HBASE_COPROCESSOR_REGION_CLASSES.getTemplateName(),
                "region_user_defined_1,region_user_defined_2", "hbase1", HbaseServiceHandler.RoleNames.REGIONSERVER.name()),
            TestUtils.createConfigString(HbaseParams.HBASE_SECURE_AUTHORIZATION.getTemplateName(), "false",
                "hbase1", null)));

      List<String> coProcessors = getCoProcessors("rs1");
      Assert.assertEquals(
          Arrays.asList(
              "org.apache.hadoop.hbase.security.token.TokenProvider",
              "org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint",
              "region_user_defined_1",
              "region_user_defined_2"),
          coProcessors);
    } finally {
      // Restores authorization to true so later tests see the class setup again.
      configureAuth();
    }
  }

  /**
   * All three settings are written at hbase1 service scope because the role type argument is null.
   */
  private static void configureAuth() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createConfigString(HbaseParams.HBASE_SECURE_AUTHORIZATION.getTemplateName(), Boolean.TRUE.toString(),
            "hbase1", null),
        TestUtils.createConfigString(HbaseParams.HBASE_ROW_LEVEL_AUTHORIZATION.getTemplateName(), Boolean.TRUE.toString(),
            "hbase1", null),
        TestUtils.createConfigString(HbaseParams.HBASE_SECURE_AUTHENTICATION.getTemplateName(),
            Authentication.AUTHENTICATION_TYPES.kerberos.name(), "hbase1", null)));

  }

  /**
   * Returns every coprocessor class name from all evaluated configs of the named role as one flat
   * list. The work runs in a rollback, read-only transaction, so nothing the evaluation touches is
   * kept.
   */
  private List<String> getCoProcessors(final String hbaseRoleName) {
    final List<String> result = Lists.newArrayList();
    runInRollbackAndReadOnlyTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get("HBASE", CdhReleases.CDH5_5_0);
        DbRole role = em.findRoleByName(hbaseRoleName);
        RoleHandler rh = sh.getRoleHandler(role.getRoleType());

        final ConfigEvaluator eval;
        if (role.getRoleType().equals(HbaseServiceHandler.RoleNames.MASTER.name())) {
          eval = new HbaseCoprocessorEvaluators.MasterCoprocessorEvaluator();
        } else {
          eval = new HbaseCoprocessorEvaluators.RegionServerCoprocessorEvaluator();
        }

        Map<String, Object> configs = rh.prepareConfiguration(role);
        final List<EvaluatedConfig> evaluated;
        try {
          evaluated = eval.evaluateConfig(sdp, role.getService(), role, rh, configs);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        try {
          for (EvaluatedConfig e : evaluated) {
            // Each value is split into class names with the master-classes spec's parser whichever
            // role is evaluated, and the raw Collection cast lets the parsed items go into the
            // String list.
            result.addAll((Collection) HbaseParams.HBASE_COPROCESSOR_MASTER_CLASSES.parse(e.getValue()));
          }
        } catch (ParamParseException ex) {
          throw new RuntimeException(ex);
        }
      }
    });
    // The list was filled inside the callback, so it is complete once the transaction call
    // returns.
    return result;
  }
}
