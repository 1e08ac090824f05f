/*
 * Fills parameters labeled for AutoTLS passwords with passwords held in the SCM-wide
 * configuration. TLS_PASSWORD_SUBSTITUTION_MAP maps four password labels to two SCM parameters:
 * keystore, key and private-key passwords all resolve to the auto-TLS keystore password, and the
 * truststore password to its own parameter. The shared mappingValue callback is passed, together
 * with the TLS_PASSWORDS label set, to the base-class helpers evaluateConfigHelper and
 * getOverriddenValueHelper. Those helpers call back into getOverriddenPassword(label) to read the
 * SCM value.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * This evaluator is needed to automatically assign passwords to parameters which are labeled AutoTLS
 */
public class AutoTLSPasswordParamSpecEvaluator extends AbstractAutoTLSConfigEvaluator {

  // Map of TLS specs to use with SCM configuration
  static final Map<ParamSpecLabel, ParamSpec<String>> TLS_PASSWORD_SUBSTITUTION_MAP =
    new ImmutableMap.Builder<ParamSpecLabel, ParamSpec<String>>()
          .put(ParamSpecLabel.TLS_KS_PASSWORD, ScmParams.AUTO_TLS_KEYSTORE_PASSWORD)
          .put(ParamSpecLabel.TLS_KS_KEYPASSWORD, ScmParams.AUTO_TLS_KEYSTORE_PASSWORD)
          .put(ParamSpecLabel.TLS_TS_PASSWORD, ScmParams.AUTO_TLS_TRUSTSTORE_PASSWORD)
          .put(ParamSpecLabel.TLS_PKEY_PASSWORD, ScmParams.AUTO_TLS_KEYSTORE_PASSWORD)
          .build();

  /**
   * A single static callback shared by the static lookups and evaluateConfig, so both resolve
   * labels the same way.
   */
  private final static AbstractAutoTLSConfigEvaluator.MappingValue mappingValue =
    new AbstractAutoTLSConfigEvaluator.MappingValue() {
    @Override
    public String getMappingValue(ParamSpecLabel tlsLabel) {
      return getOverriddenPassword(tlsLabel);
    }
  };


  public AutoTLSPasswordParamSpecEvaluator(ParamSpec<String> paramSpec) {
    super(paramSpec);
  }

  public AutoTLSPasswordParamSpecEvaluator(ParamSpec<String> paramSpec, String propertyNameOverride) {
    super(paramSpec, propertyNameOverride);
  }

  public AutoTLSPasswordParamSpecEvaluator(ParamSpec<String> paramSpec, boolean sensitive) {
    super(paramSpec, sensitive);
  }

  static ParamSpec<String> getOverriddenPasswordParamSpec(ParamSpecLabel passwordLabel) { return TLS_PASSWORD_SUBSTITUTION_MAP.get(passwordLabel); }

  static String getOverriddenPassword(ParamSpecLabel passwordLabel) {
    ParamSpec<String> overriddenPasswordParamSpec = getOverriddenPasswordParamSpec(passwordLabel);
    if (overriddenPasswordParamSpec == null) {
      // A label outside the map, for example TLS_TS_PASSWORD is mapped but any other label is not,
      // fails loudly instead of yielding null.
      throw new IllegalArgumentException("No matching TLS password label " + passwordLabel);
    }
    return ScmHandler.getScmConfigValue(overriddenPasswordParamSpec,
            CmfEntityManager.currentCmfEntityManager().getScmConfigProvider());
  }

  public static String getOverriddenPassword(ParamSpec<String> paramSpec,
                                             Map<String, Object> configData) {
    // The raw value is extracted from configData and then resolved exactly like the String
    // overload.
    String value = paramSpec.extract(configData);
    return getOverriddenPassword(paramSpec, value);
  }

  /* Retrieves the password label corresponding to the value of the paramspec and returns the password from cm-config */
  public static String getOverriddenPassword(ParamSpec<String> paramSpec, String value) {
    // Resolution is limited to the TLS_PASSWORDS labels and goes through mappingValue.
    return getOverriddenValueHelper(paramSpec, value, ParamSpecLabel.TLS_PASSWORDS, mappingValue);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    // Same label set and callback as the static lookups.
    return evaluateConfigHelper(context, propertyName, ParamSpecLabel.TLS_PASSWORDS, mappingValue);
  }
}
