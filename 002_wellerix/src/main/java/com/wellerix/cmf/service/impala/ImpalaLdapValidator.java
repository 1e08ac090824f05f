/*
 * When LDAP authentication is enabled, checks the LDAP URI and transport security, reading values
 * through an evaluation context built from the service data provider and the Impala service rather
 * than from configsMap. A missing URI is an error. On versions that support the LDAP TLS option it
 * also warns about cleartext passwords on the client or LDAP side, reports an error when both
 * ldaps and TLS are set, and warns when TLS is used without a CA certificate. An evaluation
 * failure ends the checks and returns whatever was found so far. If nothing is found, it returns a
 * single success check.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Validation that makes sure that LDAP settings are in correct state.
 */
public class ImpalaLdapValidator
    extends AbstractParamSpecValidator<Boolean> {

  /**
   * Message keys are the lowercased constant name after the prefix, so TLS_NO_CA maps to
   * "message.impala.ldapvalidator.tls_no_ca".
   */
  public enum I18nKeys implements I18nKey {
    CHECK,
    CLIENT_CLEARTEXT_PASSWORDS,
    LDAP_CLEARTEXT_PASSWORDS,
    TLS_AND_LDAPS,
    TLS_NO_CA,
    LDAP_URI_EMPTY,
    ;

    private static final String I18N_PREFIX = "message.impala.ldapvalidator.";

    @Override
    public String getKey() {
      return I18N_PREFIX + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      // None of these keys takes arguments, which matches the argument-free MessageWithArgs.of
      // calls below.
      return 0;
    }
  }

  private ServiceDataProvider sdp;

  public ImpalaLdapValidator(ServiceDataProvider sdp) {
    super(ImpalaParams.IMPALA_ENABLE_LDAP_AUTH, true, "impala_ldap_validator");
    this.sdp = sdp;
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, Boolean ldapAuthEnabled)
      throws ParamParseException {
    // Disabled LDAP auth gives an empty list, with no success check.
    if (!ldapAuthEnabled) {
      return Collections.emptyList();
    }

    DbService impalaSvc = context.getService();
    ConfigEvaluationContext evalCtx =
        ConfigEvaluationContext.of(sdp, impalaSvc, null);
    String ldapUri = null;
    try {
      ldapUri = ConfigEvaluatorHelpers.getParamSpecValue(evalCtx,
          ImpalaParams.IMPALA_LDAP_URI);
    } catch (ConfigGenException e) {
      // Config could not be evaluated, skip the check.
      return Collections.emptyList();
    }

    ImmutableList.Builder<Validation> builder = ImmutableList.builder();
    // A null URI is reported and stops here, since the TLS checks below read the URI.
    if (ldapUri == null) {
      builder.add(Validation
          .error(context,
              MessageWithArgs.of(I18nKeys.LDAP_URI_EMPTY)
          ));
      return builder.build();
    }

    // Versions without the LDAP TLS parameter get only the URI check, so when the URI is present
    // they receive an empty list rather than a success check.
    if (!ImpalaParams.IMPALA_ENABLE_LDAP_TLS.supportsVersion(serviceVersion)) {
      return builder.build();
    }

    Boolean ldapTls;
    Boolean clientSsl;
    String caCert;
    try {
      ldapTls = ConfigEvaluatorHelpers.getParamSpecValue(evalCtx,
          ImpalaParams.IMPALA_ENABLE_LDAP_TLS);
      clientSsl = ConfigEvaluatorHelpers.getParamSpecValue(evalCtx,
          ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED);
      caCert = ConfigEvaluatorHelpers.getParamSpecValue(evalCtx,
          ImpalaParams.IMPALAD_LDAP_CA_CERTIFICATE);
    } catch (ConfigGenException e) {
      // Config could not be evaluated, skip the remaining checks.
      return builder.build();
    }

    // Unboxing: the three values are assumed non-null after a successful evaluation.
    if (!clientSsl) {
      builder.add(Validation.warning(context,
          MessageWithArgs.of(I18nKeys.CLIENT_CLEARTEXT_PASSWORDS)));
    }
    boolean ldaps = ldapUri.startsWith("ldaps");
    // ldaps together with TLS is an error and neither is a warning; exactly one of them adds
    // nothing here.
    if (ldaps && ldapTls) {
      builder.add(Validation.error(context,
          MessageWithArgs.of(I18nKeys.TLS_AND_LDAPS)));
    } else if (!ldaps && !ldapTls) {
      builder.add(Validation.warning(context,
          MessageWithArgs.of(I18nKeys.LDAP_CLEARTEXT_PASSWORDS)));
    }
    // Only a null CA certificate triggers this warning, and only when some form of TLS is in use.
    if ((ldaps || ldapTls) && caCert == null) {
      builder.add(Validation.warning(context,
          MessageWithArgs.of(I18nKeys.TLS_NO_CA)));
    }

    ImmutableList<Validation> result = builder.build();
    // The success check is returned only when no error or warning was added.
    if (result.isEmpty()) {
      result = ImmutableList.of(Validation.check(context,
          MessageWithArgs.of(I18nKeys.CHECK)));
    }

    return result;
  }
}
