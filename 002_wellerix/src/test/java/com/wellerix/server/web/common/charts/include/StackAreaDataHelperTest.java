/*
 * Checks that StackAreaDataHelper turns a map of labelled point lists into a TimeSeriesResponse
 * with one series per map entry, in map order. Each series should carry its map key as label, the
 * given unit as first numerator, and the input points as x and y values.
 */
package com.wellerix.server.web.common.charts.include;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;

public class StackAreaDataHelperTest {
  @Test
  public void test() {
    // A linked map keeps insertion order, which is why foo is expected at index 0 and bar at index
    // 1.
    Map<String, List<TimeSeriesPoint>> series = Maps.newLinkedHashMap();

    List<TimeSeriesPoint> series1 = Lists.newLinkedList();
    series1.add(new TimeSeriesPoint(new Instant(1), 1.0));
    series1.add(new TimeSeriesPoint(new Instant(2), 2.0));
    List<TimeSeriesPoint> series2 = Lists.newLinkedList();
    series2.add(new TimeSeriesPoint(new Instant(2), 3.0));
    series2.add(new TimeSeriesPoint(new Instant(3), 4.0));
    series.put("foo", series1);
    series.put("bar", series2);
    TimeSeriesResponse output =
        new StackAreaDataHelper().toTimeSeriesResponse(series, "bytes");

    // Two map entries give two series, even though the lists overlap at instant 2.
    assertEquals(2, output.getTimeSeries().size());

    assertEquals("foo", output.getTimeSeries().get(0).getMetadata().getLabel());
    assertEquals("bytes", output.getTimeSeries().get(0).getMetadata().getUnits()
        .getNumerators().get(0));

    // The second series is bar, whose first point was instant 2 with value 3.0, so x is expected
    // as 2 and y as 3 within 0.001.
    assertEquals(2, output.getTimeSeries().get(1).getData().get(0).x);
    assertEquals(3, output.getTimeSeries().get(1).getData().get(0).y, 0.001);
  }
}
