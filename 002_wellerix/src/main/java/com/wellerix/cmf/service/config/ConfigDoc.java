/*
 * Builds a JSON-serializable tree of configuration documentation from a ServiceHandlerRegistry:
 * per release, its services, each service's service-wide and role groups, their display
 * categories, and finally the individual params. The public constructor packs every filter setting
 * into one Options object that each nested private constructor reads while building its own level,
 * and each level drops children that end up empty. When diffType is NONE it also documents the
 * management service, host and server groups; in any diff mode those stay null and diffBaseVersion
 * must be given, because params are kept only if new in, or changed from, that base release.
 * Nested types sort their children by a lower-cased key from KeyedComparable, and package-private
 * constructors accept prebuilt, re-sorted parts for ConfigDocMerger.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

@JsonPropertyOrder({ ConfigDoc.CDH_PROPERTIES_BY_VERSION_PROP, ConfigDoc.MGMT_SERVICE_PROP,
    ConfigDoc.HOSTS_PROP, ConfigDoc.CM_PROP })
@JsonSerialize(include = Inclusion.NON_NULL)
public class ConfigDoc {

  /**
   * Used to control which configs to include when diff'ing the major versions.
   */
  public static enum DiffType {
    /** Show only the configs new to the current version. */
    NEW_ONLY,

    /** Show only the configs that changed from the base version. */
    CHANGED_ONLY,

    /** Show only the configs that are new or changed (i.e., include both cases). */
    NEW_AND_CHANGED,

    /**
     * Don't diff at all -- show all configs.
     */
    NONE;
  }

  // Immutable filter settings for one document build; the same instance is handed down from the
  // public constructor through every nested constructor, so a single set of choices applies at
  // every level.
  private static class Options {
    private final boolean includeHidden;
    private final Release diffBaseVersion;
    private final DiffType diffType;
    private final String serviceTypeToShow;
    private final String roleTypeToShow;
    private final boolean showAutoConfigWizard;
    private final boolean showPropsOnly;
    private final Set<ParamSpecLabel> requiredLabels;

    private Options(boolean includeHidden, Release diffBaseVersion, DiffType diffType,
        String serviceTypeToShow, String roleTypeToShow, boolean showAutoConfigWizard,
        boolean showPropsOnly, Set<ParamSpecLabel> requiredLabels) {
      this.includeHidden = includeHidden;
      this.diffBaseVersion = diffBaseVersion;
      this.diffType = diffType;
      this.serviceTypeToShow = serviceTypeToShow;
      this.roleTypeToShow = roleTypeToShow;
      this.showAutoConfigWizard = showAutoConfigWizard;
      this.showPropsOnly = showPropsOnly;
      // Copied into an immutable enum set, so later changes to the caller's set do not affect the
      // build; an empty set means no label is required, since containsAll on an empty set is
      // always true.
      this.requiredLabels = Sets.immutableEnumSet(requiredLabels);
    }
  }

  private final List<VersionConfig> cdhPropertiesByVersion;
  // These three may be null, and with NON_NULL inclusion a null section is left out of the JSON
  // entirely.
  private final ServiceConfig mgmtService;
  private final ConfigGroup hosts;
  private final ConfigGroup cm;

  // These strings are the JSON keys and also drive the property order declared on the class, so
  // changing one changes the output format.
  static final String CDH_PROPERTIES_BY_VERSION_PROP = "CDH Properties by Version";
  static final String MGMT_SERVICE_PROP = "Cloudera Management Service Properties in All CDH Versions";
  static final String HOSTS_PROP = "Host Properties in All CDH Versions";
  static final String CM_PROP = "Cloudera Manager Server Properties in All CDH Versions";

  // A manually-maintained mapping between specific service types and the CDH
  // releases in which those services should be documented.
  private static final Map<String, Range<Release>> SERVICE_CDH_COMPATIBILITY = ImmutableMap.of(
      "ISILON", Constants.SERVICE_VERSIONS_SINCE_CDH5_4_0,
      "KEYTRUSTEE_SERVER", Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0,
      "SPARK", Constants.SERVICE_VERSIONS_SINCE_CDH4_4_0);

  // Builds the whole document eagerly: every VersionConfig, ServiceConfig, ConfigGroup and
  // ConfigParam is constructed before this returns.
  public ConfigDoc(ServiceHandlerRegistry shr, boolean includeHidden,
      Iterable<Release> versionsToDocument, Release diffBaseVersion, DiffType diffType,
      String serviceTypeToShow, String roleTypeToShow, boolean showAutoConfigWizard,
      boolean showPropsOnly, Set<ParamSpecLabel> requiredLabels) {

    Options options =
        new Options(includeHidden, diffBaseVersion, diffType, serviceTypeToShow, roleTypeToShow,
            showAutoConfigWizard, showPropsOnly, requiredLabels);

    cdhPropertiesByVersion = Lists.newArrayList();
    // One entry per requested release, kept in the iteration order of versionsToDocument; unlike
    // the package constructor, this path does not sort them.
    for (Release version : versionsToDocument) {
      cdhPropertiesByVersion.add(new VersionConfig(shr, version, options));
    }

    ServiceConfig mgmtServiceTmp = null;
    ConfigGroup hostsTmp = null;
    ConfigGroup cmTmp = null;
    // The management, host and server sections are built only when not diffing; in every diff mode
    // they stay null and so are absent from the output.
    if (diffType == DiffType.NONE) {
      // The management service is also version-agnostic -- the relevant version for
      // it is the CM dependency version.
      if (serviceTypeToShow == null || ServiceHandlerRegistry.isNonClusterService(serviceTypeToShow)) {
        mgmtServiceTmp = new ServiceConfig(shr.getMgmtHandler(), CmReleases.MGMT, options);
      }

      // Any role filter drops the host and server sections, because they have no role groups to
      // match against.
      if (roleTypeToShow == null) {
        // The host config is version-independent, so we pass in NULL for the
        // version here.
        Set<ParamSpec<?>> hostConfigs = shr.getHostHandler().getConfigSpec().getParams();
        // The group name is null here; that is tolerated because these single groups are never
        // sorted or matched by key, whereas getKey would need a non-null name.
        hostsTmp = new ConfigGroup(null, hostConfigs, Release.NULL, options);

        // Similarly, CM's config is also version-independent.
        cmTmp = new ConfigGroup(null, shr.getScmHandler().getConfigSpec().getParams(),
            Release.NULL, options);
      }
    } else {
      // Every diff mode compares each param against diffBaseVersion, so it is demanded up front
      // rather than failing later inside ConfigParam.
      Preconditions.checkNotNull(diffBaseVersion);
    }
    // The temporaries let each final field be assigned exactly once, whichever branch ran.
    mgmtService = mgmtServiceTmp;
    hosts = hostsTmp;
    cm = cmTmp;
  }

  // Used for merged results: copies the list and sorts it by Release, so the caller's list is left
  // untouched.
  ConfigDoc(List<VersionConfig> cdhPropertiesByVersion, ServiceConfig mgmtService,
      ConfigGroup hosts, ConfigGroup cm) {
    List<VersionConfig> sortedCdhProps = Lists.newArrayList(cdhPropertiesByVersion);
    Collections.sort(sortedCdhProps);
    this.cdhPropertiesByVersion = sortedCdhProps;
    this.mgmtService = mgmtService;
    this.hosts = hosts;
    this.cm = cm;
  }

  /**
   * Only look at supported CDH versions whose minor and patch numbers are both 0.
   */
  public static Iterable<Release> getMajorCdhVersions() {
    return filterVersions(true);
  }

  /**
   * Only look at supported CDH versions whose patch number is 0.
   */
  public static Iterable<Release> getMajorAndMinorCdhVersions() {
    return filterVersions(false);
  }

  // Keeps supported releases at or above the lowest supported one with patch 0; for example, from
  // 5.0.0, 5.1.0 and 5.1.2, majorOnly yields 5.0.0, otherwise 5.0.0 and 5.1.0, and 5.1.2 is always
  // skipped.
  private static Iterable<Release> filterVersions(boolean majorOnly) {
    List<Release> versions = Lists.newArrayList();
    for (Release version : CdhReleases.SUPPORTED) {
      if (version.lessThan(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE) || version.patch() != 0) {
        // Skip versions below LOWEST_SUPPORTED_CDH_RELEASE and patch releases.
        continue;
      }
      if (!majorOnly || version.minor() == 0) {
        versions.add(version);
      }
    }
    return versions;
  }

  @JsonProperty(CDH_PROPERTIES_BY_VERSION_PROP)
  public List<VersionConfig> getCdhPropertiesByVersion() {
    return cdhPropertiesByVersion;
  }

  @JsonProperty(MGMT_SERVICE_PROP)
  public ServiceConfig getMgmtService() {
    return mgmtService;
  }

  @JsonProperty(HOSTS_PROP)
  public ConfigGroup getHosts() {
    return hosts;
  }

  @JsonProperty(CM_PROP)
  public ConfigGroup getCm() {
    return cm;
  }

  // Orders elements by their key; ConfigDocMerger uses the same key to decide which elements from
  // two documents are the same one.
  static abstract class KeyedComparable<K extends Comparable<K>> implements Comparable<KeyedComparable<K>> {
    abstract K getKey();

    @Override
    public int compareTo(KeyedComparable<K> o) {
      return getKey().compareTo(o.getKey());
    }
  }

  @JsonPropertyOrder({ VersionConfig.VERSION_PROP, VersionConfig.SERVICES_PROP })
  @JsonSerialize(include = Inclusion.NON_NULL)
  static class VersionConfig extends KeyedComparable<Release> {
    @JsonIgnore
    private final Release version;
    private final List<ServiceConfig> services;

    static final String VERSION_PROP = "version";
    static final String SERVICES_PROP = "services";

    // Walks every handler registered for this release, skips those filtered out, builds each
    // ServiceConfig, keeps only non-empty ones, then sorts them by lower-cased display name.
    private VersionConfig(ServiceHandlerRegistry shr, Release version, Options options) {
      this.version = version;
      this.services = Lists.newArrayList();

      for (ServiceHandler sh : shr.getAllByVersion(version)) {
        if (!includeService(sh.getServiceType(), version, options)) {
          continue;
        }
        ServiceConfig service = new ServiceConfig(sh, version, options);
        if (!service.isEmpty()) {
          services.add(service);
        }
      }
      Collections.sort(services);
    }

    // Used by ConfigDocMerger.
    VersionConfig(Release version, List<ServiceConfig> services) {
      this.version = version;
      List<ServiceConfig> sortedServices = Lists.newArrayList(services);
      Collections.sort(sortedServices);
      this.services = sortedServices;
    }

    // A service filter, when set, must equal the raw service type exactly; after that, a type
    // listed in SERVICE_CDH_COMPATIBILITY is kept only if its range contains the release, while an
    // unlisted type is kept for every release.
    private boolean includeService(String serviceType, Release version, Options options) {
      if (options.serviceTypeToShow != null && !options.serviceTypeToShow.equals(serviceType)) {
        return false;
      }
      Range<Release> compatRange = SERVICE_CDH_COMPATIBILITY.get(serviceType);
      return compatRange == null || compatRange.contains(version);
    }

    @JsonIgnore
    public Release getRelease() {
      return version;
    }

    @JsonProperty(VERSION_PROP)
    public String getVersion() {
      return version.toString();
    }

    @JsonProperty(SERVICES_PROP)
    public List<ServiceConfig> getServices() {
      return services;
    }

    @Override
    Release getKey() {
      return version;
    }
  }

  @JsonPropertyOrder({ "serviceType", "roleTypes" })
  @JsonSerialize(include = Inclusion.NON_NULL)
  static class ServiceConfig extends KeyedComparable<String> {
    private final String serviceType;
    private final List<ConfigGroup> roleTypes;

    private ServiceConfig(ServiceHandler sh, Release version, Options options) {
      serviceType = Humanize.humanizeServiceType(sh.getServiceType());
      roleTypes = Lists.newArrayList();

      // The service-wide group is matched case-insensitively against the role filter, while role
      // groups below require an exact match on the raw role name.
      if (options.roleTypeToShow == null || options.roleTypeToShow.toLowerCase().equals("service-wide")) {
        ConfigGroup serviceGroup =
            new ConfigGroup("Service-Wide", sh.getConfigSpec().getParams(), version, options);
        if (!serviceGroup.isEmpty()) {
          roleTypes.add(serviceGroup);
        }
      }

      for (RoleHandler rh : sh.getRoleHandlers()) {
        // With a role filter set, every non-matching role is skipped, so at most the matching role
        // groups (or only the service-wide group) survive.
        if (options.roleTypeToShow != null && !options.roleTypeToShow.equals(rh.getRoleName())) {
          continue;
        }
        Set<ParamSpec<?>> roleConfigs = rh.getConfigSpec().getParams();
        String roleType = Humanize.humanizeRoleType(rh.getRoleName());
        ConfigGroup roleGroup = new ConfigGroup(roleType, roleConfigs, version, options);
        if (!roleGroup.isEmpty()) {
          roleTypes.add(roleGroup);
        }
      }
      // The Service-Wide group is sorted in among the role groups by name rather than pinned
      // first.
      Collections.sort(roleTypes);
    }

    // Used by ConfigDocMerger.
    ServiceConfig(String serviceType, List<ConfigGroup> roleTypes) {
      this.serviceType = serviceType;
      List<ConfigGroup> sortedRoleTypes = Lists.newArrayList(roleTypes);
      Collections.sort(sortedRoleTypes);
      this.roleTypes = sortedRoleTypes;
    }

    private boolean isEmpty() {
      return roleTypes.isEmpty();
    }

    public String getServiceType() {
      return serviceType;
    }

    public List<ConfigGroup> getRoleTypes() {
      return roleTypes;
    }

    @Override
    String getKey() {
      return serviceType.toLowerCase();
    }
  }

  @JsonPropertyOrder({ "name", "categories" })
  @JsonSerialize(include = Inclusion.NON_NULL)
  static class ConfigGroup extends KeyedComparable<String> {
    private final String name;
    private final List<ConfigCategory> categories;

    // Categories come out of a hash map in no set order, so they are sorted here right after being
    // built.
    private ConfigGroup(String name, Iterable<ParamSpec<?>> params, Release version, Options options) {
      this.name = name;
      this.categories = categorizeConfigs(params, version, options);
      Collections.sort(this.categories);
    }

    // Used by ConfigDocMerger.
    ConfigGroup(String name, List<ConfigCategory> categories) {
      this.name = name;
      List<ConfigCategory> sortedCategories = Lists.newArrayList(categories);
      Collections.sort(sortedCategories);
      this.categories = sortedCategories;
    }

    // Hidden params are skipped unless includeHidden is set. A category is created before the
    // param filters run, so it can end up with no configs; those are dropped in the second loop.
    private List<ConfigCategory> categorizeConfigs(Iterable<ParamSpec<?>> params, Release version,
        Options options) {
      Map<String, ConfigCategory> categoryMap = Maps.newHashMap();

      for (ParamSpec<?> ps : params) {
        if (ps.isHidden() && !options.includeHidden) {
          continue;
        }
        String categoryName = getUiCategoryName(ps);
        ConfigCategory category = categoryMap.get(categoryName);
        if (category == null) {
          category = new ConfigCategory(categoryName);
          categoryMap.put(categoryName, category);
        }

        ConfigParam config = ConfigParam.newConfigParam(ps, version, options);
        // A null config means the param failed the label or diff checks; with showPropsOnly,
        // params lacking a property name (null or empty) are also left out.
        if (config != null && (!options.showPropsOnly || !Strings.isNullOrEmpty(config.getRelatedName()))) {
          category.addConfig(config);
        }
      }

      List<ConfigCategory> categoryList = Lists.newArrayList();
      for (ConfigCategory category : categoryMap.values()) {
        if (!category.isEmpty()) {
          // Configs inside each kept category are sorted by lower-cased apiName.
          Collections.sort(category.getConfigs());
          categoryList.add(category);
        }
      }
      return categoryList;
    }

    // Params without a display group key all go into a single catch-all category whose name is the
    // localized text for the label.other key.
    private String getUiCategoryName(ParamSpec<?> ps) {
      if (ps.getDisplayGroupKey() != null) {
        return ps.getDisplayGroup();
      }
      return I18n.t("label.other");
    }

    private boolean isEmpty() {
      return categories.isEmpty();
    }

    public String getName() {
      return name;
    }

    public List<ConfigCategory> getCategories() {
      return categories;
    }

    @Override
    String getKey() {
      // Requires a non-null name, which holds for every role and service-wide group but not for
      // the host and server groups.
      return name.toLowerCase();
    }
  }

  @JsonPropertyOrder({ "name", "configs" })
  @JsonSerialize(include = Inclusion.NON_NULL)
  static class ConfigCategory extends KeyedComparable<String> {
    private final String name;
    private final List<ConfigParam> configs;

    // Starts empty and is filled through addConfig while categorizeConfigs runs.
    private ConfigCategory(String name) {
      this.name = name;
      this.configs = Lists.newArrayList();
    }

    // Used by ConfigDocMerger.
    ConfigCategory(String name, List<ConfigParam> configs) {
      this.name = name;
      List<ConfigParam> sortedConfigs = Lists.newArrayList(configs);
      Collections.sort(sortedConfigs);
      this.configs = sortedConfigs;
    }

    private void addConfig(ConfigParam config) {
      configs.add(config);
    }

    private boolean isEmpty() {
      return configs.isEmpty();
    }

    public String getName() {
      return name;
    }

    public List<ConfigParam> getConfigs() {
      return configs;
    }

    @Override
    String getKey() {
      return name.toLowerCase();
    }
  }

  @JsonPropertyOrder({ "displayName", "description", "relatedName", "baseRelatedName",
      "defaultValue", "baseDefaultValue", "units", "apiName", "required", "baseRequired",
      "sensitive", "autoConfigWizardName", "safetyValve", "labels" })
  @JsonSerialize(include = Inclusion.NON_NULL)
  static class ConfigParam extends KeyedComparable<String> {
    private final String displayName;
    private final String description;
    private final String relatedName;
    private final String defaultValue;
    private final String units;
    private final String apiName;
    private final boolean required;
    private final boolean isSensitive;
    private final String autoConfigWizardName;
    private final boolean isSafetyValve;

    private final String baseDefaultValue;
    private final String baseRelatedName;
    private final Boolean baseRequired;

    private Set<ParamSpecLabel> labels;

    // Returns null to mean leave this param out. For example, with CHANGED_ONLY a param
    // unsupported in the base release returns null; with NEW_AND_CHANGED a param supported in the
    // base but identical in default, property name and required flag also returns null.
    private static ConfigParam newConfigParam(ParamSpec<?> ps, Release version, Options options) {
      // Only include params that carry all of the required labels.
      if (!ps.getLabels().containsAll(options.requiredLabels)) {
        return null;
      }

      DiffType diffType = options.diffType;
      if (diffType == DiffType.NONE) {
        return new ConfigParam(ps, version, options.showAutoConfigWizard, null);
      } else if (!ps.supportsVersion(options.diffBaseVersion)) {
        // This config param is new to the current version.
        return diffType == DiffType.NEW_ONLY || diffType == DiffType.NEW_AND_CHANGED ?
            new ConfigParam(ps, version, options.showAutoConfigWizard, null) : null;
      } else if (diffType == DiffType.NEW_ONLY) {
        // We're only showing configs that are "new" as of 'version'.
        return null;
      }

      // Reached only for CHANGED_ONLY or NEW_AND_CHANGED with a param the base release supports,
      // so the base-version comparison is worthwhile.
      ConfigParam config = new ConfigParam(ps, version, options.showAutoConfigWizard, options.diffBaseVersion);

      // The 'baseXYZ' fields are only non-null when the value for that field
      // differs from the current version.
      if (config.baseDefaultValue == null && config.baseRelatedName == null && config.baseRequired == null) {
        return null;
      }
      return config;
    }

    @VisibleForTesting
    ConfigParam(ParamSpec<?> ps, Release version, boolean showAutoConfigWizard, Release diffBaseVersion) {
      this.displayName = ps.getDisplayName();
      this.description = ps.getDescription();
      this.relatedName = ps.getPropertyName(version);
      this.defaultValue = getDefaultValue(ps, version);
      this.units = ps.getUnit().getRepresentation();
      this.apiName = ps.getTemplateName();
      this.required = ps.isRequired(version);
      this.isSensitive = ps.isSensitive();
      this.isSafetyValve = ps.isSafetyValve();
      // A wizard value of NONE is stored as null so that it is omitted from the JSON.
      if (showAutoConfigWizard) {
        AutoConfigWizard wizard = ps.getAutoConfigWizard();
        this.autoConfigWizardName = wizard == AutoConfigWizard.NONE ? null : wizard.name();
      } else {
        this.autoConfigWizardName = null;
      }
      this.labels = ps.getLabels();

      String baseDefaultValueTmp = null;
      String baseRelatedNameTmp = null;
      Boolean baseRequiredTmp = null;
      if (diffBaseVersion != null) {
        String diffBaseDefaultValue = getDefaultValue(ps, diffBaseVersion);
        // defaultValue is never null because getDefaultValue maps a missing default to an empty
        // string; for example, a base value of "1 GiB" against a current value of "2 GiB" stores
        // "1 GiB".
        if (!diffBaseDefaultValue.equals(defaultValue)) {
          baseDefaultValueTmp = diffBaseDefaultValue;
        }
        String diffBaseRelatedName = ps.getPropertyName(diffBaseVersion);
        // getPropertyName may return null for a release, so the names are compared null-safely.
        if (diffBaseRelatedName == null ? relatedName != null
            : !diffBaseRelatedName.equals(relatedName)) {
          baseRelatedNameTmp = diffBaseRelatedName;
        }
        boolean diffBaseRequired = ps.isRequired(diffBaseVersion);
        // Stored as a boxed Boolean so that null can mean the required flag is unchanged.
        if (diffBaseRequired != required) {
          baseRequiredTmp = diffBaseRequired;
        }
      }
      baseDefaultValue = baseDefaultValueTmp;
      baseRelatedName = baseRelatedNameTmp;
      baseRequired = baseRequiredTmp;
    }

    // A missing default becomes an empty string, so two releases that both lack a default compare
    // as equal.
    private String getDefaultValue(ParamSpec<?> ps, Release version) {
      String rawDefaultValue = ParamSpecUtils.getDefaultValue(ps, version);
      return rawDefaultValue == null ? "" :
          Humanize.humanizeParamSpecValue(ps, rawDefaultValue);
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getDescription() {
      return description;
    }

    public String getRelatedName() {
      return relatedName;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    public String getUnits() {
      return units;
    }

    public String getApiName() {
      return apiName;
    }

    public boolean getRequired() {
      return required;
    }

    public boolean isSensitive() {
      return isSensitive;
    }

    public boolean isSafetyValve() {
      return isSafetyValve;
    }

    public Set<ParamSpecLabel> getLabels() {
      return labels;
    }

    public String getBaseDefaultValue() {
      return baseDefaultValue;
    }

    public String getBaseRelatedName() {
      return baseRelatedName;
    }

    public Boolean getBaseRequired() {
      return baseRequired;
    }

    public String getAutoConfigWizardName() {
      return autoConfigWizardName;
    }

    @Override
    String getKey() {
      // The lower-cased apiName is both the sort key within a category and the identity that the
      // merger uses to spot duplicate params.
      return apiName.toLowerCase();
    }
  }
}
