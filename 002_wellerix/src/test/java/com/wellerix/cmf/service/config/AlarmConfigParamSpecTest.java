/*
 * Tests that the alarm parameter spec for the activity monitor subject type accepts well-formed
 * alarm JSON and flags bad input either as invalid or with a warning. Each test builds a JSON
 * string, either by serializing AlarmConfig objects with JsonUtil or by hand with createAlarmJson.
 * It then passes the string, the shared registry and the spec to ParamSpecTestUtils, often with
 * the exact message it expects. A fresh spec is built before every test, while the registry is one
 * static instance. The helper methods are public static, so they can be called without an instance
 * of this class.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmConfigException;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AlarmConfigParamSpecTest {
  /**
   * Static, so every test method and every instance of this class uses this single registry.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();
  private AlarmConfigParamSpec spec;

  @Before
  public void before() {
    // Rebuilt before each test so that no state on the spec carries over from one test to the
    // next.
    spec = MonitoringParams
              .createAlarmsParamSpec(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE);
  }

  @Test
  public void testGoodTrivialConfig() {
    // An empty JSON array means zero alarms, which is accepted as valid.
    ParamSpecTestUtils.assertValid(
        SHR,
        spec,
        "[]");
  }

  @Test
  public void testGoodConfig() throws AlarmConfigException {
    ParamSpecTestUtils.assertValid(
        SHR,
        spec,
        generateGoodAlarmConfigJson(1));
    ParamSpecTestUtils.assertValid(
        SHR,
        spec,
        generateGoodAlarmConfigJson(5));
  }

  @Test
  public void testInvalidStrings() {
    // Null and the empty string count as hard errors, but strings holding only whitespace, checked
    // below, produce only a warning.
    ParamSpecTestUtils.assertInvalid(
        SHR,
        spec,
        null);
    ParamSpecTestUtils.assertInvalid(
        SHR,
        spec, "");
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        "   ");
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        "   \n\t\n");
  }

  @Test
  public void testDuplicatedAlarmName() throws AlarmConfigException {
    String alarmName = "test_alarm";
    // The helper adds five configs that all carry this name, and the expected warning takes the
    // repeated name as its argument.
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        generateDuplicateNameAlarmConfigJson(alarmName),
        MessageWithArgs.of("message.duplicate_alarm_name", alarmName));
  }

  @Test
  public void testInvalidJson() {
    // The JSON can't be parsed
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        "[",
        MessageWithArgs.of("message.bad_alarms_json"));

    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        "]",
        MessageWithArgs.of("message.bad_alarms_json"));

    // The name is not valid
    String noName = createAlarmJson("", "if min(select m1) > 0 do nothing");
    // createAlarmJson writes empty quotes for an empty name, so the JSON holds "triggerName": "".
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        noName,
        MessageWithArgs.of("message.bad_alarms_json"));
    // A null name makes createAlarmJson skip the append, so this JSON is the same as the one built
    // from "" just above.
    noName = createAlarmJson(null, "if min(select m1) > 0 do nothing");
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        noName,
        MessageWithArgs.of("message.bad_alarms_json"));

    // The expression is not valid
    String noExpression = createAlarmJson("alarm", "");
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        noExpression,
        MessageWithArgs.of("message.bad_alarms_json"));
    // As with the name, a null expression gives the same empty triggerExpression string as "".
    noExpression = createAlarmJson("alarm", null);
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        noExpression,
        MessageWithArgs.of("message.bad_alarms_json"));
  }

  @Test
  public void testInvalidAlarmExpression() {
    // Missing tsquery in trigger
    String badAlarmSyntax = createAlarmJson("my_alarm", "if min()");
    // min() has no tsquery inside it, so the trigger fails the syntax check; the message is
    // compared word for word.
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badAlarmSyntax,
        MessageWithArgs.of("Bad trigger syntax for 'my_alarm'. " +
          "Make sure that the trigger has a valid IF and DO parts and that all " +
          "tsqueries conditions are valid. See the Cloudera Manager Server log " +
          "for more information."));
  }

  @Test
  public void testInvalidThreshold() {
    // The third argument sets streamThreshold, which is written as an unquoted number, here -1.
    String badAlarmSyntax = createAlarmJson("my_alarm", "if select (m1) do nothing", -1);
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badAlarmSyntax,
        MessageWithArgs.of("Bad trigger stream threshold for 'my_alarm'. The " +
          "stream threshold must be a non-negative integer."));
  }

  @Test
  public void testMissingName() {
    // With no triggerName key at all, the expected message is a translated missing-name text,
    // while an empty name in the next test gets the generic bad-JSON message.
    String badAlarmSyntax = "[ { \"streamThreshold\": 0, \"enabled\": true } ]";
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badAlarmSyntax,
        MessageWithArgs.of(Translator.t("tsquery.alarms.config.error.missing_name")));
  }

  @Test
  public void testEmptyName() {
    String badAlarmSyntax = "[ { \"streamThreshold\": 0, \"enabled\": true, \"triggerName\": \"\" } ]";
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badAlarmSyntax,
        MessageWithArgs.of("message.bad_alarms_json"));
  }

  @Test
  public void testMissingExpression() {
    // The expected text comes from the exception's own factory method, so this test follows any
    // change to that wording.
    String badAlarmSyntax = "[ { \"streamThreshold\": 0, \"enabled\": true, \"triggerName\": \"blah\" } ]";
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badAlarmSyntax,
        MessageWithArgs.of(AlarmConfigException.newMissingTriggerExpression("blah").getMessage()));
  }

  @Test
  public void testEmptyExpression() {
    String badAlarmSyntax = "[ { \"streamThreshold\": 0, \"enabled\": true, \"triggerName\": \"blah\", \"triggerExpression\": \"\" } ]";
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badAlarmSyntax,
        MessageWithArgs.of("message.bad_alarms_json"));
  }

  @Test
  public void testBadTsquery() {
    // "m1 m1" puts two tokens side by side with no operator between them, which the parser
    // rejects.
    String badTsquerySyntax = createAlarmJson("my_alarm", "if (select m1 m1 > 40) do health:red");
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badTsquerySyntax,
        MessageWithArgs.of("Bad trigger syntax for 'my_alarm'. Make sure that " +
            "the trigger has a valid IF and DO parts and that all tsqueries " +
            "conditions are valid. See the Cloudera Manager Server log for more " +
            "information."));
  }

  @Test
  public void testBadTsquerySemantics() {
    // TSQuery is not validated at semantic level
    String badTsquerySyntax = createAlarmJson("my_alarm", "if (select m1 where m1 > 40) do health:red");
    // Only the syntax is checked, so this WHERE clause passes even though it tests m1 directly
    // instead of through a function.
    ParamSpecTestUtils.assertValid(
        SHR,
        spec,
        badTsquerySyntax);
  }

  @Test
  public void testBadTsqueryFunction() {
    String badTsquerySyntax = createAlarmJson("my_alarm",
        "if (select m1 where moving_avg(m1) > 40)) do health:red");
    // moving_avg returns a stream where a scalar is needed, and the message names the function in
    // upper case.
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        badTsquerySyntax,
        MessageWithArgs.of("Invalid tsquery function 'MOVING_AVG' used. This " +
            "function returns a 'stream'. Expecting a function returning a 'scalar'."));
  }

  @Test
  public void testInvalidValidityWindow() {
    List<AlarmConfig> configs = Lists.newArrayList();
    String name = "alarm1";
    String expr = "if (select m1) do nothing";
    // The fourth argument, 0L, sits where the valid test further down passes
    // AlarmConfig.DEFAULT_VALIDITY_WINDOW, and the message says this value must be positive.
    configs.add(new AlarmConfig(name, expr, 0, 0L, true, false, null));
    String jsonStr = JsonUtil.valueAsString(configs);
    ParamSpecTestUtils.assertWarning(
        SHR,
        spec,
        jsonStr,
        MessageWithArgs.of("Invalid validity window in milliseconds for 'alarm1'. "
            + "The validity window must be a positive integer."));

  }

  @Test
  public void testConflictingExpression() {
    // Creates a valid alarm config from the UI
    AlarmConfig.ExpressionEditorConfig config = new AlarmConfig.ExpressionEditorConfig();
    config.setAction("health:bad");

    AlarmConfig.ExpressionEditorCondition condition =
        new AlarmConfig.ExpressionEditorCondition();
    condition.setFunc("last");
    condition.setMetricExpression("cpu_percent");
    condition.setOperator(">");
    condition.setValue("50");
    config.setConditions(ImmutableList.of(condition));

    AlarmConfig.ExpressionEditorAttributeCondition attributeCondition =
        new AlarmConfig.ExpressionEditorAttributeCondition();
    attributeCondition.setName("rackId");
    attributeCondition.setOperator("=");
    attributeCondition.setValue("/default");
    config.setAttributeConditions(ImmutableList.of(attributeCondition));

    AlarmConfig alarm = new AlarmConfig("Test Alarm",
            "IF (SELECT cpu_percent WHERE entityName=$HOSTID AND last" +
                "(cpu_percent) > 50 AND rackId = \"/default\") DO health:bad",
        0,
        AlarmConfig.DEFAULT_VALIDITY_WINDOW,
        true,
        false,
        config);

    String alarmsJson = JsonUtil.valueAsString(ImmutableList.of(alarm));
    // An expression that matches its editor config is valid.
    ParamSpecTestUtils.assertValid(SHR, spec, alarmsJson);

    // This configuration is still valid.
    alarm.setTriggerExpression("IF (SELECT cpu_percent WHERE hostId=$HOSTID " +
        "AND last(cpu_percent) > 50 AND rackId = \"/default\") DO health:bad");
    // Replacing entityName with hostId still passes, so the check does not need the text to match
    // the editor config exactly.
    alarmsJson = JsonUtil.valueAsString(ImmutableList.of(alarm));
    ParamSpecTestUtils.assertValid(SHR, spec, alarmsJson);

    // Check for case where expression is completely different.
    alarm.setTriggerExpression("SELECT blah");
    alarmsJson = JsonUtil.valueAsString(ImmutableList.of(alarm));

    // An expression unrelated to the editor config raises a warning that the trigger must be
    // edited through the expression editor.
    ParamSpecTestUtils.assertWarning(
        SHR, spec, alarmsJson,
        MessageWithArgs.of("Invalid expression for 'Test Alarm'. The expression for " +
            "this trigger should not be updated here because it was created using " +
            "the trigger expression editor."));
  }

  // ***************** Helper functions ***********************

  public static String generateGoodAlarmConfigJson(int numOfAlarmConfigs)
    throws AlarmConfigException {
    // Serializes the list from generateGoodAlarmConfig, so the same count rule applies.
    return JsonUtil.valueAsString(generateGoodAlarmConfig(numOfAlarmConfigs), false);
  }

  public static List<AlarmConfig> generateGoodAlarmConfig(int numOfAlarmConfigs)
      throws AlarmConfigException {
    // A count of zero or below throws IllegalArgumentException, which is why the trivial case uses
    // the literal "[]".
    Preconditions.checkArgument(numOfAlarmConfigs > 0);
    List<AlarmConfig> configs = Lists.newArrayList();
    for (int ii = 0; ii < numOfAlarmConfigs; ii++) {
      // Names and metrics follow the loop index, so every entry is unique; for example, 2 gives
      // alarm0 with "if (select m0) do nothing" and alarm1 with "if (select m1) do nothing".
      String name = "alarm" + ii;
      String expr = "if (select m" + ii + ") do nothing";
      configs.add(new AlarmConfig(name, expr));
    }

    return configs;
  }

  public static String generateDuplicateNameAlarmConfigJson(String alarmName)
    throws AlarmConfigException {
    List<AlarmConfig> configs = Lists.newArrayList();
    // Only the name repeats; each of the five entries has its own expression, m0 through m4.
    for (int ii = 0; ii < 5; ii++) {
      String expr = "if (select m" + ii + ") do nothing";
      // Add duplicate alarm configs
      configs.add(new AlarmConfig(alarmName, expr));
    }

    return JsonUtil.valueAsString(configs, false);
  }

  public static String createAlarmJson(String name, String expression) {
    // Uses a stream threshold of 0.
    return createAlarmJson(name, expression, 0);
  }

  public static String createAlarmJson(String name, String expression,
                                       int streamThreshold) {
    // Values are spliced in without escaping, so they must not contain a quote or backslash; for
    // example, ("a", "x") gives [{"triggerExpression": "x","triggerName": "a","streamThreshold":
    // 0}].
    StringBuilder sb = new StringBuilder();
    sb.append("[{\"triggerExpression\": \"");
    if (null != expression) {
      sb.append(expression);
    }
    sb.append("\"");
    sb.append(",\"triggerName\": \"");
    if (null != name) {
      sb.append(name);
    }
    sb.append("\"");
    sb.append(",\"streamThreshold\": ");
    sb.append(streamThreshold);
    sb.append("}]");
    return sb.toString();
  }

  @Test
  public void testTsqueryWithUnboundParams() {
    // Unbound params named in Constants.ALL_TSQUERY_PARAM_NAMES are accepted
    StringBuilder sb = new StringBuilder();
    sb.append("if (select m1 where ");
    for (String param : Constants.ALL_TSQUERY_PARAM_NAMES) {
      // Each parameter adds a clause that ends in "and", and the final last(m1) > 40 closes the
      // chain; with parameters P and Q the text reads "if (select m1 where foo_property = P and
      // foo_property = Q and last(m1) > 40) do health:red".
      sb.append("foo_property = ").append(param).append(" and ");
    }
    sb.append("last(m1) > 40) do health:red");

    String unboundTsquerySyntax = createAlarmJson("my_alarm", sb.toString());
    ParamSpecTestUtils.assertValid(
        SHR,
        spec,
        unboundTsquerySyntax);
  }

}
