/*
 * Builds the JVM -D options that point a management role at its client SSL truststore, taking the
 * path and password from the auto-TLS aware evaluators.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EncryptedMgmtConfigEvaluator;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RoleSSLUtils {
  public static String getTrustStoreServerOpts(ConfigEvaluationContext ctx,
                                 Map<String, Object> configData) throws ConfigGenException {
    // With no truststore location, the password is not evaluated and an empty string is returned.
    String trustStoreLocation = AutoTLSPathParamSpecEvaluator.getOverriddenPath(
        HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_LOCATION, configData);
    StringBuilder builder = new StringBuilder("");
    if (StringUtils.isNotEmpty(trustStoreLocation)) {
      builder.append("-Djavax.net.ssl.trustStore=")
          .append(trustStoreLocation);
      EncryptedMgmtConfigEvaluator eval = new EncryptedMgmtConfigEvaluator(new AutoTLSPasswordParamSpecEvaluator(
          HadoopSSLParams.MGMT_SSL_CLIENT_TRUSTSTORE_PASSWORD));
      List<EvaluatedConfig> evaluatedConfigs = eval.evaluateConfig(ctx);
      // getOnlyElement expects the evaluator to produce exactly one config and throws otherwise.
      String trustStorePassword = Iterables.getOnlyElement(evaluatedConfigs).getValue();
      if (StringUtils.isNotEmpty(trustStorePassword)) {
        // A path was already appended, so the space separator is added. For example, path /x/t.jks
        // with password p gives -Djavax.net.ssl.trustStore=/x/t.jks
        // -Djavax.net.ssl.trustStorePassword=p.
        if (builder.length() > 0) {
          builder.append(" ");
        }
        builder.append("-Djavax.net.ssl.trustStorePassword=")
            .append(trustStorePassword);
      }
      return builder.toString();
    }
    return "";
  }
}
