package com.wellerix.cmf.model;

/**
 * The entity of global commands, which belong to no cluster, service, role or host. It is never
 * stored and has no id.
 */
public final class DbNull implements TypedDbBase {
  public static final DbNull INSTANCE = new DbNull();

  private DbNull() {
  }

  @Override
  public Long getId() {
    return null;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return null;
  }

  /**
   * Ignored: there is nothing to lock.
   */
  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
  }

  @Override
  public EntityType<?> getEntityType() {
    return EntityType.GLOBAL;
  }

  @Override
  public String toString() {
    return "DbNull";
  }
}
