package com.wellerix.cmf.model;

public class EntityType<T> {
  /**
   * Typed handle for an entity class; the private constructor limits instances to these
   * constants, so identity comparison is enough.
   */
  public static final EntityType<DbCluster> CLUSTER = new EntityType(DbCluster.class, "CLUSTER");
  public static final EntityType<DbService> SERVICE = new EntityType(DbService.class, "SERVICE");
  public static final EntityType<DbRole> ROLE = new EntityType(DbRole.class, "ROLE");
  public static final EntityType<DbHost> HOST = new EntityType(DbHost.class, "HOST");
  public static final EntityType<DbProcess> PROCESS = new EntityType(DbProcess.class, "PROCESS");
  public static final EntityType<DbClientConfig> CLIENTCONFIG =
      new EntityType(DbClientConfig.class, "CLIENTCONFIG");
  public static final EntityType<DbRoleConfigGroup> ROLE_CONFIG_GROUP =
      new EntityType(DbRoleConfigGroup.class, "ROLE_CONFIG_GROUP");
  /** The whole deployment, for what belongs to no single entity. */
  public static final EntityType<Object> GLOBAL = new EntityType(Object.class, "GLOBAL");

  private static final EntityType<?>[] ALL =
      { CLUSTER, SERVICE, ROLE, HOST, PROCESS, CLIENTCONFIG, ROLE_CONFIG_GROUP, GLOBAL };

  private Class<T> clazz;
  private String jsonName;

  private EntityType(Class<T> clazz, String jsonName) {
    this.clazz = clazz;
    this.jsonName = jsonName;
  }

  /**
   * The entity class of this type, to look an entity up by its id.
   */
  public Class<T> getEntityClass() {
    return clazz;
  }

  /**
   * Throws ClassCastException when obj is not of this type; a null obj is returned as null.
   */
  public T cast(Object obj) {
    return this.clazz.cast(obj);
  }

  /**
   * The form stored in the database and written to JSON, such as "CLUSTER".
   */
  public String toJson() {
    return jsonName;
  }

  /**
   * The type whose toJson is the value; IllegalArgumentException for any other value.
   */
  public static EntityType<?> fromJson(String value) {
    for (EntityType<?> t : ALL) {
      if (t.toJson().equals(value)) {
        return t;
      }
    }
    throw new IllegalArgumentException("Unknown entity type: " + value);
  }

  public String toString() {
    return this.clazz.getName();
  }
}
