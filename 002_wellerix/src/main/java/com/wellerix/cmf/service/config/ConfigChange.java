/*
 * Records a single config change as an old/new pair of DbConfig. The host, service, role config
 * group, role, container and scope are copied from whichever config is present. The old and new
 * values are read once, at construction, and kept as strings for the getters.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.EntityChange;

public class ConfigChange extends EntityChange<DbConfig> {

  private DbHost host;
  private DbService service;
  private DbRoleConfigGroup group;
  private DbRole role;
  private DbConfigContainer container;
  private String oldValue;
  private String newValue;
  private ParamSpec<?> ps;
  private Enums.ConfigScope configScope;

  /**
   * Returns info about a config change. null for an old entity means that
   * the new entity was created - null for the new entity means that the
   * old entity was removed.
   */
  public ConfigChange(ParamSpec<?> ps, DbConfig oldConfig, DbConfig newConfig) {
    super(oldConfig, newConfig);

    // The old config wins when both exist, so the location fields come from it. If both configs
    // are null, this line throws.
    DbConfig notNullConfig = oldConfig != null ? oldConfig : newConfig;
    host = notNullConfig.getHost();
    service = notNullConfig.getService();
    group = notNullConfig.getRoleConfigGroup();
    role = notNullConfig.getRole();
    container = notNullConfig.getConfigContainer();
    configScope = notNullConfig.getConfigScope();
    this.ps = ps;
    // An absent side is stored as null and getValueCoercingNull is not called on it. A null old
    // value marks a created config, and a null new value marks a removed one.
    this.oldValue = oldConfig == null ? null : oldConfig.getValueCoercingNull();
    this.newValue = newConfig == null ? null : newConfig.getValueCoercingNull();
  }

  public String getOldValue() {
    return oldValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public Enums.ConfigScope getConfigScope() {
    return configScope;
  }

  public DbService getService() {
    return service;
  }

  public DbRole getRole() {
    return role;
  }

  public DbConfigContainer getConfigContainer() {
    return container;
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return group;
  }

  public DbHost getHost() {
    return host;
  }

  public ParamSpec<?> getParamSpec() {
    return ps;
  }
}
