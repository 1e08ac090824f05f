package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An individual role config group for one role type.
 * The role type, name and display name must be non-null.
 */
@Audited
public class DbRoleConfigGroup implements DbBase, ConfigValueProvider {

  /**
   * Used for base group names, for example service "hdfs1" with role type "DATANODE" gives
   * "hdfs1-DATANODE-BASE".
   */
  private static final Joiner DASH_JOINER = Joiner.on('-');

  private Long id;

  // optimistic locking field
  @JsonIgnore
  private Long optimisticLockVersion;

  @JsonSerialize(using = ReferenceSerializer.class)
  private DbConfigRevision configRevision;

  // The mapping saves the tie to the service from this side.
  @NotAudited
  private DbService service;

  private String roleType;
  private String name;
  private String displayName;

  private boolean base;

  @NotAudited

  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRole> roles = new HashSet<DbRole>();

  DbRoleConfigGroup() {
  }

  public DbRoleConfigGroup(String roleType, String name) {
    setRoleType(roleType);
    setName(name);
    // The display name starts equal to the name, so it is non-null from construction.
    setDisplayName(name);
  }

  public ImmutableList<String> toCLI() {
    // The base group yields an empty command list; only non-base groups produce a create command.
    if (isBase()) {
      return ImmutableList.of();
    }

    // Needs a config revision with a service, otherwise it throws NullPointerException.
    return ImmutableList
        .of("createroleconfiggroup", name, roleType, getService().getName());
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return this.optimisticLockVersion;
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = Preconditions.checkNotNull(roleType);
  }

  @JsonIgnore
  public DbService getService() {
    // Throws NullPointerException when no config revision is set.
    return getConfigRevision().getService();
  }

  public void setName(String name) {
    this.name = Preconditions.checkNotNull(name);
  }

  public String getName() {
    return name;
  }

