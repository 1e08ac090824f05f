/*
 * Stores one name and value attached to an entity, which is picked out by its id together with its
 * entity type. The type is kept as a JSON string and is converted on each get and set. The static
 * factory fills every field except the database id and stamps the creation time. Equality leaves
 * out the value and the creation time.
 */
package com.wellerix.cmf.model;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.joda.time.Instant;

/**
 * A name and value attached to a cluster, service, role or host. The entity type is stored
 * in its JSON form.
 */
public class DbTag implements DbBase {
  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String value;
  /**
   * Entity ids alone are not unique across entity types, so this id is read together with
   * entityTypeDb.
   */
  private Long entityId;
  /**
   * JSON string of the entity type; a null type is stored as null.
   */
  private String entityTypeDb;
  private Instant createdInstant;

  public DbTag() {
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public Long getEntityId() {
    return entityId;
  }

  public void setEntityId(Long entityId) {
    this.entityId = entityId;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  /**
   * Stamps createdInstant with the current time; id and optimisticLockVersion stay null.
   */
  public static DbTag createDbTagFrom(String name, String value, Long entityId,
      EntityType<?> entityType) {
    DbTag tag = new DbTag();
    tag.setName(name);
    tag.setValue(value);
    tag.setEntityId(entityId);
    tag.setEntityType(entityType);
    tag.setCreatedInstant(new Instant());
    return tag;
  }

  public EntityType<?> getEntityType() {
    // Decodes the stored string on every call instead of caching a parsed type.
    return entityTypeDb == null ? null : EntityType.fromJson(entityTypeDb);
  }

  public void setEntityType(EntityType<?> entityType) {
    this.entityTypeDb = entityType == null ? null : entityType.toJson();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("value", value)
        .add("entityId", entityId)
        .add("entityTypeDb", entityTypeDb)
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbTag)) {
      return false;
    }
    DbTag other = (DbTag) obj;
    // Value and createdInstant are not compared, so two tags with the same name on the same entity
    // are equal even when their values differ, and a set keeps only one of them.
    return Objects.equal(name, other.name)
        && Objects.equal(entityId, other.entityId)
        && Objects.equal(entityTypeDb, other.entityTypeDb);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares.
    return Objects.hashCode(name, entityId, entityTypeDb);
  }
}
