/*
 * Unit tests for TriggersController, which turns plots, editor parameters and trigger expressions
 * into alarm configurations and previews how those alarms would evaluate. Each test starts from a
 * controller whose authorization checks do nothing, with a small cluster, service and set of roles
 * created through CLI commands, and a five-minute window ending at setup time. Preview tests use a
 * subclass whose time-series query service is a Mockito mock, so each test chooses the query
 * response or exception and hence the alarm outcome. Alarm expressions hold "$" placeholders that
 * a context map binds to real values, and several tests check that binding and the unbound context
 * returned with a preview.
 */
package com.wellerix.server.web.cmf;

import static com.wellerix.cmf.Constants.ALL_TSQUERY_PARAM_NAMES;
import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HOSTNAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_NAME_ATTRIBUTE;
import static com.wellerix.enterprise.JsonUtil.valueAsString;
import static com.wellerix.enterprise.JsonUtil.valueFromString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator;
import com.wellerix.cmon.alarms.AlarmDescriptor;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.server.cmf.ViewFactoryBaseTest;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryResponseException;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.mock.web.MockHttpSession;

/**
 * Relies on inherited test fixtures (emf, sdp, cp, viewFactory, currentUserMgr, cleanDatabase) for
 * wiring controllers and resetting stored data between tests.
 */
public class TriggersControllerTest extends ViewFactoryBaseTest {
  public TriggersControllerTest() {
  }

  /**
   * Maps each host attribute name to the placeholder token that appears in unbound trigger
   * expressions; ImmutableMap keeps insertion order, so the builders below emit clauses in a fixed
   * order.
   */
  public static final ImmutableMap<String, String> UNBOUND_DUMMY_HOST_CONTEXT = ImmutableMap.of(
      CLUSTER_ID_ATTRIBUTE.toString(), "$CLUSTERID",
      HOST_ID_ATTRIBUTE.toString(), "$HOSTID",
      HOSTNAME_ATTRIBUTE.toString(), "$HOSTNAME");

  /**
   * The role context is the host context plus role and service names, because a role runs on one
   * host within one service.
   */
  public static final ImmutableMap<String, String> UNBOUND_DUMMY_ROLE_CONTEXT =
    ImmutableMap.<String, String>builder()
      .putAll(UNBOUND_DUMMY_HOST_CONTEXT)
      .put(ROLE_NAME_ATTRIBUTE.toString(), "$ROLENAME")
      .put(SERVICE_NAME_ATTRIBUTE.toString(), "$SERVICENAME")
      .build();

  /**
   * Service alarms are scoped only by cluster and service name, so no host placeholders appear
   * here.
   */
  public static final ImmutableMap<String, String> UNBOUND_DUMMY_SERVICE_CONTEXT = ImmutableMap.of(
      CLUSTER_ID_ATTRIBUTE.toString(), "$CLUSTERID",
      SERVICE_NAME_ATTRIBUTE.toString(), "$SERVICENAME");

  /**
   * Fresh mock session per test, passed to the create and edit endpoints that take a session.
   */
  private HttpSession session;
  private TriggersController tc;
  private Instant startTime;
  private Instant endTime;

