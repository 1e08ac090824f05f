package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.avro.specific.SpecificRecord;

/**
 * The status of a subject whose record carries the results of its health tests, by test name,
 * in a field {@code healthResults}.
 */
public abstract class AbstractSubjectWithHealthStatus extends AbstractSubjectStatus {

  protected AbstractSubjectWithHealthStatus(SpecificRecord record) {
    super(record);
    if (get("healthResults") == null) {
      put("healthResults", noHealthResults());
    }
  }

  /**
   * The results of the subject's health tests, suppressed ones included, ordered by test name.
   * Each test is looked up among the tests (and alarms) of the given subject type; a test that
   * no longer exists gets a descriptor of a deprecated test.
   *
   * @param subjectType the subject type of the subject. Cannot be null.
   */
  public ImmutableList<HealthTestSummary> getHealthCheckSummaries(SubjectType subjectType) {
    AvroHealthResults healthResults = (AvroHealthResults) get("healthResults");
    Map<String, HealthTestSummary> byName = Maps.newTreeMap();
    addSummaries(byName, subjectType, healthResults.getResults(), false);
    addSummaries(byName, subjectType, healthResults.getSuppressedResults(), true);
    return ImmutableList.copyOf(byName.values());
  }

  private static void addSummaries(Map<String, HealthTestSummary> byName,
      SubjectType subjectType, Map<String, AvroStatusHealthTestResult> results,
      boolean suppressed) {
    if (results == null) {
      return;
    }
    for (Map.Entry<String, AvroStatusHealthTestResult> e : results.entrySet()) {
      String testName = e.getKey().toString();
      Summary summary = Summary.safeFromInt(e.getValue().getSummary());
      byName.put(testName, new HealthTestSummary(
          AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(subjectType, testName),
          summary == null ? Summary.NOT_AVAIL : summary, suppressed));
    }
  }
}
