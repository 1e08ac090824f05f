/*
 * Holds descriptive data about a replication run as a mutable JAXB bean with the root element
 * hive3ReplicationMetricsMetadata. It has a database name, a nested ReplicationType, a staging
 * directory string and a Long id. A metrics result row holds one of these in its metadata field.
 * equals, hashCode and toString cover all four fields.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hive3ReplicationMetricsMetadata")
public class ApiHive3ReplicationMetricsMetadata {
  /**
   * Two constants for the replication kind. Outside this class the type is named
   * ApiHive3ReplicationMetricsMetadata.ReplicationType.
   */
  public enum ReplicationType {
    BOOTSTRAP,
    INCREMENTAL;
  }

  private String dbName;
  private ReplicationType replicationType;
  private String stagingDir;
  /**
   * Boxed, so a null id differs from 0 in equals. No ordering or range is checked here.
   */
  private Long lastReplId;

  public ApiHive3ReplicationMetricsMetadata() {
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public ReplicationType getReplicationType() {
    return replicationType;
  }

  public void setReplicationType(ReplicationType replicationType) {
    this.replicationType = replicationType;
  }

  public String getStagingDir() {
    return stagingDir;
  }

  public void setStagingDir(String stagingDir) {
    this.stagingDir = stagingDir;
  }

  public Long getLastReplId() {
    return lastReplId;
  }

  public void setLastReplId(Long lastReplId) {
    this.lastReplId = lastReplId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiHive3ReplicationMetricsMetadata that = (ApiHive3ReplicationMetricsMetadata) o;
    // All four fields must match; the enum compares by identity and the strings exactly.
    return Objects.equal(dbName, that.dbName) &&
        Objects.equal(replicationType, that.replicationType) &&
        Objects.equal(stagingDir, that.stagingDir) &&
        Objects.equal(lastReplId, that.lastReplId);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(dbName, replicationType, stagingDir, lastReplId);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("dbName", dbName)
        .add("replicationType", replicationType)
        .add("stagingDir", stagingDir)
        .add("lastReplId", lastReplId)
        .toString();
  }
}
