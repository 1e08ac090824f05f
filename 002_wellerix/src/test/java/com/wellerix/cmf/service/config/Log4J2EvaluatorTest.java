/*
 * Runs the Log4J test cases against the log4j2 properties output for Hive roles. It overrides the
 * console and gateway cases from the parent test and adds DRFA cases with and without delete-based
 * rotation. Each case first builds a cluster through CLI commands that give the metastore,
 * HiveServer2 and gateway roles different log thresholds, sizes, backup counts and safety-valve
 * lines. It then generates hive-log4j2.properties for one service or role and parses the result as
 * key/value options. After that, assertAppenderSettings checks the root appender refs, then the
 * DRFA size, backup and path properties (the path ones looked up through a database transaction),
 * then optional rotation rules, and finally expected key/value subsets.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.ini4j.Options;
import org.junit.Test;

public class Log4J2EvaluatorTest extends Log4JEvaluatorTest {
  private void setupCluster() {
    // Uses 5.7.0 as the default cluster version. Only the rotation case builds a 7.1.0 cluster.
    setupCluster("5.7.0");
  }

  private void setupCluster(String version) {
    // Every role gets its own safety-valve text, so a value found in the output shows which role's
    // config was used. For example, p11=v11 can only come from hs2.
    TestUtils.interpretCli(sdp, Lists
        .<String>newArrayList("createcluster c1 " + version,
            "createhost host1 host1 127.0.0.1 /default",
            "createhost host2 host2 127.0.1.1 /default",

            // Create a Hive service and give each role a different
            // config
            "createservice hive1 HIVE c1",
            "createrole hms hive1 host1 HIVEMETASTORE",
            "createrole hs2 hive1 host1 HIVESERVER2",
            "createrole gateway1 hive1 host2 GATEWAY",

            "createservice hdfs1 HDFS c1",
            "createrole nn1 hdfs1 host1 NAMENODE",

            "createconfig log_threshold WARN hive1 hms",
            "createconfig max_log_size 500 hive1 hms",
            "createconfig max_log_backup_index 5 hive1 hms",
            "createconfig log4j_safety_valve \"p1=v1\\np2=v2\" hive1 hms",

            "createconfig log_threshold ERROR hive1 hs2",
            "createconfig max_log_size 500 hive1 hs2",
            "createconfig max_log_backup_index 5 hive1 hs2",
            "createconfig log4j_safety_valve \"p11=v11\\np22=v22\" hive1 hs2",

            "createconfig log_threshold INFO hive1 gateway1",
            "createconfig log4j_safety_valve \"p3=v3\\np4=v4\" hive1 gateway1"));
  }

  @Override
  @Test
  public void testConsoleAppenderConfigs()
      throws ConfigGenException, IOException {
    // A null role name generates the service-level file. The expected output has only the console
    // appender, no DRFA properties and no safety valve.
    setupCluster();
    ServiceHandler sh = sdp.getServiceHandlerRegistry()
        .get("HIVE", CdhReleases.CDH6_0_0);
    RoleHandler rh =
        sh.getRoleHandler(HiveServiceHandler.RoleNames.GATEWAY.name());

    assertAppenderSettings(
        "hive1", null,
        HiveConfigFileDefinitions.LOG4J2_PROPERTIES, rh,
        "console", false, false, Log4J2Evaluator.CONSOLE_DEFINITION, null, null, null);
  }

  @Test
  public void testDRFAAppenderNoEventServerConfigs()
      throws ConfigGenException, IOException {
    setupCluster();
    ServiceHandler sh = sdp.getServiceHandlerRegistry()
        .get("HIVE", CdhReleases.CDH6_0_0);
    RoleHandler rh =
        sh.getRoleHandler(HiveServiceHandler.RoleNames.HIVESERVER2.name());

    // The hs2 inputs flow through as follows: max_log_size 500 is expected as 500MB,
    // max_log_backup_index 5 is expected as 5, and its safety-valve lines p11 and p22 must appear
    // in the output.
    assertAppenderSettings(
        "hive1", "hs2",
        HiveConfigFileDefinitions.LOG4J2_PROPERTIES, rh,
        String.format("root, %s, %s", "console", "DRFA"),
        true, false, Log4J2Evaluator.CONSOLE_DEFINITION, "500", "5",
        ImmutableMap.of("p11", "v11", "p22", "v22"));
  }

  @Test
  public void testDRFAAppenderNoEventServerConfigs_rotation()
      throws ConfigGenException, IOException {
    // The 7.1.0 cluster and the CDH7_1_0 handler are paired with checkRotateSettings true, which
    // makes the DRFA appender's delete rules mandatory.
    setupCluster("7.1.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry()
        .get("HIVE", CdhReleases.CDH7_1_0);
    RoleHandler rh =
        sh.getRoleHandler(HiveServiceHandler.RoleNames.HIVESERVER2.name());

    assertAppenderSettings(
        "hive1", "hs2",
        HiveConfigFileDefinitions.LOG4J2_PROPERTIES, rh,
        String.format("root, %s, %s", "console", "DRFA"),
        true, true, Log4J2Evaluator.CONSOLE_DEFINITION, "500", "5",
        ImmutableMap.of("p11", "v11", "p22", "v22"));
  }

  @Override
  @Test
  public void testGatewayConfigs() throws ConfigGenException, IOException {
    setupCluster();
    ServiceHandler sh = sdp.getServiceHandlerRegistry()
        .get("HIVE", CdhReleases.CDH6_0_0);
    RoleHandler rh =
        sh.getRoleHandler(HiveServiceHandler.RoleNames.GATEWAY.name());
    // The gateway role has no size or backup settings, so DRFA is not expected, while its own
    // safety-valve lines p3 and p4 must still be present.
    assertAppenderSettings(
        "hive1", "gateway1", HiveConfigFileDefinitions.LOG4J2_PROPERTIES, rh,
        "console", false, false, Log4J2Evaluator.CONSOLE_DEFINITION, null, null,
        ImmutableMap.of("p3", "v3", "p4", "v4"));
  }

  private void assertAppenderSettings(
      String serviceName,
      String roleName,
      List<ConfigEvaluator> evaluators,
      final RoleHandler rh,
      final String expectedRootLogger,
      boolean checkDRFAsettings,
      boolean checkRotateSettings,
      Map<String, String> selectAppenderConfigs,
      String expectedMaxSize,
      String expectMaxBackupIndex,
      Map<String, String> safetyValve)
      throws ConfigGenException, IOException {
    // ini4j Options reads the generated properties text as flat key/value pairs. A key missing
    // from the output returns null, and the null checks in assertDRFASettings depend on that.
    String generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp,
        new PropertiesConfigFileGenerator(evaluators, "hive-log4j2.properties"),
        serviceName, roleName, rh);
    Options opts = new Options(new StringReader(generatedConfig));
    assertEquals(expectedRootLogger, opts.get("rootLogger.appenderRefs"));

    assertDRFASettings(
        opts, rh, roleName,
        expectedMaxSize,
        expectMaxBackupIndex,checkDRFAsettings);
    if (checkRotateSettings) {
      assertAppenderRotateSettings("DRFA", opts);
    }
    if (selectAppenderConfigs != null) {
      assertConfigsPresent(opts, selectAppenderConfigs);
    }
    // The two maps are checked only for presence, so any extra keys in the output do not fail the
    // test.
    if (safetyValve != null) {
      assertConfigsPresent(opts, safetyValve);
    }
  }

  private void assertAppenderRotateSettings(String appenderName, Options opts){
    // Under log4j2 rollover semantics, these keys describe a delete action of depth 1. It matches
    // rotated files with ${log.file}.* and removes them once their accumulated count exceeds
    // ${max.log.file.backup.index}.
    final String deleteStrategyStr = "appender." + appenderName + ".strategy.action.";
    final String deleteStrategyInnerStr = deleteStrategyStr + "PathConditions.nestedConditions.";
    assertEquals("DELETE", opts.get(deleteStrategyStr + "type"));
    assertEquals("1", opts.get(deleteStrategyStr + "maxdepth"));
    assertEquals("${log.file}.*", opts.get(deleteStrategyStr + "PathConditions.glob"));
    assertEquals("IfFileName", opts.get(deleteStrategyStr + "PathConditions.type"));

    assertEquals("IfAccumulatedFileCount", opts.get(deleteStrategyInnerStr + "type"));
    assertEquals("${max.log.file.backup.index}", opts.get(deleteStrategyInnerStr + "exceeds"));
  }

  private void assertDRFASettings(
      Options opts,
      final RoleHandler rh,
      final String roleName,
      String expectedMaxSize,
      String expectMaxBackupIndex,
      boolean shouldExist) {
    // The size property gets MB appended to the configured number, so 500 must appear as 500MB.
    // When DRFA is absent, both properties must be missing entirely, not just empty.
    if (shouldExist) {
      assertEquals(expectedMaxSize + "MB", opts.get(Log4J2Evaluator.PROPERTY_MAX_FILE_SIZE));
      assertEquals(expectMaxBackupIndex, opts.get("property.max.log.file.backup.index"));
    } else {
      assertNull(opts.get(Log4J2Evaluator.PROPERTY_MAX_FILE_SIZE));
      assertNull(opts.get("property.max.log.file.backup.index"));
    }
    // The expected log directory and file name come from the role handler, applied to the role
    // loaded in this transaction. In the absent case the role is looked up but not used, so a null
    // role name causes no problem there.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbRole role = cmfEM.findRoleByName(roleName);
        if (shouldExist) {
          assertEquals(rh.getLogDirectory(role), opts.get(Log4J2Evaluator.propertyOfProp("log.dir")));
          assertEquals(rh.getLogFileName(role), opts.get(Log4J2Evaluator.propertyOfProp("log.file")));
        } else {
          assertNull(opts.get(Log4J2Evaluator.propertyOfProp("log.dir")));
          assertNull(opts.get(Log4J2Evaluator.propertyOfProp("log.file")));
        }

      }
    });
  }

}
