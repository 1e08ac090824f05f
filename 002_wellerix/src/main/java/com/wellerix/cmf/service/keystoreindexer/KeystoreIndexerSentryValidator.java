package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * If the sentry policy file is enabled, ensures that no sentry service
 * dependency is configured as well, and warns when the service does not
 * require authentication.
 */
public class KeystoreIndexerSentryValidator
    extends AbstractParamSpecValidator<Boolean> {

  /**
   * Bound to SENTRY_POLICY_FILE_ENABLED, so performValidation receives that parameter's parsed
   * Boolean.
   */
  protected KeystoreIndexerSentryValidator() {
    super(KeystoreIndexerParams.SENTRY_POLICY_FILE_ENABLED, true,
        "keystore_indexer_sentry_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      Boolean sentryPolicyFilesEnabled) throws ParamParseException {
    // The validator works on service-scope configs only; any other scope throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        Enums.ConfigScope.SERVICE == context.getLevel());

    if (!sentryPolicyFilesEnabled) {
      // If sentry is not used, nothing to be validated.
      return Collections.emptyList();
    }

    // The handler cast assumes the registry maps this service to a KeystoreIndexerServiceHandler;
    // otherwise a ClassCastException is thrown.
    DbService keystoreIndexer = context.getService();
    KeystoreIndexerServiceHandler sh = (KeystoreIndexerServiceHandler) shr.get(keystoreIndexer);
    Collection<Validation> ret = Lists.newArrayList();

    String sentryServiceStr = configsMap.get(
        KeystoreIndexerParams.SENTRY_SERVICE.getTemplateName());
    // A missing value or the literal "none" both count as no Sentry service dependency.
    boolean sentryServiceEnabled = sentryServiceStr != null
        && !sentryServiceStr.equals("none");

    // Here the policy file is known to be enabled, so this branch never runs.
    if (!sentryPolicyFilesEnabled && !sentryServiceEnabled) {
      // If sentry is not used, nothing to be validated.
      return Collections.emptyList();
    }

    if (sentryPolicyFilesEnabled && sentryServiceEnabled) {
      // Only one of policy file and service can be configured.
      ret.add(
          Validation.error(context, MessageWithArgs.of(
              "message.keystore_indexer.sentry.service.validationFailure")));
    } else {
      // With only the policy file in use, the result is a pass when the service requires
      // authentication and a warning when it does not.
      Validation val = sh.requiresAuthentication(keystoreIndexer)
          ? Validation.check(context)
          : Validation.warning(context, MessageWithArgs.of
          ("message.keystore_indexer.sentryValidator.warning"));
      ret.add(val);
    }
    return ret;
  }
}
