/*
 * Carries an entity's id and type so the entity can be referred to without loading it. An instance
 * comes from one of the two of() factories or from JSON. Jackson writes it with an "id" number and
 * a "type" string taken from the type's toJson form, and fromJson reads those two properties back.
 * equals, hashCode and toString all depend on the type, which is never null.
 */
package com.wellerix.cmf.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * The id and type of an entity, to refer to it without holding it; written to JSON with the
 * type's JSON form.
 */
public class TypedDbBaseId {
  private final long id;
  private final EntityType<?> type;

  private TypedDbBaseId(long id, EntityType<?> type) {
    this.id = id;
    // Rejecting null here means the type.toJson() calls in getTypeJson, hashCode and toString
    // never get a null type.
    this.type = Preconditions.checkNotNull(type);
  }

  public static TypedDbBaseId of(long id, EntityType<?> type) {
    return new TypedDbBaseId(id, type);
  }

  public static TypedDbBaseId of(TypedDbBase entity) {
    return of(entity.getId(), entity.getEntityType());
  }

  /**
   * Jackson's creator for this class; EntityType.fromJson throws IllegalArgumentException for a
   * type string it does not know, as EntityTypeTest checks.
   */
  @JsonCreator
  static TypedDbBaseId fromJson(@JsonProperty("id") long id, @JsonProperty("type") String type) {
    return of(id, EntityType.fromJson(type));
  }

  @JsonProperty("id")
  public long getId() {
    return id;
  }

  @JsonIgnore
  public EntityType<?> getType() {
    return type;
  }

  @JsonProperty("type")
  String getTypeJson() {
    return type.toJson();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TypedDbBaseId)) {
      return false;
    }
    TypedDbBaseId other = (TypedDbBaseId) obj;
    // Types are compared by identity; this holds after a JSON round trip because fromJson returns
    // the same type instance.
    return id == other.id && type == other.type;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id, type.toJson());
  }

  @Override
  public String toString() {
    return type.toJson() + ":" + id;
  }
}
