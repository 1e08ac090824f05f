/*
 * Checks the Impala client SSL settings at service scope when SSL is enabled. It adds an error if
 * the service handler reports that the service requires credentials, another if the server
 * certificate path is blank, and another if the private key path is blank. Up to three errors can
 * be returned together.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class ImpalaSSLValidator extends
    AbstractParamSpecValidator<Boolean> {

  /**
   * Each of these constants holds text already translated by I18n.t when the class is initialised,
   * not a message key.
   */
  @VisibleForTesting
  public static final String MESSAGE_SSL_ERROR_KEY = 
      I18n.t("message.impala.impalaSslValidator.validationFailure");
  public static final String MESSAGE_SSL_CERTIFICATE_PATH_ERROR_KEY = 
      I18n.t("message.impala.impalaSslValidator.certificatePathFailure");
  public static final String MESSAGE_SSL_PRIVATEKEY_PATH_ERROR_KEY =
      I18n.t("message.impala.impalaSslValidator.privateKeyPathFailure");

  public ImpalaSSLValidator() {
    super(ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED);
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr, ValidationContext context,
      long serviceVersion, Map<String, String> configsMap,
      Boolean impalaSSLEnabled) throws ParamParseException
  {
    // Nothing is checked when SSL is off or when the scope is a role or group.
    if (!impalaSSLEnabled || Enums.ConfigScope.SERVICE != context.getLevel()) {
      return Collections.emptyList();
    }

    Collection<Validation> validations = Lists.newArrayList();
    DbService hiveSvc = context.getService();
    // The handler registered for this service decides whether credentials are required. That
    // answer alone produces the SSL error.
    if (shr.get(hiveSvc).requiresCredentials(
        CmfEntityManager.currentCmfEntityManager(), hiveSvc)) {
      validations.add(Validation.error(context, MESSAGE_SSL_ERROR_KEY));
    }

    String certificateFilePath = ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_SERVER_CERT
        .extractFromStringMap(configsMap, serviceVersion);
    // A null path, an empty path and a whitespace-only path all count as missing.
    if (certificateFilePath == null || certificateFilePath.trim().isEmpty()) {
      validations.add(Validation.error(context,
          MESSAGE_SSL_CERTIFICATE_PATH_ERROR_KEY));
    }

    String privateKeyFilePath = ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_PRIVATE_KEY
        .extractFromStringMap(configsMap, serviceVersion);
    if (privateKeyFilePath == null || privateKeyFilePath.trim().isEmpty()) {
      validations.add(Validation.error(context,
          MESSAGE_SSL_PRIVATEKEY_PATH_ERROR_KEY));
    }

    // No success check is added, so a passing configuration returns an empty list.
    return validations;
  }
}
