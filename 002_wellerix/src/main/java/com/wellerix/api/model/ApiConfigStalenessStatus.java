/*
 * Enumerates three staleness levels: FRESH, STALE_REFRESHABLE and STALE.
 */
package com.wellerix.api.model;

public enum ApiConfigStalenessStatus {
  FRESH,
  STALE_REFRESHABLE,
  STALE;
}
