/*
 * Checks that ImpalaLlamaSitePoolConfigsEvaluator turns fair-scheduler allocations into llama and
 * Impala pool properties. The integration tests build a cluster from CLI commands and store
 * scheduled allocations and schedule rules on services. They then evaluate one role's configs
 * inside a rolled-back transaction, using a stub rule runner that records the rules it receives
 * and picks the first rule's schedule. They show which service's allocations feed the result:
 * Impala's own, or YARN's once the Impala service points at YARN and has a LLAMA role. They also
 * show that a fair-scheduler safety valve makes the evaluator return nothing. The unit tests call
 * createEvaluatedConfigs directly on hand-built queue trees and compare names and values exactly.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.yarn.Allocations;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleRunner;
import com.wellerix.cmf.service.yarn.Queue;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.cmf.service.yarn.SchedulableProperties;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The sdp field, the transaction helpers and cleanDatabase used below are inherited, not declared
 * here.
 */
public class ImpalaLlamaSitePoolConfigsEvaluatorTest extends BaseTest {

  /**
   * Property keys for the root queue's limits; createExpectedConfigs pairs them with numbers, and
   * the integration checks compare only against these two keys.
   */
  private static final String ROOT_QUEUED_QUERIES
          = "llama.am.throttling.maximum.queued.reservations.root";
  private static final String ROOT_RUNNING_QUERIES
          = "llama.am.throttling.maximum.placed.reservations.root";

  /**
   * Passed as the expected map, this asserts an empty result: checkConfig counts every returned
   * key missing from the map as an error.
   */
  private static final Map<String, String> EMPTY = Collections.emptyMap();

  /**
   * Safety-valve config names: the first sits on the YARN ResourceManager role, the other two on
   * the Impala daemon and LLAMA roles.
   */
  private static final String RM_FS_SV_NAME = "resourcemanager_fair_scheduler_configuration";
  private static final String IMPALAD_FS_SV_NAME =
      "impalad_fair_scheduler_safety_valve";
  private static final String LLAMA_FS_SV_NAME =
      "llama_fair_scheduler_safety_valve";

  private static final String LLAMA_ROLE_NAME = "llama1";
  private static final String IMPALA_SCHEDULE_NAME = "impala";
  private static final String YARN_SCHEDULE_NAME = "yarn";
  private static final String RM_ROLE_NAME = "rm1";
  private static final String YARN_SERVICE_NAME = "yarn1";
  /**
   * The three valves differ only in the userMaxAppsDefault number, so each is a distinct non-empty
   * value.
   */
  private static final String SAFETY_VALVE_1 = "<allocations>"
      + "<userMaxAppsDefault>1</userMaxAppsDefault>"
      + "</allocations>";
  private static final String SAFETY_VALVE_2 = "<allocations>"
      + "<userMaxAppsDefault>2</userMaxAppsDefault>"
      + "</allocations>";
  private static final String SAFETY_VALVE_3 = "<allocations>"
      + "<userMaxAppsDefault>3</userMaxAppsDefault>"
      + "</allocations>";

  private static final String IMPALAD_ROLE_NAME = "daemon1";
  private static final String IMPALA_SERVICE_NAME = "impala1";

