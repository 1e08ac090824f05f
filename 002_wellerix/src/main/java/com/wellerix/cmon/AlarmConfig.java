package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A trigger (alarm): a named tsquery expression of the form "IF (condition) DO action" that
 * makes a health test of the entities it is configured on. The health test fires when the
 * condition holds for more than the stream threshold of streams, and a result holds for the
 * validity window. Triggers are stored as a JSON list in the host, role and service trigger
 * parameters. A trigger made with the expression editor keeps the editor's configuration, and its
 * expression must stay the one that the editor makes.
 */
public class AlarmConfig {
  private static final Logger LOG = LoggerFactory.getLogger(AlarmConfig.class);

  public static final long DEFAULT_VALIDITY_WINDOW = Duration.standardMinutes(5).getMillis();

  private String triggerName;
  private String triggerExpression;
  private int streamThreshold;
  private long validityWindowInMs = DEFAULT_VALIDITY_WINDOW;
  private boolean enabled = true;
  private boolean suppressed;
  private ExpressionEditorConfig expressionEditorConfig;

  // For JSON.
  public AlarmConfig() {
  }

  public AlarmConfig(String triggerName, String triggerExpression) {
    this(triggerName, triggerExpression, 0, DEFAULT_VALIDITY_WINDOW, true, false, null);
  }

  public AlarmConfig(String triggerName, String triggerExpression, int streamThreshold,
      long validityWindowInMs, boolean enabled, boolean suppressed,
      ExpressionEditorConfig expressionEditorConfig) {
    setTriggerName(triggerName);
    setTriggerExpression(triggerExpression);
    this.streamThreshold = streamThreshold;
    this.validityWindowInMs = validityWindowInMs;
    this.enabled = enabled;
    this.suppressed = suppressed;
    this.expressionEditorConfig = expressionEditorConfig;
  }

  public String getTriggerName() {
    return triggerName;
  }

  /** The name may be missing but not empty. */
  public void setTriggerName(String triggerName) {
    Preconditions.checkArgument(triggerName == null || !triggerName.isEmpty(),
        "Empty trigger name");
    this.triggerName = triggerName;
  }

  public String getTriggerExpression() {
    return triggerExpression;
  }

  /** The expression may be missing but not empty. */
  public void setTriggerExpression(String triggerExpression) {
    Preconditions.checkArgument(triggerExpression == null || !triggerExpression.isEmpty(),
        "Empty trigger expression");
    this.triggerExpression = triggerExpression;
  }

  public int getStreamThreshold() {
    return streamThreshold;
  }

  public void setStreamThreshold(int streamThreshold) {
    this.streamThreshold = streamThreshold;
  }

  public long getValidityWindowInMs() {
    return validityWindowInMs;
  }

