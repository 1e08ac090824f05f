/*
 * Produces the configuration entries for HBase replication security from one parameter whose value
 * is JSON. The constructor binds the evaluator to HbaseParams.HBASE_REPLICATION_AUXILIARY_INFO.
 * getParamSpecValue reads that parameter's value from the evaluation context, and
 * HBaseReplicationAuxiliaryInfo.fromJson parses it. Each evaluation returns six entries: four
 * fixed ones that name a PAM external authenticator and plain SASL client and server providers,
 * then the credential provider path and the user name taken from the parsed JSON.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Generate the HBase Replication auxiliary info configuration values.
 */
@SuppressWarnings("unused")
public class HBaseReplicationAuxiliaryInfoEvaluator extends ParamSpecEvaluator<String>
        implements ConfigEvaluator {
    public static final String CREDENTIAL_PATH_PROPERTY_NAME =
            "hbase.security.replication.credential.provider.path";

    /**
     * The key is split over two literals, and the compile-time concatenation gives
     * hbase.security.replication.user.name.
     */
    public static final String USER_NAME_PROPERTY_NAME = "hbase.security.replication.user" +
            ".name";

    /**
     * Shared package prefix for the three SASL provider class names below.
     */
    public static final String SECURITY_PROVIDER_PREFIX =
            "com.wellerix.hbase.security.provider";

    /**
     * The four EvaluatedConfig constants are built once and placed unchanged in every result; only
     * the last two entries depend on the parameter value.
     */
    public static final EvaluatedConfig SECURITY_EXTERNAL_AUTHENTICATOR_PROPERTY =
            new EvaluatedConfig("hbase.security.external.authenticator",
                    "com.wellerix.hbase.security.pam.PamAuthenticator");

    public static final EvaluatedConfig CLIENT_SASL_PROVIDER_EXTRAS_PROPERTY =
            new EvaluatedConfig("hbase.client.sasl.provider.extras",
                    SECURITY_PROVIDER_PREFIX +
                            ".CldrPlainSaslClientAuthenticationProvider");

    public static final EvaluatedConfig CLIENT_SASL_PROVIDER_CLASS_PROPERTY =
            new EvaluatedConfig("hbase.client.sasl.provider.class",
                    SECURITY_PROVIDER_PREFIX +
                            ".CldrPlainSaslAuthenticationProviderSelector");

    public static final EvaluatedConfig SERVER_SASL_PROVIDER_EXTRAS_PROPERTY =
            new EvaluatedConfig("hbase.server.sasl.provider.extras",
                    SECURITY_PROVIDER_PREFIX + ".CldrPlainSaslServerAuthenticationProvider");

    public HBaseReplicationAuxiliaryInfoEvaluator() {
        super(HbaseParams.HBASE_REPLICATION_AUXILIARY_INFO);
    }

    @Override
    public List<EvaluatedConfig> evaluateConfig(
            ConfigEvaluationContext context, String propertyName)
            throws ConfigGenException {
        String jsonStr = getParamSpecValue(context);
        HBaseReplicationAuxiliaryInfo auxInfo = HBaseReplicationAuxiliaryInfo.fromJson(
                jsonStr);
        String credentialProviderPath = auxInfo.getCredentialProviderPath();
        String userName = auxInfo.getUserName();
        // The result lists the four fixed entries first, then the credential path, then the user
        // name, and the returned list cannot be modified.
        return ImmutableList.of(SECURITY_EXTERNAL_AUTHENTICATOR_PROPERTY,
                CLIENT_SASL_PROVIDER_EXTRAS_PROPERTY,
                CLIENT_SASL_PROVIDER_CLASS_PROPERTY,
                SERVER_SASL_PROVIDER_EXTRAS_PROPERTY,
                new EvaluatedConfig(CREDENTIAL_PATH_PROPERTY_NAME, credentialProviderPath),
                new EvaluatedConfig(USER_NAME_PROPERTY_NAME, userName));
    }
}
