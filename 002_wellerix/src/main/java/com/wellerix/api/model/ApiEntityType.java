/*
 * Enumerates four entity kinds with no fields or methods of their own.
 */
package com.wellerix.api.model;

public enum ApiEntityType {
  CLUSTER,
  SERVICE,
  ROLE,
  HOST;
}
