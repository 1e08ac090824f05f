/*
 * Supplies a fixed set of config evaluators that point Hadoop ABFS and S3A clients at the Ranger
 * RAZ server role. The role locator and SSL predicate feed getUrlEvaluator, which the evaluator
 * list calls twice, once for the ABFS REST URL and once for the S3A one. The list mixes hardcoded
 * keys, the cluster display name, version-keyed property names and switches into the RANGER_RAZ
 * service. makeEvals hands out a copy of the list.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;

public class RangerRazServerEvaluators {
  /**
   * Declared before the evaluator list because static fields initialize in textual order. The list
   * calls getUrlEvaluator, which reads this locator and the SSL predicate below.
   */
  private static final ConfigLocator RANGER_RAZ_SERVER_LOCATOR =
      ConfigLocator.getConfigLocator("RANGER_RAZ", "RANGER_RAZ_SERVER");

  /**
   * True when the server role's SSL-enabled parameter evaluates to true.
   */
  private static final ConfigEvaluationPredicate RANGER_RAZ_SERVER_SSL_ENABLED =
      ConditionalEvaluator.paramEvaluatesToValue(RANGER_RAZ_SERVER_LOCATOR,
          FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_SSL_ENABLED, true);

  /**
   * URLs are built from the RANGER_RAZ_SERVER host names, with the role's HTTP port, its HTTPS
   * port and the SSL predicate all handed to the builder. Both uses below sit inside a context
   * switch to the RANGER_RAZ service and its server role, which is where these role params are
   * read.
   */
  public static ConfigEvaluator getUrlEvaluator(String propertyName) {
    return UrlListEvaluator.builder(propertyName)
        .multiHostnameEvaluator(new CsdHostNameEvaluator(
            "RANGER_RAZ", "RANGER_RAZ_SERVER", true))
        .sslCondition(RANGER_RAZ_SERVER_SSL_ENABLED)
        .portPsId(RANGER_RAZ_SERVER_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTP_PORT)
        .sslPortPsId(RANGER_RAZ_SERVER_LOCATOR, FirstPartyCsdServiceTypes.RoleTypes.RANGER_RAZ_SERVER_HTTPS_PORT)
        .build();
  }

  /**
   * Each ImmutableRangeMap entry pairs a service-version range with its property name: the
   * identity transformer applies from 7.2.3 on, and the S3A signer and token binding from 7.2.6
   * on. The S3A URL switch is gated by a separate version check on that same 7.2.6 range.
   */
  private static final List<GenericConfigEvaluator> RANGER_RAZ_SERVER_EVALUATORS = ImmutableList.of(
      new HardcodedConfigEvaluator("fs.azure.sas.token.provider.type",
          "org.apache.ranger.raz.hook.abfs.RangerRazTokenProvider"),
      new HardcodedConfigEvaluator("fs.azure.account.auth.type", "SAS"),
      new HardcodedConfigEvaluator("fs.azure.account.hns.enabled", "true"),
      new HardcodedConfigEvaluator("fs.azure.enable.delegation.token", "true"),
      new HardcodedConfigEvaluator("fs.azure.delegation.token.provider.type",
          "org.apache.ranger.raz.hook.abfs.RazDelegationTokenManager"),
      new HardcodedConfigEvaluator("fs.azure.ext.raz.delegation-token.token-kind", "ABFS delegation"),
      new ContextSwitchEvaluator.Builder()
          .switchService(ContextSwitchEvaluator.Functions.searchLocalOrDataContext("RANGER_RAZ"))
          .switchRole("RANGER_RAZ_SERVER")
          .evaluators(getUrlEvaluator("fs.azure.ext.raz.rest.host.url"))
          .build(),
      new ClusterAttrEvaluator("fs.azure.ext.raz.adls.access.cluster.name", DbCluster::getDisplayName),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(
          Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3, "fs.azure.identity.transformer.class"),
          "org.apache.ranger.raz.hook.abfs.RangerRazIdentityTransformer"),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(
          Constants.SERVICE_VERSIONS_SINCE_CDH7_2_6, "fs.s3a.custom.signers"),
          "RazS3SignerPlugin:org.apache.ranger.raz.hook.s3.RazS3SignerPlugin:org.apache.ranger.raz.hook.s3.RazS3SignerPluginInitializer"),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(
          Constants.SERVICE_VERSIONS_SINCE_CDH7_2_6, "fs.s3a.s3.signing-algorithm"),
          "RazS3SignerPlugin"),
      new HardcodedConfigEvaluator(ImmutableRangeMap.of(
          Constants.SERVICE_VERSIONS_SINCE_CDH7_2_6, "fs.s3a.delegation.token.binding"),
          "org.apache.ranger.raz.hook.s3.RazDelegationTokenBinding"),
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.serviceVersionInRange(
              Constants.SERVICE_VERSIONS_SINCE_CDH7_2_6))
          .evaluators(new ContextSwitchEvaluator.Builder()
              .switchService(ContextSwitchEvaluator.Functions.searchLocalOrDataContext("RANGER_RAZ"))
              .switchRole("RANGER_RAZ_SERVER")
              .evaluators(getUrlEvaluator("fs.s3a.ext.raz.rest.host.url"))
              .build())
          .build()
  );

  /**
   * Each call returns a new immutable list holding the same shared evaluator instances, so callers
   * cannot alter the static list.
   */
  public static List<GenericConfigEvaluator> makeEvals() {
    return ImmutableList.<GenericConfigEvaluator>builder()
        .addAll(RANGER_RAZ_SERVER_EVALUATORS)
        .build();
  }

}
