package com.wellerix.cmf.model;

public class EntityType<T> {
  /**
   * Typed handle for an entity class; the private constructor limits instances to these four
   * constants, so identity comparison is enough.
   */
  public static final EntityType<DbCluster> CLUSTER = new EntityType(DbCluster.class);
  public static final EntityType<DbService> SERVICE = new EntityType(DbService.class);
  public static final EntityType<DbRole> ROLE = new EntityType(DbRole.class);
  public static final EntityType<DbHost> HOST = new EntityType(DbHost.class);

  private Class<T> clazz;

  private EntityType(Class<T> clazz) {
    this.clazz = clazz;
  }

  /**
   * Throws ClassCastException when obj is not of this type; a null obj is returned as null.
   */
  public T cast(Object obj) {
    return this.clazz.cast(obj);
  }

  public String toString() {
    return this.clazz.getName();
  }
}
