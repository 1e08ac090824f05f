/*
 * Builds a serialized snapshot of a data context plus the display name of its base cluster, which
 * the caller supplies. All values are copied out of the entity at construction, so later changes
 * to the entity do not appear in the model.
 */
package com.wellerix.server.web.cmf.home;

import com.wellerix.cmf.model.DbDataContext;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.Instant;

public class DataContextDisplayModel {
  @JsonProperty
  private final long id;
  @JsonProperty
  private final String name;
  @JsonProperty
  private final String displayName;
  @JsonProperty
  private final String baseClusterDisplayName;
  @JsonProperty
  private final long lastModifiedMilliseconds;

  public DataContextDisplayModel(DbDataContext dataContext, String baseClusterDisplayName) {
    this.id = dataContext.getId();
    this.name = dataContext.getName();
    this.displayName = dataContext.getDisplayName();
    this.baseClusterDisplayName = baseClusterDisplayName;
    Instant instant = dataContext.getLastModifiedInstant();
    // A missing modification time becomes 0L, so an unset time serializes the same as the epoch
    // instant.
    this.lastModifiedMilliseconds = instant != null ? instant.getMillis() : 0L;
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getBaseClusterDisplayName() {
    return baseClusterDisplayName;
  }

  public long getLastModifiedMilliseconds() {
    return lastModifiedMilliseconds;
  }
}
