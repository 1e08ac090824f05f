package com.wellerix.cmf.protocol.firehose.nozzle.util;

import com.wellerix.cmon.alarms.AlarmHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Builds the Avro form of health reports.
 */
public final class AvroHealthUtil {

  private AvroHealthUtil() {
  }

  /**
   * A health report of the given overall summary with the given test results, each with its
   * test name, summary, explanation and whether it is suppressed.
   */
  public static AvroHealthReport toAvroHealthReport(List<AlarmHealthTestResult> results,
      HealthTestResult.Summary summary) {
    Preconditions.checkNotNull(results);
    Preconditions.checkNotNull(summary);
    List<AvroHealthTestResult> testResults = Lists.newArrayListWithCapacity(results.size());
    for (AlarmHealthTestResult result : results) {
      testResults.add(AvroHealthTestResult.newBuilder()
          .setTestName(result.getTestDescriptor().getUniqueName())
          .setSummary(result.getTestSummary().value)
          .setExplanation(result.getExplanation())
          .setSuppressed(result.isSuppressed())
          .build());
    }
    return AvroHealthReport.newBuilder()
        .setSummary(summary.value)
        .setTestResults(testResults)
        .build();
  }
}
