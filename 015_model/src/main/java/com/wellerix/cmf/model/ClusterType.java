package com.wellerix.cmf.model;

/**
 * The kind of a cluster: a regular (base) cluster, a compute cluster that reads its data from a
 * base cluster through a data context, and the special ones that hold no real hosts.
 */
public enum ClusterType {
  BASE_CLUSTER,
  COMPUTE_CLUSTER,
  REAL_CLUSTER,
  PROXY_CLUSTER,
  SYSTEST_CLUSTER,
  TRAINING_CLUSTER
}
