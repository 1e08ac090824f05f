/*
 * Units for a schedule's repeat interval, from seconds to years.
 */
package com.wellerix.cmf.model;

public enum ScheduleRepeatIntervalUnit {
  @Deprecated SECOND,
  MINUTE,
  HOUR,
  DAY,
  WEEK,
  MONTH,
  YEAR
}
