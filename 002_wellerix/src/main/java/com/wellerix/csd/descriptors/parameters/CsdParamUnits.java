/*
 * The units that a bounded parameter may give for its value.
 */
package com.wellerix.csd.descriptors.parameters;

public enum CsdParamUnits {
  MILLISECONDS,
  SECONDS,
  MINUTES,
  HOURS,
  BYTES,
  KILOBYTES,
  MEGABYTES,
  GIGABYTES,
  PERCENT,
  PAGES,
  TIMES,
  LINES
}
