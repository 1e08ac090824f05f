package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigRevision;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.Enums;

import java.util.Set;

/**
 * Utility methods for comparing configs across config revisions.
 */
public class DiffInfoUtils {

  /**
   * Check if the provided config values from each revision are different.
   */
  public static boolean valuesAreDifferent(DbConfig aConfig, DbConfig bConfig) {
    // Check for missing configs.
    if ((aConfig != null) ^ (bConfig != null)) {
      return true;
    }
    // Check values of both if they aren't null.
    if ((aConfig != null) && (bConfig != null)) {
      // Values are compared after null coercion, so two configs with null or unset values compare
      // as equal.
      if (!aConfig.getValueCoercingNull().equals(bConfig.getValueCoercingNull())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Get the appropriate config from the revision.
   */
  public static DbConfig getRevisionConfig(DbConfigRevision revision, ConfigContext cc,
      String key) {
    DbConfig config;
    switch (cc.getType()) {
    case SERVICE:
      config = revision.getServiceConfig(key);
      break;
    case ROLE_CONFIG_GROUP:
      // The group is matched by name inside the revision rather than taken as the live object. If
      // no group in the revision has that name, revGroup is null and is passed on as null.
      DbRoleConfigGroup revGroup =
          getRevisionConfigGroup(revision, cc.getRoleConfigGroup().getName());
      config = revision.getServiceConfig(revGroup, key);
      break;
    case ROLE:
      config = revision.getServiceConfig(cc.getRole(), key);
      break;
    case ALL_HOSTS:
      config = revision.getConfigContainerConfigByType(Enums.ConfigContainerType.ALL_HOSTS, key);
      break;
    case HOST:
      config = revision.getConfigContainerConfig(cc.getHost(), key);
      break;
    case SCM:
      config = revision.getConfigContainerConfigByType(Enums.ConfigContainerType.SCM, key);
      break;
    default:
      throw new IllegalStateException("Invalid ConfigContext type.");
    }
    return config;
  }

  /**
   * Get the DbRoleConfigGroup object by name from the given revision. Return null if there is no
   * group with the given name in the revision.
   */
  public static DbRoleConfigGroup getRevisionConfigGroup(DbConfigRevision revision, String name) {
    // The revision knows its groups through the configs it holds for them.
    for (DbConfig config : revision.getConfigs()) {
      DbRoleConfigGroup otherGroup = config.getRoleConfigGroup();
      if (otherGroup != null && name.equals(otherGroup.getName())) {
        return otherGroup;
      }
    }
    return null;
  }
}
