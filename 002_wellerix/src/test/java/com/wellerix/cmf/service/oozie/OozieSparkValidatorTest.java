/*
 * Tests the validator that checks Oozie's Spark-on-YARN setting: no result while no Spark service
 * is set in Oozie's config, one error while the Oozie server's host has no role of that Spark
 * service, and no result once it has one. The test builds a four-host mock cluster, runs the
 * validator with nothing set, then calls configureSpark and adds Spark roles one at a time,
 * checking the single error message after each step. configureSpark is public and static so other
 * tests can reuse it, and it stubs the shared handler registry shr with Mockito, so shr must be a
 * mock.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceSparkValidator;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.oozie.OozieServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class OozieSparkValidatorTest extends MockBaseTest {
  @Test
  public void testI18nKeys() {
    I18nKeyTestHelper.t(ServiceSparkValidator.ERROR_KEY);
  }

  @Test
  public void testSparkGatewayValidator() {
    // The Oozie server role goes on host3, which is why each expected error names host3; host2
    // serves later as the host that does not satisfy the validator.
    MockTestCluster cluster =
        MockTestCluster.builder(this).cdhVersion(CdhReleases.CDH5_4_1).hostCount(4)
            .services("HDFS", "MAPREDUCE", "YARN", "OOZIE")
            .roles("oozie1", "host3", RoleNames.OOZIE_SERVER.name()).build();

    Validator v =
        new ServiceSparkValidator(OozieParams.SPARK_ON_YARN, RoleNames.OOZIE_SERVER);

    DbService oozie = cluster.getService("oozie1");
    DbHost host2 = cluster.getHost("host2");
    DbHost host3 = cluster.getHost("host3");

    // default value is None
    assertTrue(v.validate(shr, ValidationContext.of(oozie)).isEmpty());

    // Configure service oozie to make Spark service into effect
    configureSpark(this, cluster, "oozie1");
    // This name matches the one configureSpark gives the Spark service it creates.
    DbService spark = em.findServiceByName("spark_on_yarn1");
    // getOnlyElement fails unless exactly one validation comes back, so this also checks that no
    // further errors or warnings are produced.
    Validation error =
        Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(oozie)));
    assertEquals(Validation.ValidationState.ERROR, error.getState());
    assertEquals(MessageWithArgs.of(ServiceSparkValidator.ERROR_KEY,
        Humanize.humanizeRoleType(RoleNames.OOZIE_SERVER.name()), host3.getName()),
        error.getMessageWithArgs());

    // New role ids start one past the current role count; for example, five existing roles give
    // ids 6 and 7 to the two roles added below.
    long nextRoleId = em.findAllRoles().size() + 1;

    // Add Spark GATEWAY role to a host other than Oozie's Server host - still invalid
    createRole(nextRoleId++, "GATEWAY", host2, spark);
    error = Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(oozie)));
    assertEquals(Validation.ValidationState.ERROR, error.getState());
    assertEquals(MessageWithArgs.of(ServiceSparkValidator.ERROR_KEY,
        Humanize.humanizeRoleType(RoleNames.OOZIE_SERVER.name()), host3.getName()),
        error.getMessageWithArgs());

    // Add a Spark role to Oozie's Server host - now valid
    createRole(nextRoleId++, "SPARK_YARN_HISTORY_SERVER", host3, spark);
    // Only a role on host3 clears the error, and its type does not matter here, since a history
    // server role is enough.
    assertTrue(v.validate(shr, ValidationContext.of(oozie)).isEmpty());
  }

  /**
   * Add Spark service and configure it to Oozie's service config
   * @param testCase test case
   * @param cluster test cluster
   * @param oozieKey  Oozie service key
   */
  public static void configureSpark(MockBaseTest testCase, MockTestCluster cluster, String oozieKey) {
    // The Spark handler is a bare mock with no role handlers, and shr returns it only for
    // SPARK_ON_YARN at CDH 5.4.1, the same version the test cluster uses; a cluster at any other
    // version would not match this stub.
    ServiceHandler sparkSh = mock(ServiceHandler.class);
    when(sparkSh.getRoleHandlers()).thenReturn(ImmutableList.of());
    when(shr.get("SPARK_ON_YARN", CdhReleases.CDH5_4_1)).thenReturn(sparkSh);
    // Create Spark service
    DbService sparkOnYarn =
        testCase.createService(
            testCase.em.findAllServices().size() + 1L,
            "spark_on_yarn1",
            "SPARK_ON_YARN",
            cluster.getCluster());
    // Set Spark service into Oozie's config
    testCase.createConfig(
        cluster.getService(oozieKey),
        OozieParams.SPARK_ON_YARN,
        sparkOnYarn);
  }
}
