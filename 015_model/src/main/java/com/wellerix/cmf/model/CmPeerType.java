package com.wellerix.cmf.model;

/**
 * What a peer management server is used for.
 */
public enum CmPeerType {
  /** A peer that data is replicated from or to. */
  REPLICATION,
  /** A peer whose status is aggregated here. */
  STATUS_AGGREGATION
}
