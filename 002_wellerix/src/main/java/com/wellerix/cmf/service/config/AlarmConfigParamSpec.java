/*
 * Validates a JSON list of alarm trigger configurations. The generic paragraph validation runs
 * first; then each trigger is checked for a name, an expression, valid threshold and window
 * values, a unique name, agreement with any expression-editor form, and parsable tsquery syntax.
 * Problems found by these trigger checks are reported as one warning, never as an error. The
 * attribute name of the config being validated picks the entity placeholder used to render editor
 * expressions.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.tsquery.InvalidTsqueryFunction;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmConfigException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;
import org.drools.core.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmConfigParamSpec extends ParagraphParamSpec {
  private static Logger LOG = LoggerFactory.getLogger(AlarmConfigParamSpec.class);

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public static class Builder<S extends AlarmConfigParamSpec.Builder<S>>
      extends ParagraphParamSpec.Builder<AlarmConfigParamSpec.Builder<S>> {
    @Override
    public AlarmConfigParamSpec build() {
      return new AlarmConfigParamSpec(this);
    }
  }

  protected AlarmConfigParamSpec(AlarmConfigParamSpec.Builder<?> builder) {
    super(builder);
  }

  /**
   * Any parent result set containing an error is returned unchanged; otherwise the parent's
   * results are replaced by the single outcome of the trigger checks.
   */
  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    Preconditions.checkNotNull(shr);
    String stringVal = (String) value;
    Collection<Validation> validations = super.validate(shr, context, value);
    // If there's an error during general validation return that.
    for (Validation validation : validations) {
      if (validation.getState() == Validation.ValidationState.ERROR) {
        return validations;
      }
    }
    // Each failure type maps to one warning: the exception message for config and tsquery-function
    // errors, a fixed message key for unreadable JSON, and the repeated name for duplicate
    // triggers.
    Validation v;
    try {
      validateAlarams(context, stringVal);
      v = Validation.check(context);
    } catch (AlarmConfigException ex) {
      v = Validation.warning(context, MessageWithArgs.of(ex.getMessage()));
    } catch (JsonUtil.JsonRuntimeException ex) {
      LOG.warn("Failed to parse JSON for triggers configuration", ex);
      v = Validation.warning(context, MessageWithArgs.of(
          "message.bad_alarms_json"));
    } catch (DuplicateAlarmNameException ex) {
      LOG.warn("Duplicate trigger name encountered", ex);
      v = Validation.warning(context, MessageWithArgs.of(
          "message.duplicate_alarm_name", ex.getAlarmName()));
    } catch (InvalidTsqueryFunction ex) {
      v = Validation.warning(context, MessageWithArgs.of(ex.getMessage()));
    }
    return Collections.singleton(v);
  }

  /**
   * Maps host_triggers, role_triggers and service_triggers to $HOSTID, $ROLENAME and $SERVICENAME.
   * Any other attribute fails the argument check with an IllegalArgumentException, which validate
   * does not catch.
   */
  private String getEntityParamName(ValidationContext context) {
    Preconditions.checkNotNull(context);
    String attr = context.getConfig().getAttr();
    if (attr.equals("host_triggers")) {
      return "$HOSTID";
    } else if (attr.equals("role_triggers")) {
      return "$ROLENAME";
    } else {
      Preconditions.checkArgument(attr.equals("service_triggers"));
      return "$SERVICENAME";
    }
  }

  /**
   * Throws on the first bad trigger, so at most one problem is reported per validation. A failed
   * JSON read surfaces as JsonUtil's runtime exception, and an empty list passes.
   */
  private void validateAlarams(ValidationContext context, String value)
      throws AlarmConfigException,
             DuplicateAlarmNameException {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(value);
    String entityParaName = getEntityParamName(context);
    // Holds the names seen so far; a name is recorded only after its earlier checks pass, so the
    // second trigger with a given name is the one reported.
    Set<String> namesEncountered = Sets.newHashSet();
    List<AlarmConfig> alarmConfigs = JsonUtil.valueFromString(
        new TypeReference<List<AlarmConfig>>() {}, value);
    for (AlarmConfig config : alarmConfigs) {
      if (StringUtils.isEmpty(config.getTriggerName())) {
        throw AlarmConfigException.newMissingAlarmName();
      }
      if (StringUtils.isEmpty(config.getTriggerExpression())) {
        throw AlarmConfigException.newMissingTriggerExpression(config.getTriggerName());
      }
      // A stream threshold of zero is accepted, while the validity window must be strictly
      // positive.
      if (config.getStreamThreshold() < 0) {
        throw AlarmConfigException.newBadAlarmConfigThreshold(config.getTriggerName());
      }
      if (namesEncountered.contains(config.getTriggerName())) {
        throw new DuplicateAlarmNameException(config.getTriggerName());
      }
      if (config.getValidityWindowInMs() <= 0) {
        throw AlarmConfigException.newInvalidValidityWindow(config.getTriggerName());
      }
      namesEncountered.add(config.getTriggerName());
      // The trigger expression must equal one of the two editor renderings for the entity
      // placeholder; matching either one is enough.
      if (config.getExpressionEditorConfig() != null) {
        // Verify that both the trigger expression and tsquery expression present in the
        // config are in sync.
        String editorTriggerExpression =
            config.getExpressionEditorConfig().getExpression(entityParaName);
        String editorTriggerExpressionV1 =
            config.getExpressionEditorConfig().getExpressionV1(entityParaName);
        if (!config.getTriggerExpression().equals(editorTriggerExpression)
            && !config.getTriggerExpression().equals(editorTriggerExpressionV1)) {
          throw AlarmConfigException.newConflictingAlarmExpression(config.getTriggerName());
        }
      }
      // Verify that the tsquery part of the trigger expression is valid.
      try {
        // The expression is bound with dummy values before parsing. A parse failure is logged and
        // turned into a bad-syntax config exception, while an invalid function is logged and
        // rethrown so that validate can report it as its own warning.
        TsqueryUtils.getParsedAlarm(ViewBinder.dummyBind(config.getTriggerExpression()));
      } catch (QueryException ex) {
        LOG.info("Bad syntax for trigger " + config.getTriggerName() +
            ". Expression " + config.getTriggerExpression() +
            " could not be parsed: " + ex.getMessage());
        throw AlarmConfigException.newBadAlarmSyntax(config.getTriggerName());
      } catch (InvalidTsqueryFunction ex) {
        LOG.info("Invalid tsquery function used for trigger: " +
            config.getTriggerName() +
            ". Error:" + ex.getMessage());
        throw ex;
      }
    }
  }
}
