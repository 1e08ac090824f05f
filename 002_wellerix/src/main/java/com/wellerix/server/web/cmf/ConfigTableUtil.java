/*
 * Turns a ConfigContext into display labels and config group keys, and works out the value a
 * parameter inherits when it is not set at that context. A host context first looks at the
 * all-hosts container config. A role context first looks at its role config group's config. If
 * neither applies or nothing is set there, the parameter spec's default for the service release is
 * used. getSafeInheritedValue wraps the lookup so a parse failure becomes a default-value result
 * carrying a localized error message.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;

/**
 * Utilities for displaying config contexts and inherited config values.
 */
public class ConfigTableUtil {

  /**
   * Returns a display string for the given configuration context.
   */
  public static String getConfigContextDisplayString(ConfigContext configContext) {
    // Each context type reads its own accessor on the context. Types not listed here throw
    // IllegalStateException.
    switch (configContext.getType()) {
    case CLUSTER:
      return configContext.getCluster().getDisplayName();
    case ROLE:
      DbRole role = configContext.getRole();
      // A role label is built from both the role type and the name of the host it runs on.
      return Humanize.humanizeRoleName(role.getRoleType(), role.getHost().getName());
    case ROLE_CONFIG_GROUP:
      return configContext.getRoleConfigGroup().getDisplayName();
    case SERVICE:
      return I18n.t("label.serviceWide");
    case HOST:
      return Humanize.humanizeHostName(configContext.getHost().getName());
    case ALL_HOSTS:
      return I18n.t("label.allHosts");
    case SCM:
      return I18n.t("label.server");
    default:
      throw new IllegalStateException();
    }
  }

  /**
   * Returns the config group key for the specified config context.
   */
  public static String getServiceConfigGroupKey(ConfigContext configContext) {
    DbService service;
    // Only role, role config group and service contexts resolve to a service; any other type
    // throws.
    switch (configContext.getType()) {
    case ROLE:
      service = configContext.getRole().getService();
      break;
    case ROLE_CONFIG_GROUP:
      service = configContext.getRoleConfigGroup().getService();
      break;
    case SERVICE:
      service = configContext.getService();
      break;
    default:
      throw new IllegalStateException();
    }
    // The key is "config", the lowercased service type and the resource string joined by dots. For
    // example, type "FOO" with resource "bar" gives "config.foo.bar".
    return Joiner.on(".").join("config",
        service.getServiceType().toLowerCase(),
        configContext.getResourceString());
  }

  /**
   * Returns an inherited value and source for the specified config context.
   */
  public static InheritedValueInfo getInheritedValue(ValidationContext validationContext,
      ConfigContext configContext) throws ParamParseException {
    // The spec's template name is the key used to find the config at each inheritance level.
    ParamSpec paramSpec = validationContext.getParamSpec();

    // Check for an 'all hosts' config.
    if (configContext.getType() == ConfigContext.Type.HOST) {
      // The stored raw value is parsed and then formatted by the spec, so it displays like any
      // other value. A bad stored value throws ParamParseException.
      DbConfig allHostsConfig =
          validationContext.getHost().getConfigContainer()
              .getConfigContainerConfig(paramSpec.getTemplateName());
      if (allHostsConfig != null) {
        String inheritedValue = paramSpec.toUserDisplayString(
            paramSpec.parse(allHostsConfig.getValueCoercingNull()));
        String sourceDisplayName = I18n.t("label.allHosts");
        return InheritedValueInfo.createForInheritedValue(inheritedValue,
            sourceDisplayName);
      }
    } else if (configContext.getType() == ConfigContext.Type.ROLE) {
      // Check for a role config group config.
      DbRoleConfigGroup rcg = validationContext.getRole().getRoleConfigGroup();
      // The group's config is looked up through the service that owns the group.
      DbConfig rcgConfig = rcg.getService().getServiceConfig(rcg,
          paramSpec.getTemplateName());
      if (rcgConfig != null) {
        String inheritedValue = paramSpec.toUserDisplayString(
            paramSpec.parse(rcgConfig.getValueCoercingNull()));
        String sourceDisplayName = rcg.getDisplayName();
        return InheritedValueInfo.createForInheritedValue(inheritedValue,
            sourceDisplayName);
      }
    }

    // Fall back to the config default.
    Release serviceVersion = (validationContext.getService() != null) ?
        validationContext.getService().getServiceVersion() : Release.NULL;
    Object defaultObj = paramSpec.getDefaultValue(serviceVersion);
    String defaultValue =
        defaultObj == null ? "" : paramSpec.toUserDisplayString(defaultObj);
    return InheritedValueInfo.createForDefaultValue(defaultValue);
  }

  /**
   * Return an inherited value without throwing an exception.
   * See {@link #getInheritedValue(ValidationContext, ConfigContext)} for details.
   */
  public static InheritedValueInfo getSafeInheritedValue(
      ValidationContext validationContext, ConfigContext configContext) {
    try {
      return getInheritedValue(validationContext, configContext);
    } catch (ParamParseException e) {
      // A parse failure at either inherited level is reported as a default value holding a
      // localized error message instead of propagating.
      return InheritedValueInfo.createForDefaultValue(
          I18n.t("message.defaultValueRetrievalError"));
    }
  }
}
