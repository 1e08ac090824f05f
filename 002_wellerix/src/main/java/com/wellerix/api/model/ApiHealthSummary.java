/*
 * Six health summary states; declaration order fixes ordinals and compareTo.
 */
package com.wellerix.api.model;

public enum ApiHealthSummary {
  DISABLED,
  HISTORY_NOT_AVAILABLE,
  NOT_AVAILABLE,
  GOOD,
  CONCERNING,
  BAD;
}
