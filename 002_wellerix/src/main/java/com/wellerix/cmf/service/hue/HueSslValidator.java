/*
 * Checks Hue SSL settings for a single role or role config group. With SSL enabled, a missing or
 * empty certificate or private key each add an error. With SSL disabled, a certificate or key that
 * is still set adds one warning. Any other config scope yields an empty result.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Validator for Hue SSL config.
 */
public class HueSslValidator extends AbstractValidator {

  public HueSslValidator() {
    super(true, "hue_ssl_validator");
  }

  @Override
  public Collection<Validation> validate(
      ServiceHandlerRegistry shr, ValidationContext context) {
    Collection<Validation> res = Lists.newArrayList();

    try {
      // Get the role/rcg for validation
      Map<String, String> configMap;
      // At role level the role's own config map is checked. At role config group level the group's
      // configs are read through the service.
      if (context.getLevel() == Enums.ConfigScope.ROLE) {
        configMap = context.getRole().getConfigsMap();
      } else if (context.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP) {
        configMap = context.getService().getServiceConfigsMap(context.getRoleConfigGroup());
      } else {
        // Service and other scopes are not checked by this validator.
        return Collections.emptyList();
      }

      // Extract from the configMap
      Release serviceVersion = context.getService().getServiceVersion();
      // All three values are extracted before any validation is added, so a parse failure leaves
      // the result empty.
      boolean sslOn = HueParams.HUE_SSL_ENABLE.extractFromStringMap(
          configMap, serviceVersion);
      String sslCert = HueParams.HUE_SSL_CERT.extractFromStringMap(
          configMap, serviceVersion);
      String sslKey = HueParams.HUE_SSL_PRIVATE_KEY.extractFromStringMap(
          configMap, serviceVersion);

      // Validate
      if (sslOn) {
        // A null or empty string both count as missing.
        if (Strings.isNullOrEmpty(sslCert)) {
          res.add(Validation.error(context,
              MessageWithArgs.of("message.hue.sslValidator.missingCertError")));
        }
        if (Strings.isNullOrEmpty(sslKey)) {
          res.add(Validation.error(context,
              MessageWithArgs.of("message.hue.sslValidator.missingKeyError")));
        }
      } else {
        // ssl is turned off
        if ((!Strings.isNullOrEmpty(sslCert)) ||
            (!Strings.isNullOrEmpty(sslKey))) {
          // One warning covers both cases: only the certificate set, only the key set, or both
          // set.
          res.add(Validation.warning(context,
              MessageWithArgs.of("message.hue.sslValidator.superfluousCertOrKey")));
        }
      }
    } catch (ParamParseException ex) {
      // Unparseable values produce no validations here.
    }

    // The list can hold up to two errors when SSL is on, or at most one warning when it is off.
    return res;
  }
}
