package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.scm.ScmParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * This evaluator is needed to automatically assign paths to parameters which are labeled AutoTLS
 */
public class AutoTLSPathParamSpecEvaluator extends AbstractAutoTLSConfigEvaluator {

  // constants to avoid duplication
  // basic path names
  private static final String CM_AUTO_CACERT_PEM = "{{CMF_CONF_DIR}}/cm-auto-global_cacerts.pem";
  /**
   * Each path keeps its {{CMF_CONF_DIR}} placeholder unchanged here.
   */
  private static final String CM_AUTO_CHAIN_PEM = "{{CMF_CONF_DIR}}/cm-auto-host_cert_chain.pem";
  private static final String CM_AUTO_KEY_PEM = "{{CMF_CONF_DIR}}/cm-auto-host_key.pem";
  private static final String CM_AUTO_KEY_PW = "{{CMF_CONF_DIR}}/cm-auto-host_key.pw";
  private static final String CM_AUTO_KEYSTORE = "{{CMF_CONF_DIR}}/cm-auto-host_keystore.jks";
  private static final String CM_AUTO_TRUSTSTORE = "{{CMF_CONF_DIR}}/cm-auto-global_truststore.jks";
  private static final String CM_AUTO_INTERNAL_CERT = "{{CMF_CONF_DIR}}/cm-auto-in_cluster_ca_cert.pem";
  private static final String CM_AUTO_INTERNAL_TRUSTSTORE = "{{CMF_CONF_DIR}}/cm-auto-in_cluster_truststore.jks";

  // Map of TLS specs to use for auto TLS
  static final Map<ParamSpecLabel, String> TLS_PATH_SUBSTITUTION_MAP =
      new ImmutableMap.Builder<ParamSpecLabel, String>()
          .put(ParamSpecLabel.TLS_KEYSTORE, CM_AUTO_KEYSTORE)
          .put(ParamSpecLabel.TLS_TRUSTSTORE, CM_AUTO_TRUSTSTORE)
          .put(ParamSpecLabel.TLS_CERT, CM_AUTO_CHAIN_PEM)
          .put(ParamSpecLabel.TLS_PKEY, CM_AUTO_KEY_PEM)
          .put(ParamSpecLabel.TLS_CACERTS, CM_AUTO_CACERT_PEM)
          .put(ParamSpecLabel.TLS_PASSPHRASE, CM_AUTO_KEY_PW)
          .build();

  // Map of redefined truststore path if <cluster-version>  >= CDH7.0.0
  static final Map<ParamSpecLabel, String> TLS_PATH_SUBSTITUTION_MAP_POST_7 = new ImmutableMap.Builder<ParamSpecLabel, String>()
      .put(ParamSpecLabel.TLS_KEYSTORE, CM_AUTO_KEYSTORE)
      .put(ParamSpecLabel.TLS_TRUSTSTORE, "/var/lib/cloudera-scm-agent/agent-cert/cm-auto-global_truststore.jks")
      .put(ParamSpecLabel.TLS_CERT, CM_AUTO_CHAIN_PEM)
      .put(ParamSpecLabel.TLS_PKEY, CM_AUTO_KEY_PEM)
      .put(ParamSpecLabel.TLS_CACERTS, CM_AUTO_CACERT_PEM)
      .put(ParamSpecLabel.TLS_PASSPHRASE, CM_AUTO_KEY_PW)
      .build();

  // path for files that store private key or the keystore containing a host certificate and private key
  private static final Integer TLS_PATH_KEYSTORE_MODE = 0400;

  // path for files truststores and other trusted CA certificates
  private static final Integer TLS_PATH_TRUSTSTORE_MODE = 0444;

  // path modes to apply to Cloudera Manager generated certificates and stores
  public static final Map<String, Integer> TLS_CERT_PERMISSION_MAP = new ImmutableMap.Builder<String, Integer>()
      .put(CM_AUTO_CACERT_PEM, TLS_PATH_TRUSTSTORE_MODE)
      .put(CM_AUTO_CHAIN_PEM, TLS_PATH_TRUSTSTORE_MODE)
      .put(CM_AUTO_KEY_PEM, TLS_PATH_KEYSTORE_MODE)
      .put(CM_AUTO_KEY_PW, TLS_PATH_KEYSTORE_MODE)
      .put(CM_AUTO_KEYSTORE, TLS_PATH_KEYSTORE_MODE)
      .put(CM_AUTO_TRUSTSTORE, TLS_PATH_TRUSTSTORE_MODE)
      .put(CM_AUTO_INTERNAL_CERT, TLS_PATH_TRUSTSTORE_MODE)
      .put(CM_AUTO_INTERNAL_TRUSTSTORE, TLS_PATH_TRUSTSTORE_MODE)
      .build();

