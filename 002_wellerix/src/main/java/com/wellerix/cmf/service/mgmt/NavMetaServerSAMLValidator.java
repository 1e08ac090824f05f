/*
 * Checks the Navigator Metadata Server SAML settings when the external auth type param is SAML,
 * and returns no results for any other auth type. The parsed auth type arrives as the last
 * argument of performValidation. The IdP metadata path is checked first, then the keystore path
 * and password, the key alias and the key password, in that order. Only the first missing value is
 * reported, as a single error with the MSG_ERROR key and a translated reason. When everything is
 * present, a single check result under MSG_CHECK is returned.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams.ExternalAuthType;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.drools.core.util.StringUtils;

/**
 * Validator validating SAML configurations for Navigator Metadata Server. If
 * SAML is enabled, validate the required configuration.
 */
public class NavMetaServerSAMLValidator extends
    AbstractParamSpecValidator<ExternalAuthType> {

  /**
   * Message key for the success result; it is package-visible so tests can compare against it.
   */
  @VisibleForTesting
  static final String MSG_CHECK = "message.samlValidator.check";

  /**
   * Message key shared by every SAML error; the translated reason text is its one argument.
   */
  @VisibleForTesting
  static final String MSG_ERROR = "message.samlValidator.error";


  /**
   * The auth type ParamSpec comes from the caller, so this validator checks whichever spec it is
   * built with; that param's parsed value is what performValidation receives as authType.
   */
  public NavMetaServerSAMLValidator(
      ParamSpec<ExternalAuthType> paramSpec) {
    super(paramSpec, false, "navigator_metaserver_saml_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, ExternalAuthType authType)
      throws ParamParseException {

    // If authType is SAML, we need to validate the SAML configuration.
    if (authType != ExternalAuthType.SAML) {
      return ImmutableList.of();
    }

    // IdP metadata is required.
    String metadataPath = NavMetaServerParams.SAML_METADATA
        .extractFromStringMap(configsMap, serviceVersion);
    // A missing metadata path ends validation at once, so keystore and key problems are not
    // reported in the same pass.
    if (StringUtils.isEmpty(metadataPath)) {
      Validation v = Validation.error(context, MessageWithArgs.of(MSG_ERROR,
          I18n.t("message.samlValidator.missingMetadataPath")));
      return Collections.singleton(v);
    }
    String keystorePath = NavMetaServerParams.SAML_KEYSTORE
        .extractFromStringMap(configsMap, serviceVersion);
    String keystorePassword = NavMetaServerParams.SAML_KEYSTORE_PASSWORD
        .extractFromStringMap(configsMap, serviceVersion);
    String keyAlias = NavMetaServerParams.SAML_KEY_ALIAS.extractFromStringMap(
        configsMap, serviceVersion);
    String keyPassword = NavMetaServerParams.SAML_KEY_PASSWORD
        .extractFromStringMap(configsMap, serviceVersion);

    Validation v;
    // The missing-value branches throw IllegalArgumentException only to reach the shared catch,
    // which turns the translated message into the error result. For example, a keystore path with
    // an empty password reports the path-or-password message and never reaches the alias check.
    try {
      if (StringUtils.isEmpty(keystorePath) || StringUtils.isEmpty(keystorePassword)) {
        throw new IllegalArgumentException(I18n.t("message.samlValidator.missingKeystorePathOrPassword"));
      } else if (StringUtils.isEmpty(keyAlias)) {
        throw new IllegalArgumentException(I18n.t("message.samlValidator.missingKeyAlias"));
      } else if (StringUtils.isEmpty(keyPassword)) {
        throw new IllegalArgumentException(I18n.t("message.samlValidator.missingKeyPassword"));
      }

      v = Validation.check(context, MessageWithArgs.of(MSG_CHECK));
    } catch (IllegalArgumentException e) {
      v = Validation.error(context, MessageWithArgs.of(MSG_ERROR,
          e.getMessage()));
    }
    return Collections.singleton(v);
  }

}
