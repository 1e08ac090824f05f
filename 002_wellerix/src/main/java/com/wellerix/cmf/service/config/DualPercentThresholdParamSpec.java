package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Dual threshold param spec, where both threshold values are percentages.
 */
public class DualPercentThresholdParamSpec extends
  ParamSpecImpl<DualPercentThreshold> {
  private final DualThreshold.Relation relation;
  private final boolean hasUpperBound;

  public DualPercentThresholdParamSpec(Builder<?> builder) {
    super(builder);
    // The relation must have been set through a defaultValue call before building, otherwise
    // construction fails.
    Preconditions.checkArgument(builder.relation != null);
    this.relation = builder.relation;
    this.hasUpperBound = builder.hasUpperBound;
  }

  public static class Builder<S extends Builder<S>> extends
    ParamSpecImpl.Builder<S, DualPercentThreshold> {
    private DualThreshold.Relation relation;
    private boolean hasUpperBound;

    private Builder() {
      // Percent is the only allowed unit and is set up front so the builder always starts valid.
      units(ParamUnits.PERCENT);
      hasUpperBound = true;
    }

    public DualPercentThresholdParamSpec build() {
      return new DualPercentThresholdParamSpec(this);
    }

    @Override
    public S units(ParamUnits units) {
      // Any other unit is a programming error and fails immediately.
      Preconditions.checkState(units == ParamUnits.PERCENT);
      return super.units(units);
    }

    /**
     * Sets default threshold value for the given parameter.
     *
     * @param warning The warning threshold
     * @param critical The critical threshold
     * @param relation The relation between the two thresholds
     * @param hasUpperBound Whether each threshold is the upper bound of a
     *   variable.
     */
    public S defaultValue(double warning, double critical,
      DualThreshold.Relation relation, boolean hasUpperBound) {
      this.relation = relation;
      // This overload is the only way to set hasUpperBound; otherwise it stays true.
      this.hasUpperBound = hasUpperBound;
      return super.defaultValue(new DualPercentThreshold(warning, critical,
        relation, hasUpperBound));
    }

    /**
     * Sets default threshold value for the given parameter.
     *
     * @param warning The warning threshold
     * @param critical The critical threshold
     * @param relation The relation between the two thresholds
     */
    public S defaultValue(double warning, double critical,
      DualThreshold.Relation relation) {
      this.relation = relation;
      // Leaves hasUpperBound unchanged, normally its initial true.
      return super.defaultValue(new DualPercentThreshold(warning, critical,
        relation));
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public DualPercentThreshold parse(String value) throws ParamParseException {
    DualPercentThreshold parsed =
        DualPercentThreshold.safeFromJsonString(value, relation, hasUpperBound);
    if (parsed == null) {
      throw new ParamParseException(this, value,
        "A valid serialized threshold");
    }
    return parsed;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // A null value gets only the base validation.
    if (value == null) {
      return super.validate(shr, context, value);
    }

    List<Validation> validations = Lists.newArrayList();
    DualPercentThreshold d = (DualPercentThreshold) value;

    // A disabled threshold skips all range and ordering checks.
    if (!d.disabled()) {
      if (!d.validValue(d.getCritical())) {
        validations.add(Validation.error(context,
          MessageWithArgs.of("The critical threshold does not have a valid value.")));
      }
      if (!d.validValue(d.getWarning())) {
        validations.add(Validation.error(context,
          MessageWithArgs.of("The warning threshold does not have a valid value.")));
      }
      // The message matches the relation: with CRITICAL_MORE, warning must not exceed critical,
      // e.g. warning 95 with critical 90 fails.
      if (!d.valid()) {
        if (relation == DualThreshold.Relation.CRITICAL_MORE) {
          validations.add(Validation.error(context,
            MessageWithArgs.of("The warning threshold must be less than or equal "
            + "to the critical threshold.")));
        } else {
          validations.add(Validation.error(context,
            MessageWithArgs.of("The warning threshold must be greater than or equal "
            + "to the critical threshold.")));
        }
      }
    }

    // A passing check result is added only when there are no errors.
    if (validations.size() == 0) {
      validations.add(Validation.check(context));
    }

    return validations;
  }

  /**
   * Returns false because it only makes sense to suppress each threshold
   * separately and that's supported in a different manner.
   */
  @Override
  public boolean isSuppressible() {
    return false;
  }
}
