package com.wellerix.cmf;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;

/**
 * The data streams that the telemetry publisher ingests and exports, one per
 * telemetry switch of the server (master, sigma and navigator telemetry).
 * Each stream has a health test for its export failures and one for its
 * ingest failures, named
 * "{telemetry publisher health test prefix}_{STREAM}{suffix}", e.g.
 * "TELEMETRY_PUBLISHER_SIGMA_DATA_EXPORT_FAILURE".
 */
public enum TelemetryPublisherStreams {
  MASTER("master", DeploymentType.ALL),
  SIGMA("sigma", DeploymentType.ALL),
  NAVIGATOR("navigator", DeploymentType.ALL);

  private final String streamName;
  private final DeploymentType deploymentType;

  TelemetryPublisherStreams(String streamName, DeploymentType deploymentType) {
    this.streamName = streamName;
    this.deploymentType = deploymentType;
  }

  public String getStreamName() {
    return streamName;
  }

  public DeploymentType getDeploymentType() {
    return deploymentType;
  }

  /**
   * The name of the stream that a per-stream health test watches: the part of
   * the test's unique name between its subject's health test prefix and the
   * given suffix names the stream. Null when the descriptor is not such a test.
   */
  public static String getStreamNameFromDescriptor(HealthTestDescriptor descriptor,
      String suffix) {
    String prefix = descriptor.getSubjectScope().getHealthTestPrefix() + "_";
    String name = descriptor.getUniqueName();
    if (!name.startsWith(prefix) || !name.endsWith(suffix)
        || name.length() <= prefix.length() + suffix.length()) {
      return null;
    }
    String stream = name.substring(prefix.length(), name.length() - suffix.length());
    for (TelemetryPublisherStreams s : values()) {
      if (s.name().equals(stream)) {
        return s.getStreamName();
      }
    }
    return null;
  }
}
