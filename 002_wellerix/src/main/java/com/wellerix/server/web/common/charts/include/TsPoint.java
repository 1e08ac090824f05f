/*
 * One chart point, serialized as x, the timestamp in milliseconds set by
 * transformFromTsDataPointToTsPoint, y, the value, and the point type plus rollup statistics. The
 * constructor throws NullPointerException on a null type, while rollupStatistics may be null.
 */
package com.wellerix.server.web.common.charts.include;

import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;

public class TsPoint {
  @JsonProperty public final long x;
  @JsonProperty public final double y;
  @JsonProperty public final TimeSeriesDataPointType type;
  @JsonProperty public final TimeSeriesRollupStatistics rollupStatistics;

  public TsPoint(long x, double y, TimeSeriesDataPointType type, TimeSeriesRollupStatistics rollupStatistics) {
    Preconditions.checkNotNull(type);
    this.x = x;
    this.y = y;
    this.type = type;
    this.rollupStatistics = rollupStatistics;
  }
}
