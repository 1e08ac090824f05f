/*
 * Converts an Avro health report into a structure for JSON output that pairs each test result with
 * its notification suppression config. HealthReport.create returns null for a null report.
 * Otherwise the private constructor copies the overall summary and wraps every Avro test result in
 * a HealthTestResult. Each result's config is looked up by test name in the optional map.
 * HealthTestResult forwards name, summary, explanation and suppressed flag to the wrapped Avro
 * result.
 */
package com.wellerix.server.web.cmf;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.service.config.NotificationSuppressionConfig;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Health Report generation class for JSON responses.
 */
public class HealthCheckJsonHelper {

  /**
   * Health Test Result that wraps the suppression config
   */
  public static class HealthTestResult {

    private AvroHealthTestResult healthTestResult;
    private NotificationSuppressionConfig suppressionConfig;

    public HealthTestResult(AvroHealthTestResult healthTestResult,
        @Nullable NotificationSuppressionConfig suppressionConfig) {
      // A null result fails here with NullPointerException, while a null suppression config is
      // allowed and means no config matched.
      checkNotNull(healthTestResult);

      this.healthTestResult = healthTestResult;
      this.suppressionConfig = suppressionConfig;
    }

    public String getTestName() {
      return healthTestResult.getTestName();
    }

    public int getSummary() {
      return healthTestResult.getSummary();
    }

    public String getExplanation() {
      return healthTestResult.getExplanation();
    }

    public boolean isSuppressed() {
      Boolean isSuppressed = healthTestResult.getSuppressed();
      return isSuppressed;
    }

    @Nullable
    public NotificationSuppressionConfig getSuppressionConfig() {
      return suppressionConfig;
    }
  }

  /**
   * Health report with suppression configs for JSON serialization.
   */
  public static class HealthReport {

    private int summary;
    private List<HealthTestResult> testResults;

    private HealthReport(AvroHealthReport healthReport,
        @Nullable Map<String, NotificationSuppressionConfig> suppressionConfig) {
      checkNotNull(healthReport);
      summary = healthReport.getSummary();
      // Wrapped results keep the order of the report's test results.
      testResults = Lists.newArrayList();

      for (AvroHealthTestResult result : healthReport.getTestResults()) {
        NotificationSuppressionConfig testSuppressionConfig = null;
        // With a null map, or a test name missing from it, the test gets a null config; for map
        // {"A": cfg} and tests A and B, A gets cfg and B gets null.
        if (suppressionConfig != null) {
          testSuppressionConfig = suppressionConfig.get(result.getTestName());
        }

        testResults.add(new HealthTestResult(result, testSuppressionConfig));
      }
    }

    /**
     * Create the health report with suppression configs. If the health report
     * is null, returns null.
     */
    public static HealthReport create(@Nullable AvroHealthReport healthReport,
        @Nullable Map<String, NotificationSuppressionConfig> suppressionConfig) {
      // A missing report yields null rather than an empty report.
      if (healthReport == null) {
        return null;
      }

      return new HealthReport(healthReport, suppressionConfig);
    }

    public Integer getSummary() {
      return summary;
    }

    public List<HealthTestResult> getTestResults() {
      return testResults;
    }
  }
}
