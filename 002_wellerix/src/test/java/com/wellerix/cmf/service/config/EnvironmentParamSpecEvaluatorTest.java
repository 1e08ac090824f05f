/*
 * Checks the output of the environment evaluator for the Hive gateway role in a cluster created
 * before each test and wiped after it. Expected maps use "export NAME" keys: safety valve entries
 * pass through unchanged, and when JVM params are given, the evaluator also emits one opts
 * variable built from the heap size and java opts defaults.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EnvironmentParamSpecEvaluatorTest extends BaseTest {

  private static final String HIVE_GATEWAY_NAME = "hg1";
  private static final String JVM_OPTS_KEY = "TEST_JVM_OPTS";

  /**
   * Built with the JVM opts key and both JVM params, unlike the evaluator in testEmpty, so its
   * output always includes the opts variable.
   */
  ConfigEvaluator EVALUATOR = new EnvironmentParamSpecEvaluator(
      HiveParams.HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE,
      JVM_OPTS_KEY,
      HiveParams.HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE,
      HiveParams.HIVE_CLIENT_CONFIG_JAVA_OPTS);

  @Before
  public void setupCluster() {
    HiveServiceTest.createClusterWithHive(5, true);
  }

  @Test
  public void testEmpty() throws Exception {
    // Given only the safety valve param and with no valve set, the evaluator must produce an empty
    // map.
    ConfigEvaluator evaluator = new EnvironmentParamSpecEvaluator(
        HiveParams.HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE);
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(emf, sdp, HIVE_GATEWAY_NAME,
        evaluator, Collections.<String, String>emptyMap());
  }

  @Test
  public void testDefaults() throws Exception {
    Map<String, String> expected = Maps.newHashMap();
    addDefaultJVMOpts(JVM_OPTS_KEY, expected);
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(emf, sdp, HIVE_GATEWAY_NAME, EVALUATOR, expected);
  }

  @Test
  public void testSafetyValve() throws Exception {
    // The embedded quotes must survive unchanged into the exported value.
    Map<String, String> safetyValveMap = ImmutableMap.of(
        "testKey1", "testValue1", "testKey2", "\"Value With Spaces\"");
    Map<String, String> expected = Maps.newHashMap();
    addDefaultJVMOpts(JVM_OPTS_KEY, expected);
    expected.put("export testKey1", "testValue1");
    expected.put("export testKey2", "\"Value With Spaces\"");

    // Stored before evaluation, in its own transaction, so the evaluator reads the committed
    // value.
    setSafetyValve(safetyValveMap);

    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(emf, sdp, HIVE_GATEWAY_NAME, EVALUATOR, expected);
  }

  /**
   * Adds HiveClient default JVM opts.
   *
   * hive-env.sh initializes a jvm opts key with the hive client default jvm opts
   * and adds that as a prefix to the base service jvm opts.
   *
   * hive_client_envcmd will always contain HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE with -Xmx prepended to it
   * followed by HIVE_CLIENT_CONFIG_JAVA_OPTS setting.
   */
  private void addDefaultJVMOpts(String jvmOptsKey, Map<String, String> mapToUpdate) {
    // Mirrors the evaluator's format: if the heap default were 256 and the opts default empty,
    // trim drops the trailing space and the value is "-Xmx256 $TEST_JVM_OPTS" wrapped in double
    // quotes.
    mapToUpdate.put("export " + JVM_OPTS_KEY,
          '"' + String.format("-Xmx%d %s",
          HiveParams.HIVE_CLIENT_CONFIG_JAVA_HEAPSIZE.getDefaultValue(CdhReleases.CDH4_0_0),
          HiveParams.HIVE_CLIENT_CONFIG_JAVA_OPTS.getDefaultValue(CdhReleases.CDH4_0_0)).trim()
          + " $" + jvmOptsKey + '"');
  }

  private void setSafetyValve(final Map<String, String> valveValue) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole gateway = cmfEM.findRoleByName(HIVE_GATEWAY_NAME);
        // setConfig runs inside the config work opened here, within the same transaction, and
        // targets the gateway's own service and role.
        om.beginConfigWork(cmfEM, "setting Hive safety valve");
        om.setConfig(cmfEM,
                     HiveParams.HIVE_CLIENT_CONFIG_ENV_SAFETY_VALVE, valveValue,
                     gateway.getService(), gateway,
                     null, null, null);
      }
    });
  }

  @After
  public void tearDown() {
    // Clears the database after each test, so the next @Before builds its cluster from a clean
    // state.
    cleanDatabase();
  }
}
