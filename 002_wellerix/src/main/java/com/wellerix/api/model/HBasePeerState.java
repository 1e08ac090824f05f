/*
 * Two peer states, ENABLED and DISABLED, with no fields or behavior.
 */
package com.wellerix.api.model;

public enum HBasePeerState {
  ENABLED,
  DISABLED;
}
