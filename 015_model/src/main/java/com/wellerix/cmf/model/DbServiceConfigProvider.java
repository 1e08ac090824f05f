package com.wellerix.cmf.model;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods to read from Service's local DbConfigRevision.
 */
public interface DbServiceConfigProvider extends DbConfigProvider {

  /**
   * Reads come from the service's current config revision.
   */
  public Collection<DbConfig> getServiceConfigs();

  /**
   * @return Names and values (service) configs as a map.
   */
  public Map<String, String> getServiceConfigsMap();

  /**
   * Returns the service config with the specified name.
   */
  public DbConfig getServiceConfig(String key);


  /**
   * Looks up a config by role type and config name.
   */
  public DbConfig getServiceConfig(String roleType, String key);


  /**
   * Get DbConfig for the specified role and config name.
   */
  public DbConfig getServiceConfig(DbRole role, String key);

  /**
   * The config of the role config group for the key, or null.
   */
  public DbConfig getServiceConfig(DbRoleConfigGroup group, String key);

  /**
   * The configs of the role config group, as attribute to value.
   */
  public Map<String, String> getServiceConfigsMap(DbRoleConfigGroup group);

  /**
   * Returns all service configs and role overrides for a specific role as a
   * map.
   * <p>
   * The keys must be unique. If there is an overloaded config, the
   * overloaded value will be used.
   *
   * @return All service and role config for role type, as a map.
   */
  public Map<String, String> getServiceConfigsMap(String roleType);

  /**
   * Roles that have at least one role-level config override.
   */
  public Set<DbRole> getRolesWithOverrides();

  /**
   * See {@link DbConfigRevision#getCacheBustingId()}.
   */
  long getCacheBustingId();
}
