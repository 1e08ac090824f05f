/*
 * Feeds hand-built time-series answers to AlarmConditionEvaluator to check how OR and AND alarm
 * conditions turn stream counts and query errors into MET, NOT_MET or UNKNOWN. It also checks the
 * health action that an alarm's DO clause yields. The helpers build one answer for each sub-query,
 * in the order A then B.
 */
package com.wellerix.cmon.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cmon.alarms.AlarmConditionEvaluator.ConditionResult;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AlarmConditionEvaluatorTest {
  /**
   * A has a condition and B has none. Both texts recur word for word in the descriptors and in the
   * answers' tsquery fields.
   */
  private static final String A = "SELECT m1 WHERE last(m1) > 1";
  private static final String B = "SELECT m2";

  @Test
  public void testConditions() {
    AlarmDescriptor or = new AlarmDescriptor(
        "IF ((" + A + ") OR (" + B + ")) DO health:bad, email", "t", 1, 0);
    AlarmDescriptor and = new AlarmDescriptor(
        "IF ((" + A + ") AND (" + B + ")) DO health:yellow", "t", 1, 0);
    // More streams than the threshold meet a condition; as many don't.
    assertEquals(ConditionResult.MET, eval(or, response(2, 1, false)));
    // With a threshold of 1, one stream for each query meets neither side, so OR fails.
    assertEquals(ConditionResult.NOT_MET, eval(or, response(1, 1, false)));
    assertEquals(ConditionResult.NOT_MET, eval(and, response(2, 1, false)));
    assertEquals(ConditionResult.MET, eval(and, response(2, 2, false)));
    // An answer with errors is unknown, unless the other condition decides.
    assertEquals(ConditionResult.UNKNOWN, eval(and, response(2, 2, true)));
    // A with 0 streams fails, and under AND that decides the result even though B's answer has an
    // error.
    assertEquals(ConditionResult.NOT_MET, eval(and, response(0, 2, true)));
    // Under OR, A with 2 streams meets the condition, so B's error no longer matters.
    assertEquals(ConditionResult.MET, eval(or, response(2, 0, true)));

    assertEquals(HealthTestResult.Summary.RED,
        AlarmActionFactory.getHealthAction(or).getSummary());
    assertEquals(HealthTestResult.Summary.YELLOW,
        AlarmActionFactory.getHealthAction(and).getSummary());
    // rd names no health level, so this alarm does not affect health.
    assertFalse(new AlarmDescriptor("IF (" + A + ") DO health:rd", "t", 0, 0).doesAffectHealth());
  }

  private static ConditionResult eval(AlarmDescriptor d, TimeSeriesQueryResponse r) {
    return new AlarmConditionEvaluator().getConditionResult(d, r).getConditionResult();
  }

  /** Answers to A and B with so many streams; the answer to B has an error if asked. */
  private static TimeSeriesQueryResponse response(int a, int b, boolean bError) {
    TimeSeriesQueryResponse r = new TimeSeriesQueryResponse();
    r.setResponses(Lists.newArrayList(single(A, a, false), single(B, b, bError)));
    return r;
  }

  /**
   * Only the number of streams matters here, so each stream is empty. Errors and warnings are
   * always set to lists, and the error list is empty unless an error is asked for.
   */
  private static TimeSeriesSingleQueryResponse single(String tsquery, int streams,
      boolean error) {
    TimeSeriesSingleQueryResponse r = new TimeSeriesSingleQueryResponse();
    r.setTsquery(tsquery);
    List<TimeSeriesStream> s = Lists.newArrayList();
    for (int i = 0; i < streams; i++) {
      s.add(new TimeSeriesStream());
    }
    r.setTimeSeries(s);
    List<TimeSeriesError> errors = Lists.newArrayList();
    if (error) {
      errors.add(new TimeSeriesError());
    }
    r.setErrors(errors);
    r.setWarnings(Collections.emptyList());
    return r;
  }
}
