/*
 * Enforces an all-or-none rule on a set of service configurations, each with an expected value.
 * validate() runs only at service scope. It counts how many configs have their expected value in
 * the service's config map. A partial match adds a single warning or error, whose message carries
 * a summary of the expected values built once in the constructor.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *  Validate that if a configuration is set to the expected value, then all associated configurations are also
 *  equal to the given expected values.
 */
public class CoValuedConfigValidator extends AbstractValidator {
  private final Map<ParamSpec<?>, String> coValuedConfigs;
  private final Validation.ValidationState stateOnFailure;
  private final String coValueString;

  public CoValuedConfigValidator(Map<ParamSpec<?>, String> coValuedConfigs,
                                 Validation.ValidationState stateOnFailure, String notificationProducerId) {
    // Only WARNING and ERROR are allowed; a WARNING requires a notification producer.
    super(stateOnFailure == Validation.ValidationState.WARNING, notificationProducerId);
    Preconditions.checkArgument(stateOnFailure == Validation.ValidationState.WARNING ||
        stateOnFailure == Validation.ValidationState.ERROR);
    if (stateOnFailure == Validation.ValidationState.WARNING) {
      Preconditions.checkNotNull(notificationProducerId);
    }

    this.coValuedConfigs = coValuedConfigs;
    this.stateOnFailure = stateOnFailure;

    // An empty class name makes the summary just the braces, e.g. "{Name A=x, Name B=y}", with
    // entries in the map's iteration order.
    MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper("");
    for (Map.Entry<ParamSpec<?>, String> kv : coValuedConfigs.entrySet()) {
      tsh.add(kv.getKey().getDisplayName(), kv.getValue());
    }
    coValueString = tsh.toString();
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext ctx) {
    // Role-level and other scopes are not checked and give an empty list.
    if (ctx.getLevel() != ConfigScope.SERVICE) {
      return Collections.emptyList();
    }

    Map<String, String> serviceConfigs = ctx.getService().getServiceConfigsMap();

    // If all co-valued configurations are equal to their values, or none are, then we
    // pass validation:
    int matchedConfigs = 0;
    for (Map.Entry<ParamSpec<?>, String> kv : coValuedConfigs.entrySet()) {
      // Values are looked up by template name; a missing key gives null, which never equals the
      // expected string, so that config counts as unmatched.
      String actualValue = serviceConfigs.get(kv.getKey().getTemplateName());
      if (kv.getValue().equals(actualValue)) {
        matchedConfigs++;
      }
    }

    List<Validation> ret = Lists.newArrayList();
    // With three configs, two matches gives 2 > 0 and 2 != 3, so validation fails; zero or three
    // matches passes, and an empty map always passes.
    if (matchedConfigs > 0 && matchedConfigs != coValuedConfigs.size()) {
      switch (stateOnFailure) {
        case WARNING:
          ret.add(Validation.warning(ctx, MessageWithArgs.of(
              "message.covaluedConfigs.failure", coValueString)));
          break;
        case ERROR:
          ret.add(Validation.error(ctx, MessageWithArgs.of(
              "message.covaluedConfigs.failure", coValueString)));
          break;
        // The constructor admits only WARNING or ERROR, so this branch adds nothing.
        default:
          break;
      }
    }
    return ret;
  }
}
