package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleConfigGroupUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;

import java.util.List;

/**
 * Container to hold information needed to render a specific service
 * in a create template.
 */
public class CreateTemplateItem {

  private final String serviceDisplayName;
  private final String serviceType;
  private final long serviceId;

  private final Multimap<String, DbRoleConfigGroup> roleTypeToGroups;

  /**
   * Creates a new {@link CreateTemplateItem} filling the structures
   * from the {@link DbService} instance and using the {@link ServiceHandler}
   * instance.
   *
   * @param service Service instance to use.
   * @param sh ServiceHandler instance to use.
   */
  public CreateTemplateItem(DbService service, ServiceHandler sh) {
    this.serviceDisplayName = service.getDisplayName();
    this.serviceType = service.getServiceType();
    this.serviceId = service.getId();

    // Keys sort naturally and groups within a key by RCG_COMPARATOR, so both getters return a
    // stable order.
    roleTypeToGroups = TreeMultimap.create(Ordering.<String>natural(), RoleConfigGroupUtils.RCG_COMPARATOR);
    for (DbRoleConfigGroup group : service.getRoleConfigGroups()) {
      RoleHandler rh = sh.getRoleHandler(group.getRoleType());
      // Singleton role types are left out entirely, so they never appear among the keys.
      if (rh.isSingleton()) continue;
      roleTypeToGroups.put(group.getRoleType(), group);
    }
  }

  /**
   * @return the list of non singleton group role types; never null.
   */
  public List<String> getNonSingletonRoleTypes() {
    return ImmutableList.copyOf(roleTypeToGroups.keySet());
  }

  /**
   * Returns the groups associated with the specified role type name.
   * This function should only be called on role type names returned by
   * {@link #getNonSingletonRoleTypes()}; otherwise, an empty list is returned.
   *
   * @param roleType name of interest
   * @return list of database groups associated with an input role type
   */
  public List<DbRoleConfigGroup> getGroupsForRoleType(String roleType) {
    // An unknown role type yields an empty list, never null.
    return ImmutableList.copyOf(roleTypeToGroups.get(roleType));
  }

  public String getServiceDisplayName() {
    return serviceDisplayName;
  }

  public String getServiceType() {
    return serviceType;
  }

  public long getServiceId() {
    return serviceId;
  }
}
