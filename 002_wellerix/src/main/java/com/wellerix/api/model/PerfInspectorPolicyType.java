/*
 * Two policy kinds, QUICK and FULL, with no fields or behavior.
 */
package com.wellerix.api.model;

public enum PerfInspectorPolicyType {
  QUICK,
  FULL;
}
