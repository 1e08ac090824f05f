/*
 * Holds static evaluator lists that set up cloud-store clients to get delegation tokens and
 * credentials through the IDBROKER roles of KNOX services. makeEvals joins the S3, ADLS and GCS
 * lists in that order. Each list sets fixed properties with HardcodedConfigEvaluator. Each also
 * computes the broker address with a ContextSwitchEvaluator, which moves evaluation to the
 * services that own IDBROKER roles and then runs the URL evaluator from getUrlEvaluator. The GCS
 * entries are emitted only for service versions in SERVICE_VERSIONS_SINCE_CDH7_2_3.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * KnoxIdBrokerEvaluators contains the evaluators & predicates required to
 * support communication with an IDBroker instance on behalf of services that
 * support Cloud store access through IDBroker.
 */
public class KnoxIDBrokerEvaluators {

  protected static final ConfigLocator KNOX_SERVICE_LOCATOR =
      ConfigLocator.getConfigLocator("KNOX", null);

  protected static final ConfigLocator KNOX_IDBROKER_LOCATOR =
      ConfigLocator.getConfigLocator("KNOX", "IDBROKER");

  /**
   * True when the IDBROKER role's SSL-enabled parameter evaluates to true; getUrlEvaluator passes
   * it as the SSL condition of the URL list.
   */
  private static final ConfigEvaluationPredicate KNOX_IDBROKER_SSL_ENABLED =
      ConditionalEvaluator.paramEvaluatesToValue(
          KNOX_IDBROKER_LOCATOR,
          FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_SSL_ENABLED,
          true);

  /**
   * Finds the services that own at least one KNOX IDBROKER role, using the thread's entity manager
   * and ignoring the context argument. distinct removes the repeats when one service has several
   * such roles.
   */
  private static Function<ConfigEvaluationContext, List<DbService>>
      IDBROKER_SERVICE_LOCATOR = (context -> {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return em.findRolesByType("KNOX", "IDBROKER")
        .stream()
        .map(r -> r.getService())
        .distinct()
        .collect(Collectors.toList());
  });

  /**
   * A helper method for returning a URL Path evaluator with the appropriate
   * IDBroker specific options set.
   */
  public static ConfigEvaluator getUrlEvaluator(String propertyName, String path) {
    // Builds a URL list from the host names of KNOX IDBROKER roles, the gateway port parameter
    // read through the IDBROKER locator, and the given path.
    return UrlListEvaluator.builder(propertyName)
        .multiHostnameEvaluator(
            new CsdHostNameEvaluator("KNOX", "IDBROKER", true))
        .sslCondition(KNOX_IDBROKER_SSL_ENABLED)
        .portPsId(KNOX_IDBROKER_LOCATOR,
            FirstPartyCsdServiceTypes.RoleTypes.IDBROKER_GATEWAY_PORT)
        .urlPath(path)
        .build();
  }

  /**
   * For S3, only the cab address depends on the switched context; the token binding class and the
   * dt and cab paths are fixed strings.
   */
  private static final List<GenericConfigEvaluator> S3_EVALUATORS =
      ImmutableList.of(
          new HardcodedConfigEvaluator("fs.s3a.delegation.token.binding",
              "org.apache.knox.gateway.cloud.idbroker.s3a.IDBDelegationTokenBinding"),
          new ContextSwitchEvaluator.Builder()
              .switchService(IDBROKER_SERVICE_LOCATOR)
              .switchRole("IDBROKER")
              .evaluators(getUrlEvaluator("fs.s3a.ext.cab.address", "gateway"))
              .build(),
          new HardcodedConfigEvaluator("fs.s3a.ext.cab.dt.path", "dt"),
          new HardcodedConfigEvaluator("fs.s3a.ext.cab.path", "aws-cab")
      );

  /**
   * For ADLS, the entries set the token manager, the custom auth type and the OAuth provider
   * classes. The broker address follows the same pattern as S3, with an azure-specific cab path
   * and service principal identity settings.
   */
  private static final List<GenericConfigEvaluator> ADLS_EVALUATORS =
      ImmutableList.of(
          new HardcodedConfigEvaluator("fs.azure.enable.delegation.token", "true"),
          new HardcodedConfigEvaluator("fs.azure.delegation.token.provider.type",
              "org.apache.knox.gateway.cloud.idbroker.abfs.AbfsIDBDelegationTokenManager"),
          new HardcodedConfigEvaluator("fs.azure.account.auth.type", "Custom"),
          new HardcodedConfigEvaluator("fs.azure.account.oauth.provider.type",
              "org.apache.knox.gateway.cloud.idbroker.abfs.AbfsIDBCredentialProvider"),
          new ContextSwitchEvaluator.Builder()
              .switchService(IDBROKER_SERVICE_LOCATOR)
              .switchRole("IDBROKER")
              .evaluators(getUrlEvaluator("fs.azure.ext.cab.address", "gateway"))
              .build(),
          new HardcodedConfigEvaluator("fs.azure.ext.cab.dt.path", "dt"),
          new HardcodedConfigEvaluator("fs.azure.ext.cab.path", "azure-cab"),
          // Service principal identity transformation settings
          new HardcodedConfigEvaluator("fs.azure.identity.transformer.service.principal.id", "$superuser"),
          new HardcodedConfigEvaluator("fs.azure.identity.transformer.service.principal.substitution.list", "*")
      );

  /**
   * Wrapping these in a ConditionalEvaluator means none of the four GCS properties is emitted for
   * service versions outside SERVICE_VERSIONS_SINCE_CDH7_2_3.
   */
  private static final List<GenericConfigEvaluator> GCS_EVALUATORS =
      ImmutableList.of(
        ConditionalEvaluator.builder()
            .checkCondition(ConditionalEvaluator.serviceVersionInRange(
                Constants.SERVICE_VERSIONS_SINCE_CDH7_2_3))
            .evaluators(
                new HardcodedConfigEvaluator("fs.gs.delegation.token.binding",
                    "org.apache.knox.gateway.cloud.idbroker.google.CABDelegationTokenBinding"),
                new ContextSwitchEvaluator.Builder()
                    .switchService(IDBROKER_SERVICE_LOCATOR)
                    .switchRole("IDBROKER")
                    .evaluators(getUrlEvaluator("fs.gs.ext.cab.address", "gateway"))
                    .build(),
                new HardcodedConfigEvaluator("fs.gs.ext.cab.dt.path", "dt"),
                new HardcodedConfigEvaluator("fs.gs.ext.cab.path", "gcp-cab")
            )
            .build()
      );

    /**
     * Builds a new immutable list on each call: 4 S3 entries, 9 ADLS entries and 1 conditional GCS
     * entry, 14 in that order.
     */
    public static List<GenericConfigEvaluator> makeEvals() {
      return ImmutableList.<GenericConfigEvaluator>builder()
          .addAll(S3_EVALUATORS)
          .addAll(ADLS_EVALUATORS)
          .addAll(GCS_EVALUATORS)
          .build();
    }
}
