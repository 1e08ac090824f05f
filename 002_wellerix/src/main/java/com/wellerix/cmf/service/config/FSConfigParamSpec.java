/*
 * Param spec whose value is a SchedulableAllocations object stored as JSON. parse and
 * toConfigFileString convert through JsonUtil2, and validate asks a shared serializer for
 * allocation errors. Validation reports one error per problem, one check result when there are
 * none, or one error if checking throws.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Param spec holding schedulable Fair-Scheduler allocations as JSON, used by
 * {@see FSConfigEvaluator} to generate the fair scheduler XML.
 */
public class FSConfigParamSpec extends ParamSpecImpl<SchedulableAllocations> {

  /**
   * Shared by all instances and used only for validation, built in legacy-syntax mode.
   */
  private static final FSSerializer SERIALIZER = new FSSerializer(true);

  public FSConfigParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S,
      SchedulableAllocations> {
    @SuppressWarnings("unchecked")
    public FSConfigParamSpec build() {
      // The value format is forced to JSON at build time, whatever the builder was given earlier.
      valueFormat(ParamSpec.ValueFormat.JSON);
      return new FSConfigParamSpec(this);
    }
  }

  @Override
  public SchedulableAllocations parse(String value) throws ParamParseException {
    try {
      return JsonUtil2.valueFromString(
          SchedulableAllocations.class, value);
    } catch (JsonUtil2.JsonRuntimeException ex) {
      // Malformed JSON becomes a parse error with the localized "valid JSON" message, keeping the
      // original exception as cause.
      throw new ParamParseException(this, value, I18n.t("message.validJson"), ex);
    }
  }

  @Override
  public String toConfigFileString(SchedulableAllocations value) {
    return JsonUtil2.valueAsString(value);
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @VisibleForTesting
  FSSerializer getSerializer() {
    return SERIALIZER;
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {

    if (value == null) {
      // A null value skips allocation checks and gets only the superclass validation.
      return super.validate(shr, context, value);
    }
    final SchedulableAllocations allocs = (SchedulableAllocations) value;

    final List<Validation> result = Lists.newArrayList();

    try {
      for(FSSerializer.ValidationError error : getSerializer().getValidationErrors(allocs)){
        // Each serializer error becomes its own error result carrying the serializer's message and
        // arguments.
        result.add(Validation.error(context, error.messageWithArgs));
      }

      if (result.isEmpty()) {
      // A single check result marks the value as valid when no errors were found.
      result.add(Validation.check(context));
      }
    } catch (Exception e) {
      // An exception during checking is reported as one error with its message; errors collected
      // before it stay in the result.
      result.add(Validation.error(context,
          MessageWithArgs.of(I18n.t("error.rules.exception"), e.getMessage())));
    }
    return result;
  }

  @Override
  public boolean isSuppressible() {
    // Validation of this param cannot be suppressed.
    return false;
  }

}
