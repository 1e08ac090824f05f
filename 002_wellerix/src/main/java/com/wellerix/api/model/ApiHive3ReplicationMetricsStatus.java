/*
 * Four run states shared by stages and progress objects.
 */
package com.wellerix.api.model;

public enum ApiHive3ReplicationMetricsStatus {
  IN_PROGRESS,
  FAILED,
  FAILED_ADMIN,
  SUCCESS;
}
