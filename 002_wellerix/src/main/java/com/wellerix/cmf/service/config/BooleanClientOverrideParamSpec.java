package com.wellerix.cmf.service.config;

/**
 * Parameter that forces a boolean client setting to true or false, or leaves it to the client
 * (see {@link BooleanClientOverrideValues}).
 */
public class BooleanClientOverrideParamSpec extends EnumParamSpec<BooleanClientOverrideValues> {

  protected BooleanClientOverrideParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>>
      extends EnumParamSpec.Builder<S, BooleanClientOverrideValues> {

    protected Builder() {
      super(BooleanClientOverrideValues.class);
    }

    @Override
    public BooleanClientOverrideParamSpec build() {
      return new BooleanClientOverrideParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }
}
