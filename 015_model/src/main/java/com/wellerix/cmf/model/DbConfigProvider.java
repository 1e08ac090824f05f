package com.wellerix.cmf.model;

import java.util.Set;

/**
 * Provides basic access to a set of configs.
 */
public interface DbConfigProvider {
    /**
     * Returns false when the config is already present.
     */
    public boolean addConfig(DbConfig config);

    /**
     * Returns the removed config, or null when it was not present.
     */
    public DbConfig removeConfig(DbConfig config);

    public Set<DbConfig> getConfigs();

    public Set<DbConfig> getImmutableConfigs();

    public Long getOptimisticLockVersion();

    public void setOptimisticLockVersion(Long optimisticLockVersion);

    /**
     * The config of this provider that is equal to the given one (same attribute and scope),
     * or null.
     */
    public default DbConfig findConfig(DbConfig config) {
        for (DbConfig c : getConfigs()) {
            if (c.equals(config)) {
                return c;
            }
        }
        return null;
    }
}
