/*
 * Paragraph param spec whose validation first checks that the value parses as cross-entity
 * aggregate metric filter JSON, then applies the parent's checks. Any exception on that path,
 * whether from the cast, the parse or the parent validation, becomes one error Validation carrying
 * the exception message under "error.rules.exception".
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.JsonCrossEntityAggregateMetricFilters;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * A paragraph param spec that verifies that the JSON string 
 * is parsed into an instance of JsonCrossEntityAggregateMetricFilters.
 *
 */
public class CrossEntityAggregatesFiltersParamSpec extends ParagraphParamSpec {
  public static CrossEntityAggregatesFiltersParamSpec.Builder<?> builder() {
    // Returns a raw Builder typed through the wildcard, so callers can chain inherited setters
    // before build.
    return new CrossEntityAggregatesFiltersParamSpec.Builder();
  }

  public static class Builder<S extends CrossEntityAggregatesFiltersParamSpec.Builder<S>>
  extends ParagraphParamSpec.Builder<S> {
    @Override
    public CrossEntityAggregatesFiltersParamSpec build() {
      return new CrossEntityAggregatesFiltersParamSpec(this);
    }
  }

  public CrossEntityAggregatesFiltersParamSpec(CrossEntityAggregatesFiltersParamSpec.Builder<?> builder) {
    super(builder);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
      // The value is cast to String, so a non-String value also ends in the catch branch.
      try {
        // this validates the JSON string
        JsonCrossEntityAggregateMetricFilters.fromJson((String) value);
        return super.validate(shr, context, value);
      // Catch and return invalid
      } catch (Exception e) {
      return Collections.singleton(
        Validation.error(context,
                         MessageWithArgs.of("error.rules.exception", e.getMessage())));
    }
  }
}
