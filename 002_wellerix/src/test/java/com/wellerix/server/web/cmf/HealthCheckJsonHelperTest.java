/*
 * Checks that HealthCheckJsonHelper's wrappers copy fields from the Avro health records: one test
 * result, a null report, and a report holding three empty results.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.server.web.cmf.HealthCheckJsonHelper.HealthReport;
import com.wellerix.server.web.cmf.HealthCheckJsonHelper.HealthTestResult;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Test;

public class HealthCheckJsonHelperTest {

  @Test
  public void testHealthTestResult() {
    AvroHealthTestResult avroHealthTestResult = new AvroHealthTestResult();
    avroHealthTestResult.setExplanation("explanation");
    // The Avro summary is an Integer, so the assertion compares its intValue with the wrapper's
    // int summary.
    avroHealthTestResult.setSummary(42);
    avroHealthTestResult.setTestName("test name");
    avroHealthTestResult.setSuppressed(false);

    final HealthTestResult healthTestResult =
        new HealthTestResult(avroHealthTestResult, null);
    assertEquals(avroHealthTestResult.getExplanation(), healthTestResult.getExplanation());
    assertEquals(avroHealthTestResult.getSummary().intValue(), healthTestResult.getSummary());
    assertEquals(avroHealthTestResult.getTestName(), healthTestResult.getTestName());
  }

  @Test
  public void testHealthReportFactoryGivenNull() {
    // A null report must produce a null result, not an exception.
    assertEquals(null, HealthReport.create(null, null));
  }

  @Test
  public void testHealthReport() {
    AvroHealthReport avroHealthReport = new AvroHealthReport();
    avroHealthReport.setSummary(34);

    List<AvroHealthTestResult> testResults = Lists.newArrayList();
    // These results have no fields set. Only the count is checked, so wrapping must accept unset
    // results and keep all 3.
    testResults.add(new AvroHealthTestResult());
    testResults.add(new AvroHealthTestResult());
    testResults.add(new AvroHealthTestResult());
    avroHealthReport.setTestResults(testResults);

    final HealthReport healthReport = HealthReport.create(avroHealthReport, null);
    assertEquals(avroHealthReport.getSummary(), healthReport.getSummary());

    final List<HealthTestResult> actualTestResults = healthReport.getTestResults();
    assertEquals(avroHealthReport.getTestResults().size(), actualTestResults.size());
  }
}
