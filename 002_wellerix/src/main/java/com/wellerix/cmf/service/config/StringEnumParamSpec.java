package com.wellerix.cmf.service.config;

/**
 * A string parameter that takes one of a known set of values, which may differ between
 * versions.
 */
public class StringEnumParamSpec extends MultipleChoiceParamSpec<String> {

  protected StringEnumParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>>
      extends MultipleChoiceParamSpec.Builder<S, String> {

    protected Builder() {
    }

    @Override
    public StringEnumParamSpec build() {
      return new StringEnumParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  /**
   * The value as written; whether it is one of the valid values is left to validation.
   */
  @Override
  public String parse(String value) throws ParamParseException {
    return value;
  }

  /**
   * The text shown for a valid value; a plain string value is shown as it is.
   */
  public String getLabelForValue(String value) {
    return value;
  }
}
