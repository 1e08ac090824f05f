/*
 * Emits a single warning when a host's name differs from its lower-case form, and ignores any
 * validation context whose scope is not a single host. The host name is passed as the argument of
 * the warning message.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;

/**
 * Warn if the host name contains any uppercase characters.
 */
public class HostLowercaseValidator extends AbstractValidator {
  @VisibleForTesting
  static final String WARN_KEY = "message.hostLowercaseValidator.warn";

  public HostLowercaseValidator() {
    super(false, "hosts_lowercase_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Contexts at other scopes, such as cluster-wide checks, produce no validations from this
    // validator.
    if (context.getLevel() != com.wellerix.cmf.model.Enums.ConfigScope.HOST) {
      return ImmutableList.of();
    }

    DbHost host = context.getHost();
    if (hasUppercase(host)) {
      return Collections.singletonList(Validation.warning(context,
              MessageWithArgs.of(HostLowercaseValidator.WARN_KEY, host.getName())));
    }
    return ImmutableList.of();
  }

  private boolean hasUppercase(DbHost host) {
    // Compares the name with its lower-cased form in the default locale, so any character that
    // lower-casing changes counts. "Node1" differs from "node1" and triggers the warning, while
    // "node-1" does not.
    return !host.getName().equals(host.getName().toLowerCase());
  }

}
