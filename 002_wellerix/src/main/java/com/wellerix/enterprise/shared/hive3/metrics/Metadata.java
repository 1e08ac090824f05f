package com.wellerix.enterprise.shared.hive3.metrics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * What a replication run replicates: the database, whether all of it or the
 * changes since the last run, and where the dump is staged.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata {

  public enum ReplicationType {
    BOOTSTRAP,
    INCREMENTAL
  }

  private String dbName;
  private ReplicationType replicationType;
  private String stagingDir;
  private Long lastReplId;

  public Metadata() {
  }

  public Metadata(String dbName, ReplicationType replicationType, String stagingDir) {
    this.dbName = dbName;
    this.replicationType = replicationType;
    this.stagingDir = stagingDir;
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

  /** The last event id replicated. */
  public Long getLastReplId() {
    return lastReplId;
  }

  public void setLastReplId(Long lastReplId) {
    this.lastReplId = lastReplId;
  }
}
