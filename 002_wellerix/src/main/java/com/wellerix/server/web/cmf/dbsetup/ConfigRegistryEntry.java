/*
 * Bundles one ConfigLocator with the ParamSpecs of its database connection settings, keyed by
 * DbTestConnUtil.DbParamNames, plus an optional preferred host role type and a release range. The
 * three shorter constructors pass null for the omitted arguments and delegate to the full one. The
 * full constructor validates the arguments, builds the parameter map in a fixed order and replaces
 * a null release range with Range.all(). ConfigRegistry reads the package-private fields directly
 * when it builds its lookup tables.
 */
package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.Map;

/**
* A single entry in the {@link ConfigRegistry} identifying the set of
* generic service role parameters used for database setup.
*/
public class ConfigRegistryEntry {

  /**
   * The ConfigLocator for which the db config parameters would be read.
   */
  final ConfigLocator locator;
  /**
   * All the service parameters for the given locator with the DbParamNames
   * used to identify them.
   */
  final Map<DbTestConnUtil.DbParamNames, ParamSpec<?>> params;

  /**
   * The preferred role type to use for the service role. This is applicable
   * for service level parameters.
   */
  final String preferredHostRoleType;
  /**
   * Releases for which this entry's database config is offered; never null after construction.
   * ConfigRegistry treats a range with any bound as limited to that bound's product.
   */
  final Range<Release> supportedReleases;

  public ConfigRegistryEntry(ConfigLocator locator, ParamSpec<?> hostPs,
      ParamSpec<?> portPs, ParamSpec<?> typePs, ParamSpec<?> namePs,
      ParamSpec<?> userPs, ParamSpec<?> passPs) {
    // Leaves JDBC override, preferred role type and release range unset; the range becomes
    // Range.all().
    this(locator, hostPs, portPs, typePs, namePs, userPs, passPs, null, null, null);
  }

  public ConfigRegistryEntry(ConfigLocator locator,
      ParamSpec<?> hostPs, ParamSpec<?> portPs, ParamSpec<?> typePs,
      ParamSpec<?> namePs, ParamSpec<?> userPs, ParamSpec<?> passPs,
      String preferredHostRoleType) {
    // The preferred host role type passed here is accepted only for a service-level locator.
    this(locator, hostPs, portPs, typePs, namePs, userPs, passPs, null, preferredHostRoleType, null);
  }

  public ConfigRegistryEntry(ConfigLocator locator,
      ParamSpec<?> hostPs, ParamSpec<?> portPs, ParamSpec<?> typePs,
      ParamSpec<?> namePs, ParamSpec<?> userPs, ParamSpec<?> passPs,
      ParamSpec<?> jdbcUrlOverridePs,
      String preferredHostRoleType) {
    this(locator, hostPs, portPs, typePs, namePs, userPs, passPs, jdbcUrlOverridePs, preferredHostRoleType, null);
  }

