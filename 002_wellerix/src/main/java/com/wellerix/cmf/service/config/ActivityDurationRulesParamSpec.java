/*
 * Checks that a paragraph-valued parameter parses as activity duration rules, and is built through
 * a self-typed builder. A parse failure becomes a single error validation carrying the line and
 * column that the rule engine reports, and success becomes a single check.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.snitch.ActivityDurationRuleEngine;
import com.wellerix.cmon.snitch.ActivityDurationSyntaxException;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * Validates an activity duration expression that tells the duration of an activity.
 */
public class ActivityDurationRulesParamSpec extends ParagraphParamSpec {
  public ActivityDurationRulesParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static ActivityDurationRulesParamSpec.Builder<?> builder() {
    return new ActivityDurationRulesParamSpec.Builder<>();
  }

  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<S> {
    private Builder() {
    }

    @Override
    public ActivityDurationRulesParamSpec build()
    {
      return new ActivityDurationRulesParamSpec(this);
    }
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
                                            ValidationContext context, Object value) {
    Validation v;
    try {
      // Only whether parsing succeeds matters: the parsed rules are discarded, and the parent's
      // generic paragraph checks are not run here.
      ActivityDurationRuleEngine.parseRules((String) value);
      v = Validation.check(context);
    } catch (ActivityDurationSyntaxException e) {
      StringBuilder errorMsg = new StringBuilder()
          .append("Syntax error at line ")
          .append(e.getLineNum())
          .append(" column ")
          .append(e.getColNum()).append(" : ").append(e.getFullString());
      v = Validation.error(context, MessageWithArgs.of(errorMsg.toString()));
    }
    return Collections.singleton(v);
  }
}
