/*
 * Holds the fixed evaluator lists behind the authentication service's config files. AUTH_CONFIGS
 * covers the auth server's settings, HTTPD_CONF and AUTH_CONF cover the httpd load balancer, and
 * MIME_TYPES is the bundled mime.types resource. ImmutableList keeps the entries in the order
 * written. ConditionalEvaluator entries branch on parameters such as ENABLE_TLS, or on whether the
 * service has a load-balancer role, and choose between their evaluators and alternateEvaluators.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.HttpdConfigSectionEvaluator;
import com.wellerix.cmf.service.config.HttpdLoadBalancerProxyEvaluator;
import com.wellerix.cmf.service.config.HttpdLogLevelConfigEvaluator;
import com.wellerix.cmf.service.config.JdbcUrlEvaluator;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ResourceEvaluator;
import com.wellerix.cmf.service.config.TLSCipherConfigEvaluator;
import com.wellerix.cmf.service.config.TLSProtocolConfigEvaluator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

public class AuthConfigFileDefinitions {
  /**
   * HA means the service has at least one AUTH_LOAD_BALANCER role. For example, zero roles gives
   * false, and one or two give true. The other checkCondition arguments are not used.
   */
  private static final ConfigEvaluationPredicate IS_HA =
      new ConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ServiceDataProvider sdp,
            DbService service, DbRole role, RoleHandler rh,
            Map<String, Object> configs) {
          return service.getRolesWithType(AuthServiceHandler.RoleNames.AUTH_LOAD_BALANCER.name())
              .size() >= 1;
        }
      };
  /**
   * Auth server settings. authsrv_tls is written as true or false from ENABLE_TLS, and only when
   * it is true are the keystore path, keystore password, Java-flavor protocols and ciphers added.
   * The truststore path and password sit outside that condition, so they are evaluated either way.
   * authsrv_ha follows IS_HA, AuthHAConfigEvaluator adds the host, role name and sorted
   * commissioned auth server hosts, and the safety-valve evaluators come last.
   */
  public static List<ConfigEvaluator> AUTH_CONFIGS = ImmutableList.of(
      new ParamSpecEvaluator(AuthParams.AUTHSRV_LOG_THRESHOLD),
      new ParamSpecEvaluator(AuthParams.AUTHSRV_LOG_DIR),
      new ParamSpecEvaluator(AuthParams.AUTHSRV_PORT),
      new ParamSpecEvaluator(AuthParams.DATABASE_TYPE),
      new JdbcUrlEvaluator(null, ImmutableRangeMap.of(
          Constants.SERVICE_ALL_VERSIONS_RANGE, "authsrv_database_url"),
          AuthParams.DATABASE_TYPE, null, AuthParams.DATABASE_NAME,
          AuthParams.DATABASE_HOST, AuthParams.DATABASE_PORT),
      new ParamSpecEvaluator(AuthParams.DATABASE_USER),
      new ParamSpecEvaluator(AuthParams.DATABASE_PASSWORD),
      new HardcodedConfigEvaluator("authsrv_admin_user", "cmadmin"),
      new ParamSpecEvaluator(AuthParams.ADMIN_PASSWORD),
      ConditionalEvaluator
          .builder()
          .checkCondition(
              ConditionalEvaluator.paramEvaluatesToValue(AuthParams.ENABLE_TLS, true))
          .evaluators(new HardcodedConfigEvaluator("authsrv_tls", "true"),
              new AutoTLSPathParamSpecEvaluator(AuthParams.JKS_KEYSTORE_PATH),
              new AutoTLSPasswordParamSpecEvaluator(
                  AuthParams.JKS_KEYSTORE_PASSWORD),
              new TLSProtocolConfigEvaluator(AuthParams.TLS_PROTOS,
                  TLSProtocolConfigEvaluator.Flavor.JAVA, null),
              new TLSCipherConfigEvaluator(AuthParams.TLS_CIPHERS,
                  TLSCipherConfigEvaluator.Flavor.JAVA, null))
          .alternateEvaluators(new HardcodedConfigEvaluator("authsrv_tls",
              "false")).build(),
      new AutoTLSPathParamSpecEvaluator(AuthParams.JKS_TRUSTSTORE_PATH),
      new AutoTLSPasswordParamSpecEvaluator(
          AuthParams.JKS_TRUSTSTORE_PASSWORD),
      ConditionalEvaluator
          .builder()
          .checkCondition(IS_HA)
          .evaluators(new HardcodedConfigEvaluator("authsrv_ha", "true"))
          .alternateEvaluators(
              new HardcodedConfigEvaluator("authsrv_ha", "false")).build(),
      new AuthHAConfigEvaluator(),
      new AuthSafetyValveConfigEvaluator(AuthParams.AUTHSRV_LOGGING_SAFETY_VALVE),
      new AuthSafetyValveConfigEvaluator(AuthParams.AUTHSRV_DATABASE_SAFETY_VALVE),
      new AuthSafetyValveConfigEvaluator(AuthParams.AUTHSRV_HA_SAFETY_VALVE),
      new AuthSafetyValveConfigEvaluator(AuthParams.AUTHSRV_INTERFACES_SAFETY_VALVE),
      new AuthSafetyValveConfigEvaluator(AuthParams.AUTHSRV_SOCKET_SAFETY_VALVE));

  public static final List<ConfigEvaluator> HTTPD_CONF = ImmutableList.of(
      new ResourceEvaluator("httpd/httpd.conf"),
      new HardcodedConfigEvaluator("",
          "ProxyPass / balancer://auth/ stickysession=AUTH_SESSION_ID"),
      new HardcodedConfigEvaluator("",
          "ProxyPassReverse / balancer://auth/"),
      new HardcodedConfigEvaluator("", "ProxyPreserveHost Off"),
      new HardcodedConfigEvaluator("", "ProxyAddHeaders On"),
      new ParamSpecEvaluator(AuthParams.AUTH_LB_SAFETY_VALVE),
      new HardcodedConfigEvaluator("",
          "Include {{CLOUDERA_HTTPD_CONF_DIR}}/auth.conf"));

  public static final List<HttpdConfigSectionEvaluator> AUTH_CONF = ImmutableList.of(
      new HttpdConfigSectionEvaluator("", ImmutableList.of(
          new ParamSpecEvaluator(AuthParams.AUTH_LB_PORT),
          new HttpdLogLevelConfigEvaluator(AuthParams.AUTH_LB_LOG_THRESHOLD),
          new HttpdConfigSectionEvaluator("Proxy", "balancer://auth", ImmutableList.of(
              new HttpdLoadBalancerProxyEvaluator(AuthServiceHandler.RoleNames.AUTHSERVER.name(), AuthParams.ENABLE_TLS,
                  AuthParams.AUTHSRV_PORT))),
          ConditionalEvaluator
              .builder()
              .expectedValue(AuthParams.ENABLE_TLS, true)
              .evaluators(
                  new AutoTLSPathParamSpecEvaluator(AuthParams.PEM_CERT),
                  new AutoTLSPathParamSpecEvaluator(AuthParams.PEM_PRIVATE_KEY),
                  ConditionalEvaluator
                      .builder()
                      .checkCondition(
                          ConditionalEvaluator.isNotEmpty(AuthParams.PEM_SSL_PASSPHRASE_DIALOG))
                      .evaluators(
                          new CombinedEvaluator(
                              ImmutableSet.of(AuthServiceHandler.RoleNames.AUTH_LOAD_BALANCER),
                              "SSLPassPhraseDialog",
                              "\"|{{AGENT_COMMON_DIR}}/sslpassphrase.sh %s\"",
                              new AutoTLSPathParamSpecEvaluator(AuthParams.PEM_SSL_PASSPHRASE_DIALOG)))
                      .build(),
                  new TLSProtocolConfigEvaluator(AuthParams.TLS_PROTOS,
                      TLSProtocolConfigEvaluator.Flavor.HTTPD, "SSLProtocol"),
                  new TLSProtocolConfigEvaluator(AuthParams.TLS_PROTOS,
                      TLSProtocolConfigEvaluator.Flavor.HTTPD, "SSLProxyProtocol"),
                  new TLSCipherConfigEvaluator(AuthParams.TLS_CIPHERS,
                      TLSCipherConfigEvaluator.Flavor.OPENSSL, "SSLCipherSuite"),
                  new HardcodedConfigEvaluator("", "SSLEngine on"),
                  new HardcodedConfigEvaluator("", "SSLProxyEngine on"),
                  new HardcodedConfigEvaluator("", "SSLHonorCipherOrder     on")
              )
              .build())
      ));

  /**
   * Taken from the bundled httpd/mime.types resource, with no parameters evaluated.
   */
  public static final ResourceEvaluator MIME_TYPES =
      new ResourceEvaluator("httpd/mime.types");
}
