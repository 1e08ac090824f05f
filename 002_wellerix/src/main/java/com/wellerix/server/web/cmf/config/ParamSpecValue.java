/*
 * Turns one ValidationContext into the JSON value row that the config pages render. The
 * constructor resolves the scope first, then derives from it the place name and the group key,
 * reads the default and the stored value, and sorts the validations into warnings and errors.
 * Auto-detection is off, so JSON output holds only the @JsonProperty fields and the three
 * annotated methods, which consult the cluster's auth scope each time they run. copyToHostParam
 * turns an all-hosts value into one host's inherited value, compareTo gives the display order, and
 * thresholdEquals compares alert thresholds with a relative tolerance.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpec.DisabledReason;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.ConfigWidgetManager.ConfigWidget;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One value of a configuration parameter at one place (a service, role group, role, all hosts,
 * a host or the server's settings), with its default, the validation messages about it and the
 * name of the place it is set at, as the config pages render it.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ParamSpecValue implements Comparable<ParamSpecValue> {
  /** What a value that must not be shown is displayed as. */
  static final String MASK = "******";
  /** Two thresholds closer than this are the same threshold. */
  private static final double THRESHOLD_TOLERANCE = 1e-9;

  /**
   * These three are not serialized; they are kept so isDisabled, getDisabledReason and
   * getValidOptions can work out their answers from the context when the value is rendered.
   */
  private final ValidationContext vc;
  private final ParamSpec<?> paramSpec;
  private final ConfigWidgetManager configWidgetManager;
  @JsonProperty
  private final String apiUrl;
  @JsonProperty
  private final ParamSpecScope scope;
  @JsonProperty
  private final String contextName;
  @JsonProperty
  private final String serviceType;
  @JsonProperty
  private final String roleType;
  @JsonProperty
  private final String clusterName;
  @JsonProperty
  private final String groupKey;
  @JsonProperty
  private final String currentValue;
  @JsonProperty
  private final String defaultValue;
  @JsonProperty
  private final boolean userDefined;
  @JsonProperty
  private final List<ValidationMessage> warnings;
  @JsonProperty
  private final List<ValidationMessage> errors;
  /**
   * The only mutable field, filled in after construction by setSuggestedValue; copyToHostParam
   * copies whatever it holds at the moment of copying.
   */
  @JsonProperty
  private String suggestedValue;

  public ParamSpecValue(ServiceHandlerRegistry shr, ValidationContext vc, String apiUrl,
      Release release, Collection<Validation> validations, boolean multiServiceContext,
      ConfigWidgetManager configWidgetManager) {
    this.vc = vc;
    this.paramSpec = vc.getParamSpec();
    this.configWidgetManager = configWidgetManager;
    this.apiUrl = apiUrl;
    // Must come before findContextName and findGroupKey, which both switch on the scope.
    this.scope = ParamSpecScope.of(vc);
    this.contextName = findContextName(vc, scope, multiServiceContext);
    DbService service = findService(vc);
    this.serviceType = service == null ? null : service.getServiceType();
    // A role's own type wins over its group's; service, host and server-wide values get null.
    this.roleType = vc.getRole() != null ? vc.getRole().getRoleType()
        : vc.getRoleConfigGroup() != null ? vc.getRoleConfigGroup().getRoleType() : null;
    DbCluster cluster = vc.getCluster();
    this.clusterName = cluster == null ? null : cluster.getDisplayName();
    this.groupKey = findGroupKey(vc, scope);
    DbConfig config = vc.getConfig();
    // True whenever a stored config row exists, even if its value equals the default.
    this.userDefined = config != null;
    // Computed before currentValue, which falls back to it; only a stored value goes through
    // maskIfHidden, while the default is used as is.
    this.defaultValue = findDefaultValue(paramSpec, release);
    // Unset, the parameter holds its default (which readers such as the hosts overview parse).
    this.currentValue = config == null ? defaultValue
        : maskIfHidden(config.getValueCoercingNull());
    ImmutableList.Builder<ValidationMessage> warningsBuilder = ImmutableList.builder();
    ImmutableList.Builder<ValidationMessage> errorsBuilder = ImmutableList.builder();
    // Validations in any state other than WARNING or ERROR are left out of both lists.
    for (Validation validation : validations) {
      if (validation.getState() == Validation.ValidationState.WARNING) {
        warningsBuilder.add(new ValidationMessage(shr, validation));
      } else if (validation.getState() == Validation.ValidationState.ERROR) {
        errorsBuilder.add(new ValidationMessage(shr, validation));
      }
    }
    this.warnings = warningsBuilder.build();
    this.errors = errorsBuilder.build();
  }

  /** The same value as set for all hosts, shown as the value that one host inherits. */
  private ParamSpecValue(ParamSpecValue allHostsValue, DbHost host) {
    this.vc = allHostsValue.vc;
    this.paramSpec = allHostsValue.paramSpec;
    this.configWidgetManager = allHostsValue.configWidgetManager;
    this.apiUrl = allHostsValue.apiUrl;
    this.scope = ParamSpecScope.HOST;
    this.contextName = host.getDisplayName();
    this.serviceType = null;
    this.roleType = null;
    this.clusterName = host.getCluster() == null ? null : host.getCluster().getDisplayName();
    // With scope HOST, findGroupKey takes its default branch, so a copied value always has the
    // group key "".
    this.groupKey = findGroupKey(vc, scope);
    this.userDefined = false;
    this.currentValue = allHostsValue.currentValue;
    this.defaultValue = allHostsValue.defaultValue;
    this.warnings = allHostsValue.warnings;
    this.errors = allHostsValue.errors;
    this.suggestedValue = allHostsValue.suggestedValue;
  }

  /**
   * Returns this value as the value the given host inherits when it has no value of its own.
   */
  public ParamSpecValue copyToHostParam(DbHost host) {
    return new ParamSpecValue(this, host);
  }

  private String maskIfHidden(String value) {
    // Passwords are always masked; other sensitive values are masked only when the parameter is
    // disabled in the cluster's auth scope.
    if (paramSpec instanceof PasswordParamSpec
        || (paramSpec.isSensitive() && paramSpec.isDisabled(authScope()))) {
      return MASK;
    }
    return value;
  }

  private AuthScope authScope() {
    return Authorizer.getClusterAuthScope(vc.getCluster());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static String findDefaultValue(ParamSpec paramSpec, Release release) {
    // For example, a default that is an empty list yields null rather than an empty string, so the
    // page shows no default.
    Object value = paramSpec.getDefaultValue(release);
    // A list parameter without entries has no default to show.
    if (value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
      return null;
    }
    return paramSpec.toConfigFileString(value);
  }

  /**
   * A role's service is preferred over its group's, and the context's own service is used only
   * when neither a role nor a group is set.
   */
  private static DbService findService(ValidationContext vc) {
    if (vc.getRole() != null) {
      return vc.getRole().getService();
    }
    if (vc.getRoleConfigGroup() != null) {
      return vc.getRoleConfigGroup().getService();
    }
    return vc.getService();
  }

  private static String findContextName(ValidationContext vc, ParamSpecScope scope,
      boolean multiServiceContext) {
    switch (scope) {
    case SERVICE:
      DbService service = findService(vc);
      return service == null ? null
          : service.getDisplayName() + " (" + I18n.t("label.serviceWide") + ")";
    case ROLE_CONFIG_GROUP:
      DbRoleConfigGroup group = vc.getRoleConfigGroup();
      return group == null ? null
          : inService(group.getService(), group.getDisplayName(), multiServiceContext);
    case ROLE:
      DbRole role = vc.getRole();
      return inService(role.getService(), role.getDisplayName(), multiServiceContext);
    case ALL_HOSTS:
      return I18n.t("label.allHosts");
    case HOST:
      return vc.getHost() == null ? null : vc.getHost().getDisplayName();
    case SCM:
      return I18n.t("label.settings");
    default:
      return null;
    }
  }

  /** Where several services are shown together, a role or group is named with its service. */
  private static String inService(DbService service, String name, boolean multiServiceContext) {
    // For example, group "Gateway Default" of service "hdfs1" becomes "hdfs1 > Gateway Default",
    // but only when several services share the page.
    if (!multiServiceContext || service == null) {
      return name;
    }
    return service.getDisplayName() + " > " + name;
  }

  /**
   * The key that groups the values of one service, role group or role on the config pages, like
   * "config.hdfs.service_12"; empty for the other scopes.
   */
  public static String findGroupKey(ValidationContext vc, ParamSpecScope scope) {
    // For example, a role with id 7 in a service of type "HBASE" gives "config.hbase.role_7"; the
    // service type is lower-cased, and a missing service or service type gives "".
    DbService service;
    String kind;
    Long id;
    switch (scope) {
    case SERVICE:
      service = vc.getService();
      kind = "service";
      id = service == null ? null : service.getId();
      break;
    case ROLE:
      DbRole role = vc.getRole();
      service = role == null ? null : role.getService();
      kind = "role";
      id = role == null ? null : role.getId();
      break;
    case ROLE_CONFIG_GROUP:
      DbRoleConfigGroup group = vc.getRoleConfigGroup();
      service = group == null ? null : group.getService();
      kind = "group";
      id = group == null ? null : group.getId();
      break;
    default:
      return "";
    }
    if (service == null || service.getServiceType() == null) {
      return "";
    }
    return "config." + service.getServiceType().toLowerCase() + "." + kind + "_" + id;
  }

  /**
   * Whether two thresholds are the same, allowing for rounding of their bounds.
   */
  public static boolean thresholdEquals(DualThreshold a, DualThreshold b) {
    // Two nulls are equal; a null and a non-null threshold are not.
    if (a == null || b == null) {
      return a == b;
    }
    return a.getRelation() == b.getRelation()
        && closeEnough(a.getWarning(), b.getWarning())
        && closeEnough(a.getCritical(), b.getCritical());
  }

  private static boolean closeEnough(double a, double b) {
    // Double.compare treats NaN as equal to NaN, which plain arithmetic cannot, because NaN fails
    // the tolerance test below.
    if (Double.compare(a, b) == 0) {
      return true;
    }
    // The tolerance is relative to the larger magnitude, with a floor of 1: 1000 and 1000.0000005
    // differ by 5e-7, which is within 1e-9 * 1000 = 1e-6, so they match, while values below 1 must
    // agree to within 1e-9.
    return Math.abs(a - b) <= THRESHOLD_TOLERANCE * Math.max(1.0, Math.max(Math.abs(a), Math.abs(b)));
  }

  public ParamSpec<?> getParamSpec() {
    return paramSpec;
  }

  public ParamSpecScope getScope() {
    return scope;
  }

  public String getContextName() {
    return contextName;
  }

  public String getServiceType() {
    return serviceType;
  }

  public String getRoleType() {
    return roleType;
  }

  public String getCurrentValue() {
    return currentValue;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  /** Whether the value is set here rather than taken from the default. */
  public boolean isUserDefined() {
    return userDefined;
  }

  public void setSuggestedValue(String suggestedValue) {
    this.suggestedValue = suggestedValue;
  }

  /**
   * Not cached: each call asks the parameter again with the auth scope of the context's cluster.
   */
  @JsonProperty
  public boolean isDisabled() {
    return paramSpec.isDisabled(authScope());
  }

  @JsonProperty
  public DisabledReason getDisabledReason() {
    return paramSpec.getDisabledReason(authScope());
  }

  /**
   * Null when there is no widget manager or no widget for this parameter; otherwise the options
   * may depend on the context.
   */
  @JsonProperty
  public Map<String, String> getValidOptions() {
    ConfigWidget widget = configWidgetManager == null ? null
        : configWidgetManager.getWidget(paramSpec);
    return widget == null ? null : widget.getValidOptions(vc);
  }

  /**
   * Orders values by scope, then by cluster and by the name of the place they are set at.
   */
  @Override
  public int compareTo(ParamSpecValue o) {
    // Scopes compare in their enum declaration order, and null cluster or place names sort before
    // any name.
    return ComparisonChain.start()
        .compare(scope, o.scope)
        .compare(clusterName, o.clusterName, Ordering.<String>natural().nullsFirst())
        .compare(contextName, o.contextName, Ordering.<String>natural().nullsFirst())
        .result();
  }

  @Override
  public String toString() {
    return scope + " " + contextName + "=" + currentValue;
  }
}
