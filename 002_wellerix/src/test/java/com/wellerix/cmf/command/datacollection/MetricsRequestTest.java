/*
 * Tests MetricsRequest.isEmptyResponse with two responses built here. One has three elements whose
 * data lists are all empty, and the other has a single element holding one metric value.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class MetricsRequestTest {

  /**
   * One shared element with empty data and trace lists; the empty response reuses this same
   * instance three times.
   */
  static final AvroTimeSeries2ResponseElement EMPTY_RESPONSE_ELEMENT = new AvroTimeSeries2ResponseElement();

  static {
    EMPTY_RESPONSE_ELEMENT.setData(Collections.<SingleMetricData>emptyList());
    EMPTY_RESPONSE_ELEMENT.setQueryTraceInfo(Collections.emptyList());
  }

  /**
   * All three list entries are the same empty element, so no element carries data.
   */
  private static AvroTimeSeries2Response getEmptyResponse() {
    List<AvroTimeSeries2ResponseElement> elements = Lists.newArrayList(
        EMPTY_RESPONSE_ELEMENT,
        EMPTY_RESPONSE_ELEMENT,
        EMPTY_RESPONSE_ELEMENT);

    AvroTimeSeries2Response response = AvroTimeSeries2Response
        .newBuilder()
        .setElements(elements)
        .build();
    return response;
  }

  /**
   * One element holding one metric with a single value of 0.0, which is enough for the response to
   * count as not empty.
   */
  private static AvroTimeSeries2Response getValidResponse() {
    DoubleMetricValue metricValue = DoubleMetricValue
        .newBuilder()
        .setTimestampSeconds(new Instant().getMillis())
        .setValue(0.0).build();
    SingleMetricData metricData = SingleMetricData
        .newBuilder()
        .setMetricId(1)
        .setValues(Lists.newArrayList(metricValue))
        .build();

    AvroTimeSeries2ResponseElement element = AvroTimeSeries2ResponseElement
        .newBuilder()
        .setData(Lists.newArrayList(metricData))
        .setQueryTraceInfo(Collections.emptyList())
        .build();

    AvroTimeSeries2Response response = AvroTimeSeries2Response
        .newBuilder()
        .setElements(Lists.newArrayList(element))
        .build();

    return response;
  }

  @Test
  public void testIsEmptyResponse() {
    boolean res;

    // The response with no data in any element has to count as empty, and the one with a single
    // data point has to count as not empty.
    res = MetricsRequest.isEmptyResponse(getEmptyResponse());
    Assert.assertTrue("When a response has at least one element with data in it, then it's not empty.", res);

    res = MetricsRequest.isEmptyResponse(getValidResponse());
    Assert.assertFalse("When a response has no elements with data, then it is empty.", res);
  }

}
