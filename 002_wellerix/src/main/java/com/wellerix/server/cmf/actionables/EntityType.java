package com.wellerix.server.cmf.actionables;

/**
 * Types representing entities that can generate an actionable.
 */
public enum EntityType {
  /**
   * Records which kind of entity produced the actionable.
   */
  HOST,
  ROLE,
  ROLE_CONFIG_GROUP,
  SERVICE,
  CLUSTER,

  /**
   * GLOBAL goes with FacetableAttributes that have every entity field null.
   */
  GLOBAL // Validations not scoped to a specific entity.
}
