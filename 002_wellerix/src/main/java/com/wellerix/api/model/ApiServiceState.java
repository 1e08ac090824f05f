/*
 * Lists the seven run states a service can report, including UNKNOWN and NA.
 */
package com.wellerix.api.model;

public enum ApiServiceState {
  HISTORY_NOT_AVAILABLE,
  UNKNOWN,
  STARTING,
  STARTED,
  STOPPING,
  STOPPED,
  NA;
}
