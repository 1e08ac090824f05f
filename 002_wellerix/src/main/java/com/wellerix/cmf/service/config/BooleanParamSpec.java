package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.google.common.collect.ImmutableRangeMap;

/**
 * A configuration parameter with a boolean value, written as "true" or "false". Without an
 * explicit default it defaults to false.
 */
public class BooleanParamSpec extends ParamSpecImpl<Boolean> {

  protected BooleanParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S, Boolean> {

    protected Builder() {
      defaultValue(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, false));
    }

    @Override
    public BooleanParamSpec build() {
      return new BooleanParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  /**
   * Accepts "true" and "false" in any case, with surrounding white space.
   */
  @Override
  public Boolean parse(String value) throws ParamParseException {
    String trimmed = value == null ? null : value.trim();
    if ("true".equalsIgnoreCase(trimmed)) {
      return Boolean.TRUE;
    }
    if ("false".equalsIgnoreCase(trimmed)) {
      return Boolean.FALSE;
    }
    throw new ParamParseException(this, value, "true or false");
  }

  @Override
  public String toConfigFileString(Boolean value) {
    return value ? "true" : "false";
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }
}
