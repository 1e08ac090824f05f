package com.wellerix.cmon;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.base.Preconditions;

/**
 * Alarms are health tests made from user-defined triggers; the health test of the trigger T is
 * named "alarm:T".
 */
public class AlarmHelper {
  private static final String ALARM_PREFIX = "alarm:";

  private AlarmHelper() {
  }

  public static String getAlarmUniqueHealthTestName(String triggerName) {
    return ALARM_PREFIX + Preconditions.checkNotNull(triggerName);
  }

  /** The trigger name of an alarm's health test name, or null for other names. */
  public static String extractAlarmNameFromHealthTestName(String healthTestName) {
    if (healthTestName == null || !healthTestName.startsWith(ALARM_PREFIX)) {
      return null;
    }
    return healthTestName.substring(ALARM_PREFIX.length());
  }

  public static boolean isAlarm(HealthTestDescriptor descriptor) {
    return descriptor.isAlarm();
  }

  /** The descriptor of the alarm of this health test name on subjects of the type. */
  public static HealthTestDescriptor generateDescriptorFromAlarmUniqueName(SubjectType subjectType,
      String healthTestName) {
    String alarmName = extractAlarmNameFromHealthTestName(healthTestName);
    Preconditions.checkArgument(alarmName != null, "%s is not an alarm", healthTestName);
    return HealthTestDescriptor.forAlarm(healthTestName, subjectType, alarmName);
  }
}
