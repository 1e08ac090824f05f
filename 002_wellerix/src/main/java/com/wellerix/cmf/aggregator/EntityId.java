package com.wellerix.cmf.aggregator;

import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Encapsulate the IDs and the display name of an entity.
 * For example, the entity represented by this class may be a 'host', that
 * could have the following IDs:
 *  {id = 123, entityId = '/cluster1/host/foo', entityDisplayName = 'foo'}
 *  or
 *  {id = 456, entityId = '/cluster2/host/foo', entityDisplayName = 'foo'}
 *
 */
public class EntityId {
  /**
   * Serialized by Jackson from the public fields; the numeric id may repeat the same display name
   * across clusters, as the examples above show.
   */
  @JsonProperty
  public final long id;
  @JsonProperty
  public final String entityId;
  @JsonProperty
  public final String entityDisplayName;

  /**
   * Generator of an entity id.
   */
  public interface EntityIdGenerator {
    EntityId getEntityIdForRole(String name) ;
    EntityId getEntityIdForHost(String hostId);
  }

  /**
   * entityId and entityDisplayName must be non-null; id is not checked.
   */
  public EntityId(long id, String entityId, String entityDisplayName) {
    Preconditions.checkNotNull(entityId);
    Preconditions.checkNotNull(entityDisplayName);
    this.id = id;
    this.entityId = entityId;
    this.entityDisplayName = entityDisplayName;
  }

}
