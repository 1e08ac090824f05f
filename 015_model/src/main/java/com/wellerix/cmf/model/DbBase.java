package com.wellerix.cmf.model;

/**
 * An entity with a database id and an optimistic lock version.
 */
public interface DbBase {
  public Long getId();

  public Long getOptimisticLockVersion();

  public void setOptimisticLockVersion(Long optimisticLockVersion);
}
