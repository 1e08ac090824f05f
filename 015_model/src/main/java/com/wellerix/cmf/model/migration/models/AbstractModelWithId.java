/*
 * Base of the plain JDBC row models. Rows compare and hash by id alone, and subclasses supply
 * toParams, the values for an insert.
 */
package com.wellerix.cmf.model.migration.models;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * A row read or written by a schema upgrade through plain JDBC, identified by its id.
 */
public abstract class AbstractModelWithId {
  public static final Long UNSET_ID = -1L;

  /**
   * Stays -1 until a setter assigns it; until then, hashCode and equals throw
   * IllegalStateException, so an unassigned row can't go into a hash set or map.
   */
  public long id = UNSET_ID;

  @Override
  public int hashCode() {
    Preconditions.checkState(UNSET_ID != id,
        "id must be set to generate hashCode for object: " + toString());
    return Objects.hashCode(id);
  }

  @Override
  public boolean equals(Object obj) {
    Preconditions.checkState(UNSET_ID != id,
        "id must be set to check for equality for object: " + toString());
    if (!(obj instanceof AbstractModelWithId)) {
      return false;
    }
    AbstractModelWithId other =
        (AbstractModelWithId) obj;
    return Objects.equal(id, other.id);
  }

  public Object[] toParams() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return getClass().getCanonicalName() + ":id=" + id;
  }
}