  public void setDisplayName(String displayName) {
    this.displayName = Preconditions.checkNotNull(displayName);
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Ties the group to the service and its current config revision.
   */
  public void setService(DbService service) {
    this.service = service;
    setConfigRevision(service == null ? null : service.getCurrentConfigRevision());
  }

  /**
   * The group's config for the attribute, else the service-wide one, or null.
   */
  public DbConfig getConfig(String attr) {
    if (getConfigRevision() == null) {
      return null;
    }
    DbConfig c = getConfigRevision().getRoleConfigGroupConfig(this, attr);
    return c != null ? c : getConfigRevision().getServiceConfig(attr);
  }

  /**
   * The value of the group's own config for the attribute, or defaultValue.
   */
  public String getConfig(String attr, String defaultValue) {
    DbConfig c = getConfig(attr);
    return c == null ? defaultValue : c.getValue();
  }

  /**
   * The configs that apply to the group: its own, and the service-wide ones it does not override.
   */
  @JsonIgnore
  public Collection<DbConfig> getConfigs() {
    if (getConfigRevision() == null) {
      return ImmutableList.of();
    }
    Map<String, DbConfig> ret = Maps.newHashMap();
    for (DbConfig c : getConfigRevision().getConfigs()) {
      if (c.getConfigScope() == Enums.ConfigScope.SERVICE) {
        ret.put(c.getAttr(), c);
      }
    }
    for (DbConfig c : getConfigRevision().getRoleConfigGroupConfigs(this)) {
      ret.put(c.getAttr(), c);
    }
    return ret.values();
  }

  /**
   * The roles of this group with a role-level config of an attribute other than the given ones.
   */
  public Set<DbRole> getRolesWithOverrides(Set<String> excludedConfigNames) {
    Set<DbRole> ret = new HashSet<DbRole>();
    for (DbConfig c : getService().getConfigs()) {
      if (c.getRole() != null && this.equals(c.getRole().getRoleConfigGroup())
          && !excludedConfigNames.contains(c.getAttr())) {
        ret.add(c.getRole());
      }
    }
    return ret;
  }

  public boolean isBase() {
    return base;
  }

  public void setBase(boolean base) {
    this.base = base;
  }

  public void setRoles(Set<DbRole> roles) {
    this.roles = roles;
  }

  @ChangeAffectsProcess
  public Set<DbRole> getRoles() {
    return roles;
  }

  public DbConfigRevision getConfigRevision() {
    return configRevision;
  }

  public void setConfigRevision(DbConfigRevision configRevision) {
    this.configRevision = configRevision;
  }

  /**
   * Adds the role to this role config group. Requires the role to be of the same type as the
   * config group. Will also set the role's {@link DbRole#setRoleConfigGroup} and
   * {@link DbRole#setService} if True is returned.
   *
   * @param role the role to add
   * @return True iff adding the role was successful.
   */
  public boolean addRole(DbRole role) {
    // getService() itself throws if the config revision is null; this check only catches a
    // revision with no service.
    Preconditions.checkNotNull(getService(),
        "Role config group must have a valid service before adding roles");
    Preconditions.checkArgument(role.getRoleType().equals(getRoleType()),
        "Role must be of same type as role config group");
    // Saves the role's old links so they can be put back if the set already holds an equal role.
    DbRoleConfigGroup oldGroup = role.getRoleConfigGroup();
    DbService oldService = role.getService();
    role.setRoleConfigGroup(this);
    // The service's roles take the role in too, as createRole and the role lookups of a cluster
    // expect.
    getService().addRole(role);
    role.setService(getService());
    // On a duplicate, the role's group and service are restored, so a false result leaves the role
    // as it was before.
    if (getRoles().add(role)) {
      return true;
    } else {
      role.setService(oldService);
      role.setRoleConfigGroup(oldGroup);
      return false;
    }
  }

  /**
   * @return the same role provided if it was removed, or null otherwise
   */
  public DbRole removeRole(DbRole role) {
    // Only the set changes; the role keeps its group and service links.
    if (getRoles().remove(role)) {
      return role;
    }
    return null;
  }

  public static String getBaseName(DbService service, String roleType) {
    return getBaseName(service.getName(), roleType);
  }

  public static String getBaseName(String serviceName, String roleType) {
    return DASH_JOINER.join(serviceName, roleType, "BASE");
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("configRevision",
            configRevision == null ? null : configRevision.getMessage())
        .add("roleType", roleType)
        .add("name", name)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbRoleConfigGroup)) {
      return false;
    }
    DbRoleConfigGroup other = (DbRoleConfigGroup) obj;
    // Identity is the name alone, so attaching the group to a service leaves it unchanged.
    return Objects.equal(name, other.getName());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  public interface DisplayNameGenerator {
    String getDisplayName(DbRoleConfigGroup group, int number);

    /**
     * The display name of the base (default) group of the group's role type; unless a generator
     * says otherwise, the group's name.
     */
    default String getDisplayNameForBaseGroup(DbRoleConfigGroup group) {
      return group.getName();
    }
  }

  @Override
  public String getConfigValue(String templateName) {
    return getConfig(templateName, null);
  }

  @Override
  public Release getConfigRelease() {
    DbService service = getService();
    return service == null ? CmReleases.MGMT : service.getConfigRelease();
  }

  /**
   * The group's own configs, without the service-wide ones.
   */
  @Override
  @JsonIgnore
  public Collection<DbConfig> getEffectiveConfigs() {
    if (getConfigRevision() == null) {
      return ImmutableList.of();
    }
    return ImmutableList.copyOf(getConfigRevision().getRoleConfigGroupConfigs(this));
  }

  /**
   * The configs that apply to the group, as attribute to value.
   */
  @JsonIgnore
  public Map<String, String> getConfigsMap() {
    Map<String, String> result = Maps.newHashMap();
    for (DbConfig c : getConfigs()) {
      result.put(c.getAttr(), c.getValue());
    }
    return result;
  }
}
