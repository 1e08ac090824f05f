package com.wellerix.cmf.model;

/**
 * An entity that knows its entity type.
 */
public interface TypedDbBase extends DbBase {
  public EntityType<?> getEntityType();
}
