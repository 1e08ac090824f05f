package com.wellerix.csd.descriptors;

/**
 * Where the agent reads the metrics of a role.
 */
public interface MetricsSourceDescriptor {

  String getMetricsAvailable();

  String getMetricsFormat();

  HttpSourceDescriptor getHttpSource();

  FileSourceDescriptor getFileSource();
}
