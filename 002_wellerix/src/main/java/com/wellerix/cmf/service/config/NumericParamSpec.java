package com.wellerix.cmf.service.config;

import org.apache.commons.lang.StringUtils;

/**
 * Define a ParamSpec for long values.
 *
 */
public class NumericParamSpec extends BoundedParamSpecImpl<Long> {

  protected NumericParamSpec(Builder<?> b) {
    super(b);
  }

  public static class Builder<S extends Builder<S>> extends BoundedParamSpecImpl.Builder<S, Long> {

    /** The minimum as a plain number, e.g. min(1). */
    public S min(long min) {
      return min(Long.valueOf(min));
    }

    /** The maximum as a plain number, e.g. max(60). */
    public S max(long max) {
      return max(Long.valueOf(max));
    }

    @Override
    public NumericParamSpec build() {
      return new NumericParamSpec(this);
    }

  }

  public static Builder<?> builder() {
    return new Builder();
  }

  @Override
  public Long parse(String value) throws ParamParseException {
    value = StringUtils.trim(value);

    // Null or blank input means "no value" and returns null instead of throwing.
    if (StringUtils.isEmpty(value)) {
      return null;
    }

    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      throw new ParamParseException(this, value, "a long numeric value", e);
    }
  }
}
