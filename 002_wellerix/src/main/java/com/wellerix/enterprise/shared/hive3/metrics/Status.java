package com.wellerix.enterprise.shared.hive3.metrics;

/**
 * The state of a replication run, or of one of its stages.
 */
public enum Status {
  IN_PROGRESS,
  SUCCESS,
  FAILED,
  FAILED_ADMIN
}
