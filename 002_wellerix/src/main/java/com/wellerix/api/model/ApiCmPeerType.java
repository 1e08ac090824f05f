/*
 * Defines the two peer kinds that the type field of ApiCmPeer can hold.
 */
package com.wellerix.api.model;

public enum ApiCmPeerType {
  STATUS_AGGREGATION,
  REPLICATION;
}
