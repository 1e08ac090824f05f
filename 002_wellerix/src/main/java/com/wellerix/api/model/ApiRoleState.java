/*
 * Lists the run states ApiRole reports in its roleState field.
 */
package com.wellerix.api.model;

public enum ApiRoleState {
  HISTORY_NOT_AVAILABLE,
  UNKNOWN,
  STARTING,
  STARTED,
  BUSY,
  STOPPING,
  STOPPED,
  NA;
}
