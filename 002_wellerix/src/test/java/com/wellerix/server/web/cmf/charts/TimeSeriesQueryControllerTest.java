/*
 * Tests TimeSeriesQueryController's typeahead completions and its line, heatmap and histogram
 * query endpoints against one controller built once for the whole class. setupTest wires that
 * controller with a user-setting transaction manager, Impala and YARN DAOs over mocked stores, and
 * a spied MgmtServiceLocator. Each query test stubs the spy's getNozzleIPC so that it returns a
 * nozzle that replays a canned multi-query response, or a plain MockNozzleClient, or so that it
 * throws. The test then checks how the controller turns nozzle data, errors and warnings into
 * TimeSeriesResponse lists. The controller and locator are static, so a stub stays on the spy
 * after its test ends, and every query test sets its own stubs before it queries.
 */
package com.wellerix.server.web.cmf.charts;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.MockNozzleClient;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesExpression;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.cmf.TypeaheadCompletion;
import com.wellerix.server.web.cmf.impala.components.ImpalaDaoTest;
import com.wellerix.server.web.cmf.yarn.YarnDaoTest;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpSession;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class TimeSeriesQueryControllerTest extends BaseTest{
  /**
   * Shared by every test and built only once, in setupTest, so its state carries from one test to
   * the next.
   */
  private static TimeSeriesQueryController CONTROLLER = null;
  /**
   * A Mockito spy over a real locator; tests restub its getNozzleIPC to choose which nozzle the
   * controller talks to.
   */
  private static MgmtServiceLocator mgmtServiceLocator = null;
  /**
   * One sample point at timestamp 0 with value 0; getTwoQueryMockMultiQueryResponse puts this same
   * instance into each stream twice.
   */
  private static TimeSeriesDataPoint dataPoint = null;
  /**
   * An instance field, so JUnit gives each test method a fresh mock session that none of the stubs
   * ever touch.
   */
  private final HttpSession session = Mockito.mock(HttpSession.class);
  private static OperationsManager spy;

  @BeforeClass
  public static void setupTest() {
    // The operations manager returned here backs the user-setting transaction manager set on the
    // controller below.
    spy = getOperationsManagerWithPersistedUser(om);

    CONTROLLER = new TimeSeriesQueryController();
    // The controller's collaborators are set straight on its fields before initialize runs, so
    // they must be in place first.
    CONTROLLER.txnManager = new UserSettingTransactionManagerImpl(emf, spy);
    CONTROLLER.currentUserMgr = currentUserMgr;

    // Built over mocked stores and a mock proxy, so no Impala work data is read from disk.
    ImpalaQueryManager queryManager = new ImpalaQueryManager(
        Mockito.mock(TimeSeriesStore.class),
        Mockito.mock(LDBWorkSummaryStore.class),
        Mockito.mock(LDBWorkDetailsStore.class),
        TestImpalaQueryManager.getMockScmProxy());

    LDBWorkSummaryStore yarnAppStore = Mockito.mock(LDBWorkSummaryStore.class);

    // Without this stub the mocked summary store would answer getSummaryIterator with Mockito's
    // default null; this way any time range and either flag value yields a mock iterator.
    LDBWorkSummaryTable.WorkIterator wi = mock(LDBWorkSummaryTable.WorkIterator.class);
    when(yarnAppStore.getSummaryIterator(any(Instant.class), any(Instant.class),
        any(Boolean.class), any(Boolean.class))).thenReturn(wi);

    YarnApplicationManager appManager = new YarnApplicationManager(
        Mockito.mock(TimeSeriesStore.class),
        yarnAppStore,
        Mockito.mock(LDBWorkDetailsStore.class),
        TestImpalaQueryManager.getMockScmProxy(),
        Mockito.mock(LDBYarnUsageManager.class));

    // A checked failure while building either DAO becomes fail(), which aborts the whole class
    // from @BeforeClass before any test runs.
    try {
      CONTROLLER.impalaDao = ImpalaDaoTest.createImpalaDao(queryManager);
      CONTROLLER.yarnDao = YarnDaoTest.createYarnDao(appManager);
    } catch (Exception e) {
      fail();
    }

    // Initialize the internal state of the TimeSeriesQueryController
    CONTROLLER.initialize();
    // Both initialize overloads run, and the no-argument one first; tests depend on the state the
    // two leave behind.
    CONTROLLER.initialize(emf, sdp, cp);

    try {
      // The locator's constructor may throw the checked MgmtServiceLocatorException, and setup
      // turns that into a failure.
      mgmtServiceLocator = newMockServiceLocator();
    } catch (MgmtServiceLocatorException e) {
      fail();
    }
    // The controller keeps this same spy, so every later doReturn or doThrow on mgmtServiceLocator
    // changes which nozzle the controller's queries reach.
    CONTROLLER.initializeForTesting(mgmtServiceLocator);

    dataPoint = new TimeSeriesDataPoint();
    dataPoint.setTimestampMs(0L);
    dataPoint.setValue(0D);
    dataPoint.setType(TimeSeriesDataPointType.SAMPLE);
  }

  @AfterClass
  public static void cleanup() {
    // Runs once after all tests, since the controller is shared across the class.
    CONTROLLER.destroy();
  }

  private static MgmtServiceLocator newMockServiceLocator() throws MgmtServiceLocatorException {
    // Spying a real locator means any method not stubbed runs real code against emf and the
    // service handler registry.
    MgmtServiceLocator mgmtServiceLocator = Mockito.spy(new MgmtServiceLocator(emf,
        sdp.getServiceHandlerRegistry()));
    return mgmtServiceLocator;

  }

  @Test
  public void testMetricCompletionsLimit() {
    String query = "SELECT load";
    // The cursor is placed at the end of the text and the limit is 1, so the assertion checks that
    // the limit caps the result and that at least one completion matches "load".
    List<TypeaheadCompletion> completions = CONTROLLER.getCompletions(query, query.length(), 1);
    assertEquals(1, completions.size());
  }

  @Test
  public void testChangeLocale() {
    String query = "select Load";
    // The keyword is in lower case here while the next query uses upper case; both still need five
    // completions.
    List<TypeaheadCompletion> completions = CONTROLLER.getCompletions(query, query.length(), 5);
    assertEquals(5, completions.size());

    Locale oldLocale = I18n.getLocale();
    // The locale is set through a static call, so the finally block restores it; otherwise later
    // tests would complete against Spanish metric names.
    try {
      I18n.setLocale(new Locale("es"));
      /*
       * Test that the completions are getting populated from the metric
       * descriptors in another locale.
       */
      query = "SELECT Promedio";
      completions = CONTROLLER.getCompletions(query, query.length(), 5);
      assertEquals(5, completions.size());
    } finally {
      I18n.setLocale(oldLocale);
    }
  }

  @Test
  public void testNoResponses() {
    // A word that matches no metric must yield an empty list, not null.
    String query = "SELECT geaeage";
    List<TypeaheadCompletion> completions = CONTROLLER.getCompletions(query, query.length(), 10);
    assertEquals(0, completions.size());
  }

  @Test
  public void testLocalesOrdering() {
    int numResultsToCheck = 5;
    String stringToCheck = "SELECT ad";
    List<TypeaheadCompletion> completions = CONTROLLER.getCompletions(stringToCheck,
        stringToCheck.length(), numResultsToCheck);

    assertEquals(numResultsToCheck, completions.size());

    // Starting at 0 also requires each checked label to contain "ad", because indexOf returns -1
    // on a miss and -1 is less than 0. For example, a label starting "Add" (index 0) may precede
    // one containing "Read" (index 2), but not follow it.
    int oldIndex = 0;
    for (int i = 0; i < numResultsToCheck; i++) {
      // Completions are expected in order of where the typed text appears in the label, with
      // earlier matches first.
      int newIndex = completions.get(i).getLabel().toLowerCase().indexOf("ad".toLowerCase());
      assertTrue(oldIndex <= newIndex);
      oldIndex = newIndex;
    }
  }

  /**
   * doReturn is used instead of when() because when() on a spy would call the real getNozzleIPC
   * while stubbing it. A null nozzleType stubs every type and either flag value; otherwise only
   * calls for that type with the flag set to true are matched.
   */
  private void addNozzleIPCToServiceLocator(
      MgmtServiceLocator mgmtServiceLocator,
      NozzleIPC nozzleIPC,
      NozzleType nozzleType) throws MgmtServiceLocatorException {
    if (nozzleType != null) {
      // Mockito checks the stub added most recently first, so a later any-type stub hides this
      // one, while this one hides an any-type stub added before it.
      doReturn(nozzleIPC).when(mgmtServiceLocator).getNozzleIPC(nozzleType, true);
    } else {
      doReturn(nozzleIPC).when(mgmtServiceLocator).getNozzleIPC(
          Matchers.<NozzleType>any(),
          Matchers.anyBoolean());
    }
  }

  private void addThrowToServiceLocator(
      MgmtServiceLocator mgmtServiceLocator) throws MgmtServiceLocatorException {
    // Every nozzle lookup now throws; testErrorFromMgmtServiceLocator expects the controller to
    // turn this into a "could not connect to the Host Monitor" error.
    doThrow(new MgmtServiceLocatorException("")).when(mgmtServiceLocator).getNozzleIPC(
        Matchers.<NozzleType>any(),
        Matchers.anyBoolean());
  }

  private void addNotRunningExceptionToServiceLocator(MgmtServiceLocator mgmtServiceLocator) {
    // Added after any earlier stub, so it takes over every nozzle lookup; the controller is
    // expected to report "the Host Monitor is not running".
    doThrow(new MgmtServiceNotRunningException("")).when(mgmtServiceLocator).getNozzleIPC(
        Matchers.<NozzleType>any(),
        Matchers.anyBoolean());
  }

  /**
   * A spy over MockNozzleClient, so only queryMultiTimeSeries is replaced and every other call
   * still reaches the mock client.
   */
  private NozzleIPC getNozzleMockForQueryingMultiTimeSeries(
      final TimeSeriesMultiQueryResponse response) throws AvroRemoteException {
    NozzleIPC nozzleIPC = spy(new MockNozzleClient(0L));
    // Every request gets this same response object by reference, so a test that changes the object
    // after wiring sees the change in its next query.
    doReturn(response).when(nozzleIPC).queryMultiTimeSeries(
        Matchers.any(TimeSeriesMultiQueryRequest.class));
    return nozzleIPC;
  }

  /**
   * Answers queries with MockNozzleClient's own behaviour rather than a canned response;
   * testMultiQueryErrorResponse relies on it yielding one error for the first query.
   */
  private NozzleIPC getQueryTimeSeriesErrorNozzle() {
    return new MockNozzleClient(0L);
  }

  /**
   * Builds one single-query response holding one STREAM-typed stream over the given points, with
   * display name m1 and expression "select last(fd_open)". Its tsquery text reappears in the error
   * and warning messages that testInvalidMetrics and testUnmatchedFiltersBothNozzles assert.
   */
  private TimeSeriesSingleQueryResponse getSimpleSingleQueryTimeSeriesResponse(
      boolean partialResults,
      List<TimeSeriesDataPoint> points) {
    TimeSeriesSingleQueryResponse singleResponse = new TimeSeriesSingleQueryResponse();
    singleResponse.setTsquery("select last(fd_open)");
    // The error and warning lists are mutable ArrayLists because tests add INVALID_METRIC errors
    // and UNMATCHED_FILTER warnings to them after building.
    singleResponse.setErrors(Lists.<TimeSeriesError>newArrayList());
    singleResponse.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    // The rollup name set here is what testMultiQuery expects to see as rollupUsed on every
    // returned series.
    singleResponse.setRollupUsed(LDBTimeSeriesRollup.RAW.toString());

    TimeSeriesMetadata metadata = new TimeSeriesMetadata();
    metadata.setAttributes(Maps.<String, String>newHashMap());

    Units tsUnits = new Units();
    tsUnits.setDenominators(Lists.<String>newArrayList());
    tsUnits.setNumerators(Lists.<String>newArrayList());

    metadata.setUnits(tsUnits);
    metadata.setMetricDisplayName("m1");

    TimeSeriesExpression expression = new TimeSeriesExpression();
    expression.setExpression("select last(fd_open)");
    metadata.setExpression(expression);

    // testHeatmapEndpoint later switches this to SCALAR on the same object to check that the
    // heatmap's "more than one value" warning goes away.
    metadata.setReturnType(Metric.DataType.STREAM.toString());

    TimeSeriesStream tsStream = new TimeSeriesStream();
    tsStream.setData(points);
    tsStream.setMetadata(metadata);
    tsStream.setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(
        Maps.<String, String>newHashMap()).build());

    // Exactly one stream per single response; the filters data and related queries stay empty.
    singleResponse.setTimeSeries(ImmutableList.of(tsStream));
    singleResponse.setFiltersData(ImmutableList.of());
    singleResponse.setRelatedQueries(TimeSeriesRelatedQueries.newBuilder().setTsqueries(
        ImmutableMap.<String, String>of()).build());
    return singleResponse;
  }

  /**
   * Builds two query responses, "select m1, m2" and "select m3", each wrapping one single response
   * whose stream holds dataPoint twice. The two points per stream are what make the heatmap
   * endpoint warn, and the query text "select m1, m2" is what the partial-results warning quotes.
   */
  private TimeSeriesMultiQueryResponse getTwoQueryMockMultiQueryResponse() {
    TimeSeriesSingleQueryResponse firstQueryResponse =
        getSimpleSingleQueryTimeSeriesResponse(false, ImmutableList.of(dataPoint, dataPoint));
    TimeSeriesSingleQueryResponse secondQueryResponse =
        getSimpleSingleQueryTimeSeriesResponse(false, ImmutableList.of(dataPoint, dataPoint));

    TimeSeriesQueryResponse response1 = new TimeSeriesQueryResponse();
    response1.setResponses(ImmutableList.of(firstQueryResponse));
    response1.setTsquery("select m1, m2");
    // Mutable lists here too, so testPartialResults and testUnmatchedFiltersOnlyFromOneNozzle can
    // add query-level warnings.
    response1.setErrors(Lists.<TimeSeriesError>newArrayList());
    response1.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    TimeSeriesQueryResponse response2 = new TimeSeriesQueryResponse();
    response2.setResponses(ImmutableList.of(secondQueryResponse));
    response2.setTsquery("select m3");
    response2.setErrors(Lists.<TimeSeriesError>newArrayList());
    response2.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    TimeSeriesMultiQueryResponse multiResponse = new TimeSeriesMultiQueryResponse();
    multiResponse.setResponses(ImmutableList.of(response1, response2));

    return multiResponse;
  }

  @Test
  public void testMultiQuery() throws IOException, MgmtServiceLocatorException {
    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();
    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    // A null type routes every nozzle type to the same canned response.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("query1,query5"),
            TimeSeriesQueryService.Query.create("query2"));

    // The caller's query texts differ from the canned tsqueries, and the assertions show that each
    // response carries the text the caller sent, in the order sent.
    List<TimeSeriesResponse> responses = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, responses.size());
    assertEquals("query1,query5", responses.get(0).getTsquery());
    assertEquals("query2", responses.get(1).getTsquery());
    for (TimeSeriesResponse response : responses) {
      // Each canned query response holds one stream, so the count of two per response checks how
      // the controller combines what the stubbed nozzles return.
      assertEquals(2, response.getTimeSeries().size());
      for (TimeSeriesResponse.TimeSeries series : response.getTimeSeries()) {
        assertEquals(LDBTimeSeriesRollup.RAW.toString(), series.getRollupUsed());
      }
    }
  }

  @Test
  public void testHeatmapEndpoint() throws IOException, MgmtServiceLocatorException {
    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();
    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("select m1, m2"),
            TimeSeriesQueryService.Query.create("select m3"));

    // The heatmap endpoint takes fewer arguments than queryTimeSeries and returns the same
    // TimeSeriesResponse list.
    List<TimeSeriesResponse> responses = CONTROLLER.queryTimeSeriesHeatmaps(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false);
    assertEquals(2, responses.size());
    assertEquals("select m1, m2", responses.get(0).getTsquery());
    assertEquals("select m3", responses.get(1).getTsquery());
    for (TimeSeriesResponse response : responses) {
      assertEquals(2, response.getTimeSeries().size());
      // Each canned stream has two points, but the heatmap keeps one value per stream and adds the
      // warning asserted below.
      assertEquals(1, response.getTimeSeries().get(0).getData().size());
      assertEquals(1, response.getTimeSeries().get(1).getData().size());
      assertEquals(1, response.getWarnings().size());
      assertTrue(getOnlyElement(response.getWarnings()).contains(
          "Query returned more than one value per stream. Only the last value was used. "
          + "'select"));
      // The series metadata query is "select fd_open", which differs from the stream expression
      // "select last(fd_open)".
      assertEquals("select fd_open",
          response.getTimeSeries().get(0).getMetadata().getTsquery());
    }

    // Check that the heatmap endpoint doesn't return warnings for scalar query results.
    for (TimeSeriesQueryResponse response : mockResponse.getResponses()) {
      // This works because the spy hands back this very object on the next call, so changing it
      // here changes what the controller reads.
      for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
        for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
          stream.getMetadata().setReturnType(Metric.DataType.SCALAR.toString());
        }
      }
    }

    responses = CONTROLLER.queryTimeSeriesHeatmaps(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false);
    assertEquals(2, responses.size());
    for (TimeSeriesResponse response : responses) {
      assertEquals(0, response.getWarnings().size());
    }
  }

  @Test
  public void testMultiQueryErrorResponse() throws MgmtServiceLocatorException, IOException {
    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();
    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    // Host and activity monitoring get the canned response, while service monitoring gets a plain
    // MockNozzleClient, and only one error is expected for the first query.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.HOST_MONITORING);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.ACTIVITY_MONITORING);
    NozzleIPC errorNozzleIPC = getQueryTimeSeriesErrorNozzle();
    addNozzleIPCToServiceLocator(mgmtServiceLocator, errorNozzleIPC,
        NozzleType.SERVICE_MONITORING);

    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("query1,query5"),
            TimeSeriesQueryService.Query.create("query2"));
    List<TimeSeriesResponse> response = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());

    TimeSeriesError internalError = new TimeSeriesError();
    internalError.setType(TimeSeriesErrorType.INTERNAL_ERROR);
    internalError.setMessage("Something went wrong!");
    // Adds a query-level INTERNAL_ERROR to the shared canned object.
    mockResponse.getResponses().get(0).getErrors().add(internalError);

    // This any-type stub is newer than the three typed ones, so every nozzle type now resolves to
    // errorNozzleIPC.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, errorNozzleIPC, null);
    response = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, response.size());
    singleResponse = response.get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
  }

  @Test
  public void testErrorFromMgmtServiceLocator() throws MgmtServiceLocatorException, IOException {
    // With every lookup throwing, the controller still returns one response per requested query,
    // each carrying an error instead of data.
    addThrowToServiceLocator(mgmtServiceLocator);
    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("query1,query5"),
            TimeSeriesQueryService.Query.create("query2"));
    List<TimeSeriesResponse> responses = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, responses.size());

    TimeSeriesResponse response = responses.get(0);
    assertEquals(1, response.getErrors().size());
    assertEquals("Unable to issue query: could not connect to the Host Monitor",
        response.getErrors().iterator().next());

    // The not-running stub is added after the throwing one, so it wins and changes the error text.
    addNotRunningExceptionToServiceLocator(mgmtServiceLocator);
    responses = CONTROLLER.queryTimeSeries(session, JsonUtil.valueAsString(queries), false, 0L, 0L,
        LDBTimeSeriesRollup.RAW.toString(), false, false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, responses.size());

    response = responses.get(0);
    assertEquals(1, response.getErrors().size());
    assertEquals("Unable to issue query: the Host Monitor is not running",
        response.getErrors().iterator().next());
  }

  @Test
  public void testPartialResults() throws MgmtServiceLocatorException, IOException {
    TimeSeriesMultiQueryResponse mockResponse1 = getTwoQueryMockMultiQueryResponse();
    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    // Activity and service monitoring both replay a response with no warnings; only host
    // monitoring, wired below, replays the one with the partial-results warning.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.ACTIVITY_MONITORING);
    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.SERVICE_MONITORING);

    TimeSeriesMultiQueryResponse mockResponse2 = getTwoQueryMockMultiQueryResponse();
    TimeSeriesQueryResponse firstResponse = mockResponse2.getResponses().get(0);
    TimeSeriesWarning warning = new TimeSeriesWarning();
    // A query-level warning with message "Test". The controller wraps it as "The query returned
    // partial results. Test. Query: 'select m1, m2'..." and quotes the canned tsquery, not the
    // caller's "query1,query5".
    warning.setType(TimeSeriesWarningType.PARTIAL_RESULTS);
    warning.setMessage("Test");
    firstResponse.getWarnings().add(warning);
    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse2);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.HOST_MONITORING);
    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("query1,query5"),
            TimeSeriesQueryService.Query.create("query2"));
    List<TimeSeriesResponse> response = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals("The query returned partial results. Test. Query: 'select m1, m2'. The limit is "
        + "configurable under Administration>Settings>Maximum Number Of Time-Series Streams "
        + "Returned Per Line-Based Chart.",
        singleResponse.getWarnings().iterator().next());
  }

  @Test
  public void testInvalidMetrics() throws MgmtServiceLocatorException, IOException {
    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();
    TimeSeriesSingleQueryResponse firstResponse = mockResponse.getResponses().get(0).getResponses()
        .get(0);
    TimeSeriesError invalidMetricError = new TimeSeriesError();
    // Added at the single-query level; the controller formats it as "Invalid metric 'bad metric
    // expr' in 'select last(fd_open)'", using the single response's tsquery.
    invalidMetricError.setType(TimeSeriesErrorType.INVALID_METRIC);
    invalidMetricError.setMessage("bad metric expr");
    firstResponse.getErrors().add(invalidMetricError);

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);
    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("select fd_open"),
            TimeSeriesQueryService.Query.create("query2"));
    List<TimeSeriesResponse> response = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
    // The error names the canned single-response query, not the caller's "select fd_open".
    assertEquals("Invalid metric 'bad metric expr' in 'select last(fd_open)'",
        singleResponse.getErrors().iterator().next());
  }

  @Test
  public void testUnmatchedFiltersBothNozzles() throws MgmtServiceLocatorException, IOException {
    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();
    TimeSeriesSingleQueryResponse firstResponse =
        mockResponse.getResponses().get(0).getResponses().get(0);
    TimeSeriesWarning unmatchedFilterWarning = new TimeSeriesWarning();
    // A single-query-level warning. Because the stub covers every nozzle type with the same
    // object, every nozzle consulted reports the unmatched filter, and one warning is expected.
    unmatchedFilterWarning.setType(TimeSeriesWarningType.UNMATCHED_FILTER);
    unmatchedFilterWarning.setMessage("test = value");
    firstResponse.getWarnings().add(unmatchedFilterWarning);

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);
    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("select fd_open"),
            TimeSeriesQueryService.Query.create("query2"));

    List<TimeSeriesResponse> response = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    assertEquals("No entities found matching filter 'test = value' in 'select last(fd_open)'",
        singleResponse.getWarnings().iterator().next());
  }

  @Test
  public void testUnmatchedFiltersOnlyFromOneNozzle() throws IOException, MgmtServiceLocatorException {
    TimeSeriesMultiQueryResponse mockResponse1 = getTwoQueryMockMultiQueryResponse();
    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    // Activity and service monitoring replay a response without the warning; only host monitoring
    // reports the unmatched filter, at the query level.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.ACTIVITY_MONITORING);
    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.SERVICE_MONITORING);

    TimeSeriesMultiQueryResponse mockResponse2 = getTwoQueryMockMultiQueryResponse();
    TimeSeriesQueryResponse firstResponse = mockResponse2.getResponses().get(0);
    TimeSeriesWarning warning = new TimeSeriesWarning();
    warning.setType(TimeSeriesWarningType.UNMATCHED_FILTER);
    warning.setMessage("name = value");
    firstResponse.getWarnings().add(warning);
    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse2);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.HOST_MONITORING);

    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("query1"),
            TimeSeriesQueryService.Query.create("query2"));

    List<TimeSeriesResponse> response = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    // With only one nozzle reporting the unmatched filter, the test expects the controller to drop
    // it, so no warning surfaces.
    assertEquals(0, singleResponse.getWarnings().size());
  }

  @Test
  public void testSelectPerfectHistograms() throws IOException {
    // A plain MockNozzleClient answers this query, so the result depends on its built-in "perfect
    // beast" data. The counts 5, 12 and 1000 come from there.
    doReturn(new MockNozzleClient(0L)).when(mgmtServiceLocator).getNozzleIPC(
        Matchers.<NozzleType>any(),
        Matchers.anyBoolean());
    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("select the perfect beast"));

    TimeSeriesHistogramsResponse response = CONTROLLER.queryTimeSeriesHistograms(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false);
    // One query gives one bulk response; its first single-query response carries the histograms
    // checked below.
    assertEquals(1, response.getBulkQueryResponses().size());
    TimeSeriesBulkQueryHistogramsResponse bulkResponse = response.getBulkQueryResponses().get(0);
    TimeSeriesSingleQueryHistogramsResponse singleResponse =
        bulkResponse.getSingleQueryResponses().get(0);

    assertEquals("select the perfect beast", singleResponse.getTsQuery());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
    AvroHistogramsResponse histos = singleResponse.getHistograms();
    // The counts of histograms and bins depend only on MockNozzleClient's built-in data for this
    // query text.
    assertEquals(5, histos.getHistograms().size());
    AvroHistogram histogram = histos.getHistograms().get(0);
    assertEquals(12, histogram.getBins().size());
  }

  @Test
  public void testSelectPerfectRollups() throws IOException {
    // Every nozzle type now resolves to a fresh plain MockNozzleClient, which hides any typed
    // stubs left by earlier tests.
    doReturn(new MockNozzleClient(0L)).when(mgmtServiceLocator).getNozzleIPC(
        Matchers.<NozzleType>any(),
        Matchers.anyBoolean());
    List<TimeSeriesQueryService.Query> queries =
        ImmutableList.of(TimeSeriesQueryService.Query.create("select the perfect beast"));
    List<TimeSeriesResponse> responses = CONTROLLER.queryTimeSeries(session,
        JsonUtil.valueAsString(queries), false, 0L, 0L, LDBTimeSeriesRollup.RAW.toString(), false,
        false, false, Plot.ChartType.LINE.toString());
    assertEquals(1, responses.size());
    TimeSeriesResponse response = responses.get(0);
    // The 1000 series come from MockNozzleClient's built-in data for "select the perfect beast".
    assertEquals(1000, response.getTimeSeries().size());
    // Only the first series is checked: each of its points must carry rollup statistics.
    for (TsPoint point : response.getTimeSeries().get(0).getData()) {
      assertNotNull(point.rollupStatistics);
    }
  }
}
