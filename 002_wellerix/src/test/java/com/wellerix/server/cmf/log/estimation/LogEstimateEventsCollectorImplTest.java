/*
 * Checks the estimate collector through its public accessors. Errors that several hosts report
 * with the same text are grouped under one message key. Successful estimate events record each
 * host as succeeded and add to the total estimate.
 */
package com.wellerix.server.cmf.log.estimation;

import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LogEstimateEventsCollectorImplTest {

  private LogEstimateEventsCollectorImpl collector;

  @Before
  public void setup() {
    collector = new LogEstimateEventsCollectorImpl();
  }

  @Test
  public void testAddErrorMessage() {
    String message = "Message with exception";
    String host1 = "testHost1";
    String host2 = "testHost2";

    collector.addErrorMessage(host1, message);
    collector.addErrorMessage(host2, message);

    Assert.assertEquals(1, collector.getMessages().size());
    // Both hosts send the same message, so there is one key listing two hosts, and no host counts
    // as succeeded.
    Assert.assertEquals(2, collector.getMessages().get(message).size());
    Assert.assertEquals(0, collector.getSucceededHostNames().size());

  }

  @Test
  public void testAddLogEstimates() {
    int numberOfEvents = 5;
    generateEstimateEvents(numberOfEvents);
    // The estimates run from 1 to numberOfEvents, so the total is a triangular number: 5 * 6 / 2 =
    // 15.
    int expectedEstimate = numberOfEvents * (numberOfEvents + 1) / 2;

    Assert.assertEquals(0, collector.getMessages().size());
    Assert.assertEquals(numberOfEvents, collector.getSucceededHostNames()
        .size());
    Assert.assertEquals(expectedEstimate, collector.getEstimate());

  }

  private List<LogEstimateEvent> generateEstimateEvents(int size) {
    String host = "testHost";
    List<LogEstimateEvent> estimateEventList = Lists.newArrayList();

    for (int index = 1; index <= size; index++) {
      LogEstimateEvent estimateEvent = new LogEstimateEvent();
      estimateEvent.setSuccess(true);
      estimateEvent.setEstimate(index);

      estimateEventList.add(estimateEvent);
      // Adding the index to the host name keeps the names distinct, so each event adds one
      // succeeded host.
      collector.addLogEstimate(estimateEvent,host + index);
    }

    return estimateEventList;
  }

}
