package com.wellerix.cmf.model;

import java.util.Set;

/**
 * An entity that has N role config groups.
 */
public interface DbRoleConfigGroupProvider {
  /**
   * Adds the role config group to this provider.
   *
   * @return True if adding the role config group succeeds, false otherwise.
   */
  public boolean addRoleConfigGroup(DbRoleConfigGroup group);

  /**
   * Removes the role config group from this provider.
   *
   * @param group the group to remove
   * @return the removed role config group
   */
  public DbRoleConfigGroup removeRoleConfigGroup(DbRoleConfigGroup group);

  /**
   * Gets the role config group for the role type. If there isn't a role config group, then
   * it creates one and adds it to this provider.
   *
   * @param roleType the role to get
   * @return the role config group for roleType
   */
  public DbRoleConfigGroup getOrCreateRoleConfigGroup(String roleType);

  /**
   * Gets the base role config group for the role type.
   *
   * @param roleType the role type to retrieve.
   * @return the base role config group for roleType in this, or null if this doesn't contain
   * a base role config group for roleType.
   */
  public DbRoleConfigGroup getBaseRoleConfigGroup(String roleType);

  /**
   * Gets the single role config group for the role type. If there isn't exactly one role config
   * group, this returns null.
   *
   * @return the role config group for roleType in this provider or null
   */
  public DbRoleConfigGroup getSingleRoleConfigGroup(String roleType);

  /**
   * Gets all role config groups for this provider.
   */
  public Set<DbRoleConfigGroup> getRoleConfigGroups();

  /**
   * Gets all role config groups of a given type for this provider.
   */
  public Set<DbRoleConfigGroup> getRoleConfigGroups(String roleType);
}
