/*
 * Enumerates the six named commission states, including UNKNOWN.
 */
package com.wellerix.api.model;

public enum ApiCommissionState {
  COMMISSIONED,
  DECOMMISSIONING,
  DECOMMISSIONED,
  UNKNOWN,
  OFFLINING,
  OFFLINED;
}