  public ConfigRegistryEntry(ConfigLocator locator,
      ParamSpec<?> hostPs, ParamSpec<?> portPs, ParamSpec<?> typePs,
      ParamSpec<?> namePs, ParamSpec<?> userPs, ParamSpec<?> passPs,
      ParamSpec<?> jdbcUrlOverridePs,
      String preferredHostRoleType,
      Range<Release> supportedReleases) {
    // Among the ParamSpecs only port and JDBC URL override are optional; a null for any other
    // throws NullPointerException here.
    Preconditions.checkNotNull(locator, "locator cannot be null");
    Preconditions.checkNotNull(hostPs, "hostPs cannot be null");
    Preconditions.checkNotNull(typePs, "typePs cannot be null");
    Preconditions.checkNotNull(namePs, "namePs cannot be null");
    Preconditions.checkNotNull(userPs, "userPs cannot be null");
    Preconditions.checkNotNull(passPs, "passPs cannot be null");
    // A preferred host role type on a role-level locator is rejected with
    // IllegalArgumentException.
    Preconditions.checkArgument(preferredHostRoleType == null ||
        locator.isServiceLevelConfig(),
        "preferredHostRoleType can only be set for service configs");
    // Every supplied ParamSpec must use AutoConfigWizard.ADD_SERVICE_AND_EXPRESS; the message
    // names both the spec and the locator so a mismatched entry can be located.
    Preconditions.checkArgument(
        hostPs.getAutoConfigWizard() == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
        "ParamSpec(" + hostPs + ") should have AutoConfigWizard as "
        + "ADD_SERVICE_AND_EXPRESS for " + locator);
    Preconditions.checkArgument(
        typePs.getAutoConfigWizard() == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
        "ParamSpec(" + typePs + ") should have AutoConfigWizard as "
        + "ADD_SERVICE_AND_EXPRESS for " + locator);
    Preconditions.checkArgument(
        namePs.getAutoConfigWizard() == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
        "ParamSpec(" + namePs + ") should have AutoConfigWizard as "
        + "ADD_SERVICE_AND_EXPRESS for " + locator);
    Preconditions.checkArgument(
        userPs.getAutoConfigWizard() == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
        "ParamSpec(" + userPs + ") should have AutoConfigWizard as "
        + "ADD_SERVICE_AND_EXPRESS for " + locator);
    Preconditions.checkArgument(
        passPs.getAutoConfigWizard() == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
        "ParamSpec(" + passPs + ") should have AutoConfigWizard as "
        + "ADD_SERVICE_AND_EXPRESS for " + locator);
    // Optional specs are checked only when present.
    if (portPs != null) {
      Preconditions.checkArgument(
          portPs.getAutoConfigWizard() == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
          "ParamSpec(" + portPs + ") should have AutoConfigWizard as "
          + "ADD_SERVICE_AND_EXPRESS for " + locator);
    }
    if (jdbcUrlOverridePs != null) {
      Preconditions.checkArgument(
          jdbcUrlOverridePs.getAutoConfigWizard()
              == AutoConfigWizard.ADD_SERVICE_AND_EXPRESS,
          "ParamSpec(" + jdbcUrlOverridePs + ") should have AutoConfigWizard as "
              + "ADD_SERVICE_AND_EXPRESS for " + locator);
    }

    this.locator = locator;
    // A LinkedHashMap keeps insertion order, so iteration yields HOST, PORT, TYPE, NAME, USER,
    // PASSWORD, JDBC_URL_OVERRIDE, skipping absent optional keys. ConfigRegistry's per-locator
    // parameter lists inherit this order.
    this.params = Maps.newLinkedHashMap();
    this.params.put(DbTestConnUtil.DbParamNames.HOST, hostPs);
    // With no port spec the map has no PORT key at all, rather than a key mapped to null.
    if (portPs != null) {
      this.params.put(DbTestConnUtil.DbParamNames.PORT, portPs);
    }
    this.params.put(DbTestConnUtil.DbParamNames.TYPE, typePs);
    this.params.put(DbTestConnUtil.DbParamNames.NAME, namePs);
    this.params.put(DbTestConnUtil.DbParamNames.USER, userPs);
    this.params.put(DbTestConnUtil.DbParamNames.PASSWORD, passPs);
    if (jdbcUrlOverridePs != null) {
      this.params.put(DbTestConnUtil.DbParamNames.JDBC_URL_OVERRIDE, jdbcUrlOverridePs);
    }
    this.preferredHostRoleType = preferredHostRoleType;
    // Null means no restriction: Range.all() has no bounds, so ConfigRegistry finds no product for
    // it and offers the entry for every version.
    this.supportedReleases = (supportedReleases == null) ? Range.<Release>all() : supportedReleases;
  }

  @VisibleForTesting
  Map<DbTestConnUtil.DbParamNames, ParamSpec<?>> getParams() {
    // Returns the entry's own map, not a copy.
    return params;
  }
}
