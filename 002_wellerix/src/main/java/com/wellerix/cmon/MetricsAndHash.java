package com.wellerix.cmon;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The metrics of a metric schema with the hash that identifies them; the server hands it to the
 * monitoring roles, which install it as their schema.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class MetricsAndHash {
  private List<MetricInfo> metrics = ImmutableList.of();
  private String hash;

  // For JSON.
  private MetricsAndHash() {
  }

  public MetricsAndHash(List<MetricInfo> metrics, String hash) {
    this.metrics = ImmutableList.copyOf(metrics);
    this.hash = hash;
  }

  public List<MetricInfo> getMetrics() {
    return metrics;
  }

  public String getHash() {
    return hash;
  }
}
