package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmon.kaiser.HealthTestResult;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An entity (host, role or service) with unhealthy health tests, for the health issues page.
 */
public class HealthEntityDetails {

  public enum EntityType {
    HOST,
    ROLE,
    SERVICE
  }

  @JsonProperty
  public final EntityType entityType;
  /** The host id, or the role or service name. */
  @JsonProperty
  public final String entityId;
  @JsonProperty
  public final String displayName;
  /** The worst summary of the entity's tests. */
  @JsonProperty
  public final HealthTestResult.Summary summary;

  public HealthEntityDetails(EntityType entityType, String entityId, String displayName,
      HealthTestResult.Summary summary) {
    this.entityType = entityType;
    this.entityId = entityId;
    this.displayName = displayName;
    this.summary = summary;
  }

  public HealthEntityDetails(HealthEntityDetails other) {
    this(other.entityType, other.entityId, other.displayName, other.summary);
  }
}