  private final static AbstractAutoTLSConfigEvaluator.MappingValue mappingValue =
    new AbstractAutoTLSConfigEvaluator.MappingValue() {
      @Override
      public String getMappingValue(ParamSpecLabel tlsLabel) {
        return getOverriddenPath(tlsLabel);
      }
    };

  public AutoTLSPathParamSpecEvaluator(ParamSpec<String> paramSpec) {
    super(paramSpec);
  }

  public AutoTLSPathParamSpecEvaluator(ParamSpec<String> paramSpec, boolean sensitive) {
    super(paramSpec, sensitive);
  }

  public AutoTLSPathParamSpecEvaluator(ParamSpec<String> psTrustStorePath, String propertyNameOverride) {
    super(psTrustStorePath, propertyNameOverride);
  }


  static String getOverriddenPath(ParamSpecLabel pathLabel) {
    // This returns null for labels that are not in the pre-7 map; the post-7 map is never
    // consulted here.
    return TLS_PATH_SUBSTITUTION_MAP.get(pathLabel);
  }
  
  /* Retrieves the path for the paramSpec */
  public static String getOverriddenPath(ParamSpec<String> paramSpec, Map<String, Object> configData) {
    String value = paramSpec.extract(configData);
    return getOverriddenValueHelper(paramSpec, value, ParamSpecLabel.TLS_PATHS, mappingValue);
  }

  /* Retrieves the path for the paramSpec */
  public static String getOverriddenPath(ParamSpec<String> paramSpec, String value) {
    return getOverriddenValueHelper(paramSpec, value, ParamSpecLabel.TLS_PATHS, mappingValue);
  }

  /**
   * For CDH >= 7, if TLS is enabled for all services, truststore path is set with a redefined value
   * pointing to the cloudera-scm-agent managed truststore location.
   */
  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = evaluateConfigHelper(context, propertyName, ParamSpecLabel.TLS_PATHS, mappingValue);

    // Nothing to adjust when the helper produced no config for this property.
    if (CollectionUtils.isEmpty(evaluatedConfigs)) { return ImmutableList.of(); }

    // get ParamSpecLabel for this Config
    Set<ParamSpecLabel> tlsParamLabels = Sets.intersection(ParamSpecLabel.TLS_PATHS, getParamSpec().getLabels());
    // When the spec carries more than one TLS path label, whichever one the intersection set
    // yields first is used.
    ParamSpecLabel pathSpecLabel = tlsParamLabels.stream().findFirst().orElse(null);

    if (pathSpecLabel == null) {
      throw new IllegalStateException("Param spec " + getParamSpec().getDisplayName() +
              " is labeled TLS_AUTO but is missing a TLS parameter type label.");
    }

    // Only the truststore path is redirected, and only for clusters outside the pre-CDH7 version
    // set; without a cluster in scope, the pre-7 paths are kept.
    if (context.getClusterFromScope() != null &&
            !Constants.SERVICE_VERSIONS_PRIOR_TO_CDH7_0_0.contains(context.getClusterFromScope().getCdhVersion()) &&
            (pathSpecLabel == ParamSpecLabel.TLS_TRUSTSTORE)) {
      // If cluster version is CDH7 or later and TLS_AUTO for all services is enabled, truststore path must be reset
      // to point to the location of the cloudera-scm-agent managed truststore location (e.g., /var/lib/cloudera-scm-agent/...)

      EvaluatedConfig evaluatedConfig = Iterables.getOnlyElement(evaluatedConfigs);

      // An empty value is left as is, so a truststore path the helper left empty is not replaced.
      if (!StringUtils.isEmpty(evaluatedConfig.getValue()) &&
              context.getSdp().getScmParamTrackerStore().get(ScmParams.AUTO_TLS_SERVICES).equals(ScmParams.AutoTLSServicesType.ALL)) {
        return Collections.singletonList(evaluatedConfig.newValue(TLS_PATH_SUBSTITUTION_MAP_POST_7.get(pathSpecLabel)));
      }
    }
    return evaluatedConfigs;
  }
}
