/*
 * Wraps a NumericParamSpec and hands every call to it, except that validate also warns when a
 * value falls outside a suggested min/max band. The warnings come from the handler, and the
 * wrapper adds no hard limit of its own. extract(String) is also answered here, as null-to-default
 * or a parse through the wrapped spec.
 */
package com.wellerix.cmf.service.config;

import java.util.Map;

/**
 * Range parameter spec with suggested min/max values.
 */
public class SuggestedRangeParamSpec implements ParamSpec<Long> {
  private final NumericParamSpec spec;
  private final Long sugMin;
  private final Long sugMax;

  public SuggestedRangeParamSpec(NumericParamSpec spec, Long sugMin, Long sugMax) {
    this.spec = spec;
    this.sugMin = sugMin;
    this.sugMax = sugMax;
  }

  @Override
  public void validate(Object value, ValidationHandler handler) {
    // The wrapped spec validates first and receives this wrapper as the spec, so whatever it
    // reports is tied to the wrapper. The value is then read as a Long.
    spec.validate(value, this, handler);
    long longVal = (Long) value;
    // Both bounds are inclusive, and else-if gives at most one warning: with sugMin 10 and sugMax
    // 100, 5 warns about the minimum, 150 about the maximum, and 10 or 100 warn about neither.
    if (longVal < sugMin) {
      handler.warn(this, value,
          "Suggested minimum value for this parameter is " + sugMin);
    } else if (longVal > sugMax) {
      handler.warn(this, value,
          "Suggested maximum value for this parameter is " + sugMax);
    }
  }

  @Override
  public String getDisplayName() {
    return spec.getDisplayName();
  }

  @Override
  public String getDescription() {
    return spec.getDescription();
  }

  @Override
  public Long getDefaultValue() {
    return spec.getDefaultValue();
  }

  @Override
  public boolean isRequired() {
    return spec.isRequired();
  }

  @Override
  public boolean isHidden() {
    return spec.isHidden();
  }

  @Override
  public String getTemplateName() {
    return spec.getTemplateName();
  }

  @Override
  public Long parse(String value) throws ParamParseException {
    return spec.parse(value);
  }

  @Override
  public Long extract(Map<String, Object> props) {
    return spec.extract(props);
  }

  @Override
  public Long extract(String value) throws ParamParseException {
    // A missing string falls back to the default value and is not parsed.
    if (value == null) {
      return getDefaultValue();
    } else {
      return parse(value);
    }
  }

  @Override
  public Long extractFromStringMap(
      Map<String, String> databaseRepresentationMap)
    throws ParamParseException {
    return spec.extractFromStringMap(databaseRepresentationMap);
  }
}
