/*
 * Param spec whose value is a list of fair scheduler schedule rules stored as JSON. parse and
 * toConfigFileString convert through JsonUtil2, and validate runs each rule through a shared
 * validator. Validation flattens all messages into error results, adds one check result when there
 * are none, and reports one error if validation throws.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.yarn.FSConfigRule;
import com.wellerix.cmf.service.yarn.FSConfigRuleValidator;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class FSRulesParamSpec extends ParamSpecImpl<List<FSConfigRule>> {

  /**
   * One stateless-use validator shared across instances and exposed through getValidator.
   */
  private static final FSConfigRuleValidator VALIDATOR = new FSConfigRuleValidator();

  public FSRulesParamSpec(FSRulesParamSpec.Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, List<FSConfigRule>> {

    public FSRulesParamSpec build() {
      // The value format is forced to JSON whenever a spec is built.
      valueFormat(ParamSpec.ValueFormat.JSON);
      return new FSRulesParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public List<FSConfigRule> parse(String value) throws ParamParseException {
    try {
      // The anonymous TypeReference keeps the List element type at runtime so Jackson builds
      // FSConfigRule objects.
      return JsonUtil2.valueFromString(
          new TypeReference<List<FSConfigRule>>(){}, value);
    } catch (JsonUtil2.JsonRuntimeException ex) {
      throw new ParamParseException(this, value, I18n.t("message.validJson"), ex);
    }
  }

  @Override
  public String toConfigFileString(List<FSConfigRule> value) {
    return JsonUtil2.valueAsString(value);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {

    if (value == null) {
      // A null value gets only the superclass validation.
      return super.validate(shr, context, value);
    }
    final List<FSConfigRule> rules = (List<FSConfigRule>)value;

    final List<Validation> result = Lists.newArrayList();
    try {
      // Rules are checked in list order, so errors appear grouped by rule in that order.
      for (FSConfigRule rule : rules) {
        final List<String> validationErrors = getValidator().getValidationErrors(rule);
        for (String error : validationErrors) {
          result.add(Validation.error(context,
              MessageWithArgs.of(error)));
        }
      }

      if (result.isEmpty()) {
        // A single check result marks the rule list as valid.
        result.add(Validation.check(context));
      }
    } catch (Exception e) {
      // An exception stops further rule checks; errors already gathered are kept alongside this
      // one.
      result.add(Validation.error(context,
          MessageWithArgs.of(I18n.t("error.rules.exception"), e.getMessage())));
    }
    return result;
  }

  @VisibleForTesting
  FSConfigRuleValidator getValidator() {
    return VALIDATOR;
  }

  @Override
  public boolean isSuppressible() {
    // Validation of this param cannot be suppressed.
    return false;
  }

}
