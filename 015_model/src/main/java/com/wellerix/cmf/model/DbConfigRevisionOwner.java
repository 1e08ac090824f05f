package com.wellerix.cmf.model;

import java.util.Set;

/**
 * Interface for common access to entities that own config revisions.
 */
public interface DbConfigRevisionOwner extends DbConfigProvider {
    /**
     * Context determines where the base DbConfig instances are coming from
     * in the context of the entity that owns them.
     */
    public enum Context {
        /**
         * Indicates this config revision belong to a config container
         */
        CONFIG_CONTAINER,

        /**
         * Indicates this config revision belong to a service
         */
        SERVICE
    }

    /**
     * Container implementations delegate all config access to this revision.
     */
    public DbConfigRevision getCurrentConfigRevision();

    public void setCurrentConfigRevision(DbConfigRevision configRevision);

    public Set<DbConfigRevision> getConfigRevisions();

    public void setConfigRevisions(Set<DbConfigRevision> configRevisions);

    public Set<DbConfigRevision> getVisibleConfigRevisions();

    public void setVisibleConfigRevisions(Set<DbConfigRevision> visibleConfigRevisions);

    /**
     * Returns false when the owner already holds an equal revision.
     */
    public boolean addConfigRevision(DbConfigRevision configRevision);

    /**
     * Tells which kind of entity owns the revisions.
     */
    public Context getContext();
}
