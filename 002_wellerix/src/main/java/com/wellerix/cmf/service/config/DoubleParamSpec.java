/*
 * A parameter spec for double values that inherits its bounded-value behaviour from
 * BoundedParamSpecImpl and is normally created through builder().
 */
package com.wellerix.cmf.service.config;

/** A ParamSpec of doubles */
public class DoubleParamSpec extends BoundedParamSpecImpl<Double> {

  @Override
  public Double parse(String value) throws ParamParseException {
    try {
      return Double.parseDouble(value);
    } catch (NumberFormatException e) {
      throw new ParamParseException(this, value, "a double numeric value", e);
    }
  }

  protected DoubleParamSpec(Builder<?> b) {
    super(b);
  }

  public static class Builder<S extends Builder<S>> extends
      BoundedParamSpecImpl.Builder<S, Double> {

    @Override
    public DoubleParamSpec build() {
      return new DoubleParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }
}
