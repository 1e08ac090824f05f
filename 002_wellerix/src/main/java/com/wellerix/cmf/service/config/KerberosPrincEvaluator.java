package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Config evaluator that looks up Kerberos principals.
 *
 */
public class KerberosPrincEvaluator extends AbstractGenericConfigEvaluator {

  public static class KerberosName {
    private static Pattern KRB_PRINC_PATTERN = Pattern.compile("([^/@]+)(?:/([^/@]+))?(?:@([^/@]+))?");
    private Matcher matcher;

    public KerberosName(String princ) {
      matcher = KRB_PRINC_PATTERN.matcher(princ);
      if (!matcher.matches()) {
        throw new IllegalArgumentException("Invalid kerberos principal name: " + princ);
      }
    }

    public String getPrimary() {
      return matcher.group(1);
    }

    public String getInstance() {
      // Null when the principal has no instance part.
      return matcher.group(2);
    }

    public String getRealm() {
      // Null when the principal has no realm part.
      return matcher.group(3);
    }
  }

  /**
   * Options for the format for the emitted Kerberos principal name.
   */
  public static enum PrincipalFormat {
    /** Emit the entire Kerberos principal name (including instance and realm). */
    FULL,

    /**
     * Emit only the primary component of the principal name (the part before any
     * instance or realm).
     */
    PRIMARY_ONLY,
  }

  private final ConfigLocator configLocator;
  private final Map<String, String> princTypes;
  private final String instanceOverride;
  private final PrincipalFormat format;

