/*
 * Tests ConditionalEvaluator by building a mock cluster before each test, making a predicate or a
 * conditional evaluator, running it against one service and role, and checking which hardcoded
 * outputs come back. checkConditionalEvaluation uses EVALUATOR as the branch for a true condition
 * and ALTERNATE_EVALUATOR as the branch for a false one, so the returned config names show what
 * the predicate decided. The cluster field and the sdp, shr and em objects from the base class are
 * shared by every step. Some tests call checkCondition directly or go through
 * ConditionallyRequiredConfigsValidator, and testInvertedContext replaces the cluster with its
 * own.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.hbase.HbaseParams.DFS_CONNECTOR;
import static com.wellerix.cmf.service.hdfs.HdfsParams.AUTOFAILOVER_ENABLED;
import static com.wellerix.cmf.service.hdfs.HdfsParams.BALANCER_CONFIG_SAFETY_VALVE;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_DATA_DIR_LIST;
import static com.wellerix.cmf.service.hdfs.HdfsParams.DFS_NAME_DIR_RESTORE;
import static com.wellerix.cmf.service.hdfs.HdfsParams.HDFS_SUPERUSER_GROUP;
import static com.wellerix.cmf.service.hue.HueParams.OOZIE;
import static com.wellerix.cmf.service.scm.ScmParams.KRB_OTHER_SAFETY_VALVE;
import static com.wellerix.server.cmf.MockTestCluster.HBMASTER_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.HUESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.NAV_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.OOZIESERVER_RT;
import static com.wellerix.server.cmf.MockTestCluster.RS_RT;
import static com.wellerix.server.cmf.MockTestCluster.SMON_RT;
import static com.wellerix.server.cmf.MockTestCluster.ZKSERVER_RT;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.DaemonRoleHandler.ProcessSupplierException;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes.RoleTypes;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ConditionalEvaluatorTest extends MockBaseTest {

  /**
   * Output of the branch taken when a condition holds: a single entry, foo=bar.
   */
  private static final Map<String, String> VALUES = ImmutableMap.of("foo", "bar");
  private static final ConfigEvaluator EVALUATOR =
      new HardcodedIndependentConfigsEvaluator(VALUES);
  /**
   * Uses a key different from VALUES, so a result from the wrong branch fails the lookup by name
   * in checkConditionalEvaluation.
   */
  private static final Map<String, String> ALTERNATE_VALUES = ImmutableMap.of(
      "baz", "qux");
  private static final ConfigEvaluator ALTERNATE_EVALUATOR =
      new HardcodedIndependentConfigsEvaluator(ALTERNATE_VALUES);

  /**
   * Kafka SSL flag that setupCluster registers in the broker's config spec, so
   * testParamEvaluatesToValueUsingId can set it on the kafka1 broker later.
   */
  private static final BooleanParamSpec SSL_ENABLED =
      SSLParams.sslEnabledBuilder("Kafka").build();

  /**
   * testServiceVersionInRange and testServiceVersionInRanges rely on this release falling in the
   * CDH5 range and outside the CDH4 range.
   */
  private static final Release RELEASE = CdhReleases.CDH5_7_0;

  /**
   * Rebuilt before every test, and replaced inside testInvertedContext.
   */
  private MockTestCluster cluster;

  @Before
  public void setupCluster() {
    // The Kafka handler is created here by hand so that its broker role type exists before the
    // cluster builder refers to "KAFKA_BROKER".
    ServiceHandler kafkaSh = createServiceHandler("KAFKA", RELEASE, null);

    // The broker config spec holds only SSL_ENABLED and no file generators, so that flag is the
    // only broker setting the tests can read.
    ConfigSpec brokerCs = new ConfigSpecImpl(ImmutableSet.of(SSL_ENABLED),
        ImmutableSet.<ConfigFileGenerator>of(), RELEASE);
    createRoleHandler(kafkaSh, "KAFKA_BROKER", brokerCs);

    // Every role sits on host1, which is the only host that evaluateConditional can look up. The
    // mgmt1 to kafka1 dependency lets a role in mgmt1 reach Kafka broker configs.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .hostCount(1)
        .services("HDFS", "HBASE", "HUE", "FLUME", "KAFKA", "MGMT")
        .roles("hdfs1", "host1", NN_RT).roles("hbase1", "host1", RS_RT)
        .roles("hue1", "host1", MockTestCluster.HUESERVER_RT)
        .roles("flume1", "host1", MockTestCluster.FLUMEAGENT_RT)
        .roles("kafka1", "host1", "KAFKA_BROKER")
        .roles("mgmt1", "host1", SMON_RT, NAV_RT)
        .satisfyDependency("mgmt1", "kafka1")
        .build();

    DbRole nn = cluster.getRole("hdfs1", "host1", NN_RT);
    // Autofailover true and name-dir restore false are the known NameNode values that the true,
    // false, and, or and alternate tests compare against.
    createConfig(nn, AUTOFAILOVER_ENABLED, true);
    createConfig(nn, DFS_NAME_DIR_RESTORE, false);

    // HTTP and HTTPS ports are both 1234 while the agent port is 1235, so in testScmParamsEqual
    // one pair is equal and the other differs.
    createScmConfig(ScmParams.HTTP_PORT, 1234L);
    createScmConfig(ScmParams.HTTPS_PORT, 1234L);
    createScmConfig(ScmParams.AGENT_PORT, 1235L);
    // The Kerberos safety valve contains "[domain_realm]", which the two scmParamContains tests
    // search for.
    createScmConfig(ScmParams.KRB_OTHER_SAFETY_VALVE, "[domain_realm]\nabc=ABC\n.abc=ABC");
    // set up initial dependency graph
    DbService kafka = cluster.getService("kafka1");
    // Stubs the mocked Kafka handler so that asking for kafka1's dependencies returns
    // EMPTY_DEPENDENCYLIST.
    Mockito.when(kafkaSh.getDependencies(em, kafka, false))
        .thenReturn(EMPTY_DEPENDENCYLIST);
  }

  /**
   * Builds an evaluator with both branches around the condition, runs it, and asserts that the
   * output matches the branch implied by expectedConditionValue.
   */
  private void checkConditionalEvaluation(ConfigEvaluationPredicate condition,
      String evaluatingServiceName, String evaluatingRoleType,
      boolean expectedConditionValue) throws ConfigGenException, ProcessSupplierException {
    ConditionalEvaluator condEval = ConditionalEvaluator.builder()
        .checkCondition(condition)
        .evaluators(EVALUATOR)
        .alternateEvaluators(ALTERNATE_EVALUATOR)
        .build();
    List<EvaluatedConfig> configs = evaluateConditional(condEval, evaluatingServiceName,
        evaluatingRoleType);
    Map<String, String> expectedConfigs = expectedConditionValue ? VALUES : ALTERNATE_VALUES;
    // Comparing sizes first catches output from both branches or from neither, which the per-entry
    // loop alone would miss on an empty list.
    Assert.assertEquals(expectedConfigs.size(), configs.size());
    for (EvaluatedConfig ec : configs) {
      // A name from the other branch looks up null here and fails. For example, baz=qux checked
      // against VALUES gives null, which does not equal "qux".
      Assert.assertEquals(expectedConfigs.get(ec.getName()), ec.getValue());
    }
  }

  /**
   * Executes the conditional evaluation based on the evaluator and role dbKey.
   */
  private List<EvaluatedConfig> evaluateConditional(ConditionalEvaluator condEval,
      String serviceKey, String roleType)
      throws ConfigGenException, ProcessSupplierException {
    DbService service = cluster.getService(serviceKey);
    // The role name is built as service-host-type. For serviceKey "hdfs1" and role type r this
    // gives "hdfs1-host1-" + r, so only roles on host1 can be resolved.
    DbRole role = cluster.getRole(serviceKey + "-host1-" + roleType);
    RoleHandler rh = sdp.getServiceHandlerRegistry().get(service)
        .getRoleHandler(role.getRoleType());
    // These resolved role configs are the map that the predicates receive as their configs
    // argument.
    Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role, rh);

    return condEval.evaluateConfig(sdp, service, role, rh, configs);
  }

  @Test
  public void testEmpty() throws ProcessSupplierException, ConfigGenException {
    // setupCluster never sets the balancer safety valve, so the empty check is expected to hold.
    ConfigEvaluationPredicate isNullOrEmpty = ConditionalEvaluator
        .isNullOrEmpty(BALANCER_CONFIG_SAFETY_VALVE);
    checkConditionalEvaluation(isNullOrEmpty, "hdfs1", NN_RT, true);
  }

  @Test
  public void testTrue() throws ConfigGenException, ProcessSupplierException {
    // No alternate evaluator is given. The condition holds (autofailover was set to true), so only
    // EVALUATOR's output comes back.
    ConditionalEvaluator condEval = ConditionalEvaluator.builder()
        .expectedValue(AUTOFAILOVER_ENABLED, true).evaluators(EVALUATOR)
        .build();
    List<EvaluatedConfig> configs =
        evaluateConditional(condEval, "hdfs1", NN_RT);
    Assert.assertEquals(VALUES.size(), configs.size());
    for (EvaluatedConfig ec : configs) {
      Assert.assertEquals(VALUES.get(ec.getName()), ec.getValue());
    }
  }

  @Test
  public void testParamExpressionPositive() throws ConfigGenException, ProcessSupplierException {
    // ".*" matches any string, so the superuser group's value satisfies it.
    ConfigEvaluationPredicate paramEvaluateToValue =
        ConditionalEvaluator.paramMatchesExpression(HDFS_SUPERUSER_GROUP, ".*");
    checkConditionalEvaluation(paramEvaluateToValue, "hdfs1", NN_RT, true);
  }

  @Test
  public void testParamExpressionNegative() throws ConfigGenException, ProcessSupplierException {
    // The expected false result shows that the NameNode's superuser group value does not match
    // "abc.*".
    ConfigEvaluationPredicate paramEvaluateToValue =
        ConditionalEvaluator.paramMatchesExpression(HDFS_SUPERUSER_GROUP, "abc.*");
    checkConditionalEvaluation(paramEvaluateToValue, "hdfs1", NN_RT, false);
  }

  @Test
  public void testScmParamContainsPositive() throws ProcessSupplierException, ConfigGenException {
    ConfigEvaluationPredicate paramEvaluator =
        ConditionalEvaluator.scmParamContains(KRB_OTHER_SAFETY_VALVE, "[domain_realm]");
    // Null service, role, handler and configs are enough here, because an SCM-level predicate is
    // checked against sdp alone.
    Assert.assertTrue(paramEvaluator.checkCondition(sdp, null, null, null, null));
  }

  @Test
  public void testScmParamContainsNegative() throws ProcessSupplierException, ConfigGenException {
    ConfigEvaluationPredicate paramEvaluator =
        ConditionalEvaluator.scmParamContains(KRB_OTHER_SAFETY_VALVE, "[domain_real]");
    Assert.assertFalse(paramEvaluator.checkCondition(sdp, null, null, null, null));
  }

  @Test
  public void testFalse() throws ConfigGenException, ProcessSupplierException {
    // The condition fails and there are no alternate evaluators, so nothing is produced at all.
    ConditionalEvaluator condEval = ConditionalEvaluator.builder()
        .expectedValue(AUTOFAILOVER_ENABLED, false).evaluators(EVALUATOR)
        .build();
    List<EvaluatedConfig> configs = evaluateConditional(condEval,
        "hdfs1", NN_RT);
    Assert.assertTrue(configs.isEmpty());
  }

  @Test public void testMultipleEvaluators()
      throws ConfigGenException, ProcessSupplierException {
    // When several evaluators are given, the results of both are returned together: one entry from
    // each, two in total.
    ConfigEvaluator another =
        new HardcodedIndependentConfigsEvaluator(ImmutableMap.of("another", "another"));
    ConditionalEvaluator condEval = ConditionalEvaluator.builder()
        .expectedValue(AUTOFAILOVER_ENABLED, true)
        .evaluators(EVALUATOR, another)
        .build();
    List<EvaluatedConfig> configs = evaluateConditional(condEval, "hdfs1", NN_RT);
    Assert.assertEquals(2, configs.size());
    Assert.assertTrue(configs.contains(new EvaluatedConfig("foo", "bar")));
    Assert.assertTrue(configs.contains(new EvaluatedConfig("another", "another")));
  }

  @Test public void testUnsupportedVersion()
      throws ConfigGenException, ProcessSupplierException {
    // Expects an empty result even though an alternate evaluator is set, so in this case neither
    // branch contributes.
    ConditionalEvaluator condEval = ConditionalEvaluator.builder()
        .expectedValue(DFS_DATA_DIR_LIST, null)
        .evaluators(EVALUATOR).alternateEvaluators(ALTERNATE_EVALUATOR).build();
    List<EvaluatedConfig> configs = evaluateConditional(condEval, "hdfs1", NN_RT);
    Assert.assertTrue(configs.isEmpty());
  }

  @Test
  public void testAlternateEvaluator() throws Exception {
    // The same false condition as testFalse, but with an alternate evaluator, now gives
    // ALTERNATE_VALUES instead of an empty list.
    ConditionalEvaluator condEval = ConditionalEvaluator.builder()
        .expectedValue(AUTOFAILOVER_ENABLED, false).evaluators(EVALUATOR)
        .alternateEvaluators(ALTERNATE_EVALUATOR).build();
    List<EvaluatedConfig> configs = evaluateConditional(condEval, "hdfs1", NN_RT);
    Assert.assertEquals(ALTERNATE_VALUES.size(), configs.size());
    for (EvaluatedConfig ec : configs) {
      Assert.assertEquals(ALTERNATE_VALUES.get(ec.getName()), ec.getValue());
    }
  }

  @Test public void testParamEvaluatesToValue() throws Exception {
    ConfigEvaluationPredicate paramEvaluateToValue = ConditionalEvaluator
        .paramEvaluatesToValue(AUTOFAILOVER_ENABLED, true);
    checkConditionalEvaluation(paramEvaluateToValue, "hdfs1", NN_RT, true);
  }

  @Test public void testParamEvaluatesToValueUsingId() throws Exception {
    // Reads the broker SSL flag through a Kafka config locator while evaluating a mgmt1 role. It
    // is false before the flag is set and true after createConfig, so the value is looked up again
    // on each evaluation.
    ConfigEvaluationPredicate paramEvaluateToValue =
        ConditionalEvaluator
            .paramEvaluatesToValue(ConfigLocator.getConfigLocator("KAFKA", "KAFKA_BROKER"),
                RoleTypes.KAFKA_BROKER_SSL_ENABLED,
                true);
    checkConditionalEvaluation(paramEvaluateToValue, "mgmt1", NAV_RT, false);
    createConfig(cluster.getRole("kafka1", "host1", "KAFKA_BROKER"),
        SSL_ENABLED, true);
    checkConditionalEvaluation(paramEvaluateToValue, "mgmt1", NAV_RT, true);
  }

  @Test public void testServiceHasDependency() throws Exception {
    ConfigEvaluationPredicate serviceHasDependency =
        ConditionalEvaluator.serviceHasDependency(DFS_CONNECTOR);
    // HBase is expected to depend on HDFS through DFS_CONNECTOR in this cluster.
    checkConditionalEvaluation(serviceHasDependency, "hbase1", RS_RT, true);
    // spot check method directly
    DbService hbase = cluster.getService("hbase1");
    // A direct call with the HBase service and its service-level config map, built through its
    // config spec. Role and role handler are null.
    Assert.assertTrue(serviceHasDependency.checkCondition(sdp, hbase, null, null, shr.get(hbase)
        .getConfigSpec().toMap(hbase.getServiceConfigsMap())));
  }

  @Test public void testServiceHasNoDependency() throws Exception {
    ConfigEvaluationPredicate serviceHasDependency =
        ConditionalEvaluator.serviceHasDependency(OOZIE);
    // The cluster has no Oozie service, so Hue has no Oozie dependency.
    checkConditionalEvaluation(serviceHasDependency, "hue1", MockTestCluster.HUESERVER_RT, false);
  }

  @Test public void testMgmgServiceHasRole() throws Exception {
    // mgmt1 was built with SMON_RT and NAV_RT only, so the check for SMON holds and the check for
    // EVENTSERVER fails.
    ConfigEvaluationPredicate predicate =
        ConditionalEvaluator.mgmtServiceHasRole(MockTestCluster.SMON_RT);
    checkConditionalEvaluation(predicate, "hdfs1", NN_RT, true);
    predicate = ConditionalEvaluator.mgmtServiceHasRole(MgmtServiceHandler.RoleNames.EVENTSERVER.name());
    checkConditionalEvaluation(predicate, "hdfs1", NN_RT, false);
  }

  @Test public void testDependentHasRole() throws Exception {
    // Seen from hdfs1: HBase has a RegionServer (true) but no Master (false), Oozie is absent
    // (false), and Hue has a server (true). The same Hue check with the last argument set to true
    // is false.
    ConfigEvaluationPredicate dependentHasRole = ConditionalEvaluator.dependentHasRole(
        "HBASE", RS_RT, false);
    checkConditionalEvaluation(dependentHasRole, "hdfs1", NN_RT, true);
    dependentHasRole = ConditionalEvaluator.dependentHasRole(
        "HBASE", HBMASTER_RT, false);
    checkConditionalEvaluation(dependentHasRole, "hdfs1", NN_RT, false);

    dependentHasRole = ConditionalEvaluator.dependentHasRole(
        "OOZIE", OOZIESERVER_RT, false);
    checkConditionalEvaluation(dependentHasRole, "hdfs1", NN_RT, false);
    // Hue dependency
    dependentHasRole = ConditionalEvaluator.dependentHasRole(
        "HUE", HUESERVER_RT, false);
    checkConditionalEvaluation(dependentHasRole, "hdfs1", NN_RT, true);
    dependentHasRole = ConditionalEvaluator.dependentHasRole(
        "HUE", HUESERVER_RT, true);
    checkConditionalEvaluation(dependentHasRole, "hdfs1", NN_RT, false);
  }

  @Test public void testServiceVersionInRange() throws Exception {
    // RELEASE, CDH 5.7.0, falls in the CDH5 range and not in the CDH4 range.
    checkConditionalEvaluation(
        ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_CDH5_VERSION_RANGE),
        "hdfs1", NN_RT, true);
    checkConditionalEvaluation(
        ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_CDH4_VERSION_RANGE),
        "hdfs1", NN_RT, false);
  }

  @Test public void testServiceVersionInRanges() throws Exception {
    // The first set includes the CDH5 range and passes. The second set holds only CDH4 and
    // 7.2.2-onward ranges, neither of which contains RELEASE.
    checkConditionalEvaluation(
        ConditionalEvaluator.serviceVersionInRanges(
            ImmutableSet.<com.google.common.collect.Range<Release>>builder()
              .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2)
              .add(Constants.SERVICE_CDH5_VERSION_RANGE)
              .build()),
        "hdfs1", NN_RT, true);
    checkConditionalEvaluation(
        ConditionalEvaluator.serviceVersionInRanges(
            ImmutableSet.<com.google.common.collect.Range<Release>>builder()
              .add(Constants.SERVICE_CDH4_VERSION_RANGE)
              .add(Constants.SERVICE_VERSIONS_SINCE_CDH7_2_2)
              .build()),
        "hdfs1", NN_RT, false);
  }

  @Test public void testNotTrue() throws Exception {
    ConfigEvaluationPredicate serviceHasDependency =
        ConditionalEvaluator.serviceHasDependency(OOZIE);
    // Hue has no Oozie dependency, so its negation is true.
    checkConditionalEvaluation(ConditionalEvaluator.not(serviceHasDependency),
        "hue1", HUESERVER_RT, true);
  }

  @Test public void testNotFalse() throws Exception {
    ConfigEvaluationPredicate serviceHasDependency =
        ConditionalEvaluator.serviceHasDependency(DFS_CONNECTOR);
    checkConditionalEvaluation(ConditionalEvaluator.not(serviceHasDependency),
        "hbase1", RS_RT, false);
  }

  @Test public void testAndTrue() throws Exception {
    ConfigEvaluationPredicate trueCondition1 = ConditionalEvaluator
        .paramEvaluatesToValue(AUTOFAILOVER_ENABLED, true);
    ConfigEvaluationPredicate trueCondition2 = ConditionalEvaluator
        .paramEvaluatesToValue(DFS_NAME_DIR_RESTORE, false);
    checkConditionalEvaluation(
        ConditionalEvaluator.and(trueCondition1, trueCondition2), "hdfs1", NN_RT,
        true);
  }

  @Test public void testAndFalse() throws Exception {
    // Throws if called. Because it is placed second after a false operand, the test passes only if
    // `and` stops at the first false.
    ConfigEvaluationPredicate trueCondition = new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
          DbRole role, RoleHandler rh, Map<String, Object> configs) throws
          ConfigGenException, ProcessSupplierException {
        throw new RuntimeException(
            "Should not get called because of short-circuit.");
      }
    };
    // DFS_NAME_DIR_RESTORE was set to false, so comparing it against true fails.
    ConfigEvaluationPredicate falseCondition = ConditionalEvaluator
        .paramEvaluatesToValue(DFS_NAME_DIR_RESTORE, true);
    checkConditionalEvaluation(
        ConditionalEvaluator.and(falseCondition, trueCondition), "hdfs1", NN_RT,
        false);
  }

  @Test public void testOrTrue() throws Exception {
    ConfigEvaluationPredicate trueCondition = ConditionalEvaluator
        .paramEvaluatesToValue(AUTOFAILOVER_ENABLED, true);
    // Throws if called. Because it is placed after a true operand, `or` must return without
    // evaluating it.
    ConfigEvaluationPredicate falseCondition = new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ServiceDataProvider sdp, DbService service,
          DbRole role, RoleHandler rh, Map<String, Object> configs) throws
          ConfigGenException, ProcessSupplierException {
        throw new RuntimeException(
            "Should not get called because of short-circuit.");
      }
    };
    checkConditionalEvaluation(
        ConditionalEvaluator.or(trueCondition, falseCondition), "hdfs1", NN_RT,
        true);
  }

  @Test public void testOrFalse() throws Exception {
    // Both operands compare against the opposite of the stored values, so the `or` is false.
    ConfigEvaluationPredicate falseCondition1 = ConditionalEvaluator
        .paramEvaluatesToValue(AUTOFAILOVER_ENABLED, false);
    ConfigEvaluationPredicate falseCondition2 = ConditionalEvaluator
        .paramEvaluatesToValue(DFS_NAME_DIR_RESTORE, true);
    checkConditionalEvaluation(
        ConditionalEvaluator.or(falseCondition1, falseCondition2), "hdfs1", NN_RT,
        false);
  }

  @Test
  public void testScmParamsEqual() throws Exception {
    ConfigEvaluationPredicate paramEvaluateToSameValue = ConditionalEvaluator
        .scmParamsAreEqual(ScmParams.HTTP_PORT, ScmParams.HTTPS_PORT);
    ConfigEvaluationPredicate paramEvaluateToDifferentValue = ConditionalEvaluator
        .scmParamsAreEqual(ScmParams.HTTP_PORT, ScmParams.AGENT_PORT);

    // The cast exposes validate. With failIfTargetParamPositive, a validation is reported when the
    // condition holds, here because the HTTP and HTTPS ports are equal.
    AbstractParamSpecValidator<Long> validatorSame =
        (AbstractParamSpecValidator<Long>) ConditionallyRequiredConfigsValidator
        .builder(this.sdp, ScmParams.HTTPS_PORT, "config.common.validator.scm.ports.http.https",
            "message.validator.scm.ports.http.https")
        .condition(paramEvaluateToSameValue)
        .failIfTargetParamPositive().build();

    AbstractParamSpecValidator<Long> validatorDifferent =
        (AbstractParamSpecValidator<Long>) ConditionallyRequiredConfigsValidator
        .builder(this.sdp, ScmParams.AGENT_PORT, "config.common.validator.scm.ports.http.agent",
            "message.validator.scm.ports.http.agent")
        .condition(paramEvaluateToDifferentValue)
        .failIfTargetParamPositive().build();

    Collection<Validation> validationsSame = null;
    Collection<Validation> validationsDifferent = null;
    try {
      // Reading the SCM config container needs an open entity manager. The finally block closes it
      // even if validation throws.
      this.em.beginForRollbackAndReadonly();
      DbConfigContainer container = this.em.getScmConfigProvider()
          .getConfigContainer();
      ValidationContext context = ValidationContext.of(container);
      validationsSame = validatorSame.validate(this.shr, context);
      validationsDifferent = validatorDifferent.validate(this.shr, context);
    } finally {
      this.em.close();
    }

    // The equal HTTP/HTTPS pair yields one validation. The HTTP/agent pair differs (1234 vs 1235),
    // so it yields none.
    Assert.assertEquals(1, validationsSame.size());
    Assert.assertEquals(0, validationsDifferent.size());
  }

  @Test
  public void testInvertedContext() throws ConfigGenException {
    final Release version = CdhReleases.CDH7_0_0;
    // A separate CDH 7.0.0 cluster with ZooKeeper and two HiveServer2 roles, replacing the cluster
    // built in setupCluster.
    this.cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .hostCount(2)
        .services("ZOOKEEPER", "HIVE")
        .roles("zookeeper1", "host1", ZKSERVER_RT)
        .roles("hive1", "host1", HS2_RT)
        .roles("hive1", "host2", HS2_RT)
        .build();

    DbService zk = cluster.getService("zookeeper1");
    DbRole zkserver = cluster.getRole("zookeeper1", "host1", ZKSERVER_RT);
    DbService hive = cluster.getService("hive1");
    DbRole hs2 = cluster.getRole("hive1", "host1", HS2_RT);
    // The mock records the context it is called with, which lets the test check how
    // invertedContext rewrites that context.
    ConfigEvaluationPredicate predicate = Mockito.mock(ConfigEvaluationPredicate.class);
    ConfigEvaluationPredicate inverted =
        ConditionalEvaluator.invertedContext("HIVE", HS2_RT, true, predicate);
    // Called in the ZooKeeper server's context. The verify asserts that the inner predicate was
    // then called exactly once with the Hive service, the host1 HiveServer2 role and its handler.
    inverted.checkCondition(sdp, zk, zkserver, shr.getRoleHandler(zkserver), null);
    Mockito.verify(predicate)
        .checkCondition(sdp, hive, hs2, shr.getRoleHandler(hs2), null);
  }
}