  /**
   * With no YARN service, the evaluator must read the Impala service's own allocations and rules.
   */
  @Test
  public void testStandaloneImpala() throws Exception {
    runCommands("createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 203.0.113.4 /rack1",
        "createservice impala1 IMPALA cluster1",
        "createrole daemon1 impala1 host1 IMPALAD");

    // Shared with the stub runner and refilled on each call, so after checkConfig it holds the
    // rules from the most recent evaluation.
    final List<FSConfigRule> rulesSeen = Lists.newArrayList();
    // Rule runner that records the rules it gets and returns the first rule's schedule name.
    FSConfigRuleRunner runner = new FSConfigRuleRunner() {
      @Override
      public String computeScheduleForInstant(DateTime instant,
          List<FSConfigRule> rules) {
        rulesSeen.clear();
        rulesSeen.addAll(rules);
        // The name returned here selects the non-default schedule built by createConfiguration, so
        // the expected limits come from that schedule and not from the 999 defaults.
        return rules.get(0).scheduleName;
      }
    };

    // ImpalaLlamaSitePoolConfigsEvaluator that always gets the same rule runner. This is just a
    // test mock on this way we don't worry about the parsing of time and other logic there.
    final ImpalaLlamaSitePoolConfigsEvaluator evaluator
            = new ImpalaLlamaSitePoolConfigsEvaluator() {
      @Override
      FSConfigRuleRunner getRuleRunner() {
        return runner;
      }
    };

    // The "impala" schedule gets 1 running and 2 queued queries. The rule's numeric arguments do
    // not change the outcome, because the stub runner reads only scheduleName.
    SchedulableAllocations allocs = createConfiguration(
            IMPALA_SCHEDULE_NAME, 1, 2);
    // Stored on the Impala service in a committed transaction, so the later rollback-only
    // evaluation can see it.
    setAllocations(allocs, ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS, IMPALA_SERVICE_NAME);

    List<FSConfigRule> impalaRules =
      Arrays.asList(new FSConfigRule(IMPALA_SCHEDULE_NAME, 3, 4,
        FSConfigRule.RepeatType.ONE_TIME));
    setRules(impalaRules, ImpalaParams.IMPALA_FS_SCHEDULE_RULES, IMPALA_SERVICE_NAME);

    // For (1, 2) this gives placed.reservations.root = "1" and queued.reservations.root = "2".
    Map<String, String> expectedConfigs = createExpectedConfigs(1, 2);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, expectedConfigs, evaluator);

    // Proves the runner received the Impala service's rules, which is how the evaluator chose
    // which source to read.
    Assert.assertEquals(impalaRules, rulesSeen);

    // Sets the safety valve on the Impala daemon role; the next check uses a fresh evaluator,
    // since an empty result does not depend on schedule choice.
    setSafetyValve(IMPALAD_FS_SV_NAME, SAFETY_VALVE_1, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);

