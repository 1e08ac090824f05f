/*
 * Lists three cluster filter choices: ANY, COMPUTE and BASE.
 */
package com.wellerix.api.model;

public enum ApiClusterFilterType {
  ANY,
  COMPUTE,
  BASE;
}