  @Before
  public void setupController() {
    session = new MockHttpSession();
    // Anonymous subclass that replaces every verifyUserAnyAuth overload with an empty body, so the
    // endpoints run without a logged-in user holding the needed authorities.
    tc = new TriggersController() {
      // Authorization checks are disabled for tests
      protected void verifyUserAnyAuth(DbCluster cluster, String... auths) {}
      protected void verifyUserAnyAuth(DbHost host, String... auths) {}
      protected void verifyUserAnyAuth(DbRole role, String... auths) {}
      protected void verifyUserAnyAuth(DbService service, String... auths) {}
    };
    tc.initialize(emf, sdp, cp);
    // Creates hosts foo and bar, cluster1, service hdfs1 and roles nn1, snn1 (on foo) and dn1 (on
    // bar) with their directory configs; the context builders below refer to these names.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList("createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createcluster cluster1 5",
            "createservice hdfs1 HDFS cluster1",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createconfig dfs_name_dir_list /foo hdfs1 nn1",
            "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
            "createconfig fs_checkpoint_dir_list /foobar hdfs1 snn1",
            "createrole dn1 hdfs1 bar DATANODE",
            "createconfig dfs_data_dir_list /bar hdfs1 dn1",
            "createconfig dfs_block_local_path_access_user impala hdfs1" ));

    // Preview calls take this window as start and end milliseconds: endTime minus five minutes
    // gives startTime.
    endTime = Instant.now();
    startTime = endTime.minus(Duration.standardMinutes(5));
  }

  @After
  public void teardown() {
    // Stored data is cleared before the controller is destroyed so the next test's CLI setup
    // starts from an empty database.
    cleanDatabase();
    tc.destroy();
  }

  @Test
  public void testGetRawAlarmConfigForPlot() {
    // Each tsquery parameter name is written as a literal comparison value, so the final contains
    // check proves the plot's tsquery is copied into the trigger expression without being
    // rewritten.
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT m1 WHERE category=foobar ");
    for (String paramName : ALL_TSQUERY_PARAM_NAMES) {
      sb.append(" OR ").append("roleType").append(" = ").append(paramName);
    }
    String tsquery = sb.toString();
    Plot plot = new Plot.Builder().setTsquery(tsquery).build();
    AlarmConfig ac = tc.getRawAlarmConfigForPlot(plot);
    // A config built from a plot gets defaults: the localized unnamed label, enabled, threshold 0
    // and the default validity window.
    assertEquals(I18n.t("label.trigger.name.unnamed"), ac.getTriggerName());
    assertEquals(true, ac.isEnabled());
    assertEquals(0, ac.getStreamThreshold());
    assertEquals(AlarmConfig.DEFAULT_VALIDITY_WINDOW, ac.getValidityWindowInMs());
    assertTrue(ac.getTriggerExpression().contains(tsquery));
  }

  @Test
  public void testGetAlarmConfigFromParameters() {
    // The editor JSON holds two conditions, max(cpu_percent) > 80 and last(cpu_percent) > 50, with
    // action health:concerning; the host context makes the controller add a hostId=$HOSTID filter.
    AlarmConfig ac = tc.getAlarmConfigFromParameters(
        "Test Alarm",
        "test expression",
        1,
        3000,
        true,
        false,
        "{\"action\":\"health:concerning\","
            + "\"conditions\":[{\"func\":\"max\",\"metricExpression\":\"cpu_percent\",\"operator\":\">\","
            + "\"value\":\"80\"},{\"func\":\"last\",\"metricExpression\":\"cpu_percent\","
            + "\"operator\":\">\",\"value\":\"50\"}]}",
        valueAsString(buildContextForHost("foo")));
    // Expected form: metric names listed in the SELECT, the entity filter first, then each
    // condition joined by AND in input order, then the action after DO; the placeholder stays
    // unbound.
    assertEquals(ac.getTriggerExpression(),
        "IF (SELECT cpu_percent, cpu_percent WHERE hostId=$HOSTID AND max(cpu_percent) > 80 AND " +
            "last(cpu_percent) > 50) DO health:concerning");
    assertEquals(3000, ac.getValidityWindowInMs());
  }

  /**
   * Controller whose query service is one Mockito mock, returned by the overridden factory method
   * so every query made during a preview reaches the stubs set here.
   */
  private static class TriggerControllerWithBehavior extends TriggersController {

    private final TimeSeriesQueryService tsqueryService = mock(TimeSeriesQueryService.class);

    public TriggerControllerWithBehavior(TimeSeriesQueryResponse response) throws IOException {
      setQueryTimeSeriesResponse(response);
    }

    /**
     * Stubs queryTimeSeries for any arguments; calling it again replaces the earlier stub, which
     * lets one controller be reused for a not-met and then a met response.
     */
    public void setQueryTimeSeriesResponse(TimeSeriesQueryResponse response) throws IOException {
      doReturn(response)
          .when(tsqueryService)
          .queryTimeSeries(
              anyString(), anyLong(), anyLong(),
              anyBoolean(), anyBoolean(), anyString(), anyBoolean());
    }

    /**
     * A null exception leaves the current stub untouched; otherwise every matching query throws,
     * which simulates the query service rejecting a tsquery.
     */
    public void setTimeSeriesQueryResponseException(TimeSeriesQueryResponseException ex)
        throws IOException {
      if (null != ex) {
        doThrow(ex)
            .when(tsqueryService)
            .queryTimeSeries(
                anyString(), anyLong(), anyLong(),
                anyBoolean(), anyBoolean(), anyString(), anyBoolean());
      }
    }

    @Override
    protected TimeSeriesQueryService newTimeSeriesQueryService() {
      return tsqueryService;
    }
  }

  @Test
  public void testPreviewTrigger() throws IOException, RecognitionException {
    // The hostname foo is used for both $HOSTNAME and $HOSTID, matching the host created in setup.
    Map<String, String> context = buildContextForHost("foo");
    AlarmConfig ac = buildAlarmConfigForHost("preview-test", "health:red");

    // NOT_MET yields a response with no streams per condition, so the alarm is not triggered.
    TriggerControllerWithBehavior testTc = getTriggersControllerWithBehavior(ac, context,
        AlarmConditionEvaluator.ConditionResult.NOT_MET);

    TriggersController.PreviewInfo preview =
        testTc.previewTriggerImpl(ac, valueAsString(context),
            startTime.getMillis(), endTime.getMillis());

    // A successful preview has no error, reports the health test as an alarm under the config's
    // name, and returns a bound config with every "$" placeholder substituted.
    assertNull(preview.getError());
    assertNotNull(preview.getHealthTest());
    assertTrue(preview.getHealthTest().isAlarm());
    assertEquals("preview-test", preview.getHealthTest().getAlarmName());

    assertNotNull(preview.getBoundAlarmConfig());
    assertFalse(preview.getBoundAlarmConfig().getTriggerExpression().contains("$"));
    // GREEN despite the health:red action, because the mocked response leaves the condition unmet.
    assertEquals(Summary.GREEN.value, preview.getAlarmEvaluationResult().getSummary().intValue());
    // The returned context must hold one key per placeholder of the host scope, checked against
    // the unbound host template.
    verifyContext(UNBOUND_DUMMY_HOST_CONTEXT, preview.getContext());

    tc.currentUserManager = currentUserMgr;
  }

  @Test
  public void testCreateAlarmVerification() throws IOException {
    Map<String, String> context = buildContextForHost("foo");
    // The expression lacks SELECT, so host, role and service creation must each reject it with the
    // invalid-expression message before anything is stored.
    JsonResponse<Map<String, String>> response =
        tc.createHostAlarm(session, 1L, "test-alarm",
            "IF (m1 where last(m1) > 1) DO health:red", 10,
          1000, true, false, true, true,
            valueAsString(context), null, null);
    assertEquals(I18n.t("error.triggers.invalid_trigger_expression"), response.getMessage());

    response =
        tc.createRoleAlarm(session, 1L, "test-alarm",
            "IF (m1 where last(m1) > 1) DO health:red", 10,
            AlarmConfig.DEFAULT_VALIDITY_WINDOW, true, false, true, true,
            valueAsString(context), null, null);
    assertEquals(I18n.t("error.triggers.invalid_trigger_expression"), response.getMessage());

    response =
        tc.createServiceAlarm(session, 1L, "test-alarm",
            "IF (m1 where last(m1) > 1) DO health:red", 10,
            AlarmConfig.DEFAULT_VALIDITY_WINDOW, true, false, true,
            valueAsString(context), null, null);
    assertEquals(I18n.t("error.triggers.invalid_trigger_expression"), response.getMessage());
  }

  @Test
  public void testPreviewTriggerErrors() throws IOException {
    Map<String, String> context = buildContextForHost("foo");

    // Test with malformed tsquery in alarm condition
    String alarmConfigJson = buildBadTsqueryTriggerExpression();
    TriggersController.PreviewInfo preview =
        tc.previewTriggerImpl(valueFromString(AlarmConfig.class, alarmConfigJson),
          valueAsString(context), startTime.getMillis(), endTime.getMillis());
    assertNotNull(preview.getError());
    assertEquals(I18n.t("error.triggers.invalid_trigger_expression"), preview.getError().getMessage());
    assertNull(preview.getAlarmEvaluationResult());

    // Test with tsquery error in alarm condition
    alarmConfigJson = buildBadTsqueryNoScalarFuncTriggerExpression();
    // Built with a null response; the stub that throws is added right after, so no query returns
    // that null.
    TriggerControllerWithBehavior tcTest = new TriggerControllerWithBehavior(null);
    tcTest.currentUserManager = currentUserMgr;
    String errorString = "Invalid operator in 'fd_open > \"50\"', '>' not supported. 'select fd_open where fd_open > 50'";
    tcTest.setTimeSeriesQueryResponseException(new TimeSeriesQueryResponseException(errorString));
    preview = tcTest.previewTriggerImpl(valueFromString(AlarmConfig.class, alarmConfigJson),
            valueAsString(context), startTime.getMillis(), endTime.getMillis());
    assertNotNull(preview.getError());
    assertTrue(preview.getError().getMessage(), preview.getError().getMessage().contains(errorString));
    assertNull(preview.getAlarmEvaluationResult());

    // Uses the setup controller, whose query service is not the mock; the expected outcome is the
    // generic internal-error message with no evaluation result.
    AlarmConfig ac = buildAlarmConfigForHost("preview-test", "health:red");
    preview = tc.previewTriggerImpl(ac, valueAsString(context),
        startTime.getMillis(), endTime.getMillis());
    assertNotNull(preview.getError());
    assertEquals(I18n.t("error.triggers.internalErrorWhileQuerying"), preview.getError().getMessage());
    assertNull(preview.getAlarmEvaluationResult());

    // Test with unknown action
    String badAction = "health:rd";
    alarmConfigJson = buildAlarmConfigWithoutHealthAction(badAction);
    preview = tc.previewTriggerImpl(valueFromString(AlarmConfig.class, alarmConfigJson),
            valueAsString(context), startTime.getMillis(), endTime.getMillis());
    assertNotNull(preview.getError());
    assertTrue(preview.getError().getMessage().contains(badAction));
    assertNull(preview.getAlarmEvaluationResult());
  }

  /**
   * Builds AlarmConfig JSON with a valid tsquery and the given action; "enabled" is sent as the
   * string "true" and the threshold as 0.
   */
  private String buildAlarmConfigWithoutHealthAction(String badAction) {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"triggerExpression\": \"IF (SELECT m1 where last(m1) > 1) DO ");
    sb.append(badAction);
    sb.append("\"");
    sb.append(",\"triggerName\": \"foobar\"");
    sb.append(",\"streamThreshold\": ");
    sb.append(0);
    sb.append(",\"enabled\": \"true\"");
    sb.append("}");
    return sb.toString();
  }

  private String buildBadTsqueryNoScalarFuncTriggerExpression() {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"triggerExpression\": \"IF (SELECT m1 where m1 > 1) DO health:red");
    sb.append("\"");
    sb.append(",\"triggerName\": \"foobar\"");
    sb.append(",\"streamThreshold\": ");
    sb.append(0);
    sb.append(",\"enabled\": \"true\"");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Same JSON shape as above but the expression begins "IF (m1" without SELECT, which the parser
   * rejects.
   */
  private String buildBadTsqueryTriggerExpression() {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"triggerExpression\": \"IF (m1 where last(m1) > 1) DO health:red");
    sb.append("\"");
    sb.append(",\"triggerName\": \"foobar\"");
    sb.append(",\"streamThreshold\": ");
    sb.append(0);
    sb.append(",\"enabled\": \"true\"");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Compares sizes, then checks that each placeholder (a value of the template, such as "$HOSTID")
   * is a key of the actual map, so the actual context is keyed by placeholder, not attribute name.
   */
  private void verifyContext(Map<String, String> expected,
      Map<String, String> actual) {
    assertEquals(expected.size(), actual.size());
    for (String paramName : expected.values()) {
      assertTrue(actual.containsKey(paramName));
    }
  }

  @Test
  public void testHostPreviewTriggerHealthResult() throws RecognitionException, IOException {
    Map<String, String> context = buildContextForHost("foo");
    AlarmConfig ac = buildAlarmConfigForHost("preview-test", "health:red");
    testPreviewTriggerHealthResult(ac, context, Summary.RED);
  }

  @Test
  public void testRolePreviewTriggerHealthResult() throws RecognitionException, IOException {
    Map<String, String> context = buildContextForRole("nn1", "hdfs1", "foo");
    AlarmConfig ac = buildAlarmConfigForRole("preview-test", "health:yellow");
    testPreviewTriggerHealthResult(ac, context, Summary.YELLOW);
  }

  @Test
  public void testServicePreviewTriggerHealthResult() throws RecognitionException, IOException {
    // Test using regular hdfs service
    Map<String, String> context = buildContextForService("hdfs1");
    AlarmConfig ac = buildAlarmConfigForService("preview-test", "health:red");
    testPreviewTriggerHealthResult(ac, context, Summary.RED);
  }

  @Test
  public void testNameServicePreviewTriggerHealthResult() throws RecognitionException, IOException {
    // Test using nameservice
    Map<String, String> context = buildContextForService("hdfs1:nameservice1");
    AlarmConfig ac = buildAlarmConfigForService("preview-test", "health:red");
    testPreviewTriggerHealthResult(ac, context, Summary.RED);
  }

  @Test
  public void testServiceCreateTriggerFromPlot() throws RecognitionException, IOException {
    Map<String, String> context = buildContextForService("hdfs1");
    testCreateTriggerFromPlot(context);
  }

  @Test
  public void testNameServiceCreateTriggerFromPlot() throws RecognitionException, IOException {
    Map<String, String> context = buildContextForService("hdfs1:nameservice1");
    testCreateTriggerFromPlot(context);
  }

  @Test
  public void testServiceEditTrigger() throws RecognitionException, IOException {
    Map<String, String> context = buildContextForService("hdfs1");
    testEditTrigger(context);
  }

  @Test
  public void testNameServiceEditTrigger() throws RecognitionException, IOException {
    Map<String, String> context = buildContextForService("hdfs1:nameservice1");
    testEditTrigger(context);
  }

  /**
   * Passes if editing a service alarm with a plain or nameservice context completes without
   * throwing; the page result is not inspected.
   */
  private void testEditTrigger(Map<String, String> context)
      throws RecognitionException, IOException {
    AlarmConfig ac = buildAlarmConfigForService("preview-test", "health:red");
    tc.editServiceAlarmPage(session, valueAsString(ac), valueAsString(context));
  }

  /**
   * Passes if creating a trigger from a role-category plot under a service context completes
   * without throwing.
   */
  private void testCreateTriggerFromPlot(Map<String, String> context)
      throws RecognitionException, IOException {
    Plot plot = new Plot.Builder().setTsquery("SELECT fd_open WHERE category=ROLE and entityName=foobar").build();
    tc.createTriggerFromPlot(session, valueAsString(plot), valueAsString(context));
  }

  /**
   * Runs the same alarm twice on one controller: first with an unmet response, which must give
   * GREEN, then with a met response, which must give the summary matching the action, such as RED
   * for health:red.
   */
  private void testPreviewTriggerHealthResult(AlarmConfig ac,
      Map<String, String> context,
      Summary expectedResult)
      throws RecognitionException, IOException {


    TriggerControllerWithBehavior testTc =
        getTriggersControllerWithBehavior(ac, context,
            AlarmConditionEvaluator.ConditionResult.NOT_MET);

    testTc.initialize(emf, sdp, cp);

    AvroHealthReport health =
        testTc.getHealthReportForTriggerPreview(ac, valueAsString(context),
            Instant.now().minus(Duration.standardMinutes(5)).getMillis(),
            Instant.now().getMillis());
    assertEquals(Summary.GREEN.value, health.getSummary().intValue());
    // A single alarm produces exactly one health test result, and its summary must equal the
    // report's overall summary.
    assertEquals(1, health.getTestResults().size());
    AvroHealthTestResult result = Iterables.getOnlyElement(health.getTestResults());
    assertEquals(Summary.GREEN.value, result.getSummary().intValue());

    // Simulate met alarm conditions
    testTc.setQueryTimeSeriesResponse(
        buildMockResponseForAlarm(ac, context, AlarmConditionEvaluator.ConditionResult.MET));

    health =
        testTc.getHealthReportForTriggerPreview(ac, valueAsString(context),
            Instant.now().minus(Duration.standardMinutes(5)).getMillis(),
            Instant.now().getMillis());
    assertEquals(expectedResult.value, health.getSummary().intValue());
    assertEquals(1, health.getTestResults().size());
    result = Iterables.getOnlyElement(health.getTestResults());
    assertEquals(expectedResult.value, result.getSummary().intValue());

    testTc.destroy();
  }

  /**
   * Wires a behavior controller like the setup one, plus the view factory and user manager that
   * previews need, with the mocked response built from the bound expression.
   */
  private TriggerControllerWithBehavior getTriggersControllerWithBehavior(AlarmConfig ac,
      Map<String, String> context,
      AlarmConditionEvaluator.ConditionResult expected)
      throws IOException, RecognitionException {

    TimeSeriesQueryResponse response = buildMockResponseForAlarm(ac, context, expected);

    TriggerControllerWithBehavior testTc = new TriggerControllerWithBehavior(response);
    testTc.initialize(emf, sdp, cp);

    testTc.setViewFactory(viewFactory);
    testTc.currentUserManager = currentUserMgr;
    return testTc;
  }

  /**
   * With the service template the tsquery reads "SELECT m1 WHERE category=SERVICE" followed by one
   * " OR <attribute> = <placeholder>" clause per entry, two in all here.
   */
  private AlarmConfig buildAlarmConfigForService(String name, String actions) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT m1 WHERE category=SERVICE ");
    for (Map.Entry<String, String> param : UNBOUND_DUMMY_SERVICE_CONTEXT.entrySet()) {
      sb.append(" OR ").append(param.getKey()).append(" = ").append(param.getValue());
    }
    return buildAlarmConfigFromExpression(name, sb.toString(), actions);
  }

  /**
   * Keys are placeholders, not attribute names; the cluster id "1" is fixed.
   */
  private Map<String, String> buildContextForService(String serviceName) {
    return ImmutableMap.of("$SERVICENAME", serviceName, "$CLUSTERID", "1");
  }

  private AlarmConfig buildAlarmConfigForRole(String name, String actions) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT m1 WHERE category=ROLE ");
    for (Map.Entry<String, String> param : UNBOUND_DUMMY_ROLE_CONTEXT.entrySet()) {
      sb.append(" OR ").append(param.getKey()).append(" = ").append(param.getValue());
    }
    return buildAlarmConfigFromExpression(name, sb.toString(), actions);
  }

  /**
   * Role context is the host context plus role and service placeholders, five entries for five
   * template attributes.
   */
  private Map<String, String> buildContextForRole(String roleName, String serviceName, String hostname) {
    return ImmutableMap.<String, String>builder()
      .putAll(buildContextForHost(hostname))
      .put("$ROLENAME", roleName)
      .put("$SERVICENAME", serviceName)
      .build();
  }

  /**
   * Builds a response shaped like the real service's: one single-query response per tsquery
   * condition of the bound alarm, each with empty errors and warnings and the RAW rollup.
   */
  private TimeSeriesQueryResponse buildMockResponseForAlarm(AlarmConfig ac, Map<String, String> context,
      AlarmConditionEvaluator.ConditionResult expected) throws RecognitionException {
    TimeSeriesQueryResponse result = new TimeSeriesQueryResponse();
    result.setErrors(ImmutableList.of());
    result.setWarnings(ImmutableList.of());

    ViewBinder binder = new ViewBinder();
    // The expression is bound with the context first, so the tsqueries used here match the bound
    // ones the controller will issue.
    AlarmDescriptor alarmDescriptor = new AlarmDescriptor(
        binder.bind(ac.getTriggerExpression(), context),
        ac.getTriggerName(),
        ac.getStreamThreshold(),
        ac.getValidityWindowInMs());

    Set<String> tsqueries = alarmDescriptor.getAlarm().getTsqueryAlarmConditions();
    // All condition tsqueries joined by ";" form the overall tsquery, as in a multi-query
    // response.
    result.setTsquery(Joiner.on(";").join(tsqueries));
    result.setResponses(Lists.<TimeSeriesSingleQueryResponse>newArrayListWithCapacity(tsqueries.size()));

    for (String tsquery : tsqueries) {
      TimeSeriesSingleQueryResponse responseForCondition = new TimeSeriesSingleQueryResponse();
      responseForCondition.setErrors(ImmutableList.of());
      responseForCondition.setRollupUsed(LDBTimeSeriesRollup.RAW.name());
      responseForCondition.setTimeSeries(Lists.<TimeSeriesStream>newArrayList());
      responseForCondition.setTsquery(tsquery);
      responseForCondition.setWarnings(ImmutableList.of());

      // Only MET adds streams; any other result leaves the stream list empty, so the condition
      // cannot be met.
      switch (expected) {
        case MET:
          // Adds threshold plus one mock streams, counting 0 through the threshold inclusive: a
          // threshold of 0 gives one stream, which is more than the threshold.
          for (int count = 0; count <= ac.getStreamThreshold(); ++count) {
            responseForCondition.getTimeSeries().add(Mockito.mock(TimeSeriesStream.class));
          }
          break;
        default:
      }
      result.getResponses().add(responseForCondition);
    }
    return result;
  }

  /**
   * Host variant of the builder: three OR clauses for cluster id, host id and hostname
   * placeholders.
   */
  private AlarmConfig buildAlarmConfigForHost(String name, String actions) {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT m1 WHERE category=HOST ");
    for (Map.Entry<String, String> param : UNBOUND_DUMMY_HOST_CONTEXT.entrySet()) {
      sb.append(" OR ").append(param.getKey()).append(" = ").append(param.getValue());
    }
    return buildAlarmConfigFromExpression(name, sb.toString(), actions);
  }

  /**
   * Wraps the tsquery and action as "IF (<tsquery>) DO <action>", e.g. "IF (SELECT m1 ...) DO
   * health:red", with the other AlarmConfig fields left to its two-argument constructor.
   */
  private AlarmConfig buildAlarmConfigFromExpression(String name, String tsquery, String actions) {
    String alarmExpression = String.format("IF (%s) DO %s", tsquery, actions);
    return new AlarmConfig(name, alarmExpression);
  }

  private Map<String, String> buildContextForHost(String hostname) {
    return ImmutableMap.of("$HOSTNAME", hostname, "$HOSTID", hostname, "$CLUSTERID", "1");
  }

  /**
   * The same two-condition editor config as the inline literal in
   * testGetAlarmConfigFromParameters, kept as a public constant.
   */
  public static final String expressionEditorConfigJson = "{\"action\":\"health:concerning\"," +
      "\"conditions\":[{\"func\":\"max\",\"metricExpression\":\"cpu_percent\"," +
      "\"operator\":\">\",\"value\":\"80\"}," +
      "{\"func\":\"last\",\"metricExpression\":\"cpu_percent\"," +
      "\"operator\":\">\",\"value\":\"50\"}]}";
}
