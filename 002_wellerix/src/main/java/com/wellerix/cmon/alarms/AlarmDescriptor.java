package com.wellerix.cmon.alarms;

import com.wellerix.cmf.tsquery.Alarm;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmon.AlarmConfig;
import com.google.common.base.Preconditions;

/**
 * A trigger with its expression parsed: the alarm ("IF (SELECT ...) DO health:bad"), the number
 * of streams above which a condition is met, and how long a result stays valid.
 */
public class AlarmDescriptor {

  /** The prefix of the actions that set the health of the subject. */
  static final String HEALTH_ACTION_PREFIX = "health:";

  private final String alarmName;
  private final Alarm alarm;
  private final int streamThreshold;
  private final long validityWindowInMs;
  private final boolean enabled;
  private final boolean suppressed;

  /** @throws com.wellerix.cmf.tsquery.QueryException if the expression is no valid alarm */
  public AlarmDescriptor(AlarmConfig config) {
    this(config.getTriggerExpression(), config.getTriggerName(), config.getStreamThreshold(),
        config.getValidityWindowInMs(), config.isEnabled(), config.isSuppressed());
  }

  /** An enabled, unsuppressed trigger. */
  public AlarmDescriptor(String expression, String alarmName, int streamThreshold,
      long validityWindowInMs) {
    this(expression, alarmName, streamThreshold, validityWindowInMs, true, false);
  }

  private AlarmDescriptor(String expression, String alarmName, int streamThreshold,
      long validityWindowInMs, boolean enabled, boolean suppressed) {
    Preconditions.checkNotNull(expression);
    this.alarmName = Preconditions.checkNotNull(alarmName);
    Preconditions.checkArgument(streamThreshold >= 0, "Negative stream threshold");
    this.alarm = TsqueryUtils.getParsedAlarm(expression);
    this.streamThreshold = streamThreshold;
    this.validityWindowInMs = validityWindowInMs;
    this.enabled = enabled;
    this.suppressed = suppressed;
  }

  public String getAlarmName() {
    return alarmName;
  }

  public Alarm getAlarm() {
    return alarm;
  }

  /** A condition is met when its query returns more streams than this. */
  public int getStreamThreshold() {
    return streamThreshold;
  }

  public long getValidityWindowInMs() {
    return validityWindowInMs;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isSuppressed() {
    return suppressed;
  }

  /** Whether one of the actions sets the subject's health to a known level. */
  public boolean doesAffectHealth() {
    return AlarmActionFactory.findHealthAction(this) != null;
  }
}
