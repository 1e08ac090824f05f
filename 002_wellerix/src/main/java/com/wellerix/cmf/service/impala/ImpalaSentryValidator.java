/*
 * Cross-checks Impala's authorization setting against the service's Hive and Sentry dependencies.
 * Nothing is checked unless the setting is on and validation runs at service scope; otherwise an
 * empty list is returned. The two checks are independent, so the result can hold the warning, the
 * error, both, or neither.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * ImpalaSentryValidator performs the following validation when Impala
 * authorization is enabled at the service level:
 * warns if Hive does not have Sentry enabled, and reports an error
 * if a Sentry service dependency is configured.
 */
public class ImpalaSentryValidator
extends AbstractParamSpecValidator<Boolean> {

  @VisibleForTesting
  public static final String MESSAGE_HIVEAUTH_FAILURE_KEY =
          "message.impala.sentry.hiveAuthEnabled.validationFailure";

  public static final String MESSAGE_SENTRYSERVICE_FAILURE_KEY =
          "message.impala.sentry.service.validationFailure";

  public ImpalaSentryValidator() {
    // SENTRY_ENABLED is the boolean param whose value reaches performValidation as
    // impalaAuthEnabled, and impala_sentry_validator is this validator's name.
    super(ImpalaParams.SENTRY_ENABLED, true, "impala_sentry_validator");
  }

  @Override
  protected Collection<Validation> performValidation(final ServiceHandlerRegistry shr,
                                         final ValidationContext context,
                                         final Release serviceVersion,
                                         final Map<String, String> configsMap,
                                         final Boolean impalaAuthEnabled)
      throws ParamParseException {
    // As long as the Service Level config enables Sentry,
    // we should then validate that the configurations are correct

    if (impalaAuthEnabled &&
        Enums.ConfigScope.SERVICE == context.getLevel()) {
      Collection<Validation> validations = Lists.newArrayList();

      DbService impalaSvc = context.getService();
      ImpalaServiceHandler impalaSH = (ImpalaServiceHandler) shr.get(impalaSvc);
      CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
      // The Hive dependency is resolved through the Impala service's handler and the HIVE param,
      // using the current entity manager.
      DbService hive = DependencyUtils.getDependencyService(impalaSvc,
                                                            impalaSH,
                                                            shr,
                                                            ImpalaParams.HIVE,
                                                            cmfEM);
      // Hive's setting is read only when Hive's version supports that param. On Hive versions
      // without it, no warning is raised.
      if (HiveParams.SENTRY_ENABLED.supportsVersion(hive.getServiceVersion())) {
        final boolean hiveAuthEnabled =
          HiveParams.SENTRY_ENABLED.extractFromStringMap(hive.getServiceConfigsMap(),
                                                         hive.getServiceVersion());
        if (!hiveAuthEnabled) {
          validations.add(Validation.warning(context,
                                             MessageWithArgs.of(MESSAGE_HIVEAUTH_FAILURE_KEY)));
        }
      }

      // Looks up a Sentry dependency on the Impala service through Hive's SENTRY param. A null
      // result means none is configured, so no error is added.
      DbService sentry = DependencyUtils.getDependencyService(impalaSvc,
                                                              shr.get(impalaSvc),
                                                              shr,
                                                              HiveParams.SENTRY,
                                                              CmfEntityManager.currentCmfEntityManager());

      if (sentry != null) {
        validations.add(Validation.error(context,
                                         MessageWithArgs.of(MESSAGE_SENTRYSERVICE_FAILURE_KEY)));
      }

      return validations;
    } else {
      // Disabled authorization and any non-service scope both return an immutable empty list.
      return Collections.emptyList();
    }
  }
}
