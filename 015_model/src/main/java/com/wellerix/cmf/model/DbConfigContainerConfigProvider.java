/*
 * Declares read access to container-scoped configs by key, by container scope and as an
 * attribute-to-value map, on top of the basic provider operations. getCacheBustingId lets callers
 * notice config changes, as DbConfigRevision advances it on each mutation of its config set.
 */
package com.wellerix.cmf.model;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Provides methods to access container related configs.
 */
public interface DbConfigContainerConfigProvider extends DbConfigProvider {
    public DbConfigContainer getConfigContainer();

    public Collection<DbConfig> getConfigContainerConfigs();

    public Map<String, String> getConfigContainerConfigsMap();

    public DbConfig getConfigContainerConfig(String key);

    public DbConfig getConfigContainerConfig(
            DbConfigContainerScope configContainerScope, String key);

    public Set<DbConfigContainerScope> getConfigContainerScopesWithOverrides(
            Enums.ConfigScope configScope);

    public long getCacheBustingId();
}
