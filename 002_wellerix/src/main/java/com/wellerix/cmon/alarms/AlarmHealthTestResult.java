package com.wellerix.cmon.alarms;

import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;

/**
 * The result of the health test of a trigger on a subject: while the trigger fires, the level of
 * its health action; good while it doesn't; disabled for a disabled or removed trigger; not
 * available when its condition could not be evaluated.
 */
public class AlarmHealthTestResult {

  private final HealthTestDescriptor descriptor;
  private final AlarmDescriptor alarmDescriptor;
  private final HealthTestResult.Summary summary;
  private final String explanationKey;

  public AlarmHealthTestResult(SubjectType subjectType, AlarmDescriptor alarmDescriptor,
      HealthAction healthAction, AlarmConditionEvaluator.AlarmEvaluationResult evaluationResult,
      boolean wasTriggerRemoved) {
    Preconditions.checkNotNull(subjectType);
    this.alarmDescriptor = Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(healthAction);
    Preconditions.checkNotNull(evaluationResult);
    this.descriptor = AlarmHelper.generateDescriptorFromAlarmUniqueName(subjectType,
        AlarmHelper.getAlarmUniqueHealthTestName(alarmDescriptor.getAlarmName()));
    if (wasTriggerRemoved) {
      summary = HealthTestResult.Summary.DISABLED;
      explanationKey = "health.alarm.removed";
    } else if (!alarmDescriptor.isEnabled()) {
      summary = HealthTestResult.Summary.DISABLED;
      explanationKey = "health.alarm.disabled";
    } else {
      switch (evaluationResult.getConditionResult()) {
      case MET:
        summary = healthAction.getSummary();
        explanationKey = "health.alarm.met";
        break;
      case NOT_MET:
        summary = HealthTestResult.Summary.GREEN;
        explanationKey = "health.alarm.notMet";
        break;
      default:
        summary = HealthTestResult.Summary.NOT_AVAIL;
        explanationKey = "health.alarm.unknown";
      }
    }
  }

  public HealthTestDescriptor getTestDescriptor() {
    return descriptor;
  }

  public HealthTestResult.Summary getTestSummary() {
    return summary;
  }

  public boolean isSuppressed() {
    return alarmDescriptor.isSuppressed();
  }

  /** Why the test has its result, translated. */
  public String getExplanation() {
    return Translator.t(explanationKey, alarmDescriptor.getAlarmName());
  }
}
