/*
 * Validates the HiveServer2 SSL switch at service scope: when SSL is on, each of three independent
 * checks can add its own error, so one call can report up to three problems together. The
 * registry's handler for the service decides whether credentials are required, and the keystore
 * path and password are read from the config map for the given release. Any other scope, or SSL
 * off, yields an empty result.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A validator to check if HiveServer2 keystore password and path have been set
 * when SSL is enabled.
 * HS2 SSL certificates require a password and keystore path to be set.
 */
public class HiveServer2SSLValidator extends AbstractParamSpecValidator<Boolean> {
  /**
   * These constants hold messages already passed through I18n.t when the class initializes, not
   * raw keys, so they are handed straight to Validation.error.
   */
  @VisibleForTesting
  public static final String MESSAGE_SSL_ERROR_KEY = I18n.t("message.hive.hiveServer2SSLValidator.validationFailiure");

  public static final String MESSAGE_SSL_KEYSTORE_PATH_ERROR_KEY = I18n.t("message.hive.hiveServer2SSLValidator" +
      ".keystorePathFailure");

  public static final String MESSAGE_SSL_KEYSTORE_PASSWORD_ERROR_KEY = I18n.t("message.hive.hiveServer2SSLValidator" +
      ".keystorePasswordFailure");

  public HiveServer2SSLValidator() {
    super(HiveParams.HS2_ENABLE_SSL, false, "hiveserver2_ssl_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean hs2SSLEnabled) throws ParamParseException {
    // Only service-level contexts are checked, since context.getService() below supplies the
    // service whose handler and credential needs are consulted.
    if (hs2SSLEnabled && Enums.ConfigScope.SERVICE == context.getLevel()) {
      Collection<Validation> validations = Lists.newArrayList();
      DbService hiveSvc = context.getService();
      if (shr.get(hiveSvc)
          .requiresCredentials(CmfEntityManager.currentCmfEntityManager(), hiveSvc)) {
        validations.add(Validation.error(context, MESSAGE_SSL_ERROR_KEY));
      }

      String keyStoreFile = HiveParams.HS2_KEYSTORE_PATH.extractFromStringMap(configsMap, serviceVersion);
      // Blank counts as missing: a path of only spaces trims to empty and is reported just like
      // null; the password check below follows the same rule.
      if (keyStoreFile == null || keyStoreFile.trim().isEmpty()) {
        validations.add(Validation.error(context, MESSAGE_SSL_KEYSTORE_PATH_ERROR_KEY));
      }

      String keyStorePassword = HiveParams.HS2_KEYSTORE_PASSWORD.extractFromStringMap(configsMap, serviceVersion);
      if (keyStorePassword == null || keyStorePassword.trim().isEmpty()) {
        validations.add(Validation.error(context, MESSAGE_SSL_KEYSTORE_PASSWORD_ERROR_KEY));
      }

      return validations;
    }

    return Collections.emptyList();
  }
}
