/*
 * Represents an account with an outside provider as a type plus a set of config entries, one per
 * attribute when they are added through addConfig. Lookups scan that set by attribute name. As a
 * config provider, it hands out a snapshot of its own configs, resolved against the manager's
 * release.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;

/**
 * An account with an outside provider (AWS, Azure, Altus) and the configs that hold its
 * credentials and settings. Equality is identity: two account objects are two accounts.
 */
public class DbExternalAccount implements DbBase, ConfigValueProvider, DbConfigProvider {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String displayName;
  private DbExternalAccountType type;
  private Instant createdInstant;
  private Instant lastModifiedInstant;
  /**
   * Written to JSON as references; the set starts empty, never null.
   */
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbConfig> configs = Sets.newHashSet();

  public DbExternalAccount() {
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public DbExternalAccountType getType() {
    return type;
  }

  public void setType(DbExternalAccountType type) {
    this.type = type;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  public Instant getLastModifiedInstant() {
    return lastModifiedInstant;
  }

  public void setLastModifiedInstant(Instant lastModifiedInstant) {
    this.lastModifiedInstant = lastModifiedInstant;
  }

  public void setConfigs(Set<DbConfig> configs) {
    this.configs = configs;
  }

  /**
   * Returns the live set, so changes made by the caller bypass addConfig's one-per-attribute rule
   * and its back reference.
   */
  public Set<DbConfig> getConfigs() {
    return configs;
  }

  /** The configs as stored; a change to the set may make processes stale. */
  @ChangeAffectsProcess
  private Set<DbConfig> getConfigsForDb() {
    return configs;
  }

  /**
   * Keeps the given set itself, just as setConfigs does.
   */
  private void setConfigsForDb(Set<DbConfig> configs) {
    this.configs = configs;
  }

  @JsonIgnore
  public Set<DbConfig> getImmutableConfigs() {
    // A copy taken now: later changes to the account do not show in it.
    return ImmutableSet.copyOf(configs);
  }

  /**
   * Replaces a config of the same attribute.
   */
  public boolean addConfig(DbConfig config) {
    // Without this removal, a second config for the same attribute could sit beside the first, and
    // getConfig would return whichever one the set iterates first.
    DbConfig old = getConfig(config.getAttr());
    if (old != null) {
      configs.remove(old);
    }
    // The back reference is set before adding, so the config points to this account even when add
    // returns false.
    config.setExternalAccount(this);
    return configs.add(config);
  }

  public DbConfig removeConfig(DbConfig config) {
    // Returns the config that was given when it was in the set, and null otherwise; the config's
    // back reference is left unchanged.
    return configs.remove(config) ? config : null;
  }

  public DbConfig getConfig(String attr) {
    for (DbConfig c : configs) {
      // Each stored config needs a non-null attribute, or this throws NullPointerException; a null
      // argument simply finds nothing.
      if (c.getAttr().equals(attr)) {
        return c;
      }
    }
    return null;
  }

  public String getConfigValue(String attr) {
    DbConfig c = getConfig(attr);
    // Returns null both when no config exists for the attribute and when the config's value is
    // null.
    return c == null ? null : c.getValue();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("displayName", displayName)
        .add("type", type)
        .toString();
  }

  /**
   * Accounts stand outside any cluster, so their parameters follow the manager's release.
   */
  @Override
  public Release getConfigRelease() {
    return CmReleases.MGMT;
  }

  @Override
  @JsonIgnore
  public Collection<DbConfig> getEffectiveConfigs() {
    // Only this account's own configs are included, with no defaults merged in.
    return getImmutableConfigs();
  }
}
