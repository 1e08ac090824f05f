/*
 * Checks a Spring-wired ServerLogFetcher against a real application context instead of mocks. The
 * active test reads the server log with context. Two ignored tests build a time window, search it
 * through a collector bean taken from the same context, and expect at least one event back. The
 * context is thrown away after the class so its beans do not leak into other test classes.
 */
package com.wellerix.server.cmf.log;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.server.web.cmf.LogSearchFilters;

import java.io.IOException;

import org.joda.time.DateTime;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Integration tests for ServerLogFetcher.
 */
@ContextConfiguration
@RunWith(SpringJUnit4ClassRunner.class)
@DirtiesContext(classMode=DirtiesContext.ClassMode.AFTER_CLASS)
public class ServerLogFetcherIntegrationTest {

  /**
   * The logger is named after LogSearcher, not this class; the large-line test writes its marker
   * lines through it and then expects to find them in the search.
   */
  private static final Logger LOG = LoggerFactory.getLogger(LogSearcher.class);

  @Autowired
  private ServerLogFetcher fetcher;

  @Autowired
  private ApplicationContext context;

  @Test(timeout = 60000L)
  public void testLogWithContext() throws Exception {
    // Offset 0, a null direction and 10 events; only a non-null result is checked, not its
    // content.
    String events = fetcher.getLogFileWithContext(0L, null, 10L);
    assertNotNull(events);
  }

  @Ignore
  @Test(timeout = 60000L)
  public void testLogSearch() throws Exception {
    // The window runs from ten minutes ago to now, so it only finds events if the server logged
    // something in that span.
    final long end = DateTime.now().getMillis();
    final long start = DateTime.now().minusMinutes(10).getMillis();
    final LogSearchEventsCollectorWriteable collector = filterLogs(start, end);
    assertNotNull(collector.getEvents());
    assertTrue(collector.getEvents().size() > 0);
  }

  @Ignore
  @Test(timeout = 60000L)
  public void testLogWithLargeLinesSearch() throws Exception {
    // A single 10,000-character line of dots, so the search must cope with an oversized log line.
    StringBuilder sb = new StringBuilder(10000);
    for (int i = 0; i < 10000; i++) {
      sb.append(".");
    }
    // Start is moved 10 ms earlier and end (set below) 10 ms later, so the first and last marker
    // lines fall inside the window.
    final long start = DateTime.now().getMillis() - 10;
    LOG.info("testLogWithLargeLinesSearch logs start.");
    // One-second pauses spread the three lines apart in time before the end of the window is
    // taken.
    Thread.sleep(1000);
    LOG.info(sb.toString());
    Thread.sleep(1000);
    LOG.info("testLogWithLargeLinesSearch logs end.");
    Thread.sleep(1000);
    final long end = DateTime.now().getMillis() + 10;
    final LogSearchEventsCollectorWriteable collector = filterLogs(start, end);
    assertNotNull(collector.getEvents());
    assertTrue(collector.getEvents().size() > 0);
  }

  private LogSearchEventsCollectorWriteable filterLogs(long start, long end)
      throws IOException {
    final LogSearchEventsCollectorWriteable collector = context.getBean(LogSearchEventsCollectorWriteable.class);
    // Times go in as millisecond strings, DEBUG level, at most 10 results, timeout "50". Role id
    // -2 is the value that turns on the server search; the unit test shows that without it the
    // fetcher does nothing.
    final LogSearchFilters filters = LogSearchFilters.builder().
        withStartTimeInMills(String.valueOf(start)).
        withEndTimeInMills(String.valueOf(end)).
        withLogLevel("DEBUG").
        withNumResults(10).
        withTimeout("50").
        withRoleIds(String.valueOf(-2L)).
        validateAndBuild();
    // Results are written into the collector, which is returned for the caller's assertions.
    fetcher.searchServerLogs(filters, collector);
    return collector;
  }


}
