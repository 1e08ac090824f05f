/*
 * Unit tests for ServerLogFetcherImpl. The mocked JythonObjectFactory hands out a mocked
 * ServerLogSearcher bridge, so log reads and searches can be checked against the bridge. The
 * mocked mapper turns the bridge's JSON string into LogSearchEvents. The fetcher is a spy so the
 * local hostname lookup can be stubbed.
 */
package com.wellerix.server.cmf.log.components;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.wellerix.server.cmf.jython.JythonObjectFactory;
import com.wellerix.server.cmf.log.LogSearchEvents;
import com.wellerix.server.cmf.log.LogSearchEventsCollectorWriteable;
import com.wellerix.server.web.cmf.LogSearchFilters;
import com.wellerix.server.web.cmf.LogSearchFiltersTest;
import com.wellerix.server.web.cmf.logs.ServerLogSearcher;

import java.io.File;
import java.net.UnknownHostException;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ServerLogFetcherImplTest {

  @Mock
  private JythonObjectFactory objectFactory;

  @Mock
  private ObjectMapper mapper;

  @Mock
  private ServerLogSearcher bridge;

  @Mock
  private LogSearchEventsCollectorWriteable collector;

  private ServerLogFetcherImpl fetcher;
  private File file = new File("filename");
  private String logFile = "logFile";
  private Long offset = 0L;
  private String direction = "direction";
  private Long numEvents = 10L;

  @Before
  public void setup() throws Exception {
    // The stub is set before the fetcher is built. It matches only the ServerLogSearcher class,
    // the name "ServerLogSearcher" and arguments of file path, "-2", any string and "0". For any
    // other arguments the mock factory returns null, and no bridge is available.
    doReturn(bridge).when(objectFactory).createObject(eq(ServerLogSearcher.class),
        eq("ServerLogSearcher"),
        new String[]{eq(file.getPath()), eq("-2"), anyString(), eq("0")});
    fetcher = spy(new ServerLogFetcherImpl(file, objectFactory, mapper));
  }

  @Test
  public void testGetLogFileWithContext() {
    final String eLog = "This is the logfile";
    doReturn(eLog).when(bridge).getServerLog(offset, direction, numEvents);
    final String aLog = fetcher.getLogFileWithContext(offset, direction, numEvents);
    assertEquals(eLog, aLog);
  }

  @Test
  public void testGetLogFileWithContextNullNumEvents() {
    final String eLog = "This is the logfile";
    // A null event count reaches the bridge as 100, so 100 is the default count.
    doReturn(eLog).when(bridge).getServerLog(offset, direction, 100L);
    final String aLog = fetcher.getLogFileWithContext(offset, direction, null);
    assertEquals(eLog, aLog);
  }

  @Test
  public void testSearchServerLogsNotEnabled() throws Exception {
    // Without role ids the search must not touch the bridge, the mapper or the collector.
    final LogSearchFilters f = LogSearchFiltersTest.createBuilderWithRequiredFields().
        validateAndBuild();
    fetcher.searchServerLogs(f, collector);
    verifyNoMoreInteractions(bridge);
    verifyNoMoreInteractions(mapper);
    verifyNoMoreInteractions(collector);
  }

  @Test
  public void searchServerLogs() throws Exception {
    // Role id -2 turns on the server search. The bridge is stubbed for the filter's start and end
    // millis, level text, query, result count and false. Its JSON is then mapped, and the
    // resulting events must reach the collector under some host string.
    final LogSearchFilters f = LogSearchFiltersTest.createBuilderWithRequiredFields().
        withRoleIds("-2").
        validateAndBuild();
    final String jsonString = "json string";

    doReturn(jsonString).when(bridge).searchServerLog(
        f.getStartTime().getMillis(),
        f.getEndTime().getMillis(),
        f.getLogLevel().toString(),
        f.getQuery(), f.getNumResults(),false);

    final LogSearchEvents events = mock(LogSearchEvents.class);
    doReturn(events).when(mapper).readValue(jsonString, LogSearchEvents.class);

    fetcher.searchServerLogs(f, collector);

    verify(collector).addLogEvents(eq(events), anyString());
  }

  @Test
  public void getHostnameTest() throws UnknownHostException {
    final String expectedHostname = "SomeHostname";
    // getHostname returns the canonical local name. When that lookup throws UnknownHostException
    // it falls back to "localhost".
    doReturn("SomeHostname").when(fetcher).getLocalHostCannonicalHostName();
    assertEquals("SomeHostname", fetcher.getHostname());
    doThrow(UnknownHostException.class).when(fetcher).getLocalHostCannonicalHostName();
    assertEquals("localhost", fetcher.getHostname());
  }

}
