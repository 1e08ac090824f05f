/*
 * Defines a string parameter spec for host names. Its builder adds a no-colon conformance pattern
 * and build() returns this type, while validation is inherited unchanged.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;

import java.util.Collection;

/**
 * Similar to StringParamSpec but rejects values containing a colon.
 */
public class HostnameParamSpec extends StringParamSpec {

  public HostnameParamSpec(HostnameParamSpec.Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends
      StringParamSpec.Builder<S> {
    public Builder() {
      // The pattern [^:]+ needs at least one character and allows no colon, so a value like
      // "host:8080" is meant to fail.
      conformRegex("[^:]+");
    }

    @Override
    public HostnameParamSpec build() {
      return new HostnameParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  protected Collection<Validation> validate(
      ServiceHandlerRegistry shr, ValidationContext vc, Object value) {
    return super.validate(shr, vc, value);
  }
}
