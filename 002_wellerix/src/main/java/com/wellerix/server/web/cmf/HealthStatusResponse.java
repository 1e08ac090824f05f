/*
 * Wraps an optional Avro health report and per-test suppression configs as the single JSON
 * property healthReport. That property is null when no report is given, because
 * HealthReport.create returns null then.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.config.NotificationSuppressionConfig;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;

import java.util.Map;

import javax.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON response wrapper for health check endpoints.
 */
public class HealthStatusResponse {

  @JsonProperty
  private final HealthCheckJsonHelper.HealthReport healthReport;

  public HealthStatusResponse(@Nullable AvroHealthReport healthReport,
      @Nullable Map<String, NotificationSuppressionConfig> suppressionConfig) {
    this.healthReport = HealthCheckJsonHelper.HealthReport.create(healthReport, suppressionConfig);
  }

}
