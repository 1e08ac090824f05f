package com.wellerix.cmf;

/**
 * The deployments that a telemetry publisher stream is exported from.
 * ALL: the stream exists in every deployment, so its counters are plotted
 * for every telemetry publisher.
 */
public enum DeploymentType {
  ALL
}
