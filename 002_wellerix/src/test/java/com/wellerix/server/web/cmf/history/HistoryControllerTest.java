/*
 * Tests the history controller's filter listing and its event export, using the base class's mocks
 * and in-memory collectors. setUpHistoryController builds the controller and spies on its
 * historyDao so that isNavigatorRunning matches the license flag. The export tests then fill the
 * dao's collector factories with 50 randomly split events and call history with a mock response
 * whose output stream captures the bytes. The captured JSON or CSV is parsed back into
 * TestHistoryEvent objects and checked for consecutive descending timestamps, or for an empty
 * result.
 */
package com.wellerix.server.web.cmf.history;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.reports.ReportFormat;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.history.scm.ScmHistoryEventCollectorFactory;
import com.wellerix.server.web.common.JsonResponse;
import com.fasterxml.jackson.databind.MappingIterator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class HistoryControllerTest extends AbstractHistoryTest {
  private HistoryController historyController;
  private EntityManagerFactory entityMangerFactory;
  private ServiceDataProvider serviceDataProvider;
  private ClientProtocol clientProtocol;

  private void setUpHistoryController(boolean withNavigator) {
    setUpLicense(withNavigator);
    historyController = new HistoryController() {};
    entityMangerFactory = createMockEntityManagerFactory();
    serviceDataProvider = createMockServiceDataProvider();
    clientProtocol = createMockClientProtocol();
    historyController.initialize(entityMangerFactory, serviceDataProvider, clientProtocol);

    // The field is swapped for a spy so that only isNavigatorRunning is replaced, while the
    // controller keeps using the dao's real collector logic.
    historyController.historyDao = spy(historyController.historyDao);
    // doReturn stubs without invoking the real isNavigatorRunning, which a when(...) call on a spy
    // would execute.
    doReturn(withNavigator).
      when(historyController.historyDao).isNavigatorRunning();

  }

  private HttpServletResponse createMockHttpServletResponse()
    throws IOException {
    HttpServletResponse response = mock(HttpServletResponse.class);
    // The bytes written by the controller collect here; tests read them back by casting the stream
    // returned by the mock.
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    ServletOutputStream servletOutput = new TestServletOutputStream(output);
    when(response.getOutputStream()).thenReturn(servletOutput);
    return response;
  }

  @Test
  public void testHistoryFiltersWithNavigator() {
    setUpHistoryController(true);

    JsonResponse historyFiltersResponse = historyController.historyFilters(null,null);

    assertEquals("OK", historyFiltersResponse.getMessage());

    Set<FilterDefinition> historyFilters = (Set<FilterDefinition>)historyFiltersResponse.getData();

    // The expected definitions come from the SCM factory with null arguments and are compared as
    // sets, so order does not matter.
    Set<FilterDefinition> filterDefinitions = Sets.newHashSet(new ScmHistoryEventCollectorFactory(null).getFilterDefinitions((String)null,(String)null));

    assertEquals(historyFilters, filterDefinitions);

  }

  @Test
  public void testHistory() throws Exception {

    setUpHistoryController(false);

    // Replaces the dao's collector factories with three factories over the randomly split events.
    setUpMockData(historyController.historyDao.collectorFactories);

    HttpServletResponse response = createMockHttpServletResponse();

    // No time constraints, no predicates, offset 0, limit 25 and no filters.
    historyController
      .history("[ ]", 0l, 50l, 0, 25, ReportFormat.DEFAULT, false, response);

    // With limit 25, the response holds at most 25 events, merged from the three collectors.
    byte[] result =
      ((TestServletOutputStream) response.getOutputStream()).output.toByteArray();

    TestHistoryEvent[] historyEventResults =
      JsonUtil.valueFromBytes(TestHistoryEvent[].class, result);

      // Starts at 49, the newest generated timestamp. Each following event must be exactly one
      // less, so the merged output must interleave the three lists in descending order with no
      // gaps.
      Long expected = 49l;
    for(HistoryEvent historyEventResult : historyEventResults){
      Long timestamp = historyEventResult.getTimestamp();
      assertEquals(expected, timestamp);
      expected = timestamp - 1l;
    }
  }

  /**
   * Similar to testHistory, but with an offset that's out of range.
   */
  @Test
  public void testHistoryOffsetOutRange() throws Exception {

    setUpHistoryController(false);

    setUpMockData(historyController.historyDao.collectorFactories);

    HttpServletResponse response = mock(HttpServletResponse.class);
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Same capturing behaviour as TestServletOutputStream, but kept local so the test can read its
    // own output buffer directly.
    ServletOutputStream servletOutput = new ServletOutputStream() {
      @Override
      public boolean isReady() {
        return false;
      }

      @Override
      public void setWriteListener(WriteListener writeListener){
        // Do nothing here, isReady always return false.
      }

      @Override
      public void write(int b) throws IOException {
        output.write(b);
      }
    };

    when(response.getOutputStream()).thenReturn(servletOutput);

    // No time constraints, no predicates, offset greater than entries size, limit 25 and no filters.
    historyController
      .history("[ ]", 0l, 50l, 100, 25, ReportFormat.DEFAULT, false, response);

    byte[] result = output.toByteArray();

    TestHistoryEvent[] historyEventResults =
      JsonUtil.valueFromBytes(TestHistoryEvent[].class, result);

    // Offset 100 is past all 50 events, so the serialized result must be an empty JSON array.
    assertEquals(0l, historyEventResults.length);
  }
  
  @Test
  public void testHistoryCSVSerialization() throws Exception {

    setUpHistoryController(false);


    setUpMockData(historyController.historyDao.collectorFactories);

    HttpServletResponse response = createMockHttpServletResponse();

    // No time constraints, no predicates, offset 0, limit 25 and no filters.
    historyController
      .history("[ ]", 0l, 50l, 0, 25, ReportFormat.CSV, false, response);

    byte[] result = ((TestServletOutputStream)(response.getOutputStream())).output.toByteArray();

    // The CSV is read back with the controller's own schema, so the columns line up with what
    // history wrote.
    MappingIterator<TestHistoryEvent> iterator = new CsvMapper()
      .reader(TestHistoryEvent.class)
      .with(historyController.schema).readValues(result);

    // Same descending check as the JSON test, starting from timestamp 49.
    Long expected = 49l;
    while(iterator.hasNextValue()) {
      HistoryEvent historyEvent = iterator.nextValue();

      Long timestamp = historyEvent.getTimestamp();
      assertEquals(expected, timestamp);
      expected = timestamp - 1;
    }
  }

  /**
   * An implementation of ServletOutputStream used to facilitate mocking of the
   * HttpServletResponse.
   */
  private static class TestServletOutputStream extends ServletOutputStream {
    /**
     * Package-visible so tests can pull the captured bytes after casting the mocked output stream.
     */
    ByteArrayOutputStream output;

    public TestServletOutputStream(ByteArrayOutputStream output) {
      this.output = output;
    }

    @Override
    public void write(int b) throws IOException {
      output.write(b);
    }

    @Override
    public boolean isReady() {
      // Reports not ready and ignores any write listener, so output works only through plain
      // blocking write calls.
      return false;
    }

    @Override
    public void setWriteListener(WriteListener writeListener){
      // Do nothing here, isReady always return false.
    }
  }
}
