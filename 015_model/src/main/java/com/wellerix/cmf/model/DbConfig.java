package com.wellerix.cmf.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One configuration value. Where it applies follows from the entity it hangs on: a role, a role
 * config group, a host, an external account, a config container or, with none of these, the whole
 * service.
 */
@Audited
public class DbConfig implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String attr;
  private String value;
  /** Role type of the old per role type configs; new configs use role config groups. */
  private String roleType;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRole role;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRoleConfigGroup roleConfigGroup;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbHost host;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbConfigContainer configContainer;
  @NotAudited
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbExternalAccount externalAccount;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbConfigRevision revision;
  private Enums.ConfigUpdateContext updateContext = Enums.ConfigUpdateContext.NONE;

  DbConfig() {
  }

  /** A service-wide config. */
  public DbConfig(DbService service, String attr, String value) {
    this.service = service;
    this.attr = Preconditions.checkNotNull(attr);
    this.value = value;
  }

  /** A config of one role config group of the service. */
  public DbConfig(DbService service, DbRoleConfigGroup roleConfigGroup,
      String attr, String value) {
    this(service, attr, value);
    this.roleConfigGroup = roleConfigGroup;
  }

  /** A config of one role; it belongs to the role's service. */
  public DbConfig(DbRole role, String attr, String value) {
    this(role.getService(), attr, value);
    this.role = role;
  }

  /** A config of one host, kept in the all-hosts config container. */
  public DbConfig(DbHost host, String attr, String value) {
    this((DbService) null, attr, value);
    this.host = host;
    this.configContainer = host.getConfigContainer();
  }

  /** A config of a config container such as all hosts or the management server. */
  public DbConfig(DbConfigContainer configContainer, String attr, String value) {
    this((DbService) null, attr, value);
    this.configContainer = configContainer;
  }

  /** A config of an external account. */
  public DbConfig(DbExternalAccount externalAccount, String attr, String value) {
    this((DbService) null, attr, value);
    this.externalAccount = externalAccount;
  }

  /**
   * A new, unsaved config with the place, attribute and value of the given one; the id, version
   * and revision are not copied.
   */
  public DbConfig(DbConfig other) {
    this(other.service, other.attr, other.value);
    this.roleType = other.roleType;
    this.role = other.role;
    this.roleConfigGroup = other.roleConfigGroup;
    this.host = other.host;
    this.configContainer = other.configContainer;
    this.externalAccount = other.externalAccount;
    this.updateContext = other.updateContext;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getAttr() {
    return attr;
  }

  public void setAttr(String attr) {
    this.attr = attr;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The value as stored: an empty value is stored as NULL, since some databases cannot tell the
   * two apart, and NULL reads back as the empty string.
   */
  @ChangeAffectsProcess
  private String getValueForDb() {
    return Strings.emptyToNull(value);
  }

  private void setValueForDb(String value) {
    this.value = Strings.nullToEmpty(value);
  }

  /**
   * The value, with null read as the empty string.
   */
  @JsonIgnore
  public String getValueCoercingNull() {
    return value == null ? "" : value;
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  public DbService getService() {
    return service;
  }

  public void setService(DbService service) {
    this.service = service;
  }

  public DbRole getRole() {
    return role;
  }

  public void setRole(DbRole role) {
    this.role = role;
  }

  public DbRoleConfigGroup getRoleConfigGroup() {
    return roleConfigGroup;
  }

  public void setRoleConfigGroup(DbRoleConfigGroup roleConfigGroup) {
    this.roleConfigGroup = roleConfigGroup;
  }

  public DbHost getHost() {
    return host;
  }

  public void setHost(DbHost host) {
    this.host = host;
  }

  public DbConfigContainer getConfigContainer() {
    return configContainer;
  }

  public void setConfigContainer(DbConfigContainer configContainer) {
    this.configContainer = configContainer;
  }

  public DbExternalAccount getExternalAccount() {
    return externalAccount;
  }

  public void setExternalAccount(DbExternalAccount externalAccount) {
    this.externalAccount = externalAccount;
  }

  public DbConfigRevision getRevision() {
    return revision;
  }

  public void setRevision(DbConfigRevision revision) {
    this.revision = revision;
  }

  /**
   * The narrowest entity the config hangs on decides its scope.
   */
  @JsonIgnore
  public Enums.ConfigScope getConfigScope() {
    if (role != null || roleConfigGroup != null) {
      // A role or group config belongs to a service, and hangs on the role or the group, not both.
      if (service == null || (role != null && roleConfigGroup != null)) {
        return Enums.ConfigScope.UNKNOWN;
      }
      return role != null ? Enums.ConfigScope.ROLE : Enums.ConfigScope.ROLE_CONFIG_GROUP;
    } else if (roleType != null) {
      return Enums.ConfigScope.ROLE_TYPE;
    } else if (host != null) {
      return Enums.ConfigScope.HOST;
    } else if (externalAccount != null) {
      return Enums.ConfigScope.EXTERNAL_ACCOUNT;
    } else if (configContainer != null) {
      return Enums.ConfigScope.CONFIG_CONTAINER;
    } else if (service != null) {
      return Enums.ConfigScope.SERVICE;
    }
    return Enums.ConfigScope.UNKNOWN;
  }

  /**
   * The CLI command that creates this config: attribute, value, then the service and the group or
   * role it belongs to, or the host for a host config.
   */
  public ImmutableList<String> toCLI() {
    ImmutableList.Builder<String> b = ImmutableList.builder();
    b.add("createconfig", attr, value == null ? "" : value);
    if (service != null) {
      b.add(service.getName());
      if (role != null) {
        b.add(role.getName());
      } else if (roleConfigGroup != null) {
        b.add(roleConfigGroup.getName());
      }
    } else if (host != null) {
      b.add(host.getHostId());
    }
    return b.build();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("attr", attr)
        .add("value", value)
        .add("scope", getConfigScope())
        .add("service", service == null ? null : service.getName())
        .add("roleConfigGroup",
            roleConfigGroup == null ? null : roleConfigGroup.getName())
        .add("role", role == null ? null : role.getName())
        .add("host", host == null ? null : host.getHostId())
        .toString();
  }

  /**
   * Two configs are equal when they set the same attribute on the same entities; the value does
   * not count, so a set holds one value per attribute and place.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbConfig)) {
      return false;
    }
    DbConfig other = (DbConfig) obj;
    return Objects.equal(attr, other.getAttr())
        && Objects.equal(service, other.getService())
        && Objects.equal(role, other.getRole())
        && Objects.equal(roleConfigGroup, other.getRoleConfigGroup())
        && Objects.equal(roleType, other.getRoleType())
        && Objects.equal(host, other.getHost())
        && Objects.equal(configContainer, other.getConfigContainer())
        && Objects.equal(externalAccount, other.getExternalAccount());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(attr, service, role, roleConfigGroup, roleType,
        host, configContainer, externalAccount);
  }

  /**
   * Who last set the config; never null.
   */
  public Enums.ConfigUpdateContext getUpdateContext() {
    return updateContext;
  }

  public void setUpdateContext(Enums.ConfigUpdateContext updateContext) {
    this.updateContext = updateContext == null ? Enums.ConfigUpdateContext.NONE : updateContext;
  }

  /**
   * The entity that holds the config: its external account, else its config container (host
   * configs are kept in the all-hosts container), else its service, whose revision holds the
   * configs of its role config groups and roles too.
   */
  @JsonIgnore
  public DbConfigProvider getConfigProvider() {
    if (externalAccount != null) {
      return externalAccount;
    }
    if (configContainer != null) {
      return configContainer;
    }
    return service;
  }

  /**
   * Marks the config as changed for those configured from it: its role, its host or its config
   * container, else every role of its role config group or of its service.
   */
  public void incrementConfigGenerations() {
    if (role != null) {
      role.incrementConfigGeneration();
    } else if (host != null) {
      host.incrementConfigGeneration();
    } else if (configContainer != null) {
      configContainer.incrementConfigGeneration();
    } else if (roleConfigGroup != null) {
      for (DbRole r : roleConfigGroup.getRoles()) {
        r.incrementConfigGeneration();
      }
    } else if (service != null) {
      for (DbRole r : service.getRoles()) {
        r.incrementConfigGeneration();
      }
    }
  }
}
