/*
 * Immutable chart point with a long x and a double y, both written as JSON properties.
 */
package com.wellerix.server.web.common.charts.include;

import org.codehaus.jackson.annotate.JsonProperty;

public class XYPoint {
  @JsonProperty
  public final long x;

  @JsonProperty
  public final double y;

  public XYPoint(long x, double y) {
    this.x = x;
    this.y = y;
  }
}
