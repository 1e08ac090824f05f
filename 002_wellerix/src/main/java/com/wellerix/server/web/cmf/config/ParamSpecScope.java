package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.ValidationContext;

/**
 * Where a configuration value is set, as the config pages show it. The order is the display
 * order: service-wide values first, then role groups and roles, then all hosts, single hosts and
 * the server's own settings.
 */
public enum ParamSpecScope {
  SERVICE,
  ROLE_CONFIG_GROUP,
  ROLE,
  ALL_HOSTS,
  HOST,
  SCM,
  UNKNOWN;

  /**
   * The scope of the value the validation context describes.
   */
  public static ParamSpecScope of(ValidationContext vc) {
    ConfigScope level = vc.getLevel();
    if (level == null) {
      return UNKNOWN;
    }
    switch (level) {
    case SERVICE:
      return SERVICE;
    case ROLE_TYPE:
    case ROLE_CONFIG_GROUP:
      return ROLE_CONFIG_GROUP;
    case ROLE:
      return ROLE;
    case HOST:
      return HOST;
    case CONFIG_CONTAINER:
      DbConfigContainer container = vc.getConfigContainer();
      if (container == null || container.getConfigTypeEnum() == null) {
        return UNKNOWN;
      }
      switch (container.getConfigTypeEnum()) {
      case ALL_HOSTS:
        return ALL_HOSTS;
      case SCM:
        return SCM;
      default:
        return UNKNOWN;
      }
    default:
      return UNKNOWN;
    }
  }
}