  /**
   * Creates a new KerberosPrincEvaluator for the given dependency service info of the form
   * providerServiceType/providerRoleType.
   *
   * @param roleTypesToEmitFor the role types to emit config values for
   * @param providerServiceType the service type of the service that holds the principal
   * @param providerRoleType the role type within the provider service type
   * @param princTypes map of principalType to the config property to put it in
   * @param instanceOverride override for the default instance of the kerberos principal
   */
  public KerberosPrincEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      String providerServiceType, Enum<?> providerRoleType, Map<String, String> princTypes,
      String instanceOverride) {
    this(roleTypesToEmitFor,
         ConfigLocator.getConfigLocator(providerServiceType, providerRoleType.name()), princTypes,
         instanceOverride, null, PrincipalFormat.FULL);
  }

  /**
   * Creates a new KerberosPrincEvaluator for the given dependency service info of the form
   * providerServiceType/providerRoleType.
   *
   * @param roleTypesToEmitFor the role types to emit config values for
   * @param providerServiceType the service type of the service that holds the principal
   * @param providerRoleType the role type within the provider service type
   * @param princTypes map of principalType to the config property to put it in
   * @param instanceOverride override for the default instance of the kerberos principal
   * @param versionedProperty versioned values for the property to load.
   */
  public KerberosPrincEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      String providerServiceType, Enum<?> providerRoleType, Map<String, String> princTypes,
      String instanceOverride, RangeMap<Release, String> versionedProperty) {
    this(roleTypesToEmitFor,
         ConfigLocator.getConfigLocator(providerServiceType, providerRoleType.name()), princTypes,
         instanceOverride, versionedProperty, PrincipalFormat.FULL);
  }

  /**
   * Creates a new KerberosPrincEvaluator for the given configLocator.
   *
   * @param roleTypesToEmitFor the role types to emit config values for
   * @param configLocator the locator for the dependency
   * @param princTypes map of principalType to the config property to put it in
   * @param instanceOverride override for the default instance of the kerberos principal
   * @param versionedProperty versioned values for the property to load.
   * @param format the format of the principal that the evaluator should emit.
   */
  public KerberosPrincEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      ConfigLocator configLocator, Map<String, String> princTypes,
      String instanceOverride, RangeMap<Release, String> versionedProperty,
      PrincipalFormat format) {
    super(roleTypesToEmitFor, versionedProperty);
    this.configLocator = configLocator;
    this.princTypes = princTypes;
    this.instanceOverride = instanceOverride;
    this.format = format;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();
    ConfigLocator contextLocator = ConfigLocator.getConfigLocator(
        context.getService().getServiceType(), context.getRh().getRoleName());

    RoleHandler princRoleHandler;
    DbRole princRole;

    // When the dependency is the context's own service and role type, that role supplies the
    // principal directly without a lookup.
    if (contextLocator.equals(configLocator)) {
      princRoleHandler = context.getRh();
      princRole = context.getRole();
    } else {
      DbService princService;
      // A locator on the context's own service type resolves to that service rather than to a
      // dependency.
      if (configLocator.getServiceType().equals(context.getService().getServiceType())) {
        // Same service as depending on itself.
        princService = context.getService();
      } else {
        princService = ConfigEvaluatorHelpers.getDependencyService(
          sdp.getConfigHelper(), context.getService(), configLocator.getServiceType());
      }
      ImmutableSet.Builder<DbRole> rolesBuilder = ImmutableSet.builder();
      rolesBuilder.addAll(princService.getRolesWithType(configLocator.getRoleType()));

      ServiceHandler princSh = sdp.getServiceHandlerRegistry().get(princService);
      boolean princRoleRequired = isRequiredRole(princSh, configLocator.getRoleType());

      // If the context role type is aliased, then that dependency should also be used.
      if (context.getRoleType2alias() != null) {
        // Only role types that expose a ConfigLocator can alias the dependency; the first whose
        // locator matches is used and the search stops.
        for (Enum<?> key : context.getRoleType2alias().keySet()) {
          if (!(key instanceof ConfigLocator.HasConfigLocator)) {
            continue;
          }
          ConfigLocator keyLocator =
              ((ConfigLocator.HasConfigLocator) key).getConfigLocator();
          if (keyLocator.equals(configLocator)) {
            // If the dependency is aliased from another role type, we should get its config if available.
            for (Enum<?> alias : context.getRoleType2alias().get(key)) {
              rolesBuilder.addAll(princService.getRolesWithType(alias.name()));
              // The dependency becomes required if any alias role type is supported with a
              // positive minimum instance count.
              if (!princRoleRequired && isRequiredRole(princSh, alias.name())) {
                princRoleRequired = true;
              }
            }
            break;
          }
        }
      }

      ImmutableSet<DbRole> roles = rolesBuilder.build();
      if (roles.isEmpty()) {
        // An empty role set that is required still reaches pickRole with no roles.
        if (!princRoleRequired) {
          // Dependency not found but not required.
          return ImmutableList.of();
        }
      }
      princRole = ConfigEvaluatorHelpers.pickRole(context.getRole(), roles);
      princRoleHandler = princSh.getRoleHandler(princRole.getRoleType());
    }

    // Only principal types present in both this map and princTypes are emitted; the others are
    // skipped without error.
    Map<String, String> princs = princRoleHandler.getRequiredPrincipals(princRole, instanceOverride);

    // We can use a role that doesn't have the property we're after. If the property
    // isn't found, there are no configs to export.
    for (Map.Entry<String, String> princType : princTypes.entrySet()) {
      if (princs.containsKey(princType.getKey())) {
        String emittedValue = formatPrincipalValue(princs.get(princType.getKey()));
        evaluatedConfigs.add(new EvaluatedConfig(princType.getValue(), emittedValue));
      }
    }

    return evaluatedConfigs;
  }

  /** Format a principal name according to the emitter's format option. */
  private String formatPrincipalValue(String principalName) {
    // Parsing happens before the switch, so a malformed principal throws even in FULL format.
    KerberosName kname = new KerberosName(principalName);

    switch (format) {
      case FULL:
        return principalName;
      case PRIMARY_ONLY:
        return kname.getPrimary();
      default:
        throw new IllegalStateException("unknown format " + format.toString());
    }
  }

  /**
   * Checks if a role instance is needed for the service to be functional, i.e. the role type
   * is supported and has a positive minimum instance count.
   */
  private boolean isRequiredRole(ServiceHandler sh, String roleType) {
    // An unsupported role type is checked first so getRoleHandler is not asked for it.
    return sh.isSupported(roleType) &&
        sh.getRoleHandler(roleType).getMinInstanceCount() > 0;
  }
}
