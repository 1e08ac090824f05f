/*
 * Accepts a string parameter only if its value compiles as a java.util.regex pattern.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexParamSpec extends StringParamSpec {

  @VisibleForTesting
  static final String ERROR_REGEX_DOES_NOT_COMPILE =
      "Regex does not compile.";

  public static class Builder<S extends Builder<S>>
      extends StringParamSpec.Builder<S> {

    @Override
    public RegexParamSpec build() {
      return new RegexParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder();
  }

  public RegexParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    if (value == null) {
      // A null value has nothing to compile, so the parent's string checks decide the result.
      return super.validate(shr, context, value);
    }

    // Starts as a passing check and is replaced by an error only on a syntax failure. For example,
    // "a.*" passes while "a[" fails because its character class is never closed. Non-null values
    // get just this one result, without the parent's checks.
    Validation v = Validation.check(context);
    try {
      Pattern.compile((String) value);
    } catch (PatternSyntaxException ex) {
      v = Validation.error(context, MessageWithArgs.of(ERROR_REGEX_DOES_NOT_COMPILE));
    }

    return Collections.singleton(v);
  }
}
