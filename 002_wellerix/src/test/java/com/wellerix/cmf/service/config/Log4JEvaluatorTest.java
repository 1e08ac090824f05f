/*
 * Tests for Log4JEvaluator, which builds log4j properties for cluster roles. Each test builds a
 * small cluster through CLI commands in setupCluster, then generates log4j.properties for one
 * service or role with a PropertiesConfigFileGenerator. It parses the text with ini4j Options and
 * checks the keys against expected maps through assertAppenderSettings, assertRFASettings and
 * assertConfigsPresent. The other tests call the evaluator's removeDuplicateConfigs, expandConfigs
 * and redactConfigs steps directly on hand-built EvaluatedConfig lists. cleanup empties the
 * database after each test, so every test must call setupCluster again before it generates
 * anything.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseExecutor;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Options;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class Log4JEvaluatorTest extends AbstractServiceTest {

  private static final String RELEASE_OLD_STR = "5.7.0";
  private static final Release RELEASE_OLD = CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;

  /**
   * Runs the CLI commands in order, so each service and host exists before its roles, and each
   * role exists before its configs. The values set here are the source of the expected values in
   * the tests: jt gets WARN, 500, 5 and the p1/p2 safety valve, and gateway1 gets WARN and the
   * p3/p4 safety valve. tt1 gets no log settings, so its output shows the defaults. The version
   * string is passed to createcluster, and es1 is the EVENTSERVER role in mgmt1.
   */
  private void setupCluster(String version) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster c1 " + version,
        "createservice mapred1 MAPREDUCE c1",
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.1.1 /default",
        "createrole jt mapred1 host1 JOBTRACKER",
        "createrole tt1 mapred1 host1 TASKTRACKER",
        "createservice hdfs1 HDFS c1",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole gateway1 hdfs1 host2 GATEWAY",
        // Add a few more configs
        "createconfig log_threshold WARN mapred1 jt",
        "createconfig max_log_size 500 mapred1 jt",
        "createconfig max_log_backup_index 5 mapred1 jt",
        "createconfig " + MapReduceParams.JOBTRACKER_LOG_DIR.getTemplateName() +
        " /foo/bar mapred1 jt",
        "createconfig log4j_safety_valve \"p1=v1\\np2=v2\" mapred1 jt",
        "createconfig log_threshold WARN hdfs1 gateway1",
        "createconfig log4j_safety_valve \"p3=v3\\np4=v4\" hdfs1 gateway1",
        "createservice mgmt1 MGMT",
        "createrole es1 mgmt1 host1 EVENTSERVER"
    ));

  }

  /**
   * Empties the database after each test, so the next test's setupCluster can create c1, mapred1,
   * hdfs1 and the other names again without clashing.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * The same pairs as the "p1=v1\np2=v2" safety valve that setupCluster puts on jt. The tests
   * expect them to show up unchanged in the generated file.
   */
  private static final Map<String, String> JT_SAFETY_VALVE = ImmutableMap.of("p1", "v1", "p2", "v2");

  /**
   * roleName is null, so the file is generated at service level. The test expects the bare
   * "${hadoop.root.logger}" root logger, the console definition, and no rolling-file keys.
   * catchEvents is true, but the event definitions are not checked because there is no role.
   */
  @Test
  public void testConsoleAppenderConfigs() throws ConfigGenException, IOException {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.GATEWAY.name());
    assertAppenderSettings("mapred1", null, MapreduceConfigFileDefinitions.LOG4J_PROPERTIES, rh,
                           String.format("${%s}", "hadoop.root.logger"),
                           false, true, Log4JEvaluator.CONSOLE_DEFINITION, null, null, null);
  }

  /**
   * catchEvents is false, so the root logger is expected to end with EventCounter and not
   * EventCatcher. The rolling-file values 500 and 5 come from the jt configs in setupCluster.
   */
  @Test
  public void testRFAAppenderNoEventServerConfigs() throws ConfigGenException, IOException {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    assertAppenderSettings("mapred1", "jt", MapreduceConfigFileDefinitions.LOG4J_PROPERTIES, rh,
                           "${hadoop.root.logger},EventCounter",
                           true, false, MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES,
                           "500", "5", JT_SAFETY_VALVE);
  }

  /**
   * checkRFAsettings is false, so the "500" and "5" arguments are not compared, and
   * max.log.file.size, log.dir and the other rolling-file keys must be absent. The WARN threshold
   * set on gateway1 is expected to appear as hadoop.root.logger=WARN,console.
   */
  @Test
  public void testGatewayConfigs() throws ConfigGenException, IOException {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.GATEWAY.name());
    assertAppenderSettings("mapred1", "gateway1", HDFSConfigFileDefinitions.LOG4J_PROPERTIES, rh,
                           String.format("${%s}", "hadoop.root.logger"),
                           false, false,
                           ImmutableMap.of("hadoop.root.logger", "WARN,console"),
                           "500", "5", ImmutableMap.of("p3", "v3", "p4", "v4"));
  }

  /**
   * Same as the no-event-server case, but with catchEvents true. This is expected to add
   * EventCatcher to the root logger and every EVENT_DEFINITIONS entry to the file.
   */
  @Test
  public void testRFAAppenderWithEventServerConfigs() throws ConfigGenException, IOException {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    assertAppenderSettings("mapred1", "jt", MapreduceConfigFileDefinitions.LOG4J_PROPERTIES, rh,
                           "${hadoop.root.logger},EventCounter,EventCatcher",
                           true, true, MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES,
                           "500", "5", JT_SAFETY_VALVE);
  }

  /**
   * tt1 has no log configs in setupCluster, so the expected "200" and "10" are the default size
   * and backup index. Note that "${hadoop.event.appender}" follows EventCounter directly, with no
   * comma between them.
   */
  @Test
  public void testTTConfigs() throws ConfigGenException, IOException {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    assertAppenderSettings("mapred1", "tt1", MapreduceConfigFileDefinitions.LOG4J_PROPERTIES, rh,
                           "${hadoop.root.logger},EventCounter${hadoop.event.appender}",
                           true, true, MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES,
                           "200", "10", null);
  }

  // Test data for versioned configs
  private Map<String, String> pre41Appender = ImmutableMap.of("pre41AppenderK", "pre41v");
  private Map<String, String> since41Appender = ImmutableMap.of("since41AppenderK", "since41v");
  private Map<String, String> pre41Additional = ImmutableMap.of("pre41k", "pre41v");
  private Map<String, String> since41Additional = ImmutableMap.of("since41k", "since41v");
  /**
   * The two ranges split at CDH4_1_0: lessThan excludes it and atLeast includes it. So any release
   * picks exactly one appender definition and exactly one set of extra configs.
   */
  private Log4JEvaluator versionedEvaluator = Log4JEvaluator.builder()
      .appenderDefinition(Range.lessThan(CdhReleases.CDH4_1_0), pre41Appender)
      .appenderDefinition(Range.atLeast(CdhReleases.CDH4_1_0), since41Appender)
      .addConfigs(Range.lessThan(CdhReleases.CDH4_1_0), pre41Additional)
      .addConfigs(Range.atLeast(CdhReleases.CDH4_1_0), since41Additional)
      .build();

  /**
   * Builds the cluster at the given release and generates tt1's file with versionedEvaluator as
   * the only evaluator. It then checks that both expected maps appear with exact values.
   */
  private void testVersionedConfigs(String release,
                                    Map<String, String> expectedAppenderConfigs,
                                    Map<String, String> expectedAdditionalConfigs)
      throws IOException, ConfigGenException {
    setupCluster(release);
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", CdhReleases.CDH4_0_0);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    String generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp,
        new PropertiesConfigFileGenerator(
            ImmutableList.<ConfigEvaluator>of(versionedEvaluator), "log4j.properties"),
        "mapred1", "tt1", rh);
    // ini4j Options parses the generated text as key=value lines, so later lookups work by
    // property name.
    Options opts = new Options(new StringReader(generatedConfig));
    assertConfigsPresent(opts, expectedAppenderConfigs);
    assertConfigsPresent(opts, expectedAdditionalConfigs);
  }

  /**
   * config1 appears twice. The test expects three entries, with config1 keeping its first-seen
   * place (index 1) but holding the later value "2". The order of the values follows the first
   * time each key was seen.
   */
  @Test
  public void testRemoveDuplicateConfig() {
    List<EvaluatedConfig> configs = Lists.newLinkedList();
    configs.add(new EvaluatedConfig("config0", "0"));
    configs.add(new EvaluatedConfig("config1", "1"));
    configs.add(new EvaluatedConfig("config1", "2"));
    configs.add(new EvaluatedConfig("config2", "3"));
    Log4JEvaluator evaluator = Log4JEvaluator.builder().build();
    List<EvaluatedConfig> newConfigs =
      Lists.newArrayList(evaluator.removeDuplicateConfigs(configs).values());
    Assert.assertEquals(3, newConfigs.size());
    Assert.assertEquals(configs.get(2), newConfigs.get(1));
  }

  /**
   * The first config1 is marked final, yet the test expects the later, non-final "2" entry to be
   * the one that remains.
   */
  @Test
  public void testRemoveDuplicateConfigWithFinalConfigs() {
    List<EvaluatedConfig> configs = Lists.newLinkedList();
    configs.add(EvaluatedConfig.builder("config1", "1").finalConfig(true).build());
    configs.add(new EvaluatedConfig("config1", "2"));
    Log4JEvaluator evaluator = Log4JEvaluator.builder().build();
    List<EvaluatedConfig> newConfigs =
      Lists.newArrayList(evaluator.removeDuplicateConfigs(configs).values());
    Assert.assertEquals(1, newConfigs.size());
    Assert.assertEquals(configs.get(1), newConfigs.get(0));
  }

  /**
   * The keys config1, config2, config5 and config3 give 4 entries. config1 comes first and holds
   * configs.get(4), the last of its three copies, whose value is "2".
   */
  @Test
  public void testRemoveDuplicateConfigWithMultipleDuplicates() {
    List<EvaluatedConfig> configs = Lists.newLinkedList();
    configs.add(EvaluatedConfig.builder("config1", "1").finalConfig(true).build());
    configs.add(new EvaluatedConfig("config2", "9"));
    configs.add(new EvaluatedConfig("config5", "19"));
    configs.add(EvaluatedConfig.builder("config1", "1").finalConfig(true).build());
    configs.add(new EvaluatedConfig("config1", "2"));
    configs.add(new EvaluatedConfig("config3", "28"));
    Log4JEvaluator evaluator = Log4JEvaluator.builder().build();
    List<EvaluatedConfig> newConfigs =
      Lists.newArrayList(evaluator.removeDuplicateConfigs(configs).values());
    Assert.assertEquals(4, newConfigs.size());
    Assert.assertEquals(configs.get(4), newConfigs.get(0));
  }

  /**
   * Each testMap entry holds {input value, expected value after expansion}. Trace for stu: the
   * inner ${baz} expands to "bar", which gives ${bar}, which gives "beer". Trace for aaa:
   * ${foo}${baz} gives "barbar", so ${barbar} gives "Hello".
   */
  @Test
  public void testExpandConfigs() {
    Map<String, String[]> testMap = new LinkedHashMap<String, String[]>();
    testMap.put("foo", new String[]{"bar", "bar"});
    testMap.put("bar", new String[]{"beer", "beer"});
    // Non-cyclic recursion
    testMap.put("baz", new String[]{"${foo}", "bar"});
    testMap.put("abc", new String[]{"Hello ${foo}!", "Hello bar!"});
    testMap.put("def", new String[]{"Wow ${abc}", "Wow Hello bar!"});
    testMap.put("ghi", new String[]{"Crazy ${def} ${abc}",
                                    "Crazy Wow Hello bar! Hello bar!"});
    // Unresolvable references
    testMap.put("jkl", new String[]{"Unref ${xxx}", "Unref ${xxx}"});
    testMap.put("mno", new String[]{"Nest ${jkl}", "Nest Unref ${xxx}"});
    // Infinite reference loop
    testMap.put("pqr", new String[]{"Circular ${pqr}", "Circular ${pqr}"});
    // Keep nesting in the variable name
    testMap.put("stu", new String[]{"Yum ${${baz}}", "Yum beer"});
    // Escape characters are not supported
    testMap.put("vwx", new String[]{"Yuck${{}", "Yuck${{}"});
    // Don't see anything nested
    testMap.put("yz1", new String[]{"${}", "${}"});
    // Double-references to same value are valid
    testMap.put("barbar", new String[]{"Hello", "Hello"});
    // Inner references are resolved first and then joined to form a new key, so two separate
    // references can together name one config.
    testMap.put("aaa", new String[]{"${${foo}${baz}}", "Hello"});
    // Expect $bar
    testMap.put("aab", new String[]{"$${foo}", "$bar"});
    // Expect ${{foo}}
    testMap.put("aac", new String[]{"${{foo}}", "${{foo}}"});
    // Test non-terminating recursion
    testMap.put("ccc", new String[]{"${ddd}", "${ccc}"});
    // Trace for the cycle: ccc gives ${ddd}, which gives ${ccc}. Expansion is expected to stop
    // when a value refers back to the key being expanded, so ccc ends as "${ccc}" and ddd ends as
    // "${ddd}".
    testMap.put("ddd", new String[]{"${ccc}", "${ddd}"});
    List<EvaluatedConfig> configs = Lists.newLinkedList();
    // removeDuplicateConfigs runs first because expandConfigs takes the key-to-config map that it
    // returns.
    for (String key : testMap.keySet()) {
      configs.add(new EvaluatedConfig(key, testMap.get(key)[0]));
    }
    Log4JEvaluator evaluator = Log4JEvaluator.builder().build();
    Map<String, EvaluatedConfig> newConfigs = evaluator.removeDuplicateConfigs(configs);
    newConfigs = evaluator.expandConfigs(newConfigs);
    // Loops over the output keys, so an extra key that is not in testMap would fail with a null
    // lookup.
    for (String key : newConfigs.keySet()) {
      Assert.assertEquals(testMap.get(key)[1], newConfigs.get(key).getValue());
    }
  }

  /**
   * The order of steps is duplicate removal, then expansion, then redaction. Redaction sees
   * "INFO,RFA,App1, App2" only because expansion has already replaced the two ${...} references.
   */
  @Test
  public void testRedactConfigs() throws ConfigGenException {
    Map<String, String[]> testMap = new LinkedHashMap<String, String[]>();
    testMap.put("foo", new String[]{"bar", "bar"});
    testMap.put("log.threshold", new String[]{"INFO", "INFO"});
    testMap.put("main.logger", new String[]{"RFA", "RFA"});
    testMap.put("hadoop.root.logger",
      new String[]{"${log.threshold},${main.logger}", "INFO,RFA"});
    // A redactor appender name is expected to be appended to each root or logger value that lists
    // appenders. A level-only value such as the audit logger's "WARN" is left unchanged.
    testMap.put("log4j.rootLogger",
      new String[]{"${hadoop.root.logger},App1, App2", "INFO,RFA,App1, App2, redactorForRootLogger"});
    testMap.put("log4j.logger.org.apache.hadoop.fs.FSNamesystem.audit", new String[]{"WARN", "WARN"});
    // Logger redactors are numbered in key order: this logger gets redactor1 and the c.d logger
    // gets redactor2.
    testMap.put("log4j.logger.com.cloudera.a.b.class",
      new String[]{"DEBUG, newApp", "DEBUG, newApp, redactor1"});
    testMap.put("log4j.logger.com.cloudera.c.d.class",
      new String[]{", xApp", ", xApp, redactor2"});

    List<EvaluatedConfig> configs = Lists.newLinkedList();
    for (String key : testMap.keySet()) {
      configs.add(new EvaluatedConfig(key, testMap.get(key)[0]));
    }

    String redactRules = "trigger::regex::replace";
    Log4JEvaluator evaluator = Log4JEvaluator.builder().build();
    Map<String, EvaluatedConfig> newConfigs = evaluator.removeDuplicateConfigs(configs);
    newConfigs = evaluator.expandConfigs(newConfigs);
    // The rule string is passed through unchanged, and each redactor's ".policy.rules" key is
    // expected to equal it.
    newConfigs = evaluator.redactConfigs(newConfigs, "trigger::regex::replace");

    for (String key : testMap.keySet()) {
      Assert.assertEquals("Bad key " + key, testMap.get(key)[1],
        newConfigs.get(key).getValue());
    }

    String rootRed = "log4j.appender.redactorForRootLogger";
    Assert.assertEquals("org.cloudera.log4j.redactor.RedactorAppender",
      newConfigs.get(rootRed).getValue());
    // appenderRefs keeps the original appender list without the leading level, including its
    // spacing.
    Assert.assertEquals("RFA,App1, App2",
      newConfigs.get(rootRed+".appenderRefs").getValue());
    Assert.assertEquals("org.cloudera.log4j.redactor.RedactorPolicy",
      newConfigs.get(rootRed+".policy").getValue());
    Assert.assertEquals("trigger::regex::replace",
      newConfigs.get(rootRed+".policy.rules").getValue());

    String red1 = "log4j.appender.redactor1";
    Assert.assertEquals("org.cloudera.log4j.redactor.RedactorAppender",
      newConfigs.get(red1).getValue());
    Assert.assertEquals("newApp",
      newConfigs.get(red1+".appenderRefs").getValue());
    Assert.assertEquals("org.cloudera.log4j.redactor.RedactorPolicy",
      newConfigs.get(red1+".policy").getValue());
    Assert.assertEquals("trigger::regex::replace",
      newConfigs.get(red1+".policy.rules").getValue());

    String red2 = "log4j.appender.redactor2";
    Assert.assertEquals("org.cloudera.log4j.redactor.RedactorAppender",
      newConfigs.get(red2).getValue());
    // The empty level before the comma is dropped, so ", xApp" gives the single reference "xApp".
    Assert.assertEquals("xApp",
      newConfigs.get(red2+".appenderRefs").getValue());
    Assert.assertEquals("org.cloudera.log4j.redactor.RedactorPolicy",
      newConfigs.get(red2+".policy").getValue());
    Assert.assertEquals("trigger::regex::replace",
      newConfigs.get(red2+".policy.rules").getValue());

    // 20 = the 8 input keys + 3 redactors × 4 keys each (the class, appenderRefs, policy and
    // policy.rules).
    Assert.assertEquals(20, newConfigs.size());
  }

  /**
   * Generate the NameNode log4j configuration and check its Navigator settings.
   *
   * @param expected true if self-test expects the Navigator settings to be installed.
   */
  private void checkNavigatorSettings(boolean expected) throws Exception {
    // Generates the nn1 file with the full HDFS log4j definitions, not with one evaluator, so the
    // NAVIGATOR_HDFS_DEFINITIONS keys come from the normal generation path.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("HDFS", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(HdfsServiceHandler.RoleNames.NAMENODE.name());
    String generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp,
        new PropertiesConfigFileGenerator(
            HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"),
        "hdfs1", "nn1", rh);
    Options opts = new Options(new StringReader(generatedConfig));
    // When expected is true, each definition must appear with its exact value. When it is false,
    // additivity keys are left out of the check.
    for (Map.Entry<String, String> navopt : Log4JEvaluator.NAVIGATOR_HDFS_DEFINITIONS.entrySet()) {
      if (expected) {
        Assert.assertEquals(navopt.getValue(), opts.get(navopt.getKey()));
      } else {
        // Look for absence of Navigator configuration.
        // Don't add asserts if key starts with "log4j.additivity".
        if (!navopt.getKey().startsWith("log4j.additivity")) {
          // assertNotSame compares object identity, not string content.
          Assert.assertNotSame(navopt.getValue(), opts.get(navopt.getKey()));
        }
      }
    }
  }

  @Test
  public void testNavigatorSettings() throws Exception {
    // The settings are expected only while a NAVIGATOR role exists in mgmt1. That role is added in
    // the middle of the test and deleted in finally.
    setupCluster("5.7.0");
    // Verify that the Navigator settings are a no-op initially.
    checkNavigatorSettings(false);

    // Add a Navigator and try again.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole nav1 mgmt1 host1 NAVIGATOR"));

    try {
      checkNavigatorSettings(true);

      // Verify that if the safety valve is populated, it overrides the suggested settings.
      DatabaseExecutor de = new DatabaseExecutor(sdp.getEntityManagerFactory());
      // Writes nn1's log4j_safety_valve in a read-write database task, so the next generation
      // reads the new value. The role and param lookups are asserted non-null so that a missing
      // lookup fails here and not inside setConfig.
      de.execReadWriteTaskNE(new DatabaseTask<Void>() {
        @Override
        public Void run(CmfEntityManager em) throws Exception {
          String safetyValve = "log4j.appender.Navigator=bob\n" +
              "log4j.logger.org.apache.hadoop.hdfs.server.namenode.FSNamesystem.audit=fred\n" +
              "log4j.additivity.org.apache.hadoop.hdfs.server.namenode.FSNamesystem.audit=true";
          DbRole role = em.findRoleByName("nn1");
          Assert.assertNotNull(role);
          RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
          Assert.assertNotNull(rh);
          ParamSpec<String> ps = (ParamSpec<String>) rh.getConfigSpec().getParam(ParamSpecId.of(
              "log4j_safety_valve"));
          Assert.assertNotNull(ps);
          sdp.getOperationsManager().setConfig(em, ps, safetyValve, role.getService(), role, null,
              null, null);
          return null;
        }
      });
      // After the safety valve is set, the definitions are still expected with their listed
      // values.
      checkNavigatorSettings(true);

      // There is also a param that gets picked up by the Log4JEvaluator to disable it.
      TestUtils.interpretCli(sdp,
          Lists.newArrayList("createconfig " + HdfsParams.NAVIGATOR_COLLECTION_ENABLED.getTemplateName() + " false hdfs1"));
      // Setting the collection-enabled param to false on hdfs1 is expected to turn the settings
      // off, even though nav1 still exists.
      checkNavigatorSettings(false);
    } finally {
      // Be sure that when we exit, we remove the unconfigured Navigator
      TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole nav1"));
    }
  }

  /**
   * The audit log default is expected to be "256MB". After a safety-valve line for the same key,
   * the regenerated file must show "512MB", so the safety-valve value wins over the generated one.
   */
  @Test
  public void testNotNavigatorSettings() throws Exception {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("HDFS", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(HdfsServiceHandler.RoleNames.NAMENODE.name());
    String generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp,
        new PropertiesConfigFileGenerator(
            HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"),
        "hdfs1", "nn1", rh);
    Options opts = new Options(new StringReader(generatedConfig));
    Assert.assertEquals("256MB", opts.get("hdfs.audit.log.maxfilesize"));

    // The safety valve is set through the CLI, so the file must be generated again before the
    // check; the earlier opts still hold the old text.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig log4j_safety_valve hdfs.audit.log.maxfilesize=512MB hdfs1 nn1"));
    generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp,
        new PropertiesConfigFileGenerator(
            HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"),
        "hdfs1", "nn1", rh);
    opts = new Options(new StringReader(generatedConfig));
    Assert.assertEquals("512MB", opts.get("hdfs.audit.log.maxfilesize"));
  }

  /**
   * p1 is set to "initial.val" by an added evaluator. The jt safety valve sets p1=v1, and
   * JT_SAFETY_VALVE still expects "v1", which shows the safety valve wins over added evaluators.
   */
  @Test
  public void testAdditionalEvaluators() throws Exception {
    setupCluster("5.7.0");
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get("MAPREDUCE", RELEASE_OLD);
    RoleHandler rh = sh.getRoleHandler(MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    // create a new Log4j evaluator with additional settings
    Log4JEvaluator eval = Log4JEvaluator.builder()
        .addConfigs(MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
        .rootLoggerPropertyName("hadoop.root.logger")
        .addEvaluators(ImmutableList.<ConfigEvaluator>of(
            new HardcodedConfigEvaluator("additional.key", "additional.val"),
            new HardcodedConfigEvaluator("p1", "initial.val"))) // overridden by the safety valve
        .build();
    // The expected extras are the MapReduce additional properties plus the single pair from the
    // first hardcoded evaluator. p1 is left out because the safety valve check covers it.
    ImmutableMap<String, String> additionalSettings = ImmutableMap.<String, String>builder()
        .putAll(MapreduceConfigFileDefinitions.ADDITIONAL_LOG4J_PROPERTIES)
        .put("additional.key", "additional.val")
        .build();
    assertAppenderSettings("mapred1", "jt", ImmutableList.of(eval), rh,
        "${hadoop.root.logger},EventCounter",
        true, false, additionalSettings, "500", "5", JT_SAFETY_VALVE);
  }

  /**
   * Shared check for the appender tests. It sets the catch-events flag, generates one file, and
   * compares the root logger, the EventCounter class, the rolling-file keys, the extras, the event
   * definitions and the safety valve. Null for additionalSettings or safetyValve skips that check.
   */
  private void assertAppenderSettings(String serviceName, String roleName,
      List<ConfigEvaluator> evaluators, RoleHandler rh, String expectedRootLogger,
      boolean checkRFAsettings, boolean catchEvents,
      Map<String, String> additionalSettings, String expectedMaxSize, String expectMaxBackupIndex,
      Map<String, String>safetyValve)
          throws ConfigGenException, IOException {
    // Set whether the MapReduce service catches events.
    TestUtils.createConfig(emf, sdp, MapReduceParams.MAPRED_CATCH_EVENTS.getTemplateName(),
        Boolean.toString(catchEvents), "mapred1", "");
    // The catch-events flag is always written to mapred1 before generation, whatever serviceName
    // is, so it must be in place before the file is built.
    String generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp, new PropertiesConfigFileGenerator(evaluators, "log4j.properties"),
        serviceName, roleName, rh);
    Options opts = new Options(new StringReader(generatedConfig));
    Assert.assertEquals(expectedRootLogger, opts.get("log4j.rootLogger"));
    String serviceType = rh.getServiceHandler().getServiceType();
    // The EventCounter class is looked up by the service version, so each release can expect a
    // different class. The check is skipped for gateway handlers and for services other than HDFS
    // and MAPREDUCE.
    if (!(rh instanceof AbstractGatewayRoleHandler) && (serviceType.equals("HDFS")
        || serviceType.equals("MAPREDUCE"))) {
      // EventCounter appender should be defined
      assertConfigsPresent(opts, ImmutableMap.of("log4j.appender.EventCounter",
          Log4JEvaluator.EVENT_COUNTER_APPENDER_CLASS.get(
              rh.getServiceHandler().getServiceVersion())));
    }
    assertRFASettings(opts, rh, roleName, expectedMaxSize, expectMaxBackupIndex, checkRFAsettings);
    if (additionalSettings != null) {
      assertConfigsPresent(opts, additionalSettings);
    }
    // Event definitions are checked only for a role. Service-level generation (roleName null)
    // skips them even with catchEvents true.
    if (catchEvents && roleName != null) {
      assertConfigsPresent(opts, Log4JEvaluator.EVENT_DEFINITIONS);
    }
    if (safetyValve != null) {
      assertConfigsPresent(opts, safetyValve);
    }
  }

  /**
   * Checks either that all four rolling-file keys are set or that all are missing. For example,
   * expectedMaxSize "500" must match "500MB".
   */
  private void assertRFASettings(final Options opts, final RoleHandler rh, final String roleName,
      String expectedMaxSize, String expectMaxBackupIndex, final boolean shouldExist) {
    // Check rolling file appender properties
    if (shouldExist) {
      Assert.assertEquals(expectedMaxSize + "MB", opts.get("max.log.file.size"));
      Assert.assertEquals(expectMaxBackupIndex,
          opts.get("max.log.file.backup.index"));
    } else {
      Assert.assertNull(opts.get("max.log.file.size"));
      Assert.assertNull(opts.get("max.log.file.backup.index"));
    }
    // The role is loaded inside a transaction because the expected log directory and file name
    // come from the role handler applied to that DbRole.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName(roleName);
        if (shouldExist) {
          Assert.assertEquals(rh.getLogDirectory(role), opts.get("log.dir"));
          Assert.assertEquals(rh.getLogFileName(role), opts.get("log.file"));
        } else {
          Assert.assertNull(opts.get("log.dir"));
          Assert.assertNull(opts.get("log.file"));
        }
      }
    });
  }

  /**
   * Assert the expected configs are present in the configured options.
   */
  protected void assertConfigsPresent(Options opts,
      Map<String, String> expectedConfigs) {
    // containsKey is checked before the value, so a missing key fails separately from a wrong
    // value.
    for (String key : expectedConfigs.keySet()) {
      Assert.assertTrue(opts.containsKey(key));
      Assert.assertEquals(expectedConfigs.get(key), opts.get(key));
    }
  }

}
