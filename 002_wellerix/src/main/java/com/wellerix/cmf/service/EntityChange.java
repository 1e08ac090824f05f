package com.wellerix.cmf.service;

import com.google.common.base.Preconditions;

/**
 * Represents a change made to an entity.
 *
 * At least one of old and new entity MUST be present to describe the change.
 */
public abstract class EntityChange<T> {

  public static enum ChangeType {
    CREATE, DELETE, UPDATE
  };

  private ChangeType changeType;

  public EntityChange(T oldEntity, T newEntity) {
    // Both being null is rejected with IllegalArgumentException.
    Preconditions.checkArgument(oldEntity != null || newEntity != null);
    // Null old means CREATE, null new means DELETE, and both present means UPDATE.
    if (oldEntity == null) {
      changeType = ChangeType.CREATE;
    } else if (newEntity == null) {
      changeType = ChangeType.DELETE;
    } else {
      changeType = ChangeType.UPDATE;
    }
  }

  public final ChangeType getChangeType() {
    return changeType;
  }
}
