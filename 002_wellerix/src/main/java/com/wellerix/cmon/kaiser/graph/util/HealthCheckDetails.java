/*
 * Carries one concerning or bad test result of a host, role or service as public final fields that
 * Jackson serializes by their @JsonProperty names. HealthGraphAnalyzer fills them, and the copy
 * constructor duplicates an instance field by field.
 */
package com.wellerix.cmon.kaiser.graph.util;

import com.wellerix.cmon.kaiser.HealthTestResult;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An unhealthy health test of an entity, for the health issues page.
 */
public class HealthCheckDetails {
  /** The unique name of the test. */
  @JsonProperty
  public final String testIdentifier;
  /**
   * HealthGraphAnalyzer fills this with the alarm name for alarm tests, and otherwise with the
   * translated short description.
   */
  @JsonProperty
  public final String testDescription;
  @JsonProperty
  public final HealthTestResult.Summary summary;
  @JsonProperty
  public final boolean suppressed;
  @JsonProperty
  public final String entityId;
  @JsonProperty
  public final HealthEntityDetails.EntityType entityType;

  public HealthCheckDetails(String testIdentifier, String testDescription,
      HealthTestResult.Summary summary, boolean suppressed, String entityId,
      HealthEntityDetails.EntityType entityType) {
    this.testIdentifier = testIdentifier;
    this.testDescription = testDescription;
    this.summary = summary;
    this.suppressed = suppressed;
    this.entityId = entityId;
    this.entityType = entityType;
  }

  /**
   * Copies the field references of another instance; a null argument throws NullPointerException.
   */
  public HealthCheckDetails(HealthCheckDetails other) {
    this(other.testIdentifier, other.testDescription, other.summary, other.suppressed,
        other.entityId, other.entityType);
  }
}
