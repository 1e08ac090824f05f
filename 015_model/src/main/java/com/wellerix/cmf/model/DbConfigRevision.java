/*
 * Holds one revision's set of configs for an owning service or config container and answers scoped
 * lookups from lazily built per-scope maps. Every mutation made through the set returned by
 * getConfigs, including iterator removal, advances cacheBustingId; each cached lookup compares
 * that counter with the one recorded at the last build and rebuilds all maps in one pass over the
 * configs when they differ. addConfig and removeConfig keep each config's revision and owner links
 * in step with membership. Whole-scope collections and attribute maps come from fresh scans, not
 * from the cache.
 */
package com.wellerix.cmf.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ForwardingIterator;
import com.google.common.collect.ForwardingSet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config revision owned by a service or a config container.
 */
@Audited
public class DbConfigRevision
        implements DbBase, DbServiceConfigProvider, DbConfigContainerConfigProvider {

    private static Logger LOG = LoggerFactory.getLogger(DbConfigRevision.class);

    /**
     * Message given to the initial revision that DbConfigContainer's constructor creates.
     */
    @VisibleForTesting
    static final String BASE_REVISION = "Base revision";

    /**
     * Advances the enclosing revision's cacheBustingId before delegating each mutating call,
     * whether or not the call changes the set; adding a config already present still moves the
     * counter and forces the next lookup to rebuild.
     */
    private class MutationBustingSet extends ForwardingSet<DbConfig> {
        private Set<DbConfig> delegate;

        MutationBustingSet(Set<DbConfig> delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Set<DbConfig> delegate() {
            return delegate;
        }

        private void bust() {
            cacheBustingId++;
        }

        @Override
        public boolean add(DbConfig element) {
            bust();
            return super.add(element);
        }

        @Override
        public boolean remove(Object object) {
            bust();
            return super.remove(object);
        }

        @Override
        public boolean addAll(Collection<? extends DbConfig> collection) {
            bust();
            return super.addAll(collection);
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            bust();
            return super.removeAll(collection);
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            bust();
            return super.retainAll(collection);
        }

        @Override
        public void clear() {
            bust();
            super.clear();
        }

        @Override
        public Iterator<DbConfig> iterator() {
            // Iterator removal changes the set without going through remove(Object), so it is
            // wrapped separately to advance the counter too.
            final Iterator<DbConfig> it = delegate.iterator();
            return new ForwardingIterator<DbConfig>() {
                @Override
                protected Iterator<DbConfig> delegate() {
                     return it ;
                }

                @Override
                public void remove() {
                    bust();
                    super.remove();
                }
            };
        }
    }

    /** Database ID */
    private Long id;

    @JsonIgnore
    private Long optimisticLockVersion;

    /** User ID, nullable */
    private Long userId;

    /** Owning service */
    @JsonSerialize(using = ReferenceSerializer.class)
    private DbService service;

    /** Creation time */
    private Instant createdInstant;

    /** Commit message */
    private String message;

    /**
     * Kept as a MutationBustingSet; getConfigsForDb casts it back to reach the raw delegate, so
     * any assignment must keep that wrapper.
     */
    @JsonSerialize(using = ReferenceSetSerializer.class)
    private Set<DbConfig> configs = new MutationBustingSet(new HashSet<DbConfig>());

    /**
     * Starts at 0 and only grows through MutationBustingSet; cachedMaskedConfigsBustId records the
     * value the lookup maps were built from.
     */
    @JsonIgnore
    private long cacheBustingId = 0;

    /** Whether this revision is visible */
    private boolean visible = false;

    private DbConfigContainer configContainer;

    /**
     * Filled together by prepareCachedMaskedConfigs; null means no build has happened yet.
     */
    @JsonIgnore
    private Map<String, DbConfig> cachedMaskedServiceConfigs = null;

    @JsonIgnore
    private Map<Enums.ConfigContainerType, Map<String, DbConfig>> cachedMaskedConfigContainerConfigsByType = null;

    @JsonIgnore
    private Map<String, DbConfig> cachedMaskedConfigContainerConfigs = null;

    /**
     * Used to store which cacheBustingId was used when prepareCachedMaskedConfigs was called.
     */
    @JsonIgnore
    private long cachedMaskedConfigsBustId;

    /**
     * Keyed by role type, role and role config group respectively, each mapping attribute to
     * config; replaced together with the maps above on every build.
     */
    @JsonIgnore
    private Map<String, Map<String, DbConfig>> cachedPerRoleTypeConfigs;

    @JsonIgnore
    private Map<DbRole, Map<String, DbConfig>> cachedPerRoleConfigs;

    @JsonIgnore
    private Map<DbRoleConfigGroup, Map<String, DbConfig>> cachedPerGroupConfigs;

    /**
     * Keyed by config scope, then by container scope; the build fills only the HOST entry, so
     * other scopes report no overrides.
     */
    @JsonIgnore
    private Map<Enums.ConfigScope, Map<DbConfigContainerScope, Map<String, DbConfig>>> cachedPerScopeContainerConfigs;

    public DbConfigRevision(DbUser user, String message) {
        // A null user gives a null user id; the creation instant is taken now and is part of
        // equality.
        this.userId = user == null ? null : user.getId();
        this.createdInstant = new Instant();
        this.message = message;
    }

    DbConfigRevision() {}

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("userId", userId)
                .add("service", service == null ? null : service.getName())
                .add("configContainer",
                        configContainer == null ? null : configContainer.getConfigTypeEnum())
                .add("createdInstant", createdInstant)
                .add("message", message)
                .toString();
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
        return optimisticLockVersion;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public DbService getService() {
        return service;
    }

    public void setService(DbService service) {
        this.service = service;
    }

    public Instant getCreatedInstant() {
        return createdInstant;
    }

    public void setCreatedInstant(Instant createdInstant) {
        this.createdInstant = createdInstant;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfigContainer(DbConfigContainer configContainer) {
        this.configContainer = configContainer;
    }

    @Override
    public DbConfigContainer getConfigContainer() {
        return configContainer;
    }

    /**
     * Wraps the given set so later changes through getConfigs advance the counter; replacing the
     * set does not itself advance it.
     */
    public void setConfigsForDb(Set<DbConfig> configs) {
        this.configs = new MutationBustingSet(configs);
    }

    @JsonIgnore
    @NotAudited
    @ChangeAffectsProcess
    public Set<DbConfig> getConfigsForDb() {
        // Changes made through this raw set do not advance cacheBustingId, so cached lookups keep
        // their earlier contents until a mutation goes through the wrapper.
        return ((MutationBustingSet)configs).delegate;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean cacheIsInvalid() {
        // Both counters start at 0, so the null check is what makes the first lookup build; after
        // a build these maps are non-null and only a counter mismatch triggers a rebuild.
        if (cachedMaskedServiceConfigs == null &&
                cachedMaskedConfigContainerConfigsByType == null &&
                cachedMaskedConfigContainerConfigs == null) {
            return true;
        }
        if (cachedMaskedConfigsBustId != cacheBustingId) {
            return true;
        }
        return false;
    }

    /**
     * Efficiently prepare a cached representation for get[Service|Role]Config[s].
     */
    private void prepareCachedMaskedConfigs() {
        // The maps are filled locally and assigned to the fields only at the end, so the fields
        // never point at a half-built map.
        Map<String, DbConfig> serviceConfigs = Maps.newHashMap();
        Map<String, Map<String, DbConfig>> perRoleTypeConfigs = Maps.newHashMap();
        Map<DbRole, Map<String, DbConfig>> perRoleConfigs = Maps.newHashMap();
        Map<DbRoleConfigGroup, Map<String, DbConfig>> perGroupConfigs = Maps.newHashMap();
        Map<DbConfigContainerScope, Map<String, DbConfig>> perHostConfigs = Maps.newHashMap();
        Map<String, DbConfig> configContainerConfigs = Maps.newHashMap();
        Map<Enums.ConfigContainerType, Map<String, DbConfig>> configContainerConfigsByType = Maps.newHashMap();
        Map<Enums.ConfigScope, Map<DbConfigContainerScope, Map<String, DbConfig>>> configContainerScopedConfigs = Maps.newHashMap();

        for (DbConfig config : getConfigs()) {
            String roleType = config.getRoleType();
            DbRole role = config.getRole();
            DbHost host = config.getHost();
            Map<String, DbConfig> m;
            switch (config.getConfigScope()) {
            case SERVICE:
                // For service scope a later config with the same attribute replaces the earlier
                // one and is logged; the other scopes overwrite without logging.
                DbConfig prev = serviceConfigs.put(config.getAttr(), config);
                if (prev != null) {
                    LOG.error("Unexpected duplicate service config: " + prev);
                }
                break;
            case ROLE_TYPE:
                m = perRoleTypeConfigs.get(roleType);
                if (m == null) {
                    m = Maps.newHashMap();
                    perRoleTypeConfigs.put(roleType, m);
                }
                m.put(config.getAttr(), config);
                break;
            case ROLE:
                m = perRoleConfigs.get(role);
                if (m == null) {
                    m = Maps.newHashMap();
                    perRoleConfigs.put(role, m);
                }
                m.put(config.getAttr(), config);
                break;
            case ROLE_CONFIG_GROUP:
                m = perGroupConfigs.get(config.getRoleConfigGroup());
                if (m == null) {
                    m = Maps.newHashMap();
                    perGroupConfigs.put(config.getRoleConfigGroup(), m);
                }
                m.put(config.getAttr(), config);
                break;
            case CONFIG_CONTAINER:
                // Container configs are grouped by their container's type for
                // getConfigContainerConfigByType; those whose container reports no type go to the
                // untyped map read by getConfigContainerConfig(key).
                Enums.ConfigContainerType configContainerType = config.getConfigContainer().getConfigTypeEnum();
                if (configContainerType != null) {
                    m = configContainerConfigsByType.get(configContainerType);
                    if (m == null) {
                        m = Maps.newHashMap();
                        configContainerConfigsByType.put(configContainerType, m);
                    }
                    m.put(config.getAttr(), config);
                } else {
                    configContainerConfigs.put(config.getAttr(), config);
                }
                break;
            case HOST:
                // Host configs are keyed by the host as a container scope, and the whole host map
                // is stored under HOST; repeating that put for each host config stores the same
                // map again.
                Map<DbConfigContainerScope, Map<String, DbConfig>> m1 = perHostConfigs;
                Map<String, DbConfig> m2 = m1.get(host);
                if (m2 == null) {
                    m2 = Maps.newHashMap();
                    m1.put(host, m2);
                }
                m2.put(config.getAttr(), config);
                configContainerScopedConfigs.put(Enums.ConfigScope.HOST, m1);
                break;
            // Configs of any other scope are logged and left out of every map.
            default:
                LOG.error("Unexpected config scope for config: " + config);
                break;
            }
        }

        cachedMaskedServiceConfigs = serviceConfigs;
        cachedMaskedConfigContainerConfigsByType = configContainerConfigsByType;
        cachedMaskedConfigContainerConfigs = configContainerConfigs;
        cachedPerRoleTypeConfigs = perRoleTypeConfigs;
        cachedPerRoleConfigs = perRoleConfigs;
        cachedPerGroupConfigs = perGroupConfigs;
        cachedPerScopeContainerConfigs = configContainerScopedConfigs;

        // Recorded last, so the maps count as current for the counter value they were built at;
        // any later mutation makes the next lookup rebuild.
        cachedMaskedConfigsBustId = cacheBustingId;
    }

    // DbConfigProvider interface

    @Override
    public boolean addConfig(DbConfig config) {
        // The config's current links are saved so they can be put back if the add is rejected.
        DbConfigRevision currRevision = config.getRevision();
        DbService currService = config.getService();
        DbConfigContainer currContainer = config.getConfigContainer();
        // Links are set before the add, so the set hashes and compares the config with its new
        // revision and owner in place; an owner link is overwritten only when this revision has
        // that owner.
        config.setRevision(this);
        if (service != null) {
            config.setService(service);
        }
        if (configContainer != null) {
            config.setConfigContainer(configContainer);
        }
        // Even a rejected add has advanced the counter, because the wrapper counts the call, not
        // the change.
        if (configs.add(config)) {
            return true;
        } else {
            config.setRevision(currRevision);
            config.setService(currService);
            config.setConfigContainer(currContainer);
            return false;
        }
    }

    @Override
    public DbConfig removeConfig(DbConfig config) {
        // Returns the same object the caller passed in, not the stored element that compared
        // equal. The removed config is detached from this revision and its owner, as addConfig
        // attached it; its row stays until it is deleted.
        if (configs.remove(config)) {
            config.setRevision(null);
            if (service != null) {
                config.setService(null);
            }
            if (configContainer != null) {
                config.setConfigContainer(null);
            }
            return config;
        }
        return null;
    }

    // DbServiceConfigProvider interface

    @Override
    public DbConfig getServiceConfig(String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        // Reads only service-scope configs; the role-type, role and group variants read their own
        // maps and return null where the owner has no entry.
        return cachedMaskedServiceConfigs.get(key);
    }

    @Override
    public DbConfig getServiceConfig(String roleType, String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        Map<String, DbConfig> m = cachedPerRoleTypeConfigs.get(roleType);
        if (m == null) {
            return null;
        }
        return m.get(key);
    }

    @Override
    public DbConfig getServiceConfig(DbRole role, String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        Map<String, DbConfig> m = cachedPerRoleConfigs.get(role);
        if (m == null) {
            return null;
        }
        return m.get(key);
    }

    @Override
    public DbConfig getServiceConfig(DbRoleConfigGroup group, String key) {
        return getRoleConfigGroupConfig(group, key);
    }

    @Override
    public Map<String, String> getServiceConfigsMap(DbRoleConfigGroup group) {
        // Built from the cached group values into an immutable map.
        return getConfigsMap(getRoleConfigGroupConfigs(group));
    }

    /**
     * The config of the role config group for the key, or null.
     */
    public DbConfig getRoleConfigGroupConfig(DbRoleConfigGroup group, String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        Map<String, DbConfig> m = cachedPerGroupConfigs.get(group);
        if (m == null) {
            return null;
        }
        return m.get(key);
    }

    /**
     * The configs of the role config group.
     */
    public Collection<DbConfig> getRoleConfigGroupConfigs(DbRoleConfigGroup group) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        Map<String, DbConfig> m = cachedPerGroupConfigs.get(group);
        if (m == null) {
            return ImmutableList.<DbConfig>of();
        }
        // A view of the cached map's values; a rebuild replaces that map rather than updating it,
        // so the view keeps the older contents.
        return m.values();
    }

    @Override
    public Set<DbRole> getRolesWithOverrides() {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        // Only roles with at least one role-scope config appear, as a view of the cached map's
        // keys.
        return cachedPerRoleConfigs.keySet();
    }

    @Override
    public Set<DbConfig> getConfigs() {
        return configs;
    }

    @Override
    public Set<DbConfig> getImmutableConfigs() {
        // A snapshot copy, so it cannot be mutated and later changes to the revision do not show
        // in it.
        return ImmutableSet.copyOf(configs);
    }

    @Override
    public Collection<DbConfig> getServiceConfigs() {
        // Scans the full config set on each call instead of using the cache, returning a new
        // mutable set.
        return getConfigsByScope(Enums.ConfigScope.SERVICE);
    }

    @Override
    public Map<String, String> getServiceConfigsMap() {
        return getConfigsMap(getServiceConfigs());
    }

    @Override
    public Map<String, String> getServiceConfigsMap(String roleType) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        Map<String, DbConfig> m = cachedPerRoleTypeConfigs.get(roleType);
        // An unknown role type gives an empty map rather than null.
        if (m == null) {
            return ImmutableMap.of();
        }
        return getConfigsMap(m.values());
    }

    @Override
    public long getCacheBustingId() {
        // A difference between two reads means the config set was mutated through the wrapper,
        // though not necessarily changed.
        return cacheBustingId;
    }

    // DbConfigContainerConfigProvider interface

    @Override
    public Collection<DbConfig> getConfigContainerConfigs() {
        return getConfigsByScope(Enums.ConfigScope.CONFIG_CONTAINER);
    }

    @Override
    public Map<String, String> getConfigContainerConfigsMap() {
        return getConfigsMap(getConfigContainerConfigs());
    }

    @Override
    public DbConfig getConfigContainerConfig(String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        return cachedMaskedConfigContainerConfigs.get(key);
    }

    @Override
    public DbConfig getConfigContainerConfig(DbConfigContainerScope configContainerScope, String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        // Looks up by the scope's kind first, then by the scope itself; since only HOST is cached,
        // any other kind yields null.
        Map<DbConfigContainerScope, Map<String, DbConfig>> scopedConfigs =
            cachedPerScopeContainerConfigs.get(configContainerScope.getConfigScope());
        if (scopedConfigs != null) {
            Map<String, DbConfig> m = scopedConfigs.get(configContainerScope);
            if (m != null) {
                return m.get(key);
            }
        }
        return null;
    }

    @Override
    public Set<DbConfigContainerScope> getConfigContainerScopesWithOverrides(
            Enums.ConfigScope configScope) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        Map<DbConfigContainerScope, Map<String, DbConfig>> scopedConfigs =
            cachedPerScopeContainerConfigs.get(configScope);
        if (scopedConfigs != null) {
            // A view of the cached keys, or an immutable empty set when the kind has no overrides.
            return scopedConfigs.keySet();
        }
        return Collections.emptySet();
    }

    /**
     * Return the {@link DbConfig}s of config container with a specific type.
     *
     * @return a collection with all configs corresponding to the given config container type.
     */
    public Collection<DbConfig> getConfigContainerConfigsByType(Enums.ConfigContainerType configType) {
        Set<DbConfig> result = Sets.newHashSet();
        // Compares each config's container type with the requested one by identity, which suffices
        // for enum constants.
        for (DbConfig config : getConfigContainerConfigs()) {
            if (config.getConfigContainer().getConfigTypeEnum() == configType) {
                result.add(config);
            }
        }

        return result;
    }

    public Map<String, String> getConfigContainerConfigsMapByType(Enums.ConfigContainerType configType) {
        return getConfigsMap(getConfigContainerConfigsByType(configType));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DbConfigRevision)) {
            return false;
        }
        DbConfigRevision other = (DbConfigRevision)obj;
        // Identity is creation instant, owner and user, not id, message or configs; changing any
        // of these four while the revision sits in a hash set, such as its owner's revision sets,
        // leaves it under its old hash there.
        return Objects.equal(createdInstant, other.getCreatedInstant()) &&
                Objects.equal(service, other.getService()) &&
                Objects.equal(configContainer, other.getConfigContainer()) &&
                Objects.equal(userId, other.getUserId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(createdInstant, service, configContainer, userId);
    }

    public DbConfig getConfigContainerConfigByType(
            Enums.ConfigContainerType configType, String key) {
        if (cacheIsInvalid()) {
            prepareCachedMaskedConfigs();
        }
        // Null when no config of that container type exists or the key is absent.
        Map<String, DbConfig> configTypeConfigs = cachedMaskedConfigContainerConfigsByType.get(configType);
        if (configTypeConfigs != null) {
            return configTypeConfigs.get(key);
        }
        return null;
    }

    private Collection<DbConfig> getConfigsByScope(Enums.ConfigScope scope) {
        // Any other scope throws IllegalArgumentException.
        Preconditions.checkArgument(scope.equals(Enums.ConfigScope.SERVICE) ||
                scope.equals(Enums.ConfigScope.CONFIG_CONTAINER));

        Set<DbConfig> result = Sets.newHashSet();
        for (DbConfig config : getConfigs()) {
            if (scope.equals(config.getConfigScope())) {
                result.add(config);
            }
        }

        return result;
    }

    private Map<String, String> getConfigsMap(Collection<DbConfig> configs) {
        ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>();

        for (DbConfig c : configs) {
            // ImmutableMap.Builder throws on a repeated attribute when build runs. A config set
            // to no value reads as empty, as it does once stored.
            builder.put(c.getAttr(), c.getValueCoercingNull());
        }

        return builder.build();
    }
}
