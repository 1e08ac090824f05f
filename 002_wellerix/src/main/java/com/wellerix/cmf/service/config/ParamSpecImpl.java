package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.cmf.LicenseData;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.AuthScopeContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeRangeMap;
import com.google.common.collect.TreeRangeSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link ParamSpec}: holds the template name, the i18n keys, the versioned
 * default values and property names, and the flags set through its {@link Builder}. Subclasses
 * supply parsing and, where needed, their own validation.
 *
 * @param <T> underlying data type that the parameter handles.
 */
public abstract class ParamSpecImpl<T> implements ParamSpec<T> {

  private static final Logger LOG = LoggerFactory.getLogger(ParamSpecImpl.class);

  public static final String DISPLAY_NAME_SUFFIX = ".display_name";
  public static final String DESCRIPTION_SUFFIX = ".description";
  public static final String DEFAULT_DISPLAY_GROUP_KEY = "config.common.main.display_group";
  public static final String PARSE_ERROR_MESSAGE = "message.paramSpecValidator.parseError";
  public static final String MISSING_REQUIRED_MESSAGE = "message.paramSpecValidator.required";
  public static final String UNICODE_PUNCTUATION_MESSAGE =
      "message.paramSpecValidator.unicodePunctuation";
  public static final String UNICODE_PUNCTUATION_IN_CONTEXT_MESSAGE =
      "message.paramSpecValidator.unicodePunctuationInContext";
  public static final String UNICODE_PUNCTUATION_IN_LIST_MESSAGE =
      "message.paramSpecValidator.unicodePunctuationInList";

  protected final String templateName;
  protected final String displayNameKey;
  protected final String descriptionKey;
  protected final Object[] displayNameArgs;
  protected final Object[] descriptionArgs;
  protected final String displayGroupKey;
  /** Default values per release range; subclasses may replace them while constructing. */
  protected RangeMap<Release, T> versionedDefaultValues;
  protected final RangeMap<Release, String> versionedPropertyNames;
  protected final RangeMap<Release, Boolean> versionedRequired;
  protected final RangeMap<Release, String> alternateScriptNames;
  protected final TreeRangeSet<Release> credentialProviderVersions;
  protected final ParamUnits units;
  protected final boolean sensitive;
  protected final boolean clientConfig;
  protected final boolean finalConfig;
  protected final boolean hidden;
  protected final boolean disabledIfLicenseExpires;
  protected final boolean refreshableConfig;
  protected final boolean safetyValve;
  protected final boolean exportAsVariable;
  protected final boolean changesIncreaseConfigGeneration;
  protected final boolean mustValidateDefault;
  protected final ValueFormat valueFormat;
  protected final ProductState.Feature feature;
  protected final String authority;
  protected final ParamContext context;
  protected final AutoConfigWizard autoConfigWizard;
  protected final Set<? extends Enum<?>> roleTypesToEmitFor;
  protected final Set<ParamSpecLabel> labels;

  /**
   * Builder of a parameter spec.
   *
   * @param <S> the concrete builder type, returned by every setter.
   * @param <T> the value type.
   */
  public static abstract class Builder<S extends Builder<S, T>, T> {
    protected String templateName;
    protected String displayNameKey;
    protected String descriptionKey;
    protected Object[] displayNameArgs = new Object[0];
    protected Object[] descriptionArgs = new Object[0];
    protected String displayGroupKey = DEFAULT_DISPLAY_GROUP_KEY;
    protected RangeMap<Release, T> versionedDefaultValues;
    protected ReleaseRangeMap<String> versionedPropertyNames;
    protected RangeMap<Release, Boolean> versionedRequired;
    protected RangeMap<Release, String> alternateScriptNames = ImmutableRangeMap.of();
    protected TreeRangeSet<Release> credentialProviderVersions = TreeRangeSet.create();
    protected ParamUnits units;
    protected boolean sensitive;
    protected boolean clientConfig;
    protected boolean finalConfig;
    protected boolean hidden;
    protected boolean disabledIfLicenseExpires;
    protected boolean refreshableConfig;
    protected boolean safetyValve;
    protected boolean exportAsVariable;
    protected boolean changesIncreaseConfigGeneration;
    protected boolean mustValidateDefault;
    protected ValueFormat valueFormat;
    protected ProductState.Feature feature;
    protected String authority = CommonParamSpecs.DEFAULT_AUTHORITY;
    protected ParamContext context = ParamContext.DEFAULT;
    protected AutoConfigWizard autoConfigWizard = AutoConfigWizard.NONE;
    protected Set<? extends Enum<?>> roleTypesToEmitFor;
    protected Set<ParamSpecLabel> labels = Sets.newHashSet();

