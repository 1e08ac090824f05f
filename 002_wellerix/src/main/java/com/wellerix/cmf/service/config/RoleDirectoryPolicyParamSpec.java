/*
 * A paragraph parameter spec whose validation accepts a value only if it parses as JSON into a
 * RoleDirectoryPolicy, and reports exactly one check or one error.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmon.kaiser.RoleDirectoryPolicy;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;

/**
 * A paragraph param spec that makes sure the paragraph value is a valid
 * JSON role directory policy.
 */
public class RoleDirectoryPolicyParamSpec extends ParagraphParamSpec {

  public RoleDirectoryPolicyParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  /**
   * The self-referencing type parameter lets inherited builder setters return this builder type,
   * and the private constructor means instances come only from builder().
   */
  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<S> {
    private Builder() {
    }

    @Override
    public RoleDirectoryPolicyParamSpec build() {
      return new RoleDirectoryPolicyParamSpec(this);
    }
  }


  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    Validation v = Validation.check(context);
    try {
      // The parsed object is discarded, and only whether parsing throws matters; a value that is
      // not a String throws ClassCastException, which this catch does not handle.
      JsonUtil2.valueFromString(RoleDirectoryPolicy.class, (String)value);
    } catch (JsonUtil2.JsonRuntimeException e) {
      v = Validation.error(context, MessageWithArgs.of("message.role_directory_policy.invalid_json"));
    }
    return Collections.singleton(v);
  }
}
