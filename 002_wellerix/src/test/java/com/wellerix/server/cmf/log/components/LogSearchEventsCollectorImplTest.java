/*
 * Tests LogSearchEventsCollectorImpl without Spring or mocks, on a fresh collector for each test.
 * Error messages are grouped by message text with one entry per reporting host, and a batch of
 * events is stored under the host it was added for.
 */
package com.wellerix.server.cmf.log.components;

import static org.junit.Assert.assertEquals;

import com.wellerix.server.cmf.log.LogSearchEvents;
import com.google.common.collect.Lists;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

public class LogSearchEventsCollectorImplTest {

  private LogSearchEventsCollectorImpl collector;

  @Before
  public void setup() {
    collector = new LogSearchEventsCollectorImpl();
  }

  @Test
  public void testAddErroMessag() {
    final String message = "this is my message";
    final String host = "testHost";
    final String host2 = "testHost2";
    collector.addErrorMessage(host, message);
    collector.addErrorMessage(host2, message);
    // The same message reported from two hosts gives one message key holding two entries.
    assertEquals(1, collector.getMessages().size());
    assertEquals(2, collector.getMessages().get(message).size());
  }


  @Test
  public void testAddLogEventsSuccess() {
    final String host = "mynewhost";
    LogSearchEvents events = createLogEvents(10);
    // Each of the ten events carries its own host, yet the collector's events report the host
    // passed here, while the batch's own first event still reads host0. The ten batch messages
    // also end up in the collector's messages.
    collector.addLogEvents(events, host);
    assertEquals(10, collector.getEvents().size());
    assertEquals(host, collector.getEvents().get(0).host);
    assertEquals(10, collector.getMessages().size());
    assertEquals("host0", events.events.get(0).host);
  }

  private LogSearchEvents createLogEvents(int size) {
    final LogSearchEvents events = new LogSearchEvents();
    events.success = true;
    events.events = Lists.newArrayList();
    events.messages = Lists.newArrayList();
    // Hosts and messages differ per index (host0, My message0, …); message text, level and source
    // are the same for all.
    for (int i = 0; i < size ; i++) {
      final LogSearchEvents.LogEvent event = new LogSearchEvents.LogEvent();
      event.time = new DateTime();
      event.host = "host" + i;
      event.message = "message1";
      event.loglevel = "logLevel1";
      event.source = "source1";
      events.events.add(event);
      events.messages.add("My message" + i);
    }
    return events;
  }
}