    protected Builder() {
    }

    @SuppressWarnings("unchecked")
    protected S self() {
      return (S) this;
    }

    /** The unit a builder uses when {@link #units} is not called. */
    protected ParamUnits getDefaultParamUnits() {
      return ParamUnits.NONE;
    }

    public S templateName(String templateName) {
      this.templateName = templateName;
      return self();
    }

    /**
     * Sets the display name key to prefix + ".display_name" and the description key to
     * prefix + ".description".
     */
    public S i18nKeyPrefix(String prefix) {
      this.displayNameKey = prefix + DISPLAY_NAME_SUFFIX;
      this.descriptionKey = prefix + DESCRIPTION_SUFFIX;
      return self();
    }

    public S displayNameKey(String key) {
      this.displayNameKey = key;
      return self();
    }

    public S descriptionKey(String key) {
      this.descriptionKey = key;
      return self();
    }

    /**
     * Arguments of the display name; an argument is turned into a string when the name is shown
     * (see ParamSpecNameProxy).
     */
    public S displayNameArguments(Object... args) {
      this.displayNameArgs = args == null ? new Object[0] : args;
      return self();
    }

    public S descriptionArguments(Object... args) {
      this.descriptionArgs = args == null ? new Object[0] : args;
      return self();
    }

    public S displayGroupKey(String key) {
      this.displayGroupKey = key;
      return self();
    }

    /** The default for all versions. */
    public S defaultValue(T value) {
      return defaultValue(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, value));
    }

    /** The default for the given versions; calls for other ranges add up. */
    public S defaultValue(T value, Range<Release> versions) {
      ReleaseRangeMap<T> values = ReleaseRangeMap.create();
      if (versionedDefaultValues != null) {
        values.putAll(versionedDefaultValues);
      }
      values.put(versions, value);
      this.versionedDefaultValues = values;
      return self();
    }

    /** The default per release range. */
    public S defaultValue(RangeMap<Release, T> values) {
      this.versionedDefaultValues = values;
      return self();
    }

    /** The parameter is named propertyName in the stack for all versions. */
    public S supportedVersions(String propertyName) {
      return supportedVersions(propertyName, Constants.SERVICE_ALL_VERSIONS_RANGE);
    }

    /**
     * The parameter is named propertyName in the stack for the given versions. Calls add up, so
     * the name can change between release ranges.
     */
    public S supportedVersions(String propertyName, Range<Release> versions) {
      Preconditions.checkNotNull(propertyName);
      if (versionedPropertyNames == null) {
        versionedPropertyNames = ReleaseRangeMap.create();
      }
      versionedPropertyNames.put(versions, propertyName);
      return self();
    }

    /** The parameter is named propertyName in the stack for each of the given ranges. */
    public S supportedVersions(String propertyName, Set<Range<Release>> versions) {
      if (versions == null) {
        // No ranges given: the parameter keeps the versions it has.
        return self();
      }
      for (Range<Release> range : versions) {
        supportedVersions(propertyName, range);
      }
      return self();
    }

    /** The parameter exists in each of the given ranges, with no property name. */
    public S supportedVersions(Set<Range<Release>> versions) {
      return supportedVersions("", versions);
    }

    /**
     * The parameter exists in the given versions, with no property name; a parameter already named
     * for its versions keeps its names, limited to the given versions.
     */
    public S supportedVersions(Range<Release> versions) {
      if (versionedPropertyNames == null) {
        return supportedVersions("", versions);
      }
      ReleaseRangeMap<String> within = ReleaseRangeMap.create();
      within.putAll(versionedPropertyNames.subRangeMap(versions));
      versionedPropertyNames = within;
      return self();
    }

