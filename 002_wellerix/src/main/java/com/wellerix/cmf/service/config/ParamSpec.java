package com.wellerix.cmf.service.config;

import com.wellerix.cmf.AuthorityAware;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.FeatureAware;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.collect.RangeMap;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Defines a configuration parameter. This includes the default value, and the
 * way to turn the parameter into a String that is suitable for serving to
 * the client process.
 * </p>
 * <p>
 * Each {@link ParamSpec} can be identified by its "template name", which is
 * the key used for the parameter in the configs.
 * </p>
 *
 * @param <T> underlying data type that the parameter handles.
 */
public interface ParamSpec<T>
    extends Validator, FeatureAware, AuthorityAware {

  /**
   * Maps every service version to the empty property name.
   */
  static final ReleaseRangeMap<String> PROPERTY_MAP_ALL_VERSIONS_NO_NAME =
      ReleaseRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, "");

  /**
   * @return a user displayable name for the parameter
   */
  @Override
  String getDisplayName();

  /**
   * @return a user displayable name in the form of a message with args
   */
  MessageWithArgs getDisplayNameMessage();

  /**
   * @return a boolean indicating that the parameter itself is invisible to the user
   */
  boolean isHidden();

  /**
   * @return a description of what the parameter is used for
   */
  @Override
  String getDescription();

  /**
   * @return the default value used for the parameter in the case that the
   * parameter value is not specified, without regard to a version.
   */
  T getDefaultValueNoVersion();

  /**
   * @return the default value used for the parameter in the case that the
   * parameter value is not specified.
   */
  T getDefaultValue(Release version);

  /**
   * @return All default values amongst all versions
   */
  RangeMap<Release, T> getDefaultValues();
  /**
   * @return a boolean flag indicating whether the parameter is required (i.e.
   * can not take null values).
   */
  boolean isRequired(Release clusterVersion);

  /**
   * @param registry the service handler registry
   * @param ctx the validation context
   * @return whether the parameter is required
   */
  boolean isRequiredForContext(ServiceHandlerRegistry registry, ValidationContext ctx);

  /**
   * @return a boolean flag indicating whether the parameter is "sensitive".
   */
  boolean isSensitive();

  /**
   * Whether the parameter goes into client configuration.
   */
  boolean isClientConfig();

  /**
   * @return a boolean flag indicating that the parameter can not be overridden in a
   * safety valve.
   */
  boolean isFinalConfig();

  /**
   * @return a boolean flag indicating whether the parameter is disabled when
   * the license expires.
   */
  boolean isDisabledIfLicenseExpires();

  /**
   * @return a boolean flag indicating whether the parameter is refreshable.
   */
  boolean isRefreshableConfig();

  /**
   * @return a boolean flag indicating whether the parameter is a safety valve.
   */
  boolean isSafetyValve();

  /**
   * The format the value is already in, used by safety valves; see ValueFormat.
   */
  ValueFormat getValueFormat();

  /**
   * @return whether this parameter is exported as an environment variable
   */
  boolean getExportAsVariable();

  /**
   * @return true if this parameter is disabled
   */
  boolean isDisabled();

  /**
   * @param scope the authorization scope
   * @return true if this parameter is disabled for the given scope
   */
  boolean isDisabled(AuthScope scope);

  /**
   * @return the reason for this config being disabled
   */
  DisabledReason getDisabledReason();

  /**
   * @return the reason for this config being disabled, for a given scope
   */
  DisabledReason getDisabledReason(AuthScope scope);

  /**
   * @param startingVersion the starting version
   * @return true if this parameter is managed in or by a Credential Provider
   */
  boolean usesCredentialProvider(Release startingVersion);

  /**
   * @param clusterVersion the cluster version info
   * @return the alternate script variable name
   */
  String getAlternateScriptName(Release clusterVersion);

  /**
   * The unit the parameter value is measured in.
   */
  ParamUnits getUnit();

  /**
   * @return the features that a parameter is for
   */
  @Override
  ProductState.Feature getFeature();

  /**
   * The context this parameter belongs to; see ParamContext.
   */
  ParamContext getContext();

  /**
   * The UI group the parameter is shown under, and below it the key for that group.
   */
  String getDisplayGroup();

  String getDisplayGroupKey();

  /**
   * @return the template name of the parameter. This is the key used by the
   * parameter in the role group's configs.
   */
  String getTemplateName();

  /**
   * The property name is not set by all ParamSpecs. If this property is set, it
   * will be the name of the property as it appears in the stack for the given release.
   *
   * @return the property name as it appears in the stack
   */
  String getPropertyName(Release release);

  /**
   * This method returns a RangeMap that maps a configuration property
   * name to a range in which it may be used given the specified ParamSpec.
   *
   * @return A rangeMap associated with a particular propertyName according to its validity on a release range.
   */
  RangeMap<Release, String> getPropertyNameMap();

  /**
   * This method returns a boolean detailing whether the specified ParamSpec is
   * to be displayed with the specified release
   * @param release the specific Release to check
   * @return boolean when checked with the release specified
   */
  boolean displayPropertyName(Release release);

  /**
   * This method takes a specified Release as a Release object, and returns
   * true if the ParamSpec parameter is a member of the configuration property
   * name for that specific Release, otherwise false
   *
   * @param release the Release object to check if this ParamSpec exists in
   * @return true if exists otherwise false
   */
  boolean supportsVersion(Release release);

  /**
   * Figures out if the given role type has the ParamSpec.
   *
   * @param roleType the role type to query the ParamSpec by.
   * @return true if the given role type is to be emitted under.
   */
  boolean emitsForRoleType(Enum<?> roleType);

  /**
   * The role types this parameter is emitted for; emitsForRoleType checks membership in this set.
   */
  Set<? extends Enum<?>> getRoleTypesToEmitFor();

  /**
   * Parses and returns a T object from a string.
   *
   * @throws ParamParseException if <code>input</code> can not be parsed into a
   *                             return object
   */
  T parse(String input)
      throws ParamParseException;

  /**
   * @param configMap read the value for the key defined by this ParamSpec from configMap.
   */
  String extractToConfigFileString(Map<String, Object> configMap);

  /**
   * @return the object converted to a representiation suitable for consumption
   * by a process (i.e. a client or service).
   */
  String toConfigFileString(T a);

  /**
   * Converts the value into a string for display in the UI.
   */
  String toUserDisplayString(T a);

  /**
   * @param configMap read the value for the key defined by this ParamSpec from configMap.
   * @return the value for the default version.
   */
  @Deprecated
  T extract(Map<String, Object> configMap);

  /**
   * @param configMap read the value for the key defined by this ParamSpec from configMap.
   * @throws ParamParseException if the string in configMap for the requested key can
   *                             not be parsed into a return object
   * @return the value for the default version.
   */
  @Deprecated
  T extractFromStringMapNoVersion(Map<String, String> configMap)
      throws ParamParseException;

  /**
   * @param configMap read the value for the key defined by this ParamSpec from configMap.
   * @throws ParamParseException if the string in configMap for the requested key can
   *                             not be parsed into a return object
   */
  @Deprecated
  T extractFromStringMap(Map<String, String> configMap, Release cdhVersion)
      throws ParamParseException;

  /**
   * These overloads read the value from an accessor string, from an accessor string for a given
   * cluster version, or from a value provider. Each throws if the stored string cannot be parsed.
   */
  public T extract(final String accessor) throws ParamParseException;

  public T extract(final String accessor, Release clusterVersion) throws ParamParseException;

  public T extract(ConfigValueProvider provider) throws ParamParseException;

  /**
   * @return if available, the auto config wizard for this paramspec
   */
  AutoConfigWizard getAutoConfigWizard();

  /**
   * @return The unique identifier for this ParamSpec.
   */
  ParamSpecId<ParamSpec<T>> getId();

  /**
   * Declared format of a safety valve's raw content, so it can be merged into the matching file
   * type.
   */
  public static enum ValueFormat {
    /**
     * This config is already formatted as a Hadoop XML config snippet
     */
    HADOOP_XML,

    /**
     * This config is already formatted as JSON
     */
    JSON,

    /**
     * This config is for a properties file
     */
    PROPERTIES
  }

  /**
   * Why isDisabled returned true: a feature that is off or an authority the user lacks.
   */
  static public enum DisabledReason {
    /**
     * param spec is disabled due to a feature that is not enabled
     */
    FEATURE,

    /**
     * param spec is disabled due to an insufficient authority
     */
    AUTHORITY
  }

  /**
   * The context a parameter is defined for.
   */
  static public enum ParamContext {
    DEFAULT,

    BACKUP,

    NAVIGATOR
  }

  /**
   * @return the labels that mark the parameter's role (TLS, LDAP, database ...) for tools that
   * find parameters by label.
   */
  Set<ParamSpecLabel> getLabels();

  /**
   * @return whether a change of the parameter makes the configuration of its entities stale
   * (i.e. increases their config generation).
   */
  boolean isChangesIncreaseConfigGeneration();

  /**
   * @return If true, then the default value (unevaluated) should be extracted and validated.
   */
  boolean getMustValidateDefault();
}