  public void setValidityWindowInMs(long validityWindowInMs) {
    this.validityWindowInMs = validityWindowInMs;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isSuppressed() {
    return suppressed;
  }

  public void setSuppressed(boolean suppressed) {
    this.suppressed = suppressed;
  }

  public ExpressionEditorConfig getExpressionEditorConfig() {
    return expressionEditorConfig;
  }

  public void setExpressionEditorConfig(ExpressionEditorConfig expressionEditorConfig) {
    this.expressionEditorConfig = expressionEditorConfig;
  }

  /** The JSON form of a list of triggers; null if it can't be made. */
  public static String safeToJson(List<AlarmConfig> configs, boolean pretty) {
    try {
      return JsonUtil.valueAsString(configs, pretty);
    } catch (RuntimeException e) {
      LOG.warn("Could not write triggers as JSON", e);
      return null;
    }
  }

  /** The triggers of a JSON list; an empty list for a missing or bad one. */
  public static List<AlarmConfig> safeFromAlarmsConfigJson(String json) {
    if (Strings.isNullOrEmpty(json) || json.trim().isEmpty()) {
      return Lists.newArrayList();
    }
    try {
      List<AlarmConfig> configs =
          JsonUtil.valueFromString(new TypeReference<List<AlarmConfig>>() {}, json);
      return configs == null ? Lists.<AlarmConfig>newArrayList() : configs;
    } catch (RuntimeException e) {
      LOG.warn("Could not read triggers from JSON", e);
      return Lists.newArrayList();
    }
  }

  /** The trigger of this name in the list, or null. */
  public static AlarmConfig getAlarmConfigNamed(List<AlarmConfig> configs, String name) {
    if (configs == null) {
      return null;
    }
    for (AlarmConfig c : configs) {
      if (c.getTriggerName() != null && c.getTriggerName().equals(name)) {
        return c;
      }
    }
    return null;
  }

  /**
   * What the expression editor made a trigger from: conditions on metrics, all of which must
   * hold, conditions on attributes of the entity, and the action.
   */
  public static class ExpressionEditorConfig {
    private String action;
    private List<ExpressionEditorCondition> conditions = ImmutableList.of();
    private List<ExpressionEditorAttributeCondition> attributeConditions = ImmutableList.of();

    public String getAction() {
      return action;
    }

    public void setAction(String action) {
      this.action = action;
    }

    public List<ExpressionEditorCondition> getConditions() {
      return conditions;
    }

    public void setConditions(List<ExpressionEditorCondition> conditions) {
      this.conditions = conditions == null ? ImmutableList.<ExpressionEditorCondition>of()
          : conditions;
    }

    public List<ExpressionEditorAttributeCondition> getAttributeConditions() {
      return attributeConditions;
    }

    public void setAttributeConditions(
        List<ExpressionEditorAttributeCondition> attributeConditions) {
      this.attributeConditions = attributeConditions == null
          ? ImmutableList.<ExpressionEditorAttributeCondition>of() : attributeConditions;
    }

    /** The editor configuration of a JSON object; null for a missing one. */
    public static ExpressionEditorConfig getExpressionEditorConfigFromJson(String json) {
      if (Strings.isNullOrEmpty(json)) {
        return null;
      }
      return JsonUtil.valueFromString(ExpressionEditorConfig.class, json);
    }

    /**
     * The expression for entities named by the parameter ($HOSTID, $ROLENAME or
     * $SERVICENAME): "IF (SELECT metrics WHERE entityName=$HOSTID AND conditions) DO action".
     */
    public String getExpression(String entityParamName) {
      return build("entityName=" + entityParamName);
    }

    /** Like {@link #getExpression(String)} but selecting by hostId, roleName or serviceName. */
    public String getExpressionV1(String entityParamName) {
      return build(entityAttribute(entityParamName) + "=" + entityParamName);
    }

    /**
     * The expression for the entity of a context (its parameters and their values): a role if
     * it has $ROLENAME, else a host if it has $HOSTID, else a service.
     */
    public String getExpression(Map<String, String> context) {
      String param;
      if (context.containsKey("$ROLENAME")) {
        param = "$ROLENAME";
      } else if (context.containsKey("$HOSTID")) {
        param = "$HOSTID";
      } else {
        param = "$SERVICENAME";
      }
      return getExpressionV1(param);
    }

    private static String entityAttribute(String entityParamName) {
      if ("$HOSTID".equals(entityParamName)) {
        return MonitoringTypes.HOST_ID_ATTRIBUTE.toString();
      } else if ("$ROLENAME".equals(entityParamName)) {
        return MonitoringTypes.ROLE_NAME_ATTRIBUTE.toString();
      }
      Preconditions.checkArgument("$SERVICENAME".equals(entityParamName),
          "Unknown entity parameter %s", entityParamName);
      return MonitoringTypes.SERVICE_NAME_ATTRIBUTE.toString();
    }

    private String build(String entityFilter) {
      List<String> metrics = Lists.newArrayList();
      List<String> filters = Lists.newArrayList(entityFilter);
      for (ExpressionEditorCondition c : conditions) {
        metrics.add(c.getMetricExpression());
        filters.add(String.format("%s(%s) %s %s", c.getFunc(), c.getMetricExpression(),
            c.getOperator(), c.getValue()));
      }
      for (ExpressionEditorAttributeCondition c : attributeConditions) {
        filters.add(String.format("%s %s \"%s\"", c.getName(), c.getOperator(), c.getValue()));
      }
      return String.format("IF (SELECT %s WHERE %s) DO %s", Joiner.on(", ").join(metrics),
          Joiner.on(" AND ").join(filters), action);
    }
  }

  /** A condition on a function of a metric, e.g. "last(cpu_percent) > 50". */
  public static class ExpressionEditorCondition {
    private String func;
    private String metricExpression;
    private String operator;
    private String value;

    public String getFunc() {
      return func;
    }

    public void setFunc(String func) {
      this.func = func;
    }

    public String getMetricExpression() {
      return metricExpression;
    }

    public void setMetricExpression(String metricExpression) {
      this.metricExpression = metricExpression;
    }

    public String getOperator() {
      return operator;
    }

    public void setOperator(String operator) {
      this.operator = operator;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  /** A condition on an attribute of the entity, e.g. rackId = "/default". */
  public static class ExpressionEditorAttributeCondition {
    private String name;
    private String operator;
    private String value;

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getOperator() {
      return operator;
    }

    public void setOperator(String operator) {
      this.operator = operator;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }
}
