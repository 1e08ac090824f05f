/*
 * Runs the parent's unique-value check only for service-level contexts of the given service type,
 * and only when the Ranger authorization flag parses as true there. With the flag false it reports
 * a passing check without comparing other services. Other contexts get no result.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

public class UniqueConfigConditionalValidator<T> extends UniqueConfigValidator {
  private final String serviceType;
  private final ParamSpec<T> ps;

  /**
   * Calls the parent's two-argument constructor, so no role type is set and the parent validates
   * only at service level.
   */
  public UniqueConfigConditionalValidator(ParamSpec ps, String serviceType) {
    super(ps, serviceType);
    this.serviceType = serviceType;
    this.ps = ps;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Only service-level contexts of the service type are checked, as the parent, built without a
    // role type, checks only those.
    if (context.getLevel() != Enums.ConfigScope.SERVICE
        || !context.getService().getServiceType().equals(serviceType)) {
      return Collections.emptyList();
    }

    try {
      boolean rangerIsEnabled = SolrParams.RANGER_AUTHORIZATION_ENABLE
          .extract(context.getConfigValueProvider())
          .booleanValue();
      if (rangerIsEnabled) {
        return super.validate(shr, context);
      }
    } catch (ParamParseException e) {
      // A flag that fails to parse aborts the validation with an unchecked exception instead of
      // producing a result.
      throw new RuntimeException(e);
    }
    // Reached only when Ranger authorization is off.
    return Lists.newArrayList(
        Validation.check(
            context,
            MessageWithArgs.of("message.validator.uniqueConfig.check",
                ps.getDisplayName(),
                context.getService().getDisplayName())));
  }
}
