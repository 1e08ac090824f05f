package com.wellerix.cmon.alarms;

import com.wellerix.cmf.tsquery.AlarmCondition;
import com.wellerix.cmf.tsquery.AlarmConditionExpr;
import com.wellerix.cmf.tsquery.AlarmConditionLeaf;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Evaluates the condition of a trigger on the response to its queries. A single query's
 * condition is met when the query returns more streams than the trigger's stream threshold; it is
 * unknown when the response has no answer to the query, or an answer with errors. An AND of
 * conditions is met when all are, not met when one is not; an OR is met when one is, not met
 * when none is; else unknown.
 */
public class AlarmConditionEvaluator {

  public enum ConditionResult {
    MET,
    NOT_MET,
    UNKNOWN
  }

  /** The result of a trigger's condition and the number of streams each query returned. */
  public static class AlarmEvaluationResult {
    private final ConditionResult conditionResult;
    private final Map<String, Integer> streamCounts;

    public AlarmEvaluationResult(ConditionResult conditionResult,
        Map<String, Integer> streamCounts) {
      this.conditionResult = Preconditions.checkNotNull(conditionResult);
      this.streamCounts = Preconditions.checkNotNull(streamCounts);
    }

    public ConditionResult getConditionResult() {
      return conditionResult;
    }

    /** The streams returned by each query that was answered without errors. */
    public Map<String, Integer> getStreamCounts() {
      return streamCounts;
    }
  }

  public AlarmEvaluationResult getConditionResult(AlarmDescriptor descriptor,
      TimeSeriesQueryResponse response) {
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(response);
    Map<String, Integer> counts = Maps.newLinkedHashMap();
    if (response.getResponses() != null) {
      for (TimeSeriesSingleQueryResponse r : response.getResponses()) {
        if ((r.getErrors() == null || r.getErrors().isEmpty()) && r.getTimeSeries() != null) {
          counts.put(r.getTsquery(), r.getTimeSeries().size());
        }
      }
    }
    ConditionResult result = evaluate(descriptor.getAlarm().getAlarmCondition(), counts,
        descriptor.getStreamThreshold());
    return new AlarmEvaluationResult(result, counts);
  }

  private ConditionResult evaluate(AlarmCondition condition, Map<String, Integer> counts,
      int streamThreshold) {
    if (condition instanceof AlarmConditionLeaf) {
      Integer count = counts.get(((AlarmConditionLeaf) condition).getTsquery());
      if (count == null) {
        return ConditionResult.UNKNOWN;
      }
      return count > streamThreshold ? ConditionResult.MET : ConditionResult.NOT_MET;
    }
    Preconditions.checkArgument(condition instanceof AlarmConditionExpr,
        "Unknown condition %s", condition);
    AlarmConditionExpr expr = (AlarmConditionExpr) condition;
    // The result that decides the expression alone: one unmet condition for AND, one met for OR.
    ConditionResult decisive = expr.and() ? ConditionResult.NOT_MET : ConditionResult.MET;
    boolean unknown = false;
    for (AlarmCondition c : expr.getConditions()) {
      ConditionResult r = evaluate(c, counts, streamThreshold);
      if (r == decisive) {
        return decisive;
      }
      unknown |= r == ConditionResult.UNKNOWN;
    }
    if (unknown) {
      return ConditionResult.UNKNOWN;
    }
    return decisive == ConditionResult.MET ? ConditionResult.NOT_MET : ConditionResult.MET;
  }
}
