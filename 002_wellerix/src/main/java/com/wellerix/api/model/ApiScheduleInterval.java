/*
 * Lists six schedule units as constants, from MINUTE up to YEAR.
 */
package com.wellerix.api.model;

public enum ApiScheduleInterval {
  MINUTE,
  HOUR,
  DAY,
  WEEK,
  MONTH,
  YEAR;
}
