/*
 * Two constants, RECOMMISSION and RECOMMISSION_WITH_START, with no fields or methods of their own.
 */
package com.wellerix.api.model;

public enum ApiHostRecommissionType {
  RECOMMISSION,
  RECOMMISSION_WITH_START;
}
