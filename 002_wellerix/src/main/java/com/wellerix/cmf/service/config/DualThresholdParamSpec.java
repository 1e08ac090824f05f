/*
 * Defines a parameter spec whose values are DualThreshold objects, each holding a warning and a
 * critical level under one relation fixed for the spec. The nested Builder must receive a
 * relation, either through relation(...) or through defaultValue(...), before build(), because the
 * constructor rejects a missing one. parse reads a serialized string into a threshold using that
 * relation. validate checks each level and the ordering the relation demands, reporting one error
 * per broken rule or else a single passing check.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class DualThresholdParamSpec extends ParamSpecImpl<DualThreshold> {

  /**
   * Set once at construction. parse uses it to read the serialized string, and validate uses it to
   * pick which ordering message to report.
   */
  private final DualThreshold.Relation relation;

  public DualThresholdParamSpec(Builder<?> builder) {
    super(builder);
    // Throws IllegalArgumentException when neither relation(...) nor defaultValue(warning,
    // critical, relation) was called on the builder.
    Preconditions.checkArgument(builder.relation != null);
    this.relation = builder.relation;
  }

  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, DualThreshold> {
    private DualThreshold.Relation relation;

    /**
     * Private, so builders come only from the static builder() method.
     */
    private Builder() {
    }

    @Override
    public DualThresholdParamSpec build() {
      return new DualThresholdParamSpec(this);
    }

    /**
     * Set the relation between the critical and warning thresholds. A relation must be
     * supplied when constructing a DualThresholdParamSpec with the builder.
     */
    public S relation(DualThreshold.Relation relation) {
      this.relation = relation;
      // This unchecked cast holds as long as each subclass binds S to its own type, which keeps
      // chained calls typed to the subclass.
      return (S) this;
    }

    public S defaultValue(double warning, double critical, DualThreshold.Relation relation) {
      // Also storing the relation keeps the default value and the spec's relation in step, unless
      // relation(...) is called again after this.
      this.relation = relation;
      return super.defaultValue(new DualThreshold(warning, critical, relation));
    }

  }

  public static Builder<?> builder() {
    return new Builder();
  }

  @Override
  public DualThreshold parse(String value) throws ParamParseException {
    // A null result means the string could not be read as a threshold, and it becomes a
    // ParamParseException that names the expected form.
    DualThreshold parsed = DualThreshold.safeFromJsonString(value, relation);
    if (parsed == null) {
      throw new ParamParseException(this, value, "A valid serialized threshold");
    }
    return parsed;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, value);
    }
    List<Validation> validations = Lists.newArrayList();
    // A non-null value of any other type throws ClassCastException here.
    DualThreshold d = (DualThreshold) value;

    // A disabled threshold skips every check and falls through to the passing check at the end.
    if (!d.disabled()) {
      // Check validity of individual thresholds
      if (!d.validValue(d.getCritical())) {
        validations.add(Validation.error(context,
            MessageWithArgs.of("The critical threshold does not have a valid value.")));
      }
      if (!d.validValue(d.getWarning())) {
        validations.add(Validation.error(context,
            MessageWithArgs.of("The warning threshold does not have a valid value.")));
      }

      // Apply relation
      if (!d.valid()) {
        // The message comes from the spec's relation. With CRITICAL_MORE the warning must not
        // exceed the critical level, and with any other relation the reverse applies.
        if (relation == DualThreshold.Relation.CRITICAL_MORE) {
          validations.add(Validation.error(context,
              MessageWithArgs.of(
                  "The warning threshold must be less than or equal to the "
                  + "critical threshold.")));
        } else {
          validations.add(Validation.error(context,
              MessageWithArgs.of(
                  "The warning threshold must be greater than or equal to the "
                  + "critical threshold.")));
        }

      }

    }
    // This should be an 'else' of the 'if' check above, but the first if-statement
    // might have added validation error messages, so to be safe it is simpler to check
    // directly on the validations list.
    if (validations.size() == 0) {
      // A passing check is added only when no error was collected, so the returned list is never
      // empty.
      validations.add(Validation.check(context));
    }
    return validations;
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }

}
