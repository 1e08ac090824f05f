/*
 * Tests that the fair-scheduler configuration evaluated for Impala, YARN and Hive roles comes out
 * as exactly the expected XML, under the single name "current_fair_scheduler". Each test builds a
 * cluster through CLI command strings, then may store scheduled allocations and rules or set
 * safety-valve values. It then calls checkConfig, which evaluates a role's prepared configuration
 * inside a rollback transaction and compares the result. Scheduling is made predictable by
 * subclassing FSConfigEvaluator to override getRuleRunner. The database is cleaned after every
 * test, so each one starts with no cluster, services or config.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleRunner;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.SchedulableProperties;
import com.wellerix.cmf.service.yarn.SchedulableQueue;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.mockito.Mockito;

public class FSConfigEvaluatorTest extends BaseTest {
  private static final String LLAMA_ROLE_NAME = "llama1";
  private static final String RM_SV_NAME = "resourcemanager_fair_scheduler_configuration";
  private static final String IMPALA_SCHEDULE_NAME = "impala";
  private static final String YARN_SCHEDULE_NAME = "yarn";
  private static final String RM_ROLE_NAME = "rm1";
  private static final String YARN_SERVICE_NAME = "yarn1";
  /**
   * The three safety valves differ only in their userMaxAppsDefault value, so an expected-output
   * match shows which valve's text won.
   */
  private static final String SAFETY_VALVE_1 =
      "<allocations><userMaxAppsDefault>1</userMaxAppsDefault></allocations>";
  private static final String SAFETY_VALVE_2 =
      "<allocations><userMaxAppsDefault>2</userMaxAppsDefault></allocations>";
  private static final String SAFETY_VALVE_3 =
      "<allocations><userMaxAppsDefault>3</userMaxAppsDefault></allocations>";
  private static final String IMPALAD_SV_NAME = "impalad_fair_scheduler_safety_valve";
  private static final String LLAMA_SV_NAME = "llama_fair_scheduler_safety_valve";
  private static final String IMPALAD_ROLE_NAME = "daemon1";
  private static final String IMPALA_SERVICE_NAME = "impala1";
  private static final String HIVE_SERVICE_NAME = "hive1";
  private static final String HS2_ROLE_NAME = "hs2";
  private static final String HS2_SV_NAME = "hiveserver2_fair_scheduler_safety_valve";
  private static final String DEFAULT_FS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
      "<allocations>\n" +
      "    <queue name=\"root\">\n" +
      "        <queue name=\"default\"/>\n" +
      "    </queue>\n" +
      "</allocations>\n";
  /**
   * Expected default for a Hive role bound to a YARN service. Unlike DEFAULT_FS_XML, it adds drf
   * policies, a "users" parent queue and a nested user-queue placement policy.
   */
  private static final String DEFAULT_FS_WITH_NESTED_USER_QUEUE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" " +
      "standalone=\"yes\"?>\n" +
      "<allocations>\n" +
      "    <queue name=\"root\">\n" +
      "        <schedulingPolicy>drf</schedulingPolicy>\n" +
      "        <queue name=\"default\">\n" +
      "            <schedulingPolicy>drf</schedulingPolicy>\n" +
      "        </queue>\n" +
      "        <queue name=\"users\" type=\"parent\">\n" +
      "            <schedulingPolicy>drf</schedulingPolicy>\n" +
      "        </queue>\n" +
      "    </queue>\n" +
      "    <queuePlacementPolicy>\n" +
      "        <rule name=\"specified\" create=\"true\"/>\n" +
      "        <rule name=\"nestedUserQueue\">\n" +
      "            <rule name=\"default\" queue=\"users\"/>\n" +
      "        </rule>\n" +
      "        <rule name=\"default\" create=\"true\"/>\n" +
      "    </queuePlacementPolicy>\n" +
      "</allocations>\n";
  private static final String DEFAULT_IMPALA_FS_XML = DEFAULT_FS_XML;
  /**
   * The maxRunningApps of 10 here and 5 in YARN_JSON_FS_XML match the values passed to
   * createConfigurationForImpala and createConfigurationForYARN. The output therefore shows both
   * which service's stored allocations were used and that the named schedule, not the default one
   * set to 999, was chosen.
   */
  private static final String IMPALA_JSON_FS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
      "<allocations>\n" +
      "    <queue name=\"root\">\n" +
      "        <maxRunningApps>10</maxRunningApps>\n" +
      "        <queue name=\"default\"/>\n" +
      "    </queue>\n" +
      "</allocations>\n";
  private static final String YARN_JSON_FS_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
      "<allocations>\n" +
      "    <queue name=\"root\">\n" +
      "        <maxRunningApps>5</maxRunningApps>\n" +
      "        <queue name=\"default\"/>\n" +
      "    </queue>\n" +
      "</allocations>\n";

  /**
   * Cleanup the database
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testImpalaOnly() {
    // Impala alone gets the plain default XML, and setting the impalad safety valve replaces the
    // whole output with the valve's text.
    runCommands("createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice " + IMPALA_SERVICE_NAME + " IMPALA cluster1",
        "createrole " + IMPALAD_ROLE_NAME + " " + IMPALA_SERVICE_NAME + " host1 " +
        "IMPALAD");
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, DEFAULT_IMPALA_FS_XML);
    setSafetyValve(IMPALAD_SV_NAME, SAFETY_VALVE_1, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, SAFETY_VALVE_1);
  }

  @Test
  public void testYarnOnly() {
    // YARN alone behaves the same way as Impala, using the resource manager's safety valve.
    runCommands("createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice " + YARN_SERVICE_NAME + " YARN cluster1",
        "createrole " + RM_ROLE_NAME + " " + YARN_SERVICE_NAME + " host1 " +
        "RESOURCEMANAGER");
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, DEFAULT_FS_XML);
    setSafetyValve(RM_SV_NAME, SAFETY_VALVE_2, YARN_SERVICE_NAME, RM_ROLE_NAME);
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, SAFETY_VALVE_2);
  }

  @Test
  public void testYarnAndImpala() {
    runCommands("createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice " + YARN_SERVICE_NAME + " YARN cluster1",
        "createrole " + RM_ROLE_NAME + " " + YARN_SERVICE_NAME + " host1 " +
        "RESOURCEMANAGER",
        "createservice " + IMPALA_SERVICE_NAME + " IMPALA cluster1",
        "createrole " + IMPALAD_ROLE_NAME + " " + IMPALA_SERVICE_NAME + " host1 " +
        "IMPALAD"
        );
    // Shared between the runner and the test body. Each runner call clears and refills it, so it
    // holds only the rules from the most recent call; if the runner is not called, it keeps
    // whatever an earlier call left.
    final List<FSConfigRule> rulesSeen = Lists.newArrayList();
    FSConfigRuleRunner runner = new FSConfigRuleRunner() {
      @Override
      public String computeScheduleForInstant(DateTime instant, List<FSConfigRule> rules) {
        rulesSeen.clear();
        rulesSeen.addAll(rules);
        // Picks the first rule's schedule, so each service's own rule list decides the schedule.
        // For example, yarnRules yields "yarn", which maps to the allocation whose maxRunningApps
        // is 5.
        return rules.get(0).scheduleName;
      }
    };
    // Overriding the package-private getRuleRunner injects the recording runner. This works only
    // because the test shares FSConfigEvaluator's package.
    FSConfigEvaluator evaluator = new FSConfigEvaluator(null) {
      @Override
      FSConfigRuleRunner getRuleRunner() {
        return runner;
      }
    };

    SchedulableAllocations yarnAllocs = createConfigurationForYARN(YARN_SCHEDULE_NAME, 5);
    List<FSConfigRule> yarnRules =
        Arrays.asList(new FSConfigRule(YARN_SCHEDULE_NAME, 1L, 2L, FSConfigRule.RepeatType.DAILY));
    SchedulableAllocations impalaAllocs = createConfigurationForImpala(IMPALA_SCHEDULE_NAME, 10);
    List<FSConfigRule> impalaRules =
        Arrays.asList(new FSConfigRule(IMPALA_SCHEDULE_NAME, 3L, 4L, FSConfigRule.RepeatType.ONE_TIME));

    // Allocations and rules are stored per service, so Impala and YARN each hold their own
    // schedule and rule list.
    setAllocations(yarnAllocs, YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS, YARN_SERVICE_NAME);
    setRules(yarnRules, YarnParams.YARN_FS_SCHEDULE_RULES, YARN_SERVICE_NAME);
    setAllocations(impalaAllocs, ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS, IMPALA_SERVICE_NAME);
    setRules(impalaRules, ImpalaParams.IMPALA_FS_SCHEDULE_RULES, IMPALA_SERVICE_NAME);

    // First, let's make sure that they each read their separate configs
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, IMPALA_JSON_FS_XML, evaluator);
    // Proves that evaluating the Impala role passed Impala's own rules to the runner, not YARN's.
    assertEquals(impalaRules, rulesSeen);
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, YARN_JSON_FS_XML, evaluator);
    assertEquals(yarnRules, rulesSeen);

    // For safety valve of the same service, the safety valve wins
    setSafetyValve(RM_SV_NAME, SAFETY_VALVE_1, YARN_SERVICE_NAME, RM_ROLE_NAME);
    // This overload uses a fresh evaluator with the real rule runner. That is sufficient here
    // because the safety-valve text is expected no matter which schedule is picked.
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, SAFETY_VALVE_1);
    // While Impala has no Llama role, the YARN safety valve does not leak into the impalad output.
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, IMPALA_JSON_FS_XML, evaluator);
    assertEquals(impalaRules, rulesSeen);
    // Impala SV takes over.
    setSafetyValve(IMPALAD_SV_NAME, SAFETY_VALVE_2, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, SAFETY_VALVE_2);

    // Getting rid of the SVs should bring back JSON
    clearSafetyValve(RM_SV_NAME, YARN_SERVICE_NAME, RM_ROLE_NAME);
    // Deleting the safety valve restores the schedule-derived XML, and the runner again receives
    // YARN's rules.
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, YARN_JSON_FS_XML, evaluator);
    assertEquals(yarnRules, rulesSeen);
    clearSafetyValve(IMPALAD_SV_NAME, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, IMPALA_JSON_FS_XML, evaluator);
    assertEquals(impalaRules, rulesSeen);

    // Let's create the Llama role in Impala and explore interactions
    runCommands("createconfig yarn_service " + YARN_SERVICE_NAME + " " +
        IMPALA_SERVICE_NAME,
        "createrole " + LLAMA_ROLE_NAME + " " + IMPALA_SERVICE_NAME + " host1 " +
        "LLAMA"
    );

    // The config prepared for the Llama role, the Impalad roles, and the RM role
    // should all have the yarn-service config.
    rulesSeen.clear();
    // After Impala is linked to YARN through yarn_service and a Llama role is added, every role of
    // both services is expected to use YARN's stored allocations and YARN's rules.
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, YARN_JSON_FS_XML, evaluator);
    assertEquals(yarnRules, rulesSeen);
    // Clearing before each check makes the following assertion prove the runner was called during
    // this evaluation, rather than passing on leftovers from the previous one.
    rulesSeen.clear();
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, YARN_JSON_FS_XML, evaluator);
    assertEquals(yarnRules, rulesSeen);
    rulesSeen.clear();
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, YARN_JSON_FS_XML, evaluator);
    assertEquals(yarnRules, rulesSeen);

    // Now, different safety valves per role.
    setSafetyValve(RM_SV_NAME, SAFETY_VALVE_1, YARN_SERVICE_NAME, RM_ROLE_NAME);
    // The resource manager's safety valve now also drives the impalad and Llama outputs, because
    // both depend on the linked YARN service.
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, SAFETY_VALVE_1, evaluator);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, SAFETY_VALVE_1, evaluator);
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, SAFETY_VALVE_1, evaluator);
    // An impalad safety valve overrides only the impalad output; Llama still gets the resource
    // manager's valve.
    setSafetyValve(IMPALAD_SV_NAME, SAFETY_VALVE_2, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, SAFETY_VALVE_1, evaluator);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, SAFETY_VALVE_2, evaluator);
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, SAFETY_VALVE_1, evaluator);
    // A Llama safety valve in turn overrides only Llama, leaving the resource manager's and
    // impalad's values in place.
    setSafetyValve(LLAMA_SV_NAME, SAFETY_VALVE_3, IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME);
    checkConfig(YARN_SERVICE_NAME, RM_ROLE_NAME, SAFETY_VALVE_1, evaluator);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, SAFETY_VALVE_2, evaluator);
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, SAFETY_VALVE_3, evaluator);
  }

  @Test
  public void testHiveAndMr() {
    // Hive bound to a MAPREDUCE service is expected to produce an empty allocations element until
    // its own safety valve is set.
    runCommands("createcluster cluster1 5.8",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice mr1 MAPREDUCE cluster1",
        "createservice hive1 HIVE cluster1",
        "createrole hs2 hive1 host1 " + "HIVESERVER2",
        "createconfig mapreduce_yarn_service mr1 hive1");
    checkConfig(HIVE_SERVICE_NAME, HS2_ROLE_NAME, "<allocations/>");
    setSafetyValve(HS2_SV_NAME, SAFETY_VALVE_1, HIVE_SERVICE_NAME, HS2_ROLE_NAME);
    checkConfig(HIVE_SERVICE_NAME, HS2_ROLE_NAME, SAFETY_VALVE_1);
  }

  @Test
  public void testHiveAndYarn() {
    runCommands("createcluster cluster1 5.8",
        "createhost host1 host1.fakedomain.com 1.2.3.4 /rack1",
        "createservice " + YARN_SERVICE_NAME + " YARN cluster1",
        "createrole " + RM_ROLE_NAME + " " + YARN_SERVICE_NAME + " host1 RESOURCEMANAGER",
        "createservice " + HIVE_SERVICE_NAME + " HIVE cluster1",
        "createrole " + HS2_ROLE_NAME + " " + HIVE_SERVICE_NAME + " host1 " +
            "HIVESERVER2",
        "createconfig mapreduce_yarn_service " + YARN_SERVICE_NAME + " " + HIVE_SERVICE_NAME);
    // Hive bound to YARN instead yields the nested-user-queue default, and the HiveServer2 safety
    // valve still replaces it.
    checkConfig(HIVE_SERVICE_NAME, HS2_ROLE_NAME, DEFAULT_FS_WITH_NESTED_USER_QUEUE_XML);
    setSafetyValve(HS2_SV_NAME, SAFETY_VALVE_2, HIVE_SERVICE_NAME, HS2_ROLE_NAME);
    checkConfig(HIVE_SERVICE_NAME, HS2_ROLE_NAME, SAFETY_VALVE_2);
  }


  /**
   * Looks up the service by name inside a transaction and stores the rule list as the value of the
   * given parameter spec. The service must already exist from an earlier createservice command.
   */
  private void setRules(final List<FSConfigRule> rules, final FSRulesParamSpec paramSpec,
      final String serviceName) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        sdp.getOperationsManager().setConfig(cmfEM, paramSpec, rules, service,
            null, null, null, null);
      }
    });
  }

  /**
   * Same pattern as setRules, but stores an allocations object under an allocations parameter
   * spec.
   */
  private void setAllocations(final SchedulableAllocations allocs,
      final FSConfigParamSpec paramSpec, final String serviceName) {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        sdp.getOperationsManager().setConfig(cmfEM, paramSpec, allocs, service,
            null, null, null, null);
      }
    });
  }

  /**
   * Creates a new configuration object based on the YARN defaults, with an
   * extra schedule added. This is a stateless method; the result can be saved
   * to the database.
   */
  private SchedulableAllocations createConfigurationForYARN(
      String scheduleName, int maxRunningApps) {
    return createConfiguration(scheduleName, maxRunningApps, true);
  }

  private SchedulableAllocations createConfigurationForImpala(
      String scheduleName, int maxRunningApps) {
    return createConfiguration(scheduleName, maxRunningApps, false);
  }

  /**
   * Starts from the YARN or Impala default allocations, sets the first queue's first schedule (the
   * default one) to maxRunningApps 999, and appends the named schedule. The name must be non-null
   * and not "default", or the two schedules could not be told apart. For example, ("impala", 10)
   * gives one queue with schedules 999 and 10.
   */
  private SchedulableAllocations createConfiguration(
      String scheduleName, int maxRunningApps, boolean forYARN) {
    assertTrue(scheduleName != null && !"default".equals(scheduleName));
    SchedulableProperties newSchedule = new SchedulableProperties();
    newSchedule.scheduleName = scheduleName;
    newSchedule.maxRunningApps = maxRunningApps;
    SchedulableAllocations allocs = forYARN ?
        SchedulableAllocations.newDefaultValueForYARN() :
        SchedulableAllocations.newDefaultValueForImpala();

    // Relies on the default allocations having at least one queue with at least one schedulable
    // properties entry; otherwise get(0) throws.
    SchedulableProperties defaultSchedule =
        allocs.queues.get(0).schedulablePropertiesList.get(0);
    defaultSchedule.maxRunningApps = 999;
    allocs.queues.get(0).schedulablePropertiesList.add(newSchedule);
    return allocs;
  }

  /**
   * Deleting the config entry through the CLI is what lets evaluation fall back from the safety
   * valve to the stored schedule.
   */
  private void clearSafetyValve(String templateName, String serviceName, String roleName) {
    runCommands(TestUtils.deleteConfigString(templateName, serviceName, roleName));
  }

  private void setSafetyValve(String templateName, String value, String serviceName, String roleName) {
    runCommands(TestUtils.createConfigString(templateName, value, serviceName, roleName));
  }

  /**
   * Each string is one CLI command, run in order against the shared sdp, so later commands can
   * refer to names created by earlier ones.
   */
  private void runCommands(String... commands) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(commands));
  }

  /**
   * Uses a new evaluator with its real rule runner. Tests use this overload only where the
   * expected output does not depend on which schedule the runner picks.
   */
  private void checkConfig(String serviceName, String roleName, String expectedFsXml) {
    checkConfig(serviceName, roleName, expectedFsXml, new FSConfigEvaluator(null));
  }

  /**
   * Runs in a rollback transaction so evaluation leaves no changes behind. It finds the role and
   * its handler, prepares the role's configuration, and evaluates it. Exactly one result named
   * "current_fair_scheduler" must come back with the expected XML.
   */
  private void checkConfig(final String serviceName, final String roleName, final String expectedFsXml,
      final FSConfigEvaluator evaluator) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        DbRole role = service.getRoleWithName(roleName);
        RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
        try {
          List<EvaluatedConfig> evaluatedConfig = evaluator.
              evaluateConfig(sdp, service, role, rh, rh.prepareConfiguration(role));
          // The long literal selects assertEquals(long, long), with the int size widened to long.
          assertEquals(1L, evaluatedConfig.size());
          EvaluatedConfig config = Iterables.getOnlyElement(evaluatedConfig);
          assertEquals("current_fair_scheduler", config.getName());
          assertEquals(expectedFsXml, config.getValue());
        } catch (Exception e) {
          // A checked or runtime exception from evaluation is turned into a test failure carrying
          // its message, instead of propagating.
          fail(e.getMessage());
        }
      }
    });
  }

  @Test
  public void testRuleRunnerResponseRespected() throws Exception {
    final String nonDefaultScheduleName = "notDefault";
    // The mock returns "notDefault" for any instant and rule list, so the chosen schedule comes
    // only from the runner.
    final FSConfigRuleRunner runner = mock(FSConfigRuleRunner.class);
    when(runner.computeScheduleForInstant(Mockito.any(DateTime.class),
        Mockito.anyListOf(FSConfigRule.class))).
        thenReturn(nonDefaultScheduleName);
    final List<String> calledStrings = Lists.newArrayList();
    FSConfigEvaluator customEvaluator = new FSConfigEvaluator(null) {
      @Override
      FSConfigRuleRunner getRuleRunner() {
        return runner;
      }

      // Records each schedule name requested and returns a fixed empty element, so the test
      // observes the evaluator's choice without generating real XML.
      @Override
      String generateXmlForSchedule(SchedulableAllocations allocs,
          String scheduleName, boolean useImpalaMaxMemory) {
        calledStrings.add(scheduleName);
        return "<allocations/>";
      }
    };
    // With an empty rule list and empty allocations, the only source of a schedule name is the
    // mocked runner's answer.
    customEvaluator.calculateFairSchedulerXmlFromJsonParamSpecs(
        Collections.emptyList(), new SchedulableAllocations(),
        false);
    // getOnlyElement fails if generateXmlForSchedule ran zero times or more than once, so this
    // checks both the call count and that the runner's name was used.
    assertEquals(nonDefaultScheduleName, Iterables.getOnlyElement(calledStrings));
  }
}
