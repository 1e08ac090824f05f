/*
 * Exercises three Hive service validators against mock clusters, each built fresh by its test. One
 * rejects a Spark-on-YARN dependency when Hive's compute framework is MapReduce. One warns when a
 * Spark service exists but Hive does not depend on it. One reports an error when Kudu is a
 * dependency and the Sentry HMS user list lacks a required entry. Each test builds the validator,
 * then changes configs step by step and validates again. configureSpark is public and static so
 * the HiveServer2 Spark test can reuse it, and getHiveOnSparkEnv confirms that the Spark setting
 * reaches the generated HiveServer2 environment.
 */
package com.wellerix.cmf.service.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.Validation.ValidationState;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class HiveServiceValidatorTest extends MockBaseTest {

  @Test
  public void testI18nKeys() {
    // Runs the helper on each key in the handler's enum, so a newly added key is covered without
    // editing this test.
    for (HiveServiceHandler.I18nKeys k : HiveServiceHandler.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * Test the Spark-on-YARN requirement error.
   */
  @Test
  public void testSparkYarnValidator() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_4_0)
        .services("HDFS", "MAPREDUCE", "YARN", "HIVE")
        .satisfyDependency("hive1", "mapreduce1")
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
    // Both the Metastore and HiveServer2 are placed on host1, which is the host getHiveOnSparkEnv
    // reads from.
    Validator v = AbstractHiveServiceHandler.makeSparkYarnValidator(sdp);
    DbService hive = cluster.getService("hive1");
    // No Spark dependency is configured yet, so nothing is reported.
    assertTrue(v.validate(shr, ValidationContext.of(hive)).isEmpty());

    DbService yarn = cluster.getService("yarn1");
    // Pointing the compute framework at YARN is valid while there is still no Spark dependency.
    createConfig(hive, HiveParams.MAPREDUCE_YARN, yarn);
    assertTrue(v.validate(shr, ValidationContext.of(hive)).isEmpty());

    // Switch to MapReduce compute framework
    DbService mr = cluster.getService("mapreduce1");
    createConfig(hive, HiveParams.MAPREDUCE_YARN, mr);
    // With no Spark dependency, the HiveServer2 environment has no SPARK_ON_YARN entry, so the map
    // lookup returns null.
    assertEquals(null, getHiveOnSparkEnv(cluster)); // HoS is not set

    // Set SPARK_ON_YARN
    configureSpark(this, cluster, "hive1",
        HiveParams.SPARK_ON_YARN, HiveParams.ENABLE_HIVE_ON_SPARK);
    // A Spark-on-YARN dependency combined with MapReduce as the compute framework yields exactly
    // one error with key SPARK_REQUIRES_YARN.
    Validation error =
        Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hive)));
    assertEquals(ValidationState.ERROR, error.getState());
    assertEquals(AbstractHiveServiceHandler.I18nKeys.SPARK_REQUIRES_YARN.getKey(),
        error.getMessageWithArgs().messageId);

    // Pretend Hive On Spark is enabled; should still fail validation
    createConfig(hive, HiveParams.ENABLE_HIVE_ON_SPARK, false);
    // Setting the flag to false does not clear the error.
    assertFalse(v.validate(shr, ValidationContext.of(hive)).isEmpty());
    // Setting it to true does not clear it either, because the compute framework is still
    // MapReduce.
    createConfig(hive, HiveParams.ENABLE_HIVE_ON_SPARK, true);
    assertFalse(v.validate(shr, ValidationContext.of(hive)).isEmpty());

    // Switch to YARN compute framework; should be valid, Hive on Spark is set
    yarn = cluster.getService("yarn1");
    // Pointing the compute framework back at YARN clears the error.
    createConfig(hive, HiveParams.MAPREDUCE_YARN, yarn);
    assertTrue(v.validate(shr, ValidationContext.of(hive)).isEmpty());
    // The environment value is the string "true", not a boolean.
    assertEquals("true", getHiveOnSparkEnv(cluster)); // HoS is set
  }

  /** Test spark dependency-missing warning. */
  @Test
  public void testSparkYarnMissingValidator() {
    // This cluster has no MAPREDUCE service, and its CDH version differs from the version used in
    // the previous test.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_7_0)
        .services("HDFS", "YARN", "HIVE")
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
    Validator v = HiveServiceHandler.makeSparkDependencyMissingValidator(sdp);
    DbService hive = cluster.getService("hive1");
    // Without any Spark service the validator returns an empty list.
    assertEquals(ImmutableList.of(), v.validate(shr, ValidationContext.of(hive)));

    // Add a Spark service without setting the dependency; expect a warning
    configureSpark(this, cluster, "hive1");
    // configureSpark was called with no parameters, so it adds the Spark service but leaves Hive's
    // dependency unset, which gives one WARNING.
    Validation error =
        Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hive)));
    assertEquals(ValidationState.WARNING, error.getState());
    assertEquals(AbstractHiveServiceHandler.I18nKeys.SPARK_DEPENDENCY_MISSING.getKey(),
        error.getMessageWithArgs().messageId);

    // Setting SPARK_ON_YARN should fix the warning.
    DbService spark = cluster.getService("spark_on_yarn1");
    assertNotNull(spark);
    // Pointing Hive's SPARK_ON_YARN at the added service clears the warning.
    createConfig(hive, HiveParams.SPARK_ON_YARN, spark);
    assertTrue(v.validate(shr, ValidationContext.of(hive)).isEmpty());
  }

  /**
   * Test HMS users must be Sentry authorized if Kudu is configured.
   */
  @Test
  public void testHiveKuduSentryAuthorizedUserValidator() {
    // The validator is created before the cluster because it takes only sdp and reads the service
    // when validate runs.
    Validator v = HiveServiceHandler.hiveKuduSentryAuthorizedUserValidator(sdp);
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.LATEST_CDH6_RELEASE)
        .services("HIVE")
        .roles("hive1", "host1", MockTestCluster.HMS_RT, MockTestCluster.HS2_RT)
        .build();
    // Setup Kudu handler
    CsdTestUtils.createServiceHandlerFromBundle(CsdTestUtils.getKuduBundle(),
        sdp, CdhReleases.LATEST_CDH6_RELEASE);
    // The Kudu service is added with AutoDependencyLevel.NONE, so Hive has no link to it until the
    // KUDU config is set below.
    DbService kudu = cluster.addService("KUDU",
        false, MockTestCluster.AutoDependencyLevel.NONE, false);

    DbService hive = cluster.getService("hive1");
    // There is neither a Kudu dependency nor a user list, so the result is empty.
    assertEquals(ImmutableList.of(), v.validate(shr, ValidationContext.of(hive)));

    // Adding the Kudu dependency alone is still valid
    createConfig(hive, HiveParams.KUDU, kudu);
    assertEquals(ImmutableList.of(), v.validate(shr, ValidationContext.of(hive)));

    // The four-name list is set while the Kudu dependency is present; per the assertion below, it
    // lacks an entry that Kudu requires.
    createConfig(hive, HiveParams.SENTRY_HMS_USERS, ImmutableList.of("hive", "impala",
        "hue", "hdfs"));

    // Authorized users missing a value required by Kudu produce an error
    Validation error =
        Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hive)));
    assertEquals(ValidationState.ERROR, error.getState());
    MessageWithArgs messageWithArgs = error.getMessageWithArgs();
    assertEquals(HiveServiceHandler.I18nKeys.SENTRY_HMS_USERS_REQUIRED_BY_KUDU.getKey(),
        messageWithArgs.messageId);
    // The message carries a single argument: the display name of the users parameter.
    assertEquals(1, messageWithArgs.args.length);
    assertEquals(HiveParams.SENTRY_HMS_USERS.getDisplayName(), messageWithArgs.args[0]);
  }

  /**
   * Registers a mocked SPARK_ON_YARN handler in the shared shr mock and adds that service to the
   * cluster. It then sets only the Hive configs passed in, which may be SPARK_ON_YARN and
   * ENABLE_HIVE_ON_SPARK; any other parameter is ignored. Duplicate parameters collapse in the
   * set.
   */
  public static void configureSpark(MockBaseTest testCase,
      MockTestCluster cluster, String hiveKey, ParamSpec<?>... configsToSet) {
    Set<ParamSpec<?>> paramSet = ImmutableSet.copyOf(configsToSet);
    // Mock the SPARK_ON_YARN service handler
    ServiceHandler sparkSh = mock(ServiceHandler.class);
    // Stubs the handler to report an empty list of role handlers.
    when(sparkSh.getRoleHandlers()).thenReturn(ImmutableList.of());
    Release cdhVersion = cluster.getCluster().getCdhVersion();
    // The stub matches only the cluster's own CDH release, so it must be in place before
    // addService looks up the handler.
    when(shr.get("SPARK_ON_YARN", cdhVersion)).thenReturn(sparkSh);
    DbService sparkOnYarn = cluster.addService("SPARK_ON_YARN",
        false, MockTestCluster.AutoDependencyLevel.NONE, false);
    // The Hive dependency is set only when requested, which lets callers such as
    // testSparkYarnMissingValidator add the service without linking it.
    if (paramSet.contains(HiveParams.SPARK_ON_YARN)) {
      testCase.createConfig(cluster.getService(hiveKey),
          HiveParams.SPARK_ON_YARN, sparkOnYarn);
    }
    if (paramSet.contains(HiveParams.ENABLE_HIVE_ON_SPARK)) {
      testCase.createConfig(cluster.getService(hiveKey),
          HiveParams.ENABLE_HIVE_ON_SPARK, true);
    }
  }

  /**
   * Prepares the configuration of the fixed role "hive1-host1-HIVESERVER2", builds its
   * environment, and returns the SPARK_ON_YARN entry, or null if the entry is absent. It therefore
   * works only for clusters that have HiveServer2 on host1 of hive1.
   */
  private static String getHiveOnSparkEnv(MockTestCluster cluster) {
    DbRole hs2 = cluster.getRole("hive1-host1-HIVESERVER2");
    HiveServer2RoleHandler hs2Rh =
        (HiveServer2RoleHandler) shr.getRoleHandler(hs2);
    Map<String, String> hs2Env =
        hs2Rh.getEnvironment(hs2, hs2Rh.prepareConfiguration(hs2));
    return hs2Env.get("SPARK_ON_YARN");
  }
}
