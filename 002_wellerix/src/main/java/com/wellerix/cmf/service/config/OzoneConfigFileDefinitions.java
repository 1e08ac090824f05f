/*
 * Holds static definitions that assemble the evaluators for ozone-site.xml. OZONE_SITE has two
 * context-switch evaluators, and both move into the services that own the cluster's OZONE_MANAGER
 * roles. The first evaluates in the OZONE_MANAGER role context: SCM names and client address, the
 * OM address, the Kerberos principals (only when the Kerberos condition holds), and three dynamic
 * param specs. The second evaluates in the GATEWAY role context and applies the gateway safety
 * valve and then the service XML safety valve. The builder fields are static and are built once,
 * when OZONE_SITE is initialised. OZONE_ENABLED is exposed separately as a predicate for callers.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class OzoneConfigFileDefinitions {
  /**
   * Shared separator for the multi-host values; the combined evaluators below use it to join
   * several host names into one property.
   */
  protected static final Joiner COMMA_JOINER = Joiner.on(",");

  /**
   * A function that returns the Ozone services of which to get config. This
   * fetches the Ozone Manager roles in the cluster and returns their distinct
   * services.
   *
   */
  private static Function<ConfigEvaluationContext, List<DbService>> OZONE_SCM_SERVICE_LOCATOR =
      context -> {
    // Finds OZONE_MANAGER roles in the scope's cluster and maps each to its owning service.
    // distinct() collapses several managers of one service into one entry, and a cluster without
    // such roles yields an empty list.
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return em.findRolesInClusterByType(context.getClusterFromScope(),
        "OZONE_MANAGER")
        .stream().map(r -> r.getService()).distinct().collect(Collectors.toList());
  };

  /**
   * Returns true only when the registry has an OZONE handler for this service's version and
   * DependencyUtils reports at least one OZONE-type service for it. Both checks are needed, and
   * the handler check runs first.
   */
  public static final ConfigEvaluationPredicate OZONE_ENABLED =
      (sdp, service, role, rh, configs) -> {
        final CmfEntityManager cmf = CmfEntityManager.currentCmfEntityManager();
        return sdp.getServiceHandlerRegistry().get("OZONE",
            service.getServiceVersion()) != null &&
                !DependencyUtils.getDependentServicesOfType(cmf,
                sdp.getServiceHandlerRegistry(), service, "OZONE")
                .isEmpty();
      };

  /**
   * Kept as a builder so that OZONE_SITE builds the evaluator. The principal for OM_PRINCIPAL is
   * emitted as ozone.om.kerberos.principal only when the Kerberos condition passes.
   */
  private static final ConditionalEvaluator.Builder OM_KERBEROS_PRINC =
      ConditionalEvaluator.builder()
      .checkCondition(ConditionalEvaluator.kerberos())
      .evaluators(
      new KerberosPrincEvaluator(null, "OZONE",
          FirstPartyCsdServiceTypes.OZONE_ROLE_NAMES.OZONE_MANAGER,
          ImmutableMap.of("OM_PRINCIPAL", "ozone.om.kerberos.principal"), "_HOST"));

  private static final ConditionalEvaluator.Builder SCM_KERBEROS_PRINC =
      ConditionalEvaluator.builder()
          .checkCondition(ConditionalEvaluator.kerberos())
          .evaluators(
              new KerberosPrincEvaluator(null, "OZONE",
                  FirstPartyCsdServiceTypes.OZONE_ROLE_NAMES.STORAGE_CONTAINER_MANAGER,
                  ImmutableMap.of("SCM_PRINCIPAL", "hdds.scm.kerberos.principal"), "_HOST"));

  /**
   * SCM_NAMES and SCM_CLIENT_ADDR wrap the same host evaluator, so both properties get the same
   * comma-joined host list. Because required is true, an empty result is treated as mandatory
   * rather than skipped.
   */
  private static final CombinedEvaluator.Builder SCM_NAMES =
      CombinedEvaluator.builder()
          .versionToPropertyName(
              ReleaseRangeMap.of(Constants.SUPPORTED_CDH_RANGE, "ozone.scm.names"))
          .evaluators(new CsdHostNameEvaluator("OZONE",
              "STORAGE_CONTAINER_MANAGER", true))
          .joiner(COMMA_JOINER)
          .required(true);

  private static final CombinedEvaluator.Builder SCM_CLIENT_ADDR =
      CombinedEvaluator.builder()
          .versionToPropertyName(
              ReleaseRangeMap.of(Constants.SUPPORTED_CDH_RANGE, "ozone.scm.client.address"))
          .evaluators(new CsdHostNameEvaluator("OZONE",
              "STORAGE_CONTAINER_MANAGER", true))
          .joiner(COMMA_JOINER)
          .required(true);


  private static final CombinedEvaluator.Builder OM_ADDRESS =
      CombinedEvaluator.builder()
          .versionToPropertyName(
              ReleaseRangeMap.of(Constants.SUPPORTED_CDH_RANGE, "ozone.om.address"))
          .evaluators(new CsdHostNameEvaluator("OZONE",
              "OZONE_MANAGER", true))
          .joiner(COMMA_JOINER)
          .required(true);

  /**
   * Service-level locator with no role type, shared by the three dynamic param spec evaluators in
   * the OZONE_MANAGER context.
   */
  @SuppressWarnings("deprecation")
  private static final ConfigLocator ozoneConfigLocator =
      ConfigLocator.getConfigLocator("OZONE", null);

  /**
   * Evaluators for ozone-site.xml. The configuration is read in the context of
   * the Ozone Manager's service and role, and the gateway and service XML
   * safety valves are read in the context of the gateway role.
   */
  public static final List<GenericConfigEvaluator> OZONE_SITE =
      ImmutableList.of(new ContextSwitchEvaluator.Builder()
          .switchService(OZONE_SCM_SERVICE_LOCATOR)
          .switchRole("OZONE_MANAGER")
          .evaluators(SCM_NAMES.build(),
              SCM_CLIENT_ADDR.build(),
              new OzoneOMAddressEvaluator(),
              OM_KERBEROS_PRINC.build(),
              SCM_KERBEROS_PRINC.build(),
              new DynamicParamSpecEvaluator<>(ozoneConfigLocator,
                  FirstPartyCsdServiceTypes.RoleTypes.OZONE_SECURITY_ENABLED),
              new DynamicParamSpecEvaluator<>(ozoneConfigLocator,
                  FirstPartyCsdServiceTypes.RoleTypes.OZONE_SECURITY_HTTP_ENABLED),
              new DynamicParamSpecEvaluator<>(ozoneConfigLocator,
                  FirstPartyCsdServiceTypes.RoleTypes.OZONE_REPLICATION))
          .build(),
          new ContextSwitchEvaluator.Builder()
          .switchService(OZONE_SCM_SERVICE_LOCATOR)
          .switchRole("GATEWAY")
          .evaluators(
              new XMLSafetyValveEvaluator(ConfigLocator.getConfigLocator(
              "OZONE", "GATEWAY"),
              FirstPartyCsdServiceTypes.RoleTypes.OZONE_GATEWAY_SAFETY_VALVE_ID),
              new XMLSafetyValveEvaluator(ConfigLocator.getConfigLocator(
                  "OZONE"),
                  FirstPartyCsdServiceTypes.RoleTypes.OZONE_SERVICE_SAFETY_VALVE_ID))
          .build());
}
