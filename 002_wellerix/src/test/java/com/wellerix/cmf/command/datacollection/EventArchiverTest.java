/*
 * Tests EventsArchiver, which pages events out of an event query API into an events.json file
 * inside a target directory. testEventsArchiver uses a real EventCatcherService with a fixed Joda
 * clock to check which events fall in the time window and in what order they are written, then
 * zips the directory to check the file name. In the batching tests MockEventQueryAPI replaces the
 * store and records every query, so the tests can assert how the archiver splits a capped number
 * of events into pages. MutableSimpleEvent lets Jackson read the archived JSON back into event
 * objects.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventComparator;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventArchiverTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(EventArchiverTest.class);

  /**
   * Event that Jackson can build through the implicit no-argument constructor and the setters when
   * reading events.json back; toString calls getTime on timestamp, so it needs a non-null
   * timestamp.
   */
  private static class MutableSimpleEvent implements Event {
    private String content;
    private Date timestamp;
    private Map<String, List<String>> attributes;

    @Override
    public String getContent() {
      return content;
    }

    @Override
    public Date getTimestamp() {
      return timestamp;
    }

    @Override
    public Map<String, List<String>> getAttributes() {
      return attributes;
    }

    public void setContent(String content) {
      this.content = content;
    }

    public void setTimestamp(Date timestamp) {
      this.timestamp = timestamp;
    }

    public void setAttributes(Map<String, List<String>> attributes) {
      this.attributes = attributes;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("attributes", attributes)
          .add("content", content)
          .add("timestamp", timestamp.getTime())
          .toString();
    }
  }

  @Test
  public void testEventsArchiver() throws Exception {
    File archiveDir = null;
    File tmpZip = null;
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    try {
      EventCatcherService eventStore = new EventCatcherService();
      eventStore.start();

      // Fixes Joda's current time at 7200 ms, so new Instant() below is 7200 and the window runs
      // from 5700 to 7200 ms: event1 at 5000 falls outside, while event2 at 6000 and event3 at
      // 7000 fall inside.
      DateTimeUtils.setCurrentMillisFixed(7200);

      long timestamp1 = 5000;
      long timestamp2 = 6000;
      long timestamp3 = 7000;

      String content1 = "content1";
      String content2 = "content2";
      String content3 = "content3";

      Event event1 = new SimpleEvent(content1, new Date(timestamp1));
      Event event2 = new SimpleEvent(content2, new Date(timestamp2));
      Event event3 = new SimpleEvent(content3, new Date(timestamp3));

      // Publish events
      eventStore.publishEventNoThreading(event1);
      eventStore.publishEventNoThreading(event2);
      eventStore.publishEventNoThreading(event3);

      eventStore.forceUpdate();

      archiveDir = Files.createTempDir();
      tmpZip = File.createTempFile("testEventsArchiver", ".zip");

      Instant endTime = new Instant();
      Instant startTime = endTime.minus(new Duration(1500));
      // The two Integer.MAX_VALUE arguments are the event cap and batch size that the batching
      // test exercises, so neither one limits the three events published here.
      EventsArchiver archiver =
              new EventsArchiver(archiveDir, sdp, startTime, endTime,
                            null, null, eventStore,
                      Integer.MAX_VALUE, Integer.MAX_VALUE);

      archiver.archive();

      ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(tmpZip);
      HandlerUtil.archiveDirectory(archiveDir, zaos);
      zaos.close();

      ZipArchiveInputStream zis = new ZipArchiveInputStream(new FileInputStream(tmpZip));
      ZipArchiveEntry zipEntry = zis.getNextZipEntry();
      // The archiver's output must be the first entry in the zipped directory and must be named
      // events.json.
      Assert.assertEquals(zipEntry.getName(), "events.json");

      String eventsJson = IOUtils.toString(zis);
      zis.close();

      ObjectMapper mapper = new ObjectMapper();
      TypeReference<List<MutableSimpleEvent>> typeRef
              = new TypeReference<List<MutableSimpleEvent>>() {};

      List<Event> actualEvents = mapper.readValue(eventsJson, typeRef);
      // Two events, not three, because event1 lies before the window start of 5700 ms.
      Assert.assertEquals(2, actualEvents.size());

      // Compare ignoring attributes that may have been added to the events.
      Assert.assertTrue(EventComparator.equalsIgnoringAddedAttrs(event2,
          actualEvents.get(1)));
      // event3 at index 0 and event2 at index 1 means the archive is expected in newest-first
      // order.
      Assert.assertTrue(EventComparator.equalsIgnoringAddedAttrs(event3,
          actualEvents.get(0)));
    } finally {
      // Restores the system clock even when the test fails, because the fixed time is global in
      // Joda and would otherwise carry into other tests.
      DateTimeUtils.setCurrentMillisSystem();

      try {
        if (archiveDir != null) {
          FileUtils.forceDelete(archiveDir.getCanonicalFile());
        }
      } catch (IOException e) {
        // A cleanup failure is only logged, so it cannot replace the outcome of the test itself.
        LOG.warn("Failed to clean up temporary archiveDir", e);
      }

      if (tmpZip != null) {
        tmpZip.delete();
      }
    }
  }

  /**
   * Serves a fixed list of events whose contents run from "1" to the count, with no timestamp or
   * attributes set, and records every query it receives in order.
   */
  class MockEventQueryAPI implements EventStoreQueryAPI {
    List<EventQuery> queries = Lists.newArrayList();
    List<Event> events = Lists.newArrayList();

    MockEventQueryAPI(int count) {
      for (int i = 0; i < count; i ++) {
        MutableSimpleEvent ev = new MutableSimpleEvent();
        ev.content = Integer.toString(i + 1);
        events.add(ev);
      }
    }

    @Override
    public QueryResult doQuery(EventQuery query) throws IOException {
      queries.add(query);

      // Only an index past the end takes this branch; an index equal to the size falls through and
      // yields an empty sublist, because min(maxResults, 0) is 0.
      if (query.getFirstResultIndex() > events.size()) {
        // return no results
        return new QueryResult(events.size(), Lists.<Event>newArrayList());
      }

      // Example: with 25 events, start 20 and maxResults 1, end is 20 + min(1, 5) = 21, which
      // returns only event "21". The reported total is always the full list size, whatever page is
      // served.
      int start = query.getFirstResultIndex();
      int end = start + Math.min(query.getMaxResults(),
          events.size() - start);
      return new QueryResult(events.size(), events.subList(start, end));
    }

    public List<String> getAllValuesForAttribute(String attributeName)
        throws IOException {
      throw new RuntimeException("unsupported");
    }

    public void closeQueryAPI() throws IOException {
      // No-op
    }
  }

  @Test
  public void testEventsArchiverBatching() throws Exception {
    File tmp = Files.createTempDir();
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    // The mock holds 25 events but the cap is 21, so the cap, not the end of the data, must stop
    // the archiver.
    MockEventQueryAPI eqa = new MockEventQueryAPI(25);
    EventsArchiver archiver = new EventsArchiver(tmp, sdp,
        new Instant(), new Instant(),
        null, null, eqa, 21, 7);
    archiver.archive();

    // With at most 21 events in batches of 7, three queries are made.
    Assert.assertEquals(0, eqa.queries.get(0).getFirstResultIndex());
    Assert.assertEquals(7, eqa.queries.get(0).getMaxResults());
    Assert.assertEquals(7, eqa.queries.get(1).getFirstResultIndex());
    Assert.assertEquals(7, eqa.queries.get(1).getMaxResults());
    Assert.assertEquals(14, eqa.queries.get(2).getFirstResultIndex());
    Assert.assertEquals(7, eqa.queries.get(2).getMaxResults());
    Assert.assertEquals(3, eqa.queries.size());
    String evs = Files.toString(new File(tmp, "events.json"),
        Charsets.UTF_8);
    Assert.assertTrue(evs.contains("content\" : \"1\""));
    Assert.assertTrue(evs.contains("content\" : \"21\""));
    // Each serialized event has exactly one attributes key, so 21 matches means exactly the 21
    // capped events were written.
    Assert.assertEquals(21, countMatches("attributes", evs));

    // Same test, but in batches of 5.
    eqa = new MockEventQueryAPI(25);
    archiver = new EventsArchiver(tmp, sdp,
        new Instant(), new Instant(),
        null, null, eqa, 21, 5);
    archiver.archive();
    // Five queries: four full pages at 0, 5, 10 and 15, then a fifth at 20 shrunk to one event so
    // the total stays at the cap of 21.
    Assert.assertEquals(5, eqa.queries.size());
    Assert.assertEquals(0, eqa.queries.get(0).getFirstResultIndex());
    Assert.assertEquals(5, eqa.queries.get(0).getMaxResults());
    Assert.assertEquals(5, eqa.queries.get(1).getFirstResultIndex());
    Assert.assertEquals(5, eqa.queries.get(1).getMaxResults());
    Assert.assertEquals(10, eqa.queries.get(2).getFirstResultIndex());
    Assert.assertEquals(5, eqa.queries.get(2).getMaxResults());
    Assert.assertEquals(15, eqa.queries.get(3).getFirstResultIndex());
    Assert.assertEquals(5, eqa.queries.get(3).getMaxResults());
    Assert.assertEquals(20, eqa.queries.get(4).getFirstResultIndex());
    Assert.assertEquals(1, eqa.queries.get(4).getMaxResults());
    // tmp is reused from the first run; finding 21 attributes again rather than 42 shows that
    // archiving replaces events.json instead of appending to it.
    evs = Files.toString(new File(tmp, "events.json"),
        Charsets.UTF_8);
    Assert.assertTrue(evs.contains("content\" : \"1\""));
    Assert.assertTrue(evs.contains("content\" : \"21\""));
    Assert.assertEquals(21, countMatches("attributes", evs));

    // When all events fit in one batch, a single query is made.
    eqa = new MockEventQueryAPI(5);
    archiver = new EventsArchiver(tmp, sdp,
        new Instant(), new Instant(),
        null, null, eqa, 200, 100);
    archiver.archive();
    Assert.assertEquals(1, eqa.queries.size());
  }

  /**
   * The timeout makes the test fail instead of hang if a batch size of 0 left the archiver looping
   * without advancing.
   */
  @Test(timeout = 10000)
  public void testEventsArchiverZeroBatchSize() throws Exception {
    File tmp = Files.createTempDir();
    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    MockEventQueryAPI eqa = new MockEventQueryAPI(5);
    // A batch size of 0 fetches no events; the first, empty batch ends the archiving.
    EventsArchiver archiver = new EventsArchiver(tmp, sdp,
        new Instant(), new Instant(),
        null, null, eqa, 10, 0);
    archiver.archive();
    Assert.assertEquals(1, eqa.queries.size());
    // The file must exist even though no event was fetched.
    Assert.assertTrue(new File(tmp, "events.json").isFile());
  }

  /**
   * Counts non-overlapping matches of a regular expression; callers pass a plain word, so this
   * amounts to counting its literal occurrences.
   */
  private int countMatches(String regexp, String input) {
    int matches = 0;
    Matcher m = Pattern.compile(regexp).matcher(input);
    while (m.find()) {
      matches++;
    }
    return matches;
  }
}