    // With the safety valve present, the evaluator returns no configs.
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, EMPTY);
  }

  /**
   * Creates the configuration map of values expected for those values set by the
   * createConfiguration method.
   */
  private Map<String, String> createExpectedConfigs(int runningQueries, int queuedQueries) {
    // Values are decimal strings, so they compare directly with EvaluatedConfig.getValue().
    return ImmutableMap.of(ROOT_RUNNING_QUERIES, Integer.toString(runningQueries),
            ROOT_QUEUED_QUERIES, Integer.toString(queuedQueries));
  }

  /**
   * Both services get allocations with different limits, Impala 1/2 and YARN 3/4, so the output
   * shows which service was used.
   */
  @Test
  public void testImpalaAndYarn() {
    runCommands("createcluster cluster1 5",
        "createhost host1 host1.fakedomain.com 203.0.113.4 /rack1",
        "createservice " + YARN_SERVICE_NAME + " YARN cluster1",
        "createrole rm1 " + YARN_SERVICE_NAME + " host1 RESOURCEMANAGER",
        "createservice impala1 IMPALA cluster1",
        "createrole daemon1 impala1 host1 IMPALAD");

    final List<FSConfigRule> rulesSeen = Lists.newArrayList();
    // Rule runner that records the rules it gets and returns the first rule's schedule name.
    FSConfigRuleRunner runner = new FSConfigRuleRunner() {
      @Override
      public String computeScheduleForInstant(DateTime instant,
          List<FSConfigRule> rules) {
        rulesSeen.clear();
        rulesSeen.addAll(rules);
        return rules.get(0).scheduleName;
      }
    };

    // ImpalaLlamaSitePoolConfigsEvaluator that always gets the same rule runner. This is just a
    // test mock on this way we don't worry about the parsing of time and other logic there.
    final ImpalaLlamaSitePoolConfigsEvaluator evaluator
            = new ImpalaLlamaSitePoolConfigsEvaluator() {
      @Override
      FSConfigRuleRunner getRuleRunner() {
        return runner;
      }
    };

    // The "yarn" schedule carries the limits 3 and 4 that must appear once the Impala service uses
    // YARN scheduling.
    SchedulableAllocations yarnAllocs = createConfiguration(
            YARN_SCHEDULE_NAME, 3, 4);
    List<FSConfigRule> yarnRules =
      Arrays.asList(new FSConfigRule(YARN_SCHEDULE_NAME, 1, 2,
        FSConfigRule.RepeatType.DAILY));
    SchedulableAllocations impalaAllocs = createConfiguration(
            IMPALA_SCHEDULE_NAME, 1, 2);
    List<FSConfigRule> impalaRules =
      Arrays.asList(new FSConfigRule(IMPALA_SCHEDULE_NAME, 3, 4,
        FSConfigRule.RepeatType.ONE_TIME));

    // All allocations and rules are stored before any check, so every later result depends only on
    // the links between services and on the safety valves.
    setAllocations(yarnAllocs, YarnParams.YARN_FS_SCHEDULED_ALLOCATIONS, YARN_SERVICE_NAME);
    setRules(yarnRules, YarnParams.YARN_FS_SCHEDULE_RULES, YARN_SERVICE_NAME);
    setAllocations(impalaAllocs, ImpalaParams.IMPALA_FS_SCHEDULED_ALLOCATIONS, IMPALA_SERVICE_NAME);
    setRules(impalaRules, ImpalaParams.IMPALA_FS_SCHEDULE_RULES, IMPALA_SERVICE_NAME);

    Map<String, String> expectedImpalaConfigs = createExpectedConfigs(1, 2);
    // YARN has allocations, but the Impala service does not yet reference it, so Impala's own
    // values (1, 2) are expected.
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, expectedImpalaConfigs, evaluator);

    Assert.assertEquals(impalaRules, rulesSeen);

    setSafetyValve(IMPALAD_FS_SV_NAME, SAFETY_VALVE_1, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);

    // With the safety valve present, the evaluator returns no configs.
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, EMPTY);

    // Clearing the valve is required here; otherwise every later daemon-role check would come back
    // empty.
    clearSafetyValve(IMPALAD_FS_SV_NAME, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);

    // Add YARN scheduling
    runCommands("createconfig yarn_service " + YARN_SERVICE_NAME + " "
            + IMPALA_SERVICE_NAME,
            "createrole llama1 " + IMPALA_SERVICE_NAME + " host1 LLAMA");

    // After the Impala service is linked to YARN and given a LLAMA role, the expected values
    // switch to YARN's schedule: (3, 4).
    Map<String, String> expectedYarnConfigs = createExpectedConfigs(3, 4);

    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, expectedYarnConfigs, evaluator);

    // The runner now received YARN's rules, so the rules were read from the YARN service.
    Assert.assertEquals(yarnRules, rulesSeen);

    // The LLAMA role gets the same YARN-derived values as the daemon role.
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, expectedYarnConfigs, evaluator);

    Assert.assertEquals(yarnRules, rulesSeen);

    // A valve on the ResourceManager role of the YARN service empties the result for both Impala
    // roles.
    setSafetyValve(RM_FS_SV_NAME, SAFETY_VALVE_1, YARN_SERVICE_NAME, RM_ROLE_NAME);

    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, EMPTY);
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, EMPTY);

    // Removed before the next case so the per-role valves can be checked on their own.
    clearSafetyValve(RM_FS_SV_NAME, YARN_SERVICE_NAME, RM_ROLE_NAME);

    // A valve on the daemon role empties only that role's result; the LLAMA role still gets YARN's
    // values.
    setSafetyValve(IMPALAD_FS_SV_NAME, SAFETY_VALVE_2, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);
    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, EMPTY);
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, expectedYarnConfigs, evaluator);
    Assert.assertEquals(yarnRules, rulesSeen);
    clearSafetyValve(IMPALAD_FS_SV_NAME, IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME);

    // The reverse case: a LLAMA valve empties the LLAMA result and leaves the daemon role's YARN
    // values unchanged.
    setSafetyValve(LLAMA_FS_SV_NAME, SAFETY_VALVE_3, IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME);
    checkConfig(IMPALA_SERVICE_NAME, LLAMA_ROLE_NAME, EMPTY);

    checkConfig(IMPALA_SERVICE_NAME, IMPALAD_ROLE_NAME, expectedYarnConfigs, evaluator);
    Assert.assertEquals(yarnRules, rulesSeen);
  }

  /**
   * Deletes the role-level config through a CLI command string built by TestUtils.
   */
  private void clearSafetyValve(String templateName, String serviceName, String roleName) {
    runCommands(TestUtils.deleteConfigString(templateName, serviceName, roleName));
  }

  /**
   * Uses a fresh evaluator with its own rule runner; callers pass only EMPTY, where schedule
   * choice has no effect.
   */
  private void checkConfig(String serviceName,
      String roleName,
      Map<String, String> expectedConfigs) {
    checkConfig(serviceName, roleName, expectedConfigs,
            new ImpalaLlamaSitePoolConfigsEvaluator());
  }

  /**
   * Runs in a rolled-back transaction, so the lookups and prepareConfiguration leave the database
   * as the setup left it. The service and role must already exist, or the lookups fail.
   */
  private void checkConfig(String serviceName,
      String roleName,
      Map<String, String> expectedConfigs,
      final ImpalaLlamaSitePoolConfigsEvaluator evaluator) {
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        DbService service = cmfEM.findServiceByName(serviceName);
        DbRole role = service.getRoleWithName(roleName);
        // The role handler is passed to evaluateConfig and also builds the prepared configuration
        // given with it.
        RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
        try {
          final List<EvaluatedConfig> evaluatedConfigs = evaluator.evaluateConfig(
                  sdp,
                  service,
                  role,
                  rh, rh.prepareConfiguration(role));
          // Collects every mismatch before one assertion, so a failure lists all wrong or
          // unexpected keys at once.
          List<String> errors = Lists.newArrayList();
          for (EvaluatedConfig config : evaluatedConfigs) {
            String key = config.getName();
            if (!expectedConfigs.containsKey(key)) {
              errors.add("Unexpected entry " + key + " in result");
              continue;
            }
            String actualValue = config.getValue();
            String expectedValue = expectedConfigs.get(key);
            // StringUtils.equals treats two nulls as equal and null against a string as different,
            // so a null value is reported rather than throwing.
            if (!StringUtils.equals(expectedValue, actualValue)) {
              errors.add("Key " + key + " has value "
                  + actualValue + ", expected " + expectedValue);
            }
          }
          Assert.assertTrue("Errors: " + errors, errors.isEmpty());
        } catch (Exception e) {
          Assert.fail(e.getMessage());
        }

      }
    });
  }

  /**
   * Stores a role-level config value through a CLI command; it commits, so later evaluations see
   * it until clearSafetyValve runs.
   */
  private void setSafetyValve(String templateName, String value, String serviceName,
                              String roleName) {
    runCommands(TestUtils.createConfigString(templateName,
        value,
        serviceName,
        roleName));
  }

  /**
   * Wipes the database after each test, so the next test's createcluster starts from an empty
   * state.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Commands run in the given order, and that order matters: a role needs its service and host to
   * exist first.
   */
  private void runCommands(String... cmds) {
    TestUtils.interpretCli(sdp, Lists.newArrayList(cmds));
  }

  /**
   * Commits the rules on the named service, unlike checkConfig's rollback, so later evaluations
   * read them.
   */
  private void setRules(final List<FSConfigRule> rules,
                        final FSRulesParamSpec paramSpec,
                        final String serviceName) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName(serviceName);
        sdp.getOperationsManager().setConfig(cmfEM, paramSpec, rules,
            s,
            null,
            null,
            null,
            null);
      }
    });
  }

  /**
   * Same pattern as setRules, storing the allocations object under the given parameter on the
   * named service.
   */
  private void setAllocations(final SchedulableAllocations allocs,
                        final FSConfigParamSpec paramSpec,
                        final String serviceName) {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager cmfEM) {
        DbService s = cmfEM.findServiceByName(serviceName);
        sdp.getOperationsManager().setConfig(cmfEM, paramSpec, allocs,
            s,
            null,
            null,
            null,
            null);
      }
    });
  }


  /**
   * Creates Impala allocations whose default schedule gets fixed limits of 999 and
   * which get an extra schedule with the given query limits.
   *
   * @param scheduleName the name of the schedule
   */
  private SchedulableAllocations createConfiguration(String scheduleName,
        int maxRunningQueries, int maxQueuedQueries) {
    // Guava throws IllegalArgumentException for a null name or "default", so the added schedule
    // never shares the default schedule's name.
    Preconditions.checkArgument(scheduleName != null
        && !"default".equals(scheduleName));
    SchedulableProperties newSchedule = new SchedulableProperties();
    newSchedule.scheduleName = scheduleName;
    newSchedule.impalaMaxRunningQueries = maxRunningQueries;
    newSchedule.impalaMaxQueuedQueries = maxQueuedQueries;

    SchedulableAllocations allocs = SchedulableAllocations.newDefaultValueForImpala();
    // The first entry of the first queue's list is treated as the default schedule. Setting it to
    // 999 makes any output drawn from it differ from the test's small numbers.
    SchedulableProperties defaultSchedule =
            allocs.queues.get(0).schedulablePropertiesList.get(0);
    defaultSchedule.impalaMaxMemory = 999;
    defaultSchedule.impalaMaxQueuedQueries = 999;
    defaultSchedule.impalaMaxRunningQueries = 999;
    defaultSchedule.maxRunningApps = 999;
    // Appended after the default, so the list holds the default schedule and then the named one
    // chosen by the stub runner.
    allocs.queues.get(0).schedulablePropertiesList.add(newSchedule);
    return allocs;
  }

  /**
   * Collapses the configs into a name-to-value map, where a repeated name keeps its last value.
   * The comparison is exact, so a missing key, an extra key or a wrong value all fail.
   */
  private void expectMapEqualsEvaluatedConfigs(
          Map<String, String> expected,
          List<EvaluatedConfig> configs) {
    Map<String, String> actual = Maps.newHashMap();
    for (EvaluatedConfig config : configs) {
      actual.put(config.getName(), config.getValue());
    }

    Assert.assertEquals(expected, actual);
  }

  /**
   * Tree: root(5) > parent(3, 4) > grandChild(1, 2). Each property name appends the dotted path of
   * queue names to its prefix.
   */
  @Test
  public void testAllocationsObjectProperlyTraversed() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue queue = new Queue();
    queue.impalaMaxRunningQueries = 1;
    queue.impalaMaxQueuedQueries = 2;
    queue.name = "grandChild";

    Queue parent = new Queue();
    parent.impalaMaxRunningQueries = 3;
    parent.impalaMaxQueuedQueries = 4;
    parent.name = "parent";
    parent.queues = Arrays.asList(queue);

    Queue root = new Queue();
    root.impalaMaxRunningQueries = 5;
    root.name = "root";
    root.queues = Arrays.asList(parent);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    List<EvaluatedConfig> configs = evaluator.createEvaluatedConfigs(allocs);
    // Five means root's one running limit plus two each for parent and grandChild; root sets no
    // queued limit, and no queued key appears for it.
    Assert.assertEquals(5, configs.size());

    Map<String, String> expected = ImmutableMap.of(
            "llama.am.throttling.maximum.placed.reservations.root", "5",
            "llama.am.throttling.maximum.placed.reservations.root.parent", "3",
            "llama.am.throttling.maximum.queued.reservations.root.parent", "4",
            "llama.am.throttling.maximum.placed.reservations.root.parent.grandChild", "1",
            "llama.am.throttling.maximum.queued.reservations.root.parent.grandChild", "2");
    expectMapEqualsEvaluatedConfigs(expected, configs);
  }

  /**
   * Each queue's memory limit becomes mem_limit=<n>m under its own path: 23 gives "mem_limit=23m"
   * for root.default.
   */
  @Test
  public void testImpalaQueueDefaultQueryMemLimit() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue queue = new Queue();
    queue.impalaDefaultQueryMemLimit = 5;
    queue.name = "default2";

    Queue defaultQueue = new Queue();
    defaultQueue.impalaDefaultQueryMemLimit = 23;
    defaultQueue.name = "default";

    Queue root = new Queue();
    root.name = "root";
    root.queues = Arrays.asList(queue, defaultQueue);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    // Both maps are compared with equals, so the order of children in root.queues does not matter.
    Map<String, String> expected = ImmutableMap.of(
        "impala.admission-control.pool-default-query-options.root.default",
        "mem_limit=23m",
        "impala.admission-control.pool-default-query-options.root.default2",
        "mem_limit=5m");

    expectMapEqualsEvaluatedConfigs(expected, evaluator.createEvaluatedConfigs(allocs));
  }

  /**
   * The memory limit comes first, then the options in the map's insertion order, joined by commas:
   * "mem_limit=23m,x=y,a=b".
   */
  @Test
  public void testImpalaQueueDefaultQueryOptionsAndMemLimit() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue defaultQueue = new Queue();
    defaultQueue.impalaDefaultQueryMemLimit = 23;
    defaultQueue.impalaDefaultQueryOptions = ImmutableMap.of("x", "y", "a", "b");
    defaultQueue.name = "default";
    defaultQueue.queues = Arrays.asList();

    Queue root = new Queue();
    root.name = "root";
    root.queues = Arrays.asList(defaultQueue);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    Map<String, String> expected = ImmutableMap.of(
        "impala.admission-control.pool-default-query-options.root.default",
        "mem_limit=23m,x=y,a=b");

    expectMapEqualsEvaluatedConfigs(expected, evaluator.createEvaluatedConfigs(allocs));
  }

  /**
   * An empty options map gives default2 no key at all, and an empty option value still renders as
   * "a=".
   */
  @Test
  public void testImpalaQueueDefaultQueryOptionsOnly() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue queue = new Queue();
    queue.impalaDefaultQueryOptions = ImmutableMap.of();
    queue.name = "default2";

    Queue defaultQueue = new Queue();
    defaultQueue.impalaDefaultQueryOptions = ImmutableMap.of("abc", "xyz", "123", "456", "a", "");
    defaultQueue.name = "default";
    defaultQueue.queues = Arrays.asList();

    Queue queue3 = new Queue();
    queue3.impalaDefaultQueryOptions = ImmutableMap.of("xyz", "123");
    queue3.name = "default3";

    Queue root = new Queue();
    root.name = "root";
    root.queues = Arrays.asList(queue, defaultQueue, queue3);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    Map<String, String> expected = ImmutableMap.of(
        "impala.admission-control.pool-default-query-options.root.default",
        "abc=xyz,123=456,a=",
        "impala.admission-control.pool-default-query-options.root.default3",
        "xyz=123");

    expectMapEqualsEvaluatedConfigs(expected, evaluator.createEvaluatedConfigs(allocs));
  }

  /**
   * Longs are written in decimal and the clamp flag as "false", each under its own key.
   */
  @Test
  public void testImpalaQueueMinMaxQueryMemLimitAndClampMemLimitQueryOption() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue defaultQueue = new Queue();
    defaultQueue.impalaMaxQueryMemLimit = 1024L;
    defaultQueue.impalaMinQueryMemLimit = 1L;
    defaultQueue.impalaClampMemLimitQueryOption = false;
    defaultQueue.name = "default";
    defaultQueue.queues = Arrays.asList();

    Queue root = new Queue();
    root.name = "root";
    root.queues = Arrays.asList(defaultQueue);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    Map<String, String> expected = ImmutableMap.of(
        "impala.admission-control.max-query-mem-limit.root.default",
        "1024",
        "impala.admission-control.min-query-mem-limit.root.default",
        "1",
        "impala.admission-control.clamp-mem-limit-query-option.root.default",
        "false");

    expectMapEqualsEvaluatedConfigs(expected, evaluator.createEvaluatedConfigs(allocs));
  }

  /**
   * A null minimum leaves out only the min-query-mem-limit key; the other two are still produced.
   */
  @Test
  public void testMinMaxQueryMemLimitAndClampMemLimitWithMinNull() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue defaultQueue = new Queue();
    defaultQueue.impalaMaxQueryMemLimit = 1024L;
    defaultQueue.impalaMinQueryMemLimit = null;
    defaultQueue.impalaClampMemLimitQueryOption = false;
    defaultQueue.name = "default";
    defaultQueue.queues = Arrays.asList();

    Queue root = new Queue();
    root.name = "root";
    root.queues = Arrays.asList(defaultQueue);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    Map<String, String> expected = ImmutableMap.of(
        "impala.admission-control.max-query-mem-limit.root.default",
        "1024",
        "impala.admission-control.clamp-mem-limit-query-option.root.default",
        "false");

    expectMapEqualsEvaluatedConfigs(expected, evaluator.createEvaluatedConfigs(allocs));
  }

  /**
   * Mirror case: a null maximum leaves out only the max-query-mem-limit key.
   */
  @Test
  public void testMinMaxQueryMemLimitAndClampMemLimitWithMaxNull() throws Exception {
    ImpalaLlamaSitePoolConfigsEvaluator evaluator = new ImpalaLlamaSitePoolConfigsEvaluator();

    Queue defaultQueue = new Queue();
    defaultQueue.impalaMaxQueryMemLimit = null;
    defaultQueue.impalaMinQueryMemLimit = 1L;
    defaultQueue.impalaClampMemLimitQueryOption = false;
    defaultQueue.name = "default";
    defaultQueue.queues = Arrays.asList();

    Queue root = new Queue();
    root.name = "root";
    root.queues = Arrays.asList(defaultQueue);

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(root);

    Map<String, String> expected = ImmutableMap.of(
        "impala.admission-control.min-query-mem-limit.root.default",
        "1",
        "impala.admission-control.clamp-mem-limit-query-option.root.default",
        "false");

    expectMapEqualsEvaluatedConfigs(expected, evaluator.createEvaluatedConfigs(allocs));
  }
}
