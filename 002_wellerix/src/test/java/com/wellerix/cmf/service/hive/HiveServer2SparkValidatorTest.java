/*
 * Checks that the Spark gateway validator for HiveServer2 reports nothing until Hive is given a
 * Spark-on-YARN dependency. Once that dependency exists, it reports a single error naming each
 * HiveServer2 host that has no Spark-on-YARN role. The test builds a four-host cluster with
 * HiveServer2 on host2 and host3 and adds a mocked Spark service through
 * HiveServiceValidatorTest.configureSpark. It then adds Spark roles one host at a time and
 * re-validates after each step. Every step changes the same mock cluster, so the steps must run in
 * this order.
 */
package com.wellerix.cmf.service.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceSparkValidator;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.Iterables;

import org.junit.Test;

/**
 * Tests of the {@link ServiceSparkValidator}.
 */
public class HiveServer2SparkValidatorTest extends MockBaseTest {

  @Test
  public void testI18nKeys() {
    // Runs the shared i18n helper on the validator's error key, which is the key the message
    // assertions below expect.
    I18nKeyTestHelper.t(ServiceSparkValidator.ERROR_KEY);
  }

  /**
   * Test that a HiveServer2 without a Spark gateway has an error.
   */
  @Test
  public void testSparkGatewayValidator() {
    // Roles are added on host3 before host2, while the expected message below lists host2 first.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_4_0)
        .hostCount(4)
        .services("HDFS", "MAPREDUCE", "YARN", "HIVE")
        .roles("hive1", "host3", HiveServiceHandler.RoleNames.HIVESERVER2.name())
        .roles("hive1", "host2", HiveServiceHandler.RoleNames.HIVESERVER2.name())
        .satisfyDependency("hive1", "mapreduce1")
        .build();
    // The validator is built from the Spark-on-YARN dependency parameter and the HiveServer2 role
    // type, which decide which hosts it inspects.
    Validator v = new ServiceSparkValidator(OozieParams.SPARK_ON_YARN,
        HiveServiceHandler.RoleNames.HIVESERVER2);
    DbService hive = cluster.getService("hive1");
    String host2Name = cluster.getHost("host2").getName();
    String host3Name = cluster.getHost("host3").getName();

    // No Spark service or dependency exists yet, so no results are expected.
    assertTrue(v.validate(shr, ValidationContext.of(hive)).isEmpty());

    HiveServiceValidatorTest.configureSpark(this, cluster, "hive1",
        HiveParams.SPARK_ON_YARN, HiveParams.ENABLE_HIVE_ON_SPARK);

    // getOnlyElement fails the test on zero or several results, so both uncovered hosts must
    // appear in one error, joined as "host2, host3".
    Validation error =
        Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hive)));
    assertEquals(ValidationState.ERROR, error.getState());
    assertEquals(MessageWithArgs.of(ServiceSparkValidator.ERROR_KEY,
        Humanize.humanizeRoleType(HiveServiceHandler.RoleNames.HIVESERVER2.name()),
        host2Name + ", " + host3Name),
        error.getMessageWithArgs());

    // Pretend Hive On Spark is enabled, but dont provide a gateway for the
    // Spark on Yarn service. It should still fail validation.
    createConfig(hive, HiveParams.ENABLE_HIVE_ON_SPARK, false);
    // With the flag set to false the error remains.
    assertFalse(v.validate(shr, ValidationContext.of(hive)).isEmpty());
    // Setting the flag to true does not clear the error either, so the result here does not follow
    // this flag.
    createConfig(hive, HiveParams.ENABLE_HIVE_ON_SPARK, true);
    assertFalse(v.validate(shr, ValidationContext.of(hive)).isEmpty());

    // Add gateways, one at a time; make sure validation "slowly" progresses

    cluster.addRoleUnsafe("spark_on_yarn1", "host2", "GATEWAY", null, false);
    // The gateway on host2 removes host2 from the message and leaves only host3.
    error = Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hive)));
    assertEquals(ValidationState.ERROR, error.getState());
    assertEquals(MessageWithArgs.of(ServiceSparkValidator.ERROR_KEY,
        Humanize.humanizeRoleType(HiveServiceHandler.RoleNames.HIVESERVER2.name()),
        host3Name),
        error.getMessageWithArgs());

    // host4 runs no HiveServer2, so a gateway there leaves the message unchanged.
    cluster.addRoleUnsafe("spark_on_yarn1", "host4", "GATEWAY", null, false);
    error = Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hive)));
    assertEquals(ValidationState.ERROR, error.getState());
    assertEquals(MessageWithArgs.of(ServiceSparkValidator.ERROR_KEY,
        Humanize.humanizeRoleType(HiveServiceHandler.RoleNames.HIVESERVER2.name()),
        host3Name),
        error.getMessageWithArgs());

    // A history server on host3, not a gateway, clears the error, so a non-gateway Spark role on a
    // HiveServer2 host also satisfies the check.
    cluster.addRoleUnsafe("spark_on_yarn1", "host3", "SPARK_YARN_HISTORY_SERVER", null, false);
    assertTrue(v.validate(shr, ValidationContext.of(hive)).isEmpty());
  }
}
