/*
 * Parses umask parameter values given as octal strings with a leading zero into Long values. It
 * writes Long values back as octal text padded with zeros to at least three digits. For example,
 * parse turns "022" into 18, and toConfigFileString turns 18 back into "022".
 */
package com.wellerix.cmf.service.config;

public class UmaskParamSpec extends NumericParamSpec {

  protected UmaskParamSpec(
          Builder<?> b) {
    super(b);
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public static class Builder<S extends Builder<S>> extends NumericParamSpec.Builder<Builder<S>> {

    @Override
    public UmaskParamSpec build() {
      return new UmaskParamSpec(this);
    }
  }

  private static final int UMASK_STRING_MIN_LEN = 3;

  @Override
  public Long parse(String value) throws ParamParseException {
    // A string without the leading 0, such as "22", is rejected even though it is valid octal. "0"
    // alone passes and parses to 0.
    if (value == null || !value.startsWith("0")) {
      throw new ParamParseException(this, value, "an octal value with a leading 0");
    }
    try {
      // Radix 8 rejects the digits 8 and 9, so "089" ends up in the catch below.
      return Long.parseLong(value, 8);
    } catch (NumberFormatException e) {
      throw new ParamParseException(this, value, "an octal value with a leading 0", e);
    }
  }

  @Override
  public String toConfigFileString(Long value) {
    String s = Long.toOctalString(value);
    // Pads on the left to three digits: 18 gives "22" and then "022", and 0 gives "000". Longer
    // strings such as 511 -> "777" are left as they are.
    while (s.length() < UMASK_STRING_MIN_LEN) {
      s = "0" + s;
    }
    return s;
  }

}
