/*
 * Holds one database-setup entry per ConfigLocator and, after a single init call, derives lookup
 * tables from those entries. getInstance lazily creates the shared instance and registers the
 * predefined entries, but it does not call init. Callers may add more entries with registerEntry
 * and must then call init, which freezes the entry map and builds the parameter-to-name map, the
 * locator-to-DB-type-parameter map, the locator-to-all-parameters multimap and the service type
 * set. Readers of those derived tables return null or throw NullPointerException before init,
 * while hasDbConfig, getPreferredHostRoleType and the test accessors read the raw entry map at any
 * time.
 */
package com.wellerix.server.web.cmf.dbsetup;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.auth.AuthParams;
import com.wellerix.cmf.service.auth.AuthServiceHandler;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.mgmt.HeadlampParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.mgmt.NavMetaServerParams;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A registry of all the service role parameters that will be used for the
 * generic dbsetup flow.
 */
public class ConfigRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigRegistry.class);

  /**
   * Keyed by locator, so registering a second entry for the same locator replaces the first; init
   * swaps this mutable map for an immutable copy.
   */
  private Map<ConfigLocator, ConfigRegistryEntry> entries = Maps.newHashMap();

  /**
   * Derived tables built only by init, all null until then; registerEntry treats a non-null
   * paramSpecToDbParamNames as proof that init has run.
   */
  private Map<ParamSpec<?>, DbTestConnUtil.DbParamNames> paramSpecToDbParamNames;
  /**
   * Holds only locators whose entry has a parameter labelled DB_TYPE;
   * getConfigLocatorToSupportedDbTypes walks this map.
   */
  private Map<ConfigLocator, EnumParamSpec<DatabaseParamSpecs.DBType>> configLocatorToDbTypeParam;
  /**
   * Each locator's values follow its entry's insertion order: HOST, PORT, TYPE, NAME, USER,
   * PASSWORD, JDBC_URL_OVERRIDE, minus absent optional ones.
   */
  private Multimap<ConfigLocator, ParamSpec<?>> configLocatorToDbParams;
  /**
   * Service types of all registered locators, with duplicates collapsed by the set.
   */
  private Set<String> serviceTypesWithDbParams;

  /**
   * Shared instance, created lazily by getInstance and cleared by destroy.
   */
  private static ConfigRegistry INSTANCE;

  private ConfigRegistry() {}

  public static ConfigRegistry getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new ConfigRegistry();
      INSTANCE.registerPredefined();
    }
    return INSTANCE;
  }

  /**
   * <b>NOTE: THIS IS ONLY MEANT TO BE CALLED FROM TESTS.</b>
   * Destroys the ConfigRegistry instance. This can be used in tests where a new
   * state of the ConfigRegistry is required.
   */
  @Deprecated
  @VisibleForTesting
  public static void destroy() {
    // The next getInstance then builds a fresh instance holding only the predefined entries, not
    // yet initialised.
    INSTANCE = null;
  }

  private void registerPredefined() {
    PREDEFINED_ENTRIES.forEach(this::registerEntry);
  }

  public void registerEntry(ConfigRegistryEntry entry) {
    // Throws IllegalStateException once init has run, so every registerEntry call must come before
    // init.
    Preconditions.checkState(paramSpecToDbParamNames == null,
        "Cannot register entries after init has been called");
    entries.put(entry.locator, entry);
  }

  /**
   * Finalizes the registry once all the entries have been registered.
   */
  public void init() {
    // Calling init again copies the already frozen map and rebuilds the same derived tables.
    entries = ImmutableMap.copyOf(entries);

    LOG.info("Initializing {} entries", entries.size());
    // ImmutableMap builders throw IllegalArgumentException at build when a key is added twice. So
    // the same ParamSpec registered under two entries, or two DB_TYPE-labelled parameters in one
    // entry, makes init fail.
    ImmutableMap.Builder<ParamSpec<?>, DbTestConnUtil.DbParamNames> psToParamNamesBuilder =
        ImmutableMap.builder();
    ImmutableMap.Builder<ConfigLocator, EnumParamSpec<DatabaseParamSpecs.DBType>> locatorToTypeParamsBuilder =
        ImmutableMap.builder();
    ImmutableMultimap.Builder<ConfigLocator, ParamSpec<?>> locatorToAllParamsBuilder =
        ImmutableMultimap.builder();
    ImmutableSet.Builder<String> serviceTypesBuilder = ImmutableSet.builder();

    for (ConfigRegistryEntry entry : entries.values()) {
      LOG.info("Gathering info from ConfigRegistryEntry of: " + entry.locator);
      for (Map.Entry<DbTestConnUtil.DbParamNames, ParamSpec<?>> paramEntry : entry.params.entrySet()) {
        psToParamNamesBuilder.put(paramEntry.getValue(), paramEntry.getKey());
        // Only a DB_TYPE-labelled parameter is taken as the type selector; the cast assumes it is
        // an EnumParamSpec, and another class fails here with ClassCastException.
        if (paramEntry.getValue().getLabels().contains(ParamSpecLabel.DB_TYPE)) {
          @SuppressWarnings("unchecked")
          EnumParamSpec<DatabaseParamSpecs.DBType> value =
              (EnumParamSpec<DatabaseParamSpecs.DBType>)paramEntry.getValue();
          locatorToTypeParamsBuilder.put(entry.locator, value);
        }
      }
      // Adds every present parameter of the entry, optional ones included, in the entry's
      // insertion order.
      locatorToAllParamsBuilder.putAll(entry.locator, entry.params.values());
      serviceTypesBuilder.add(entry.locator.getServiceType());
    }

    this.paramSpecToDbParamNames = psToParamNamesBuilder.build();
    this.configLocatorToDbTypeParam = locatorToTypeParamsBuilder.build();
    this.configLocatorToDbParams = locatorToAllParamsBuilder.build();
    this.serviceTypesWithDbParams = serviceTypesBuilder.build();
  }

  /**
   * Returns null until init has run.
   */
  public Multimap<ConfigLocator, ParamSpec<?>> getConfigLocatorToDbParams() {
    return this.configLocatorToDbParams;
  }

  /**
   * Reads the raw entry map, so it answers before init too, including for entries registered after
   * getInstance.
   */
  public boolean hasDbConfig(ConfigLocator locator) {
    return entries.containsKey(locator);
  }

  @VisibleForTesting
  ConfigRegistryEntry getEntry(ConfigLocator locator) {
    // Throws IllegalArgumentException for a locator with no entry.
    Preconditions.checkArgument(hasDbConfig(locator));
    return this.entries.get(locator);
  }

  @VisibleForTesting
  Set<ConfigLocator> getAllConfLocators() {
    return entries.keySet();
  }

  public String getPreferredHostRoleType(ConfigLocator locator) {
    ConfigRegistryEntry configRegistryEntry = this.entries.get(locator);
    // Null both when the locator has no entry and when its entry sets no preferred role type.
    return null == configRegistryEntry ? null : configRegistryEntry.preferredHostRoleType;
  }

  /**
   * @param version The version for which to find the supported database config and types.
   * @return Map of role config to database types supported by the database config.
   *     The database types are sorted. Returned map only includes ConfigLocators for which
   *     database configs can be added for the given product and version.
   */
  public Multimap<ConfigLocator, DbType> getConfigLocatorToSupportedDbTypes(Release version) {
    // Requires init, since it walks configLocatorToDbTypeParam; only locators with a
    // DB_TYPE-labelled parameter can appear in the result.
    final String product = version.getProduct();
    ImmutableMultimap.Builder<ConfigLocator, DbType> builder = ImmutableMultimap.builder();
    for (Map.Entry<ConfigLocator, EnumParamSpec<DatabaseParamSpecs.DBType>> entry : configLocatorToDbTypeParam.entrySet()) {
      // The entry comes from DbTestConnUtil.REGISTRY's entry map; checkNotNull throws
      // NullPointerException if that map lacks the locator.
      ConfigRegistryEntry configRegistryEntry = DbTestConnUtil.REGISTRY.entries.get(entry.getKey());
      com.google.common.base.Preconditions.checkNotNull(configRegistryEntry);

      // A range with any bound pins the entry to that bound's product. The locator is then skipped
      // unless the version has the same product and lies inside the range. For example, with a
      // range bounded below by a release of product P, a version of another product or an earlier
      // P version is skipped. An unbounded range gives null and applies to every version.
      String supportedProduct = getProductIfApplicable(configRegistryEntry.supportedReleases);
      if (null != supportedProduct && !(supportedProduct.equals(product) &&
          configRegistryEntry.supportedReleases.contains(version))) {
        continue;
      }

      EnumParamSpec<DatabaseParamSpecs.DBType> ps = entry.getValue();
      List<DbType> dbTypes = Lists.newArrayList();

      // A null set of valid values for this version leaves the locator out of the result.
      Set<DatabaseParamSpecs.DBType> validValues = ps.getValidValues(version);
      if (null == validValues) {
        continue;
      }

      for (DatabaseParamSpecs.DBType dbTypeName : validValues) {
        // DERBY and SQLITE3 are never offered; if they are the only valid values, putAll gets an
        // empty list and the locator is absent from the result.
        if (dbTypeName == DatabaseParamSpecs.DBType.DERBY || dbTypeName == DatabaseParamSpecs.DBType.SQLITE3) {
          continue;
        }
        // Each enum value is mapped to a DbType through its config-file string.
        dbTypes.add(DbType.getDbTypeFromPropertyValue(EnumParamSpec.getEnumConfigFileString(dbTypeName)));
      }
      // Sorting by DbType's natural ordering gives the sorted order the return contract promises.
      Collections.sort(dbTypes);
      builder.putAll(entry.getKey(), dbTypes);
    }

    return builder.build();
  }

  // Returns the product if the input range is applicable only for one product, null otherwise
  private static String getProductIfApplicable(Range<Release> releaseRange) {
    // When both bounds exist, only the lower endpoint's product is reported.
    if (releaseRange.hasLowerBound()) {
      return releaseRange.lowerEndpoint().getProduct();
    } else if (releaseRange.hasUpperBound()) {
      return releaseRange.upperEndpoint().getProduct();
    }
    // Reached only for a range with no bounds, such as the Range.all() default set by
    // ConfigRegistryEntry.
    return null;
  }

  /**
   * Entries registered by getInstance, in this order. The four entries that pass a preferred host
   * role type (Hive, Sentry, Auth, Hue) need service-level locators, or the constructor's check
   * fails. Entries passing null for the port get no PORT parameter, and only Hue limits its
   * supported releases. The constructors run during class initialisation, so a failed precondition
   * surfaces as ExceptionInInitializerError when ConfigRegistry first loads.
   */
  private static final List<ConfigRegistryEntry> PREDEFINED_ENTRIES = ImmutableList.of(
      new ConfigRegistryEntry(
        ConfigLocator.getConfigLocator("HIVE"),
        HiveParams.HIVE_METASTORE_DATABASE_HOST,
        HiveParams.HIVE_METASTORE_DATABASE_PORT,
        HiveParams.HIVE_METASTORE_DATABASE_TYPE,
        HiveParams.HIVE_METASTORE_DATABASE_NAME,
        HiveParams.HIVE_METASTORE_DATABASE_USER,
        HiveParams.HIVE_METASTORE_DATABASE_PASSWORD,
        HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE,
        HiveServiceHandler.RoleNames.HIVEMETASTORE.name()
        ),
      new ConfigRegistryEntry(
          ConfigLocator.getConfigLocator("SENTRY"),
          SentryParams.SENTRY_DATABASE_HOST,
          SentryParams.SENTRY_DATABASE_PORT,
          SentryParams.SENTRY_DATABASE_TYPE,
          SentryParams.SENTRY_DATABASE_NAME,
          SentryParams.SENTRY_DATABASE_USER,
          SentryParams.SENTRY_DATABASE_PASSWORD,
          SentryServiceHandler.RoleNames.SENTRY_SERVER.name()
          ),
      new ConfigRegistryEntry(
          ConfigLocator.getConfigLocator("AUTH"),
          AuthParams.DATABASE_HOST,
          AuthParams.DATABASE_PORT,
          AuthParams.DATABASE_TYPE,
          AuthParams.DATABASE_NAME,
          AuthParams.DATABASE_USER,
          AuthParams.DATABASE_PASSWORD,
          AuthServiceHandler.RoleNames.AUTHSERVER.name()
          ),
      new ConfigRegistryEntry(
          OozieServiceHandler.RoleNames.OOZIE_SERVER.getConfigLocator(),
          OozieParams.OOZIE_DATABASE_HOST_PORT,
          null,
          OozieParams.OOZIE_DATABASE_TYPE,
          OozieParams.OOZIE_DATABASE_NAME,
          OozieParams.OOZIE_DATABASE_USER,
          OozieParams.OOZIE_DATABASE_PASSWORD
          ),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.getConfigLocator(),
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_HOST,
          null,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_TYPE,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_NAME,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_USER,
          MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD
          ),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.REPORTSMANAGER.getConfigLocator(),
          HeadlampParams.HEADLAMP_DATABASE_HOST.getParamSpec(),
          null,
          HeadlampParams.HEADLAMP_DATABASE_TYPE.getParamSpec(),
          HeadlampParams.HEADLAMP_DATABASE_NAME.getParamSpec(),
          HeadlampParams.HEADLAMP_DATABASE_USER.getParamSpec(),
          HeadlampParams.HEADLAMP_DATABASE_PASSWORD.getParamSpec()
          ),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.NAVIGATOR.getConfigLocator(),
          MgmtParams.NAVIGATOR_DATABASE_HOST,
          null,
          MgmtParams.NAVIGATOR_DATABASE_TYPE,
          MgmtParams.NAVIGATOR_DATABASE_NAME,
          MgmtParams.NAVIGATOR_DATABASE_USER,
          MgmtParams.NAVIGATOR_DATABASE_PASSWORD
      ),
      new ConfigRegistryEntry(
          MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.getConfigLocator(),
          NavMetaServerParams.NAV_METASERVER_DATABASE_HOST,
          null,
          NavMetaServerParams.NAV_METASERVER_DATABASE_TYPE,
          NavMetaServerParams.NAV_METASERVER_DATABASE_NAME,
          NavMetaServerParams.NAV_METASERVER_DATABASE_USER,
          NavMetaServerParams.NAV_METASERVER_DATABASE_PASSWORD
      ),
      new ConfigRegistryEntry(
          ConfigLocator.getConfigLocator("HUE"),
          HueParams.DATABASE_HOST,
          HueParams.DATABASE_PORT,
          HueParams.DATABASE_TYPE,
          HueParams.DATABASE_NAME,
          HueParams.DATABASE_USER,
          HueParams.DATABASE_PASSWORD,
          null,
          HueServiceHandler.RoleNames.HUE_SERVER.name(),
          Constants.SERVICE_VERSIONS_SINCE_CDH5_8_0
      )
      );
}