    /** The property names per release range. */
    public S supportedVersions(RangeMap<Release, String> propertyNames) {
      if (versionedPropertyNames == null) {
        versionedPropertyNames = ReleaseRangeMap.create();
      }
      versionedPropertyNames.putAll(propertyNames);
      return self();
    }

    /**
     * Supports propertyName in all versions and derives the template name (dots and dashes
     * become underscores) and the i18n keys from it.
     */
    public S supportVersionAndGenerateTemplateNames(String propertyName) {
      return supportVersionsAndGenerateTemplateNames(propertyName,
          Constants.SERVICE_ALL_VERSIONS_RANGE);
    }

    public S supportVersionsAndGenerateTemplateNames(String propertyName,
        Range<Release> versions) {
      supportedVersions(propertyName, versions);
      String name = propertyName.replace('.', '_').replace('-', '_');
      templateName(name);
      return i18nKeyPrefix("config.common." + name);
    }

    public S required(boolean required) {
      return required(ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, required));
    }

    /** Required in the given versions only. */
    public S required(RangeSet<Release> versions) {
      ReleaseRangeMap<Boolean> required = ReleaseRangeMap.create();
      for (Range<Release> range : versions.asRanges()) {
        required.put(range, true);
      }
      return required(required);
    }

    public S required(RangeMap<Release, Boolean> required) {
      this.versionedRequired = required;
      return self();
    }

    public S units(ParamUnits units) {
      this.units = units;
      return self();
    }

    public S sensitive(boolean sensitive) {
      this.sensitive = sensitive;
      return self();
    }

    public S clientConfig(boolean clientConfig) {
      this.clientConfig = clientConfig;
      return self();
    }

    public S clientConfig() {
      return clientConfig(true);
    }

    public S finalConfig(boolean finalConfig) {
      this.finalConfig = finalConfig;
      return self();
    }

    public S hidden(boolean hidden) {
      this.hidden = hidden;
      return self();
    }

    public S disabledIfLicenseExpires(boolean disabled) {
      this.disabledIfLicenseExpires = disabled;
      return self();
    }

    public S refreshableConfig(boolean refreshable) {
      this.refreshableConfig = refreshable;
      return self();
    }

    public S refreshableConfig() {
      return refreshableConfig(true);
    }

    public S safetyValve(boolean safetyValve) {
      this.safetyValve = safetyValve;
      return self();
    }

    public S exportAsVariable(boolean export) {
      this.exportAsVariable = export;
      return self();
    }

    public S changesIncreaseConfigGeneration(boolean changes) {
      this.changesIncreaseConfigGeneration = changes;
      return self();
    }

    public S mustValidateDefault(boolean mustValidate) {
      this.mustValidateDefault = mustValidate;
      return self();
    }

    public S valueFormat(ValueFormat format) {
      this.valueFormat = format;
      return self();
    }

    public S feature(ProductState.Feature feature) {
      this.feature = feature;
      return self();
    }

    /** A null authority leaves the default one. */
    public S authority(String authority) {
      this.authority = authority == null ? CommonParamSpecs.DEFAULT_AUTHORITY : authority;
      return self();
    }

    public S context(ParamContext context) {
      this.context = context;
      return self();
    }

    public S autoConfigWizard(AutoConfigWizard wizard) {
      this.autoConfigWizard = wizard;
      return self();
    }

    public S roleTypesToEmitFor(Set<? extends Enum<?>> roleTypes) {
      this.roleTypesToEmitFor = roleTypes;
      return self();
    }

    public S roleTypesToEmitFor(Enum<?>... roleTypes) {
      return roleTypesToEmitFor(ImmutableSet.copyOf(roleTypes));
    }

    public S label(ParamSpecLabel... labels) {
      this.labels.addAll(Arrays.asList(labels));
      return self();
    }

    /** The parameter is kept in a credential provider for the given versions. */
    public S canUseCredentialProvider(Range<Release> versions) {
      this.credentialProviderVersions.add(versions);
      return self();
    }

    /** A null name (no alternate script name) leaves the builder as it is. */
    public S alternateScriptName(String name) {
      if (name == null) {
        return self();
      }
      return alternateScriptName(
          ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, name));
    }

    public S alternateScriptName(RangeMap<Release, String> names) {
      this.alternateScriptNames = names;
      return self();
    }

    /**
     * Builds the parameter spec. Builders of concrete parameter types override this; the
     * builder of an abstract parameter type cannot build.
     */
    public <U> U build() {
      throw new UnsupportedOperationException(
          getClass().getName() + " builds no parameter spec of its own");
    }
  }

  protected ParamSpecImpl(Builder<?, T> b) {
    Preconditions.checkArgument(b.templateName != null, "templateName is required");
    this.templateName = b.templateName;
    this.displayNameKey = b.displayNameKey;
    this.descriptionKey = b.descriptionKey;
    this.displayNameArgs = b.displayNameArgs;
    this.descriptionArgs = b.descriptionArgs;
    this.displayGroupKey = b.displayGroupKey;
    this.versionedPropertyNames = b.versionedPropertyNames == null
        ? ImmutableRangeMap.copyOf(PROPERTY_MAP_ALL_VERSIONS_NO_NAME)
        : ImmutableRangeMap.copyOf(b.versionedPropertyNames);
    this.versionedDefaultValues = b.versionedDefaultValues == null
        ? ImmutableRangeMap.<Release, T>of()
        : filterBySupportedVersion(b.versionedDefaultValues, versionedPropertyNames);
    this.versionedRequired = b.versionedRequired == null
        ? ImmutableRangeMap.<Release, Boolean>of()
        : ImmutableRangeMap.copyOf(b.versionedRequired);
    this.alternateScriptNames = ImmutableRangeMap.copyOf(b.alternateScriptNames);
    this.credentialProviderVersions = TreeRangeSet.create(b.credentialProviderVersions);
    this.units = b.units == null ? b.getDefaultParamUnits() : b.units;
    this.sensitive = b.sensitive;
    this.clientConfig = b.clientConfig;
    this.finalConfig = b.finalConfig;
    this.hidden = b.hidden;
    this.disabledIfLicenseExpires = b.disabledIfLicenseExpires;
    this.refreshableConfig = b.refreshableConfig;
    this.safetyValve = b.safetyValve;
    this.exportAsVariable = b.exportAsVariable;
    this.changesIncreaseConfigGeneration = b.changesIncreaseConfigGeneration;
    this.mustValidateDefault = b.mustValidateDefault;
    this.valueFormat = b.valueFormat;
    this.feature = b.feature;
    // The external authentication (LDAP) settings are the user administrator's by default.
    this.authority = CommonParamSpecs.DEFAULT_AUTHORITY.equals(b.authority)
        && CommonParamSpecs.AUTH_DISPLAY_GROUP.equals(b.displayGroupKey)
        ? "AUTH_USERS_CONFIG" : b.authority;
    this.context = b.context;
    this.autoConfigWizard = b.autoConfigWizard;
    this.roleTypesToEmitFor = b.roleTypesToEmitFor == null
        ? null : ImmutableSet.copyOf(b.roleTypesToEmitFor);
    this.labels = ImmutableSet.copyOf(b.labels);
  }

  /**
   * Restricts the values of a range map to the release ranges that have a property name.
   */
  protected static <V> RangeMap<Release, V> filterBySupportedVersion(
      RangeMap<Release, V> values, RangeMap<Release, String> supported) {
    // Gathered in a tree map and copied once: the immutable builder checks each piece against all
    // the pieces before it, which took a sixth of the time to build the handlers of all releases.
    RangeMap<Release, V> result = TreeRangeMap.create();
    for (Range<Release> range : supported.asMapOfRanges().keySet()) {
      result.putAll(values.subRangeMap(range));
    }
    return ImmutableRangeMap.copyOf(result);
  }

  /**
   * Restricts a set of release ranges to the release ranges that have a property name.
   */
  protected static RangeSet<Release> filterBySupportedVersion(
      RangeSet<Release> versions, RangeMap<Release, String> supported) {
    TreeRangeSet<Release> result = TreeRangeSet.create();
    for (Range<Release> range : supported.asMapOfRanges().keySet()) {
      result.addAll(versions.subRangeSet(range));
    }
    return result;
  }

  /** Copies any range map into a {@link ReleaseRangeMap}. */
  protected static <V> ReleaseRangeMap<V> convertToReleaseRangeMap(RangeMap<Release, V> map) {
    ReleaseRangeMap<V> result = ReleaseRangeMap.create();
    result.putAll(map);
    return result;
  }

  @Override
  public String getTemplateName() {
    return templateName;
  }

  public String getDisplayNameKey() {
    return displayNameKey;
  }

  public String getDescriptionKey() {
    return descriptionKey;
  }

  public Object[] getDisplayNameArgs() {
    return displayNameArgs;
  }

  public Object[] getDescriptionArgs() {
    return descriptionArgs;
  }

  @Override
  public String getDisplayName() {
    return displayNameKey == null ? templateName : I18n.t(displayNameKey, displayNameArgs);
  }

  @Override
  public MessageWithArgs getDisplayNameMessage() {
    String[] args = new String[displayNameArgs.length];
    for (int i = 0; i < args.length; i++) {
      args[i] = String.valueOf(displayNameArgs[i]);
    }
    return MessageWithArgs.of(displayNameKey, args);
  }

  @Override
  public String getDescription() {
    return descriptionKey == null ? "" : I18n.t(descriptionKey, descriptionArgs);
  }

  @Override
  public String getDisplayGroup() {
    return I18n.t(displayGroupKey);
  }

  @Override
  public String getDisplayGroupKey() {
    return displayGroupKey;
  }

  /** Hidden when built so, or when its feature is not available. */
  @Override
  public boolean isHidden() {
    return hidden || !isFeatureAvailable();
  }

  /** Without the server's context (a handler built on its own) no feature manager hides it. */
  private boolean isFeatureAvailable() {
    return feature == null || AppContext.getApplicationContext() == null
        || AppContext.getBeanByClass(FeatureManager.class).hasFeature(feature);
  }

  @Override
  public T getDefaultValueNoVersion() {
    // Without a version the default of the newest range applies.
    Map<Range<Release>, T> ranges = versionedDefaultValues.asMapOfRanges();
    T result = null;
    for (T value : ranges.values()) {
      result = value;
    }
    return result;
  }

  @Override
  public T getDefaultValue(Release version) {
    return versionedDefaultValues.get(version);
  }

  @Override
  public RangeMap<Release, T> getDefaultValues() {
    return versionedDefaultValues;
  }

  @Override
  public boolean isRequired(Release clusterVersion) {
    Boolean required = versionedRequired.get(clusterVersion);
    return required != null && required;
  }

  /**
   * A required parameter of a role config group that holds no role is needed only where the
   * service cannot do without a role of the group's type (its role handler's minimum count).
   */
  @Override
  public boolean isRequiredForContext(ServiceHandlerRegistry registry, ValidationContext ctx) {
    if (!isRequired(getContextRelease(ctx))) {
      return false;
    }
    DbRoleConfigGroup group = ctx.getRoleConfigGroup();
    if (registry != null && ctx.getLevel() == Enums.ConfigScope.ROLE_CONFIG_GROUP
        && group != null && ctx.getService() != null && group.getRoles().isEmpty()) {
      RoleHandler rh = registry.get(ctx.getService()).getRoleHandler(group.getRoleType());
      return rh == null || rh.getMinInstanceCount() > 0;
    }
    return true;
  }

  /** The release a validation context is judged against: its service's, else its cluster's. */
  protected static Release getContextRelease(ValidationContext ctx) {
    if (ctx.getService() != null) {
      return ctx.getService().getServiceVersion();
    }
    if (ctx.getCluster() != null) {
      return ctx.getCluster().getCdhVersion();
    }
    return Release.NULL;
  }

  @Override
  public boolean isSensitive() {
    return sensitive;
  }

  @Override
  public boolean isClientConfig() {
    return clientConfig;
  }

  @Override
  public boolean isFinalConfig() {
    return finalConfig;
  }

  @Override
  public boolean isDisabledIfLicenseExpires() {
    return disabledIfLicenseExpires;
  }

  @Override
  public boolean isRefreshableConfig() {
    return refreshableConfig;
  }

  @Override
  public boolean isSafetyValve() {
    return safetyValve;
  }

  @Override
  public ValueFormat getValueFormat() {
    return valueFormat;
  }

  @Override
  public boolean getExportAsVariable() {
    return exportAsVariable;
  }

  public boolean isChangesIncreaseConfigGeneration() {
    return changesIncreaseConfigGeneration;
  }

  public Set<ParamSpecLabel> getLabels() {
    return labels;
  }

  @Override
  public boolean getMustValidateDefault() {
    return mustValidateDefault;
  }

  @Override
  public boolean isDisabled() {
    return getDisabledReason() != null;
  }

  @Override
  public boolean isDisabled(AuthScope scope) {
    return getDisabledReason(scope) != null;
  }

  @Override
  public DisabledReason getDisabledReason() {
    return getDisabledReason(AuthScopeContext.get());
  }

  /**
   * A missing feature, or an expired licence for a parameter disabled on expiry, gives FEATURE;
   * else a current user without the parameter's authority in the scope gives AUTHORITY (without
   * the server's context no user is asked).
   */
  @Override
  public DisabledReason getDisabledReason(AuthScope scope) {
    if (!isFeatureAvailable()
        || (disabledIfLicenseExpires && LicenseData.getState() == LicenseData.State.EXPIRED)) {
      return DisabledReason.FEATURE;
    }
    if (authority == null || AppContext.getApplicationContext() == null) {
      return null;
    }
    // A null scope asks for the authority in general.
    CurrentUserManager users = AppContext.getBeanByClass(CurrentUserManager.class);
    if (!(scope == null ? users.hasAuthority(authority) : users.hasAuthority(scope, authority))) {
      return DisabledReason.AUTHORITY;
    }
    return null;
  }

  @Override
  public boolean usesCredentialProvider(Release startingVersion) {
    return credentialProviderVersions.contains(startingVersion);
  }

  @Override
  public String getAlternateScriptName(Release clusterVersion) {
    return alternateScriptNames.get(clusterVersion);
  }

  @Override
  public ParamUnits getUnit() {
    return units;
  }

  @Override
  public ProductState.Feature getFeature() {
    return feature;
  }

  @Override
  public String getAuthority() {
    return authority;
  }

  @Override
  public ParamContext getContext() {
    return context;
  }

  @Override
  public String getPropertyName(Release release) {
    return versionedPropertyNames.get(release);
  }

  @Override
  public RangeMap<Release, String> getPropertyNameMap() {
    return versionedPropertyNames;
  }

  @Override
  public boolean displayPropertyName(Release release) {
    String name = getPropertyName(release);
    return name != null && !name.isEmpty();
  }

  @Override
  public boolean supportsVersion(Release release) {
    return versionedPropertyNames.get(release) != null;
  }

  @Override
  public boolean emitsForRoleType(Enum<?> roleType) {
    return roleTypesToEmitFor == null || roleTypesToEmitFor.contains(roleType);
  }

  @Override
  public Set<? extends Enum<?>> getRoleTypesToEmitFor() {
    return roleTypesToEmitFor;
  }

  @Override
  public AutoConfigWizard getAutoConfigWizard() {
    return autoConfigWizard;
  }

  @Override
  public ParamSpecId<ParamSpec<T>> getId() {
    return ParamSpecId.of(templateName);
  }

  @Override
  public NotificationType getType() {
    return NotificationType.CONFIG;
  }

  @Override
  public String getNotificationProducerId() {
    return templateName;
  }

  /**
   * The value as written to a config file; by default the value's own string form.
   */
  @Override
  public String toConfigFileString(T a) {
    return a == null ? null : a.toString();
  }

  @Override
  public String toUserDisplayString(T a) {
    return toConfigFileString(a);
  }

  /**
   * Values in the map are either raw strings or already typed values; a missing value yields the
   * default.
   */
  @Override
  @SuppressWarnings("unchecked")
  public String extractToConfigFileString(Map<String, Object> configMap) {
    Object value = configMap.get(templateName);
    if (value == null) {
      T def = getDefaultValueNoVersion();
      return def == null ? null : toConfigFileString(def);
    }
    if (value instanceof String) {
      return (String) value;
    }
    return toConfigFileString((T) value);
  }

  @Override
  @Deprecated
  @SuppressWarnings("unchecked")
  public T extract(Map<String, Object> configMap) {
    Object value = configMap.get(templateName);
    if (value == null) {
      return getDefaultValueNoVersion();
    }
    if (value instanceof String) {
      try {
        // The map holds parsed values: a String value of a String spec is returned as held.
        T parsed = parse((String) value);
        return parsed instanceof String ? (T) value : parsed;
      } catch (ParamParseException e) {
        throw new IllegalArgumentException(e);
      }
    }
    return (T) value;
  }

  @Override
  @Deprecated
  public T extractFromStringMapNoVersion(Map<String, String> configMap)
      throws ParamParseException {
    String value = configMap.get(templateName);
    return value == null ? getDefaultValueNoVersion() : parse(value);
  }

  /** Same as {@link #extractFromStringMapNoVersion}. */
  @Deprecated
  public T extractFromStringMap(Map<String, String> configMap) throws ParamParseException {
    return extractFromStringMapNoVersion(configMap);
  }

  @Override
  @Deprecated
  public T extractFromStringMap(Map<String, String> configMap, Release cdhVersion)
      throws ParamParseException {
    return extract(configMap.get(templateName), cdhVersion);
  }

  /** Parses the accessor string; a null string yields the version-less default. */
  @Override
  public T extract(String accessor) throws ParamParseException {
    return accessor == null ? getDefaultValueNoVersion() : parse(accessor);
  }

  /** Parses the accessor string; a null string yields the default of the given version. */
  @Override
  public T extract(String accessor, Release clusterVersion) throws ParamParseException {
    return accessor == null ? getDefaultValue(clusterVersion) : parse(accessor);
  }

  /** Reads this parameter's value from the provider, else the default of its release. */
  @Override
  public T extract(ConfigValueProvider provider) throws ParamParseException {
    return extract(provider.getConfigValue(templateName), provider.getConfigRelease());
  }

  /**
   * Validates the value of this parameter held by the context's config; without a config the
   * effective value of the context's entity is used, and a default, unless it must be validated,
   * passes.
   */
  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext ctx) {
    DbConfig config = ctx.getConfig() != null ? ctx.getConfig() : findConfig(ctx);
    // The validations are about this parameter, and about its config where it has one.
    ctx = config != null ? ctx.detail(this, config) : ctx.detail(this);
    // A parameter whose feature is unavailable is not judged; a user's lack of authority is no
    // reason to skip it.
    if (getDisabledReason() == DisabledReason.FEATURE) {
      return ImmutableList.of(Validation.check(ctx));
    }
    Object value = null;
    if (config != null) {
      String raw = config.getValueCoercingNull();
      try {
        value = parse(raw);
      } catch (ParamParseException e) {
        // An empty stored value means unset.
        if (!raw.isEmpty()) {
          return ImmutableList.of(Validation.error(ctx,
              MessageWithArgs.of(PARSE_ERROR_MESSAGE, raw, getDisplayName(), e.getWasExpecting())));
        }
      }
    } else if (mustValidateDefault) {
      value = getDefaultValue(getContextRelease(ctx));
    } else if (getDefaultValue(getContextRelease(ctx)) != null) {
      // Unset, the parameter has its default: not missing.
      return ImmutableList.of(Validation.check(ctx));
    }
    return validate(shr, ctx, value);
  }

  /** This parameter's config on the entity of the context's level, or null. */
  private DbConfig findConfig(ValidationContext ctx) {
    if (ctx.getLevel() == null) {
      return null;
    }
    switch (ctx.getLevel()) {
      case SERVICE:
        return ctx.getService() == null ? null : ctx.getService().getServiceConfig(templateName);
      case ROLE_CONFIG_GROUP:
        return ctx.getRoleConfigGroup() == null ? null
            : ctx.getRoleConfigGroup().getConfig(templateName);
      case ROLE:
        return ctx.getRole() == null ? null : ctx.getRole().getConfig(templateName);
      case HOST:
        return ctx.getHost() == null ? null : ctx.getHost().getConfig(templateName);
      case CONFIG_CONTAINER:
        return ctx.getConfigContainer() == null ? null
            : ctx.getConfigContainer().getConfigContainerConfig(templateName);
      case EXTERNAL_ACCOUNT:
        return ctx.getExternalAccount() == null ? null
            : ctx.getExternalAccount().getConfig(templateName);
      default:
        return null;
    }
  }

  /**
   * Validates a parsed value. The base check: a missing value is an error when the parameter is
   * required in the context.
   */
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    if (value == null && isRequiredForContext(shr, context)) {
      return Collections.singleton(Validation.error(context,
          MessageWithArgs.of(I18n.t(MISSING_REQUIRED_MESSAGE, getDisplayName()))));
    }
    return Collections.singleton(Validation.check(context));
  }

  /**
   * Whether a character is punctuation or white space outside ASCII, as brought in by copying
   * text from documents (non-breaking spaces, smart quotes, line separators ...).
   */
  private static boolean isUnicodePunctuation(int cp) {
    if (cp < 128) {
      return false;
    }
    // The fraction slash is a math symbol, but it passes for a '/' in pasted paths.
    if (cp == 0x2044) {
      return true;
    }
    switch (Character.getType(cp)) {
      case Character.SPACE_SEPARATOR:
      case Character.LINE_SEPARATOR:
      case Character.PARAGRAPH_SEPARATOR:
      case Character.DASH_PUNCTUATION:
      case Character.START_PUNCTUATION:
      case Character.END_PUNCTUATION:
      case Character.CONNECTOR_PUNCTUATION:
      case Character.OTHER_PUNCTUATION:
      case Character.INITIAL_QUOTE_PUNCTUATION:
      case Character.FINAL_QUOTE_PUNCTUATION:
      case Character.FORMAT:
        return true;
      default:
        return false;
    }
  }

  /** A visible character as itself, an invisible one as its code point (U+2028). */
  private static String describeCodePoint(int cp) {
    int type = Character.getType(cp);
    if (type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
        || type == Character.FORMAT || Character.isISOControl(cp)) {
      return String.format("U+%04X", cp);
    }
    return new String(Character.toChars(cp));
  }

  /** The index of the first unicode punctuation in the value, or -1. */
  private static int findUnicodePunctuation(String value) {
    if (value == null) {
      return -1;
    }
    for (int i = 0; i < value.length(); ) {
      int cp = value.codePointAt(i);
      if (isUnicodePunctuation(cp)) {
        return i;
      }
      i += Character.charCount(cp);
    }
    return -1;
  }

  /**
   * Warns about the first unicode punctuation in the value; with inContext the value itself is
   * named in the message.
   *
   * @return the warning, or null if the value is clean.
   */
  protected Validation checkForUnicodePunctuations(ValidationContext context, String value,
      boolean inContext) {
    int idx = findUnicodePunctuation(value);
    if (idx < 0) {
      return null;
    }
    String ch = describeCodePoint(value.codePointAt(idx));
    if (inContext) {
      return Validation.warning(context, MessageWithArgs.of(
          UNICODE_PUNCTUATION_IN_CONTEXT_MESSAGE, ch, value, String.valueOf(idx)));
    }
    return Validation.warning(context, MessageWithArgs.of(
        UNICODE_PUNCTUATION_MESSAGE, ch, String.valueOf(idx)));
  }

  /**
   * Warns about the first unicode punctuation in the element of a list at listIndex (counted
   * from zero; the message counts from one).
   */
  protected Validation checkForUnicodePunctuations(ValidationContext context, String value,
      int listIndex) {
    int idx = findUnicodePunctuation(value);
    if (idx < 0) {
      return null;
    }
    return Validation.warning(context, MessageWithArgs.of(UNICODE_PUNCTUATION_IN_LIST_MESSAGE,
        describeCodePoint(value.codePointAt(idx)), String.valueOf(listIndex + 1),
        String.valueOf(idx)));
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + templateName + ", properties="
        + versionedPropertyNames + ", defaults=" + versionedDefaultValues + "}";
  }
}
