package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

/**
 * Defines the httpd.conf and mime.types files for the Hue Load Balancer role.
 */
public class HueLoadBalancerConfigFileDefinitions {

  public static final List<ConfigEvaluator> HTTPD_CONF =
      ImmutableList.<ConfigEvaluator>of(
          ConditionalEvaluator.builder()
              .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_CDH5_VERSION_RANGE)
              )
              .evaluators(
                  new ResourceEvaluator("hue/httpd/httpd.conf"))
              .alternateEvaluators(ImmutableList.<GenericConfigEvaluator>of(
                  new ResourceEvaluator("httpd/httpd.conf"),
                  new HardcodedConfigEvaluator("",
                      "Alias /static {{HUE_HOME}}/build/static"),
                  new HardcodedConfigEvaluator("", ""),
                  new HardcodedConfigEvaluator("",
                      "<Directory {{HUE_HOME}}/build/static>\n" +
                      "Options -Indexes\n" +
                      "Allow from all\n" +
                      "</Directory>"),
                  new HardcodedConfigEvaluator("", ""),
                  new HardcodedConfigEvaluator("",
                      "Header add Set-Cookie \"ROUTEID=.%{BALANCER_WORKER_ROUTE}e; path=/\" env=BALANCER_ROUTE_CHANGED"),
                  new HardcodedConfigEvaluator("", ""),
                  new HardcodedConfigEvaluator("",
                      "ProxyPreserveHost Off\n" +
                      "ProxyPass /static !\n" +
                      "ProxyPass / balancer://hue/ stickysession=ROUTEID"),
                  new HardcodedConfigEvaluator("", ""),
                  new HardcodedConfigEvaluator("",
                      "SetEnv proxy-initial-not-pooled 1\n" +
                      "ProxyTimeout 900"),
                  new HardcodedConfigEvaluator("", "#"),
                  new HardcodedConfigEvaluator("",
                      "# Load config files from the config directory \"/etc/httpd/conf.d\"."),
                  new HardcodedConfigEvaluator("", "#"),
                  new HardcodedConfigEvaluator("",
                      "Include {{CLOUDERA_HTTPD_CONF_DIR}}/hue.conf"),
                  new HardcodedConfigEvaluator("", "")))
              .build(),
          new HardcodedConfigEvaluator("",
              "<IfDefine CLOUDERA_HTTPD_USE_SSL>\n" +
              "SSLEngine on\n" +
              "SSLProxyEngine on\n\n" +
              "# From Mozilla Recommended Configuration:\n" +
              "# https://wiki.mozilla.org/Security/Server_Side_TLS#Intermediate_compatibility_.28default.29"),
          new ParamSpecEvaluator(HttpdParams.SSL_PROTOCOL,
              "SSLProtocol             %s"),
          new ParamSpecEvaluator(HttpdParams.SSL_PROTOCOL,
              "SSLProxyProtocol        %s"),
          new ParamSpecEvaluator(HttpdParams.SSL_CIPHERSUITE,
              "SSLCipherSuite          %s"),
          new HardcodedConfigEvaluator("",
              "SSLHonorCipherOrder     on\n" +
              "</IfDefine>\n"));

  // The mime.types file can be dropped in without any modification.
  public static final List<ConfigEvaluator> MIME_TYPES =
      ImmutableList.<ConfigEvaluator>of(
          ConditionalEvaluator.builder()
              .checkCondition(
                  ConditionalEvaluator.serviceVersionInRange(
                      Constants.SERVICE_CDH5_VERSION_RANGE))
              .evaluators(new ResourceEvaluator("hue/httpd/mime.types"))
              .alternateEvaluators(new ResourceEvaluator("httpd/mime.types"))
              .build());

  /**
   * True only when the passphrase dialog parameter has a non-empty value; an empty value means no
   * SSLPassPhraseDialog line is written.
   */
  private static final ConfigEvaluationPredicate SSL_PASSPHRASE_DIALOG_CONDITION =
      ConditionalEvaluator.isNotEmpty(HttpdParams.SSL_PASSPHRASE_DIALOG);

  /**
   * A single unnamed top-level section holds every directive. Proxy members come from the
   * HUE_SERVER roles and use each one's SSL flag and HTTP port. The certificate and key are
   * written only when Hue SSL is enabled. The passphrase dialog is nested inside that branch, so
   * it also needs SSL and is rendered as a piped call to sslpassphrase.sh with the resolved path.
   * AllowEncodedSlashes NoDecode is added only within the newer version range. The safety valve
   * comes last, so user text follows everything generated.
   */
  public static final List<HttpdConfigSectionEvaluator> HUE_CONF =
      ImmutableList.<HttpdConfigSectionEvaluator>of(
          new HttpdConfigSectionEvaluator(
              "",
              ImmutableList.<GenericConfigEvaluator>of(
                  new ParamSpecEvaluator(HttpdParams.LISTEN_PORT),
                  new HttpdConfigSectionEvaluator(
                      "Proxy", "balancer://hue",
                      ImmutableList.<GenericConfigEvaluator>of(
                          new HttpdLoadBalancerProxyEvaluator(
                              HueServiceHandler.RoleNames.HUE_SERVER.name(),
                              HueParams.HUE_SSL_ENABLE,
                              HueParams.HUE_HTTP_PORT))),
                  ConditionalEvaluator.builder()
                    .expectedValue(HueParams.HUE_SSL_ENABLE, true)
                    .evaluators(
                        new AutoTLSPathParamSpecEvaluator(HttpdParams.SSL_CERT),
                        new AutoTLSPathParamSpecEvaluator(
                            HttpdParams.SSL_PRIVATE_KEY),
                        ConditionalEvaluator.builder()
                          .checkCondition(SSL_PASSPHRASE_DIALOG_CONDITION)
                          .evaluators(new CombinedEvaluator(
                                  ImmutableSet.of(HueServiceHandler.RoleNames.HUE_LOAD_BALANCER),
                                  "SSLPassPhraseDialog",
                                  "\"|{{AGENT_COMMON_DIR}}/sslpassphrase.sh %s\"",
                                  new AutoTLSPathParamSpecEvaluator(
                                      HttpdParams.SSL_PASSPHRASE_DIALOG))).build())
                    .build(),
                    ConditionalEvaluator.builder()
                        .checkCondition(ConditionalEvaluator.serviceVersionInRange(Constants.SERVICE_VERSIONS_SINCE_CDH6_3_0))
                        .evaluators(new HardcodedConfigEvaluator(
                                  "AllowEncodedSlashes NoDecode")).build(),
                  new ParamSpecEvaluator(HttpdParams.CONFIG_SAFETY_VALVE))));

}
