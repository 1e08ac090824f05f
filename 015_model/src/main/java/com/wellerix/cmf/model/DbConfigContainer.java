/*
 * Models a configuration container that owns a history of config revisions and serves config reads
 * and writes through whichever revision is current. The public constructor creates a visible base
 * revision and makes it current via addConfigRevision, which also records revisions in the full
 * and visible sets; setCurrentConfigRevision can later switch the target. Lookups by key filter
 * the current revision's container-scoped configs by this container's type, parsed from the stored
 * configType string. Equality and hashing use that type string alone.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Class to model different types of configuration containers that may
 * group related configs at a scope outside of the service level.
 */
@Audited
public class DbConfigContainer
implements DbBase,
           DbConfigContainerConfigProvider,
           DbConfigRevisionOwner,
           ConfigValueProvider {
    private Long id;

    /**
     * Used for optimistic locking to update config containers.
     */
    @JsonIgnore
    private Long optimisticLockVersion;

    /**
     * Stored as the enum constant's name; getConfigTypeEnum and each type-filtered lookup parse it
     * back with valueOf, which throws if it is null or not a constant name.
     */
    private String configType;

    @JsonSerialize(using = ReferenceSerializer.class)
    private DbConfigRevision currentConfigRevision;

    /**
     * Every revision ever added; visibleConfigRevisions gets those that were visible when added,
     * since addConfigRevision does not revisit visibility later.
     */
    @NotAudited

    @JsonSerialize(using = ReferenceSetSerializer.class)
    private Set<DbConfigRevision> configRevisions = new HashSet<DbConfigRevision>();

    @NotAudited

    @JsonSerialize(using = ReferenceSetSerializer.class)
    private Set<DbConfigRevision> visibleConfigRevisions = new HashSet<DbConfigRevision>();

    /**
     * Generation number, incremented by incrementConfigGeneration().
     */
    private Long configGeneration = 0L;

    /**
     * Leaves configType and currentConfigRevision null, so the config accessors throw
     * NullPointerException until both are set.
     */
    DbConfigContainer() {}

    public DbConfigContainer(Enums.ConfigContainerType configContainerType) {
        // The type must be set before addConfigRevision, because the revision's hash includes this
        // container, whose hash comes from configType; setting it afterwards would leave the base
        // revision hashed under the old value.
        setConfigType(configContainerType.toString());
        // Create initial "base" config revision.
        DbConfigRevision baseRevision = new DbConfigRevision(null, DbConfigRevision.BASE_REVISION);
        baseRevision.setVisible(true);
        addConfigRevision(baseRevision);
    }

    /**
     * Only points the scope at this container; the container keeps no list of scopes, so
     * removeScope likewise just clears the scope's link.
     */
    public void addScope(DbConfigContainerScope scope) {
        scope.setConfigContainer(this);
    }

    public void removeScope(DbConfigContainerScope scope) {
        scope.setConfigContainer(null);
    }


    @Override
    public void setOptimisticLockVersion(Long optimisticLockVersion) {
        this.optimisticLockVersion = optimisticLockVersion;
    }

    @Override
    public Long getOptimisticLockVersion() {
        return optimisticLockVersion;
    }

    @VisibleForTesting
    void setConfigType(String configType) {
        this.configType = configType;
    }

    @VisibleForTesting
    String getConfigType() {
        return configType;
    }

    /**
     * Changing the type after revisions were added changes their hashes while they sit in
     * configRevisions.
     */
    public void setConfigTypeEnum(Enums.ConfigContainerType configContainerType) {
        this.configType = configContainerType.toString();
    }

    public Enums.ConfigContainerType getConfigTypeEnum() {
        return Enums.ConfigContainerType.valueOf(configType);
    }

    public Long getConfigGeneration() {
        return configGeneration;
    }

    public void setConfigGeneration(Long configGeneration) {
        this.configGeneration = configGeneration;
    }

    /**
     * Unboxes the Long, so a generation set to null through setConfigGeneration makes this throw
     * NullPointerException.
     */
    public void incrementConfigGeneration() {
        this.configGeneration++;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean addConfig(DbConfig config) {
        // Config reads and writes go to the current revision, so their target changes when
        // setCurrentConfigRevision switches it.
        return currentConfigRevision.addConfig(config);
    }

    @Override
    public DbConfig removeConfig(DbConfig config) {
        return currentConfigRevision.removeConfig(config);
    }

    @Override
    public Set<DbConfig> getConfigs() {
        return currentConfigRevision.getConfigs();
    }

    @Override
    public Set<DbConfig> getImmutableConfigs() {
        return currentConfigRevision.getImmutableConfigs();
    }

    @Override
    public DbConfigRevision getCurrentConfigRevision() {
        return currentConfigRevision;
    }

    @Override
    public void setCurrentConfigRevision(DbConfigRevision configRevision) {
        this.currentConfigRevision = configRevision;
    }

    @Override
    public Set<DbConfigRevision> getConfigRevisions() {
        return configRevisions;
    }

    @Override
    public void setConfigRevisions(Set<DbConfigRevision> configRevisions) {
        this.configRevisions = configRevisions;
    }

    @Override
    public Set<DbConfigRevision> getVisibleConfigRevisions() {
        return visibleConfigRevisions;
    }

    @Override
    public void setVisibleConfigRevisions(Set<DbConfigRevision> visibleConfigRevisions) {
        this.visibleConfigRevisions = visibleConfigRevisions;
    }

    @Override
    public boolean addConfigRevision(DbConfigRevision configRevision) {
        // The previous owner is saved so it can be put back if the add is rejected.
        DbConfigContainer currContainer = configRevision.getConfigContainer();
        // The owner is set before the add because revision equality and hashing include the
        // container; a revision equal to one already held, such as another with the same creation
        // instant, user and container, is rejected.
        configRevision.setConfigContainer(this);
        if (configRevisions.add(configRevision)) {
            if (configRevision.isVisible()) {
                visibleConfigRevisions.add(configRevision);
            }
            // Each accepted revision becomes current, visible or not.
            currentConfigRevision = configRevision;
            return true;
        }
        configRevision.setConfigContainer(currContainer);
        return false;
    }

    @Override
    public Context getContext() {
        return Context.CONFIG_CONTAINER;
    }

    // DbConfigContainerConfigProvider interface

    @Override
    public DbConfigContainer getConfigContainer() {
        return this;
    }

    @Override
    public Collection<DbConfig> getConfigContainerConfigs() {
        // Keeps only those container-scoped configs of the current revision whose container has
        // this container's type.
        return currentConfigRevision.getConfigContainerConfigsByType(Enums.ConfigContainerType.valueOf(configType));
    }

    @Override
    public Map<String, String> getConfigContainerConfigsMap() {
        return currentConfigRevision.getConfigContainerConfigsMapByType(Enums.ConfigContainerType.valueOf(configType));
    }

    @Override
    public DbConfig getConfigContainerConfig(String key) {
        return currentConfigRevision.getConfigContainerConfigByType(Enums.ConfigContainerType.valueOf(configType), key);
    }

    @Override
    public DbConfig getConfigContainerConfig(DbConfigContainerScope configContainerScope, String key) {
        return currentConfigRevision.getConfigContainerConfig(configContainerScope, key);
    }

    @Override
    public Set<DbConfigContainerScope> getConfigContainerScopesWithOverrides(
            Enums.ConfigScope configScope) {
        return currentConfigRevision.getConfigContainerScopesWithOverrides(configScope);
    }

    @Override
    public long getCacheBustingId() {
        // Each revision keeps its own counter, so switching the current revision can make this
        // value go down or repeat.
        return currentConfigRevision.getCacheBustingId();
    }

    @Override
    public boolean equals(Object obj) {
        // Two containers of the same type are equal whatever their ids or revisions.
        if (!(obj instanceof DbConfigContainer)) {
            return false;
        }
        DbConfigContainer other = (DbConfigContainer)obj;
        return Objects.equal(getConfigType(), other.getConfigType());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getConfigType());
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("configType", configType)
                .toString();
    }

    @Override
    public String getConfigValue(String templateName) {
        // The template name serves as the config key among configs of this container's type; an
        // absent key gives null.
        DbConfig c = getConfigContainerConfig(templateName);
        return c == null ? null : c.getValue();
    }

    @Override
    public Release getConfigRelease() {
        return CmReleases.MGMT;
    }

    /**
     * The configs held at this container's level, for containers of its type.
     */
    @Override
    @JsonIgnore
    public Collection<DbConfig> getEffectiveConfigs() {
        // An immutable copy, so it does not follow later changes to the revision.
        return ImmutableList.copyOf(getConfigContainerConfigs());
    }
}
