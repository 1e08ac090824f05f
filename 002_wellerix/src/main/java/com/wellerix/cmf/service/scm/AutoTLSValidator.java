/*
 * Checks the settings that automatic TLS needs in the SCM config. When the auto-TLS services
 * setting holds anything but NONE, each of the three settings in scmParamErrorMsgMap that is null
 * or empty gives its own error, so up to three errors come back together. Each error carries the
 * setting's display name as its argument. An empty list comes back outside an SCM context, or when
 * auto-TLS is unset or NONE.
 */
package com.wellerix.cmf.service.scm;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;

/**
 * When TLS is configured automatically for services, the settings that the generation of host
 * certificates needs must be set: one error for each one that is not.
 */
public class AutoTLSValidator extends AbstractValidator {

  /**
   * The required settings and the message of the error reported when one is not set.
   */
  @VisibleForTesting
  static final Map<ParamSpec<String>, String> scmParamErrorMsgMap =
      ImmutableMap.<ParamSpec<String>, String>of(
          ScmParams.HOST_CERT_GENERATOR, "message.autoTLSValidator.hostCertGenerator",
          ScmParams.AUTO_TLS_KEYSTORE_PASSWORD, "message.autoTLSValidator.keystorePassword",
          ScmParams.AUTO_TLS_TRUSTSTORE_PASSWORD, "message.autoTLSValidator.truststorePassword");

  public AutoTLSValidator() {
    super(false, "auto_tls_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Any context that ScmValidators does not accept gives no validations.
    if (!ScmValidators.isScmContext(context)) {
      return ImmutableList.of();
    }
    DbConfigContainerConfigProvider provider = context.getConfigContainer();
    ScmParams.AutoTLSServicesType services =
        ScmHandler.getScmConfigValue(ScmParams.AUTO_TLS_SERVICES, provider);
    // A null value is handled the same as NONE: no checks run.
    if (services == null || services == ScmParams.AutoTLSServicesType.NONE) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<Validation> result = ImmutableList.builder();
    // ImmutableMap iterates in the order its entries were written, so errors come out as host cert
    // generator, keystore password, truststore password.
    for (Map.Entry<ParamSpec<String>, String> e : scmParamErrorMsgMap.entrySet()) {
      String value = ScmHandler.getScmConfigValue(e.getKey(), provider);
      // Only null or the empty string count as unset. For example, an empty keystore password
      // gives one error with the keystore-password message key and that setting's display name.
      if (Strings.isNullOrEmpty(value)) {
        result.add(Validation.error(context,
            MessageWithArgs.of(e.getValue(), e.getKey().getDisplayName())));
      }
    }
    return result.build();
  }
}
