package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.Humanize;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for role config groups.
 */
public class RoleConfigGroupUtils {

  /**
   * Orders role config groups in the following order:
   * (1) Role type
   * (2) Base group before Non-base groups
   * (3) Display name
   */
  public static final Comparator<DbRoleConfigGroup> RCG_COMPARATOR =
  new Comparator<DbRoleConfigGroup>() {
    // Compares role type first, then puts the base group first, then display name. Sorting {type A
    // non-base "X", type A base "Z"} yields the base group "Z" first despite its name.
    @Override
    public int compare(DbRoleConfigGroup c1, DbRoleConfigGroup c2) {
      return ComparisonChain.start()
              .compare(c1.getRoleType(), c2.getRoleType())
              .compareTrueFirst(c1.isBase(), c2.isBase())
              .compare(c1.getDisplayName(), c2.getDisplayName())
              .result();
    }
  };

  /**
   * Display names such as "<humanized role type> Group 3" for non-base groups and "<humanized role
   * type> Default Group" for base groups.
   */
  public static final DbRoleConfigGroup.DisplayNameGenerator HUMANIZED_GENERATOR = new
      DbRoleConfigGroup.DisplayNameGenerator() {
        @Override
        public String getDisplayName(DbRoleConfigGroup g, int n) {
          StringBuilder sb = new StringBuilder();
          sb.append(Humanize.humanizeRoleType(g.getRoleType())).append(" Group ")
            .append(String.valueOf(n));
          return sb.toString();
        }
        @Override
        public String getDisplayNameForBaseGroup(DbRoleConfigGroup g) {
          return getDisplayNameForBaseGroupType(g.getRoleType());
        }
      };

  /**
   * Shared with callers that have only a role type and no group object, so base-group names stay
   * the same everywhere.
   */
  public static String getDisplayNameForBaseGroupType(String roleType) {
    StringBuilder sb = new StringBuilder();
    sb.append(Humanize.humanizeRoleType(roleType)).append(" Default Group");
    return sb.toString();
  }

  /**
   * For the given service, remove unused role config groups of unsupported role
   * types and ensure that a base group exists for every supported role type.
   */
  public static void updateRoleConfigGroups(CmfEntityManager cmfEM,
      ServiceHandler sh, DbService service) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(sh, "No handler for " + service.toString());

    // Remove role config groups of unsupported role types, but only if
    // there are no roles in the group.
    for (DbRoleConfigGroup g : Sets.newHashSet(service.getRoleConfigGroups())) {
      // Groups that still hold roles are kept even when their role type is unsupported, so no role
      // is left without a group.
      if (!sh.isSupported(g.getRoleType()) && g.getRoles().isEmpty()) {
        // Delete any configs of the role config group
        RoleConfigGroupUtils.deleteConfigsFromGroup(cmfEM, g);
        // Remove the group from any host templates that refer to it
        List<DbHostTemplate> hts = cmfEM.findAllHostTemplatesWithGroup(g);
        for (DbHostTemplate ht : hts) {
          ht.removeRoleConfigGroup(g);
        }
        service.removeRoleConfigGroup(g);
      }
    }

    // Add a base group for every supported role type
    for (RoleHandler rh : sh.getRoleHandlers()) {
      boolean found = false;
      for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
        if (g.getRoleType().equals(rh.getRoleName()) && g.isBase()) {
          found = true;
          break;
        }
      }
      if (!found) {
        // The new base group is named with the humanized default-group name.
        DbRoleConfigGroup base = service.getOrCreateRoleConfigGroup(rh.getRoleName());
        base.setDisplayName(HUMANIZED_GENERATOR.getDisplayNameForBaseGroup(base));
      }
    }
  }

  /**
   * Gets role config groups ordered in following the below order:
   * (1) Role type
   * (2) Base group before Non-base groups
   * (3) Display name
   */
  public static java.util.List<DbRoleConfigGroup> getOrderedRoleConfigGroups
      (DbService service, String roleType) {
    // Copies into a new list so sorting never reorders the service's own collection.
    java.util.List<DbRoleConfigGroup> result =
        Lists.newArrayList(service.getRoleConfigGroups(roleType));
    Collections.sort(result, RCG_COMPARATOR);
    return result;
  }

  /**
   * Deletes all configs from the given group.
   */
  public static void deleteConfigsFromGroup(CmfEntityManager cmfEM, DbRoleConfigGroup group) {
    DbService service = group.getService();
    // Iterates the immutable view, so removing configs from the service during the loop is
    // allowed.
    for (DbConfig config : service.getImmutableConfigs()) {
      if (config.getConfigScope() == com.wellerix.cmf.model.Enums.ConfigScope.ROLE_CONFIG_GROUP &&
          group.equals(config.getRoleConfigGroup())) {
        service.removeConfig(config);
        cmfEM.deleteConfig(config);
      }
    }
  }

  /**
   * Checks that, for every parameter whose authority is not among the given
   * authorities, the value in 'newGroup' equals the value in 'oldGroup'.
   * Returns true if no unauthorized values are found.
   */
  public static boolean checkUnauthorizedParamValues(RoleHandler roleHandler,
      DbRoleConfigGroup oldGroup, DbRoleConfigGroup newGroup, Set<String> authorities) {
    ConfigSpec cs = roleHandler.getConfigSpec();
    // Check if all params have acceptable authority. If yes, then we are fine.
    if (!authorities.containsAll(cs.getAuthorities())) {
      // look for a param whose value we cannot modify
      for (ParamSpec<?> ps : cs.getParams()) {
        if (!authorities.contains(ps.getAuthority())) {
          try {
            // if the value has been modified, return false
            if (!Objects.equal(ps.extractFromStringMap(newGroup.getConfigsMap(),
                newGroup.getService().getServiceVersion()),
                ps.extractFromStringMap(oldGroup.getConfigsMap(),
                    oldGroup.getService().getServiceVersion()))) {
              return false;
            }
          } catch (ParamParseException e) {
            // A parse failure is rethrown unchecked rather than treated as a changed or unchanged
            // value.
            throw new RuntimeException(e);
          }
        }
      }
    }
    return true;
  }



}
