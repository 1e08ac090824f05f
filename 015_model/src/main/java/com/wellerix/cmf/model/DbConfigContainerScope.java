package com.wellerix.cmf.model;

/**
 * Interface for config container scopes.
 */
public interface DbConfigContainerScope {
    /**
     * Acts as the outer key when scoped container configs are grouped.
     */
    public Enums.ConfigScope getConfigScope();

    /**
     * Null detaches the scope.
     */
    public void setConfigContainer(DbConfigContainer configContainer);
}
