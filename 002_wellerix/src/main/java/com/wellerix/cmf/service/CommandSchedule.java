/*
 * Lists the repeat choices for a scheduled command, each pairing an interval unit with a count of
 * units. NEVER has a null unit and a count of 0. The annotations supply description keys under the
 * "message.commandSchedule." prefix.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.service.config.EnumParamSpec;

@EnumParamSpec.EnumParamClass(descriptionKeyPrefix="message.commandSchedule.")
public enum CommandSchedule {
  @EnumParamSpec.EnumParamLiteral(descriptionKey="never") NEVER(null, 0),
  @EnumParamSpec.EnumParamLiteral(descriptionKey="minutes") MINUTE(ScheduleRepeatIntervalUnit.MINUTE, 1),
  @EnumParamSpec.EnumParamLiteral(descriptionKey="hours") HOUR(ScheduleRepeatIntervalUnit.HOUR, 1),
  @EnumParamSpec.EnumParamLiteral(descriptionKey="daily") DAILY(ScheduleRepeatIntervalUnit.DAY, 1),
  @EnumParamSpec.EnumParamLiteral(descriptionKey="weekly") WEEKLY(ScheduleRepeatIntervalUnit.WEEK, 1),
  @EnumParamSpec.EnumParamLiteral(descriptionKey="monthly") MONTHLY(ScheduleRepeatIntervalUnit.MONTH, 1);

  /**
   * Not final, because setRepeatInterval() can change it for HOUR.
   */
  private long repeatInterval;
  private final ScheduleRepeatIntervalUnit repeatIntervalUnit;

  CommandSchedule(ScheduleRepeatIntervalUnit repeatIntervalUnit, long repeatInterval) {
    this.repeatIntervalUnit = repeatIntervalUnit;
    this.repeatInterval = repeatInterval;
  }

  public long getRepeatInterval() {
    return repeatInterval;
  }

  public ScheduleRepeatIntervalUnit getRepeatIntervalUnit() {
    return repeatIntervalUnit;
  }

  /**
   * Only HOUR accepts a new interval, and calls on every other constant are ignored. Each enum
   * constant is one shared instance, so the change is seen by every user of HOUR.
   */
  public void setRepeatInterval(long value) {
    if (repeatIntervalUnit == ScheduleRepeatIntervalUnit.HOUR) {
      repeatInterval = value;
    }
  }
}
