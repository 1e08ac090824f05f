/*
 * Unit tests for TimeSeriesQueryService, which sends time-series and histogram queries to nozzle
 * clients obtained from a MgmtServiceLocator and merges their answers. A single Mockito spy
 * locator is built once for the whole class, and each test re-stubs getNozzleIPC to hand out spy
 * NozzleIPC clients that return hand-built Avro responses. The service is then called through
 * small wrappers, and the tests assert on how it combines streams, related queries, filter data,
 * errors and warnings from the nozzles. Helpers build the nested response objects: stream, then
 * single-query response, then query response, then multi-query or histogram response. Because the
 * locator and service are static, stubs from one test stay in force for the next until they are
 * overridden.
 */
package com.wellerix.server.cmf.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.spy;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.MgmtServiceNotRunningException;
import com.wellerix.cmon.firehose.MockNozzleClient;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilter;
import com.wellerix.cmon.firehose.nozzle.MetricStreamFilterData;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesBulkQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesErrorType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesExpression;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRelatedQueries;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService.Query;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.RelatedQueries;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse.StreamFilterData;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.avro.AvroRemoteException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extends BaseTest for the inherited sdp and emf fixtures used to build the locator and the
 * service.
 */
public class TimeSeriesQueryServiceTest extends BaseTest {

  /**
   * Created once in setupTest and shared by every test, so each test controls its behaviour only
   * through stubs on mgmtServiceLocator.
   */
  private static TimeSeriesQueryService queryService = null;
  /**
   * Static Mockito spy shared by all tests. Stubbings are never reset, and Mockito uses the most
   * recent matching stub, so each test's stubs replace earlier ones only for the argument patterns
   * they cover.
   */
  private static MgmtServiceLocator mgmtServiceLocator = null;
  /**
   * Single-thread executor handed to the service for issuing nozzle requests. It is never shut
   * down in this class.
   */
  private static ExecutorService firehoseRequestPool = Executors.newSingleThreadExecutor();
  /**
   * One point at timestamp 0 with value 0.0, reused in every mocked stream. Only the number of
   * streams matters to the assertions, never the point values.
   */
  private static TimeSeriesDataPoint dataPoint = null;


  /**
   * Runs once before any test. The locator must exist before the service is constructed because
   * the service is given that same spy, and later stubbing must affect the instance the service
   * holds.
   */
  @BeforeClass
  public static void setupTest() {
    try {
      // Assert.fail turns a locator construction failure into an immediate class setup failure
      // instead of a null locator that would fail later.
      mgmtServiceLocator = TimeSeriesQueryServiceTest.newMockServiceLocator();
    } catch (MgmtServiceLocatorException e) {
      Assert.fail();
    }

    // The service gets the spy locator, the shared pool and a param tracker store from the
    // inherited sdp fixture.
    queryService = new TimeSeriesQueryService(mgmtServiceLocator,
        firehoseRequestPool, sdp.getScmParamTrackerStore());
    // Built after the service but before any test, since every response helper reads this static
    // point.
    dataPoint = new TimeSeriesDataPoint();
    dataPoint.setTimestampMs(0L);
    dataPoint.setValue(0.0);
  }

  /**
   * Wraps a real MgmtServiceLocator in a spy, so unstubbed methods keep their real behaviour while
   * getNozzleIPC can be overridden per test.
   */
  private static MgmtServiceLocator newMockServiceLocator()
    throws MgmtServiceLocatorException {

    MgmtServiceLocator mgmtServiceLocator = spy(new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry()));

    return mgmtServiceLocator;
  }

  /**
   * Stubs which nozzle client the locator returns. A null type installs a catch-all for any type
   * and any flag. A non-null type matches only that exact type with the boolean argument true, so
   * the service must ask with true for such a stub to apply.
   */
  private void addNozzleIPCToServiceLocator(MgmtServiceLocator mgmtServiceLocator,
      NozzleIPC nozzleIPC, NozzleType nozzleType) throws MgmtServiceLocatorException {

    // Per-type stubs are added on top of any earlier catch-all. For example,
    // testMultiQueryErrorResponse routes SERVICE_MONITORING to the error client while HOST and
    // ACTIVITY keep the good one.
    if (nozzleType != null) {
      // doReturn form is used because on a spy when(...).thenReturn would invoke the real
      // getNozzleIPC while the stub is being set up.
      doReturn(nozzleIPC).when(mgmtServiceLocator).getNozzleIPC(nozzleType, true);
    } else {
      doReturn(nozzleIPC).when(mgmtServiceLocator).getNozzleIPC(any(NozzleType.class), anyBoolean());
    }
  }

  /**
   * Makes every getNozzleIPC call throw the general locator exception, so the service's
   * connection-failure path can be checked.
   */
  private void addThrowToServiceLocator(MgmtServiceLocator mgmtServiceLocator) throws
      MgmtServiceLocatorException {
    // The exception message is empty, and the expected user text comes entirely from the service's
    // own translation, not from this message.
    doThrow(new MgmtServiceLocatorException("")).
        when(mgmtServiceLocator).getNozzleIPC(any(NozzleType.class), anyBoolean());
  }

  /**
   * Same as addThrowToServiceLocator but with the not-running exception, which the service is
   * expected to report with different wording.
   */
  private void addNotRunningExceptionToServiceLocator(MgmtServiceLocator mgmtServiceLocator) {
    doThrow(new MgmtServiceNotRunningException("")).
        when(mgmtServiceLocator).getNozzleIPC(any(NozzleType.class), anyBoolean());
  }

  /**
   * Spies on MockNozzleClient so queryMultiTimeSeries returns the given response for any request.
   * All other client calls keep the mock client's own behaviour.
   */
  private NozzleIPC getNozzleMockForQueryingMultiTimeSeries(TimeSeriesMultiQueryResponse response)
      throws AvroRemoteException {
    // The constructor argument 0L is passed as in every other spy created here.
    NozzleIPC nozzleIPC = spy(new MockNozzleClient(0L));
    // Any request matches, so the same multi-query response is returned no matter which queries
    // the service packs into the request.
    doReturn(response).when(nozzleIPC)
        .queryMultiTimeSeries(any(TimeSeriesMultiQueryRequest.class));

    return nozzleIPC;
  }

  /**
   * Single-query counterpart of getNozzleMockForQueryingMultiTimeSeries, stubbing queryTimeSeries
   * instead.
   */
  private NozzleIPC getNozzleMockForQueryingTimeSeries(TimeSeriesQueryResponse response)
      throws AvroRemoteException {
    NozzleIPC nozzleIPC = spy(new MockNozzleClient(0L));
    doReturn(response).when(nozzleIPC)
        .queryTimeSeries(any(TimeSeriesQueryRequest.class));

    return nozzleIPC;
  }

  /**
   * Unlike the other nozzle helpers this returns the plain client without a spy, so its error
   * reply reaches the service unchanged.
   */
  private NozzleIPC getQueryTimeSeriesErrorNozzle() {
    // An MockNozzleClient will return an error response to any query request.
    return new MockNozzleClient(0L);
  }


  /**
   * Builds one single-query response for "select fd_open" holding exactly one stream over the
   * given points, two related queries and two filter-data entries that each point back at that
   * stream. The tests count these to check how the service merges answers from several nozzles.
   */
  private TimeSeriesSingleQueryResponse getSimpleSingleQueryTimeSeriesResponse(boolean partialResults,
      List<TimeSeriesDataPoint> points) {
    TimeSeriesSingleQueryResponse singleResponse = new TimeSeriesSingleQueryResponse();
    // This tsquery is the text that appears in translated error and warning messages such as
    // "Invalid metric ... in 'select fd_open'".
    singleResponse.setTsquery("select fd_open");
    singleResponse.setErrors(Lists.<TimeSeriesError>newArrayList());
    singleResponse.setWarnings(Lists.<TimeSeriesWarning>newArrayList());
    // Rollup is reported as RAW to match the RAW rollup the list-based query wrapper asks for.
    singleResponse.setRollupUsed(LDBTimeSeriesRollup.RAW.toString());
    TimeSeriesMetadata metadata = new TimeSeriesMetadata();
    metadata.setAttributes(Maps.<String, List<String>>newHashMap());
    Units tsUnits = new Units();
    tsUnits.setDenominators(Lists.<String>newArrayList());
    tsUnits.setNumerators(Lists.<String>newArrayList());
    metadata.setUnits(tsUnits);
    TimeSeriesExpression expression = new TimeSeriesExpression();
    expression.setExpression("");
    metadata.setExpression(expression);
    // The stream gets an empty related-queries map of its own. The two named related queries are
    // set on the single response further down.
    TimeSeriesStream tsStream = new TimeSeriesStream();
    tsStream.setData(points);
    tsStream.setMetadata(metadata);
    tsStream.setRelatedQueries(TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.<String, String>newHashMap())
        .build());
    // Exactly one stream. The merge tests expect two after the service combines answers, so the
    // doubling comes from the service, not from this helper.
    singleResponse.setTimeSeries(ImmutableList.of(tsStream));
    List<MetricStreamFilter> filters = Lists.newArrayList();
    filters.add(getFilter(">", "fd_open_host_max", "last", 100));
    filters.add(getFilter(">", "fd_open_host_min", "last", 1));

    // Setup subqueries
    TimeSeriesRelatedQueries relatedQueries = new TimeSeriesRelatedQueries();
    // Two distinct keys. The verify helpers expect the merged result to still have exactly 2
    // entries, so entries with the same name from different nozzles must collapse rather than add
    // up to 4.
    relatedQueries.setTsqueries(Maps.<String, String>newHashMap());
    relatedQueries.getTsqueries().put("related query 1", "select something interesting");
    relatedQueries.getTsqueries().put("related query 2", "select something else");
    singleResponse.setRelatedQueries(relatedQueries);

    // Setup filters
    List<MetricStreamFilterData> filtersData = Lists.newArrayList();
    // Two filters on fd_open, min above 500 and max below 900. Each refers to the same one stream,
    // which the verify helpers expect to become 2 streams per filter after merging.
    filtersData.add(getFilterData(points, tsStream, getFilter(">", "fd_open", "min", 500)));
    filtersData.add(getFilterData(points, tsStream, getFilter("<", "fd_open", "max", 900)));
    singleResponse.setFiltersData(filtersData);
    return singleResponse;
  }

  /**
   * Like getSimpleSingleQueryTimeSeriesResponse but with no time series at all, while filter data
   * still references a stream. It models a query whose streams were all filtered out, and
   * testEmptyMultiQuery uses it to check that filter data survives when the stream list is empty.
   */
  private TimeSeriesSingleQueryResponse getNoStreamsWithFilteredOutDataSingleResponse(
      List<TimeSeriesDataPoint> points) {
    TimeSeriesSingleQueryResponse singleResponse = new TimeSeriesSingleQueryResponse();
    singleResponse.setTsquery("select fd_open");
    singleResponse.setErrors(Lists.<TimeSeriesError>newArrayList());
    singleResponse.setWarnings(Lists.<TimeSeriesWarning>newArrayList());
    singleResponse.setRollupUsed(LDBTimeSeriesRollup.RAW.toString());
    TimeSeriesMetadata metadata = new TimeSeriesMetadata();
    metadata.setAttributes(Maps.<String, List<String>>newHashMap());
    Units tsUnits = new Units();
    tsUnits.setDenominators(Lists.<String>newArrayList());
    tsUnits.setNumerators(Lists.<String>newArrayList());
    metadata.setUnits(tsUnits);
    TimeSeriesExpression expression = new TimeSeriesExpression();
    expression.setExpression("");
    metadata.setExpression(expression);
    // Empty stream list. testEmptyMultiQuery expects 0 streams per merged response, so merging two
    // empty lists must stay empty.
    singleResponse.setTimeSeries(ImmutableList.<TimeSeriesStream>of());
    List<MetricStreamFilter> filters = Lists.newArrayList();
    filters.add(getFilter(">", "fd_open_host_max", "last", 100));
    filters.add(getFilter(">", "fd_open_host_min", "last", 1));

    // Setup subqueries
    TimeSeriesRelatedQueries relatedQueries = new TimeSeriesRelatedQueries();
    relatedQueries.setTsqueries(Maps.<String, String>newHashMap());
    relatedQueries.getTsqueries().put("related query 1", "select something interesting");
    relatedQueries.getTsqueries().put("related query 2", "select something else");
    singleResponse.setRelatedQueries(relatedQueries);

    // Setup filters.
    TimeSeriesStream tsStream = new TimeSeriesStream();
    // This stream is never added to the response's time series. It exists only so the filter data
    // below has a stream to refer to.
    tsStream .setData(points);
    tsStream .setMetadata(metadata);
    tsStream .setRelatedQueries(TimeSeriesRelatedQueries.newBuilder()
        .setTsqueries(Maps.<String, String>newHashMap())
        .build());
    // The same two filters as in the non-empty builder, so
    // verfiyMultiResponseRelatedQueriesAndFilterss can apply identical counts to both cases.
    List<MetricStreamFilterData> filtersData = Lists.newArrayList();
    filtersData.add(getFilterData(points, tsStream, getFilter(">", "fd_open", "min", 500)));
    filtersData.add(getFilterData(points, tsStream, getFilter("<", "fd_open", "max", 900)));
    singleResponse.setFiltersData(filtersData);

    return singleResponse;
  }

  /**
   * Builds a filter from comparator, metric expression, scalar function name and threshold, e.g.
   * (">", "fd_open", "min", 500).
   */
  private MetricStreamFilter getFilter(String comparator, String metricExpression, String func,
      double value) {
    MetricStreamFilter filter = new MetricStreamFilter();
    filter.setComparator(comparator);
    filter.setMetricExpression(metricExpression);
    filter.setScalarFunction(func);
    filter.setValue(value);
    return filter;
  }

  /**
   * Wraps one filter with the given stream as its single implied stream and single filtered
   * stream. Both lists start at size 1, and the merged results are asserted to reach size 2.
   */
  private MetricStreamFilterData getFilterData(List<TimeSeriesDataPoint> points,
      TimeSeriesStream tsStream, MetricStreamFilter filter) {
    MetricStreamFilterData filterData = new MetricStreamFilterData();
    filterData.setFilter(filter);
    // Implied and filtered streams are both exactly this one stream, so after a two-nozzle merge
    // both are expected to count 2.
    filterData.setImpliedMetricStreams(ImmutableList.of(tsStream));
    filterData.setFilteredStreams(ImmutableList.of(tsStream));
    // scalarStream is set on the filter data below. None of the assertions read it.
    List<TimeSeriesDataPoint> scalarStream = Lists.newArrayList();
    for (int ii = 0; ii < points.size(); ii++) {
      TimeSeriesDataPoint dp = new TimeSeriesDataPoint();
      dp.setTimestampMs(points.get(ii).getTimestampMs());
      dp.setValue(filter.getValue());
      dp.setType(TimeSeriesDataPointType.SAMPLE);
    }
    // scalarStream is the list created above. The loop fills only its local dp objects.
    filterData.setScalarStream(scalarStream);
    return filterData;
  }

  /**
   * Wraps one single-query response in a query response with the given tsquery and empty, mutable
   * error and warning lists, so tests can append errors and warnings after building it.
   */
  private TimeSeriesQueryResponse getMockQueryResponse(String tsquery,
      TimeSeriesSingleQueryResponse singleResponse) {
    TimeSeriesQueryResponse response1 = new TimeSeriesQueryResponse();
    response1.setResponses(ImmutableList.of(singleResponse));
    response1.setTsquery(tsquery);
    response1.setErrors(Lists.<TimeSeriesError>newArrayList());
    response1.setWarnings(Lists.<TimeSeriesWarning>newArrayList());
    return response1;
  }

  /**
   * Fresh, independent "query1" response on each call, so tests can change one nozzle's copy
   * without touching the other's.
   */
  private TimeSeriesQueryResponse getMockTimeSeriesQueryResponse() {

    return getMockQueryResponse("query1", getSimpleSingleQueryTimeSeriesResponse(false,
        ImmutableList.of(dataPoint)));
  }

  /**
   * Two-query multi-response whose two single responses each carry one stream. The service is
   * expected to pair them with the requested queries by position.
   */
  private TimeSeriesMultiQueryResponse getTwoQueryMockMultiQueryResponse() {

    TimeSeriesSingleQueryResponse firstQueryResponse =
        getSimpleSingleQueryTimeSeriesResponse(false,
            ImmutableList.of(dataPoint));

    TimeSeriesSingleQueryResponse secondQueryResponse =
        getSimpleSingleQueryTimeSeriesResponse(false,
            ImmutableList.of(dataPoint));

    return getTwoMultiQueryResponseFromSingle(firstQueryResponse, secondQueryResponse);
  }

  /**
   * Same two-query shape but every single response has no streams, only filter data.
   */
  private TimeSeriesMultiQueryResponse getTwoEmptyMockMultiQueryResponse() {

    TimeSeriesSingleQueryResponse firstQueryResponse =
        getNoStreamsWithFilteredOutDataSingleResponse(ImmutableList.of(dataPoint));

    TimeSeriesSingleQueryResponse secondQueryResponse =
        getNoStreamsWithFilteredOutDataSingleResponse(ImmutableList.of(dataPoint));

    return getTwoMultiQueryResponseFromSingle(firstQueryResponse, secondQueryResponse);
  }

  /**
   * Pairs two single responses into a multi-response whose order matches the query list the tests
   * send: "query1,query5" first and "query2" second. The tests check tsquery by index, so this
   * order matters.
   */
  private TimeSeriesMultiQueryResponse getTwoMultiQueryResponseFromSingle(
      TimeSeriesSingleQueryResponse firstQueryResponse,
      TimeSeriesSingleQueryResponse secondQueryResponse) {

    TimeSeriesQueryResponse response1 = new TimeSeriesQueryResponse();
    response1.setResponses(ImmutableList.of(firstQueryResponse));
    // One query string containing a comma. The tests expect it back as one entry with this exact
    // text, not split into two queries.
    response1.setTsquery("query1,query5");
    response1.setErrors(Lists.<TimeSeriesError>newArrayList());
    response1.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    TimeSeriesQueryResponse response2 = new TimeSeriesQueryResponse();
    response2.setResponses(ImmutableList.of(secondQueryResponse));
    // The tsquery set on each query response is what the merged TimeSeriesResponse is expected to
    // report for that position.
    response2.setTsquery("query2");
    response2.setErrors(Lists.<TimeSeriesError>newArrayList());
    response2.setWarnings(Lists.<TimeSeriesWarning>newArrayList());

    TimeSeriesMultiQueryResponse multiResponse = new TimeSeriesMultiQueryResponse();
    // Order of this list is the order the service is expected to keep in its returned list.
    multiResponse.setResponses(ImmutableList.of(response1, response2));

    return  multiResponse;
  }


  /**
   * Calls the single-string form of the service with a 0 to 0 time range and "user" as the user.
   * This form returns a TimeSeriesQueryResponse and is the one the error tests expect to throw
   * RuntimeException.
   */
  private TimeSeriesQueryResponse queryTimeSeries(String query) throws IOException {
    return queryService.queryTimeSeries(query, 0l,0l, false, false, "user", true);
  }

  /**
   * Wraps each string in a Query holding only its tsquery and calls the list form, which returns
   * one TimeSeriesResponse per query in input order.
   */
  private List<TimeSeriesResponse> queryTimeSeries(List<String> queries) throws IOException {
    List<TimeSeriesQueryService.Query> wrappedQueries = Lists.newArrayList();
    for (String query : queries) {
      TimeSeriesQueryService.Query q = new TimeSeriesQueryService.Query();
      q.setTsquery(query);
      wrappedQueries.add(q);
    }

    // Rollup is passed as RAW text, the same value the mocked single responses report.
    return queryService.queryTimeSeries(wrappedQueries, 0l,0l,
        LDBTimeSeriesRollup.RAW.toString(), false, 10, false, false, "user", true);
  }

  /**
   * Every nozzle type resolves to the same spy, so the service gets the identical one-stream
   * response from each nozzle it asks and is expected to concatenate them.
   */
  @Test
  public void testSingleQuery() throws IOException, MgmtServiceLocatorException {
    String tsquery = "query1";

    TimeSeriesSingleQueryResponse singleResponse =
        getSimpleSingleQueryTimeSeriesResponse(false, ImmutableList.of(dataPoint));

    TimeSeriesQueryResponse mockResponse = getMockQueryResponse(tsquery, singleResponse);
    NozzleIPC nozzleIPC = getNozzleMockForQueryingTimeSeries(mockResponse);
    // Null type installs a catch-all, replacing earlier per-type stubs from other tests for every
    // type.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    TimeSeriesQueryResponse result = queryTimeSeries(tsquery);

    assertEquals(tsquery, result.getTsquery());
    List<TimeSeriesSingleQueryResponse> resultResponses = result.getResponses();
    TimeSeriesSingleQueryResponse resultResponse = resultResponses.get(0);
    List<TimeSeriesStream> resultStreams = resultResponse.getTimeSeries();
    // Expects 2 though the mock holds 1, so the service must query two nozzles that both answer
    // and append their streams.
    assertEquals(2, resultStreams.size());
    verifyRelatedQueriesAndFilters(resultResponse);
  }

  /**
   * Shared checks for the single-query form: related queries deduplicated to 2 by name, and each
   * of the 2 filters carrying 2 filtered and 2 implied streams after merging.
   */
  private void verifyRelatedQueriesAndFilters(TimeSeriesSingleQueryResponse resultResponse) {
    // Validate relatedTimeseries and metric stream filters.
    TimeSeriesRelatedQueries relatedQueries = resultResponse.getRelatedQueries();
    assertNotNull(relatedQueries);
    // Two nozzles each return the same 2 names, so 2 here rather than 4 shows the entries are
    // keyed by name.
    assertEquals(2, relatedQueries.getTsqueries().size());

    List<MetricStreamFilterData> filtersData = resultResponse.getFiltersData();
    assertNotNull(filtersData);
    assertEquals(2, filtersData.size());

    for (MetricStreamFilterData filterData : filtersData) {
      // Each filter's stream lists started with 1 entry per nozzle. 2 shows they are appended per
      // filter, not deduplicated.
      assertEquals(2, filterData.getFilteredStreams().size());
      assertEquals(2, filterData.getImpliedMetricStreams().size());
    }
  }

  /**
   * Multi-query path with the same response from every nozzle. Each of the two results is expected
   * to keep its own tsquery and get 2 streams, 1 from each of two nozzles.
   */
  @Test
  public void testMultiQuery() throws IOException, MgmtServiceLocatorException {

    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    // Catch-all stub, so every nozzle type returns the same two-query response.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    List<TimeSeriesResponse> responses = queryTimeSeries(
        Lists.newArrayList("query1,query5", "query2"));

    // One result per requested query, in request order.
    assertEquals(2, responses.size());
    assertEquals("query1,query5", responses.get(0).getTsquery());
    assertEquals("query2", responses.get(1).getTsquery());

    for (TimeSeriesResponse response : responses) {
      // 1 stream per query per nozzle, merged from two nozzles, gives 2.
      assertEquals(2, response.getTimeSeries().size());

      // Validate relatedTimeseries and metric stream filters.
      verfiyMultiResponseRelatedQueriesAndFilterss(response);
    }
  }

  /**
   * Multi-query path where no nozzle returns streams. Results are expected to have 0 streams yet
   * still carry merged related queries and filter data.
   */
  @Test
  public void testEmptyMultiQuery() throws IOException, MgmtServiceLocatorException {

    TimeSeriesMultiQueryResponse mockResponse = getTwoEmptyMockMultiQueryResponse();

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    List<TimeSeriesResponse> responses = queryTimeSeries(
        Lists.newArrayList("query1,query5", "query2"));

    assertEquals(2, responses.size());
    assertEquals("query1,query5", responses.get(0).getTsquery());
    assertEquals("query2", responses.get(1).getTsquery());

    for (TimeSeriesResponse response : responses) {
      // Empty from both nozzles stays empty. The filter checks below still expect 2 streams per
      // filter, taken from the filter data alone.
      assertEquals(0, response.getTimeSeries().size());

      // Validate relatedTimeseries and metric stream filters.
      verfiyMultiResponseRelatedQueriesAndFilterss(response);
    }
  }

  /**
   * Multi-query counterpart of verifyRelatedQueriesAndFilters, reading the service's converted
   * RelatedQueries and StreamFilterData types.
   */
  private void verfiyMultiResponseRelatedQueriesAndFilterss(
      TimeSeriesResponse resultResponse) {

    // Validate relatedTimeseries and metric stream filters.
    RelatedQueries relatedQueries = resultResponse.getRelatedQueries();
    assertNotNull(relatedQueries);
    // Same name-based deduplication as in the single-query form: 2 names from each nozzle remain
    // 2.
    assertEquals(2, relatedQueries.getTsqueries().size());

    List<StreamFilterData> filtersData = resultResponse.getFiltersData();
    assertNotNull(filtersData);
    assertEquals(2, filtersData.size());

    for (StreamFilterData filterData : filtersData) {
      // Per filter, one stream from each of two nozzles gives 2.
      assertEquals(2, filterData.getFilteredStreams().size());
      assertEquals(2, filterData.getImpliedMetricStreams().size());
    }
  }

  /**
   * Mixes good and failing nozzles: HOST and ACTIVITY return the two-query response while SERVICE
   * uses the plain mock client that answers every query with an error. The first result is
   * expected to hold exactly one error and no warnings.
   */
  @Test
  public void testMultiQueryErrorResponse() throws MgmtServiceLocatorException, IOException {

    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    // Per-type stubs match only when the service passes true as the second argument.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.HOST_MONITORING);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.ACTIVITY_MONITORING);

    // An MockNozzleClient will return an error response to any query request.
    NozzleIPC errorNozzleIPC = getQueryTimeSeriesErrorNozzle();
    // Overrides SERVICE_MONITORING only, leaving the other two types on the good client.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, errorNozzleIPC, NozzleType.SERVICE_MONITORING);
    List<TimeSeriesResponse> response =
        queryTimeSeries(Lists.newArrayList("query1,query5", "query2"));
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    // The error from the one failing nozzle surfaces once on the first query's result.
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());

    // Should still have an expected error even with an internal error.
    TimeSeriesError internalError = new TimeSeriesError();
    internalError.setType(TimeSeriesErrorType.INTERNAL_ERROR);
    internalError.setMessage("Something went wrong!");
    // Adds an INTERNAL_ERROR to the first query response of the good mock. The next stub sends
    // every type to the error client, so that response is no longer handed out.
    mockResponse.getResponses().get(0).getErrors().add(internalError);
    // Catch-all added last wins for every type, so all nozzles now return the error client's
    // reply. The result is still expected to have exactly 1 error.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, errorNozzleIPC, null);

    response = queryTimeSeries(Lists.newArrayList("query1,query5", "query2"));
    assertEquals(2, response.size());
    singleResponse = response.get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
  }

  /**
   * Checks that locator failures do not escape as exceptions. Each query result is expected to
   * carry one translated error, with different text for a general failure and for a service that
   * is not running.
   */
  @Test
  public void testErrorFromMgmtServiceLocator() throws MgmtServiceLocatorException, IOException {
    // Check to see if the not running exception and general exception properly propagate.

    addThrowToServiceLocator(mgmtServiceLocator);
    // Both queries still get a result entry even though no nozzle could be reached.
    List<TimeSeriesResponse> responses =
        queryTimeSeries(Lists.newArrayList("query1,query5", "query2"));
    assertEquals(2, responses.size());
    TimeSeriesResponse response = responses.iterator().next();
    assertEquals(1, response.getErrors().size());
    // Text comes from the service's handling of MgmtServiceLocatorException. The exception's own
    // message is empty.
    assertEquals("Unable to issue query: could not connect to the Host Monitor",
        response.getErrors().iterator().next());

    // Replaces the throwing catch-all with the not-running one. Mockito applies the latest
    // matching stub, so the first exception type no longer fires.
    addNotRunningExceptionToServiceLocator(mgmtServiceLocator);
    responses = queryTimeSeries(Lists.newArrayList("query1,query5", "query2"));
    assertEquals(2, responses.size());
    response = responses.iterator().next();
    assertEquals(1, response.getErrors().size());
    // Distinct wording for MgmtServiceNotRunningException versus the general locator exception
    // above.
    assertEquals("Unable to issue query: the Host Monitor is not running",
        response.getErrors().iterator().next());
  }

  /**
   * Only the HOST_MONITORING nozzle reports PARTIAL_RESULTS, on the first query response. Unlike
   * unmatched-filter warnings, this one is expected to survive even though a single nozzle reports
   * it.
   */
  @Test
  public void testPartialResults() throws  MgmtServiceLocatorException, IOException {

    TimeSeriesMultiQueryResponse mockResponse1 = getTwoQueryMockMultiQueryResponse();

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    // ACTIVITY and SERVICE share one spy built on mockResponse1, which has no warnings.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.ACTIVITY_MONITORING);

    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.SERVICE_MONITORING);

    // Add the mock response with warning.
    TimeSeriesMultiQueryResponse mockResponse2 = getTwoQueryMockMultiQueryResponse();
    TimeSeriesQueryResponse firstResponse = mockResponse2.getResponses().get(0);

    TimeSeriesWarning warning = new TimeSeriesWarning();
    warning.setType(TimeSeriesWarningType.PARTIAL_RESULTS);
    warning.setMessage("Test");
    firstResponse.getWarnings().add(warning);
    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse2);
    // Built from mockResponse2, a separate object, so adding the warning there leaves the other
    // nozzles' responses clean.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.HOST_MONITORING);

    List<TimeSeriesResponse> response =
        queryTimeSeries(Lists.newArrayList("query1,query5", "query2"));
    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    // Exactly one warning: the partial-results warning from one nozzle is kept, not filtered out.
    assertEquals(1, singleResponse.getWarnings().size());
    // The service expands the raw message "Test" with the query text 'query1,query5' and a pointer
    // to the admin setting that limits streams per chart.
    assertEquals("The query returned partial results. Test. Query: 'query1,query5'. " +
        "The limit is configurable under " +
        "Administration>Settings>Maximum Number Of Time-Series Streams Returned Per Line-Based Chart.",
        singleResponse.getWarnings().iterator().next());
  }

  /**
   * Puts an INVALID_METRIC error on the first query's single response and serves it from every
   * nozzle. The first result is expected to show exactly one translated error.
   */
  @Test
  public void testInvalidMetrics() throws MgmtServiceLocatorException, IOException {
    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();

    // Add error at first sub-query.
    TimeSeriesSingleQueryResponse firstResponse
        = mockResponse.getResponses().get(0).getResponses().get(0);
    TimeSeriesError invalidMetricError = new TimeSeriesError();
    invalidMetricError.setType(TimeSeriesErrorType.INVALID_METRIC);
    invalidMetricError.setMessage("bad metric expr");
    // The error is on the single response inside the first query response, not on the query
    // response itself.
    firstResponse.getErrors().add(invalidMetricError);

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    List<TimeSeriesResponse> response =
        queryTimeSeries(Lists.newArrayList("select fd_open", "query2"));

    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(1, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
    // Same error from each nozzle appears once, formatted as "Invalid metric '<message>' in
    // '<query>'".
    assertEquals("Invalid metric 'bad metric expr' in 'select fd_open'",
        singleResponse.getErrors().iterator().next());
  }

  /**
   * Every nozzle reports the same UNMATCHED_FILTER warning on its first single response, so the
   * warning is expected to be kept, once, and translated.
   */
  @Test
  public void testUnmatchedFiltersBothNozzles() throws MgmtServiceLocatorException, IOException {

    TimeSeriesMultiQueryResponse mockResponse = getTwoQueryMockMultiQueryResponse();

    // Add warning at first sub-query.
    TimeSeriesSingleQueryResponse firstResponse
        = mockResponse.getResponses().get(0).getResponses().get(0);
    TimeSeriesWarning unmatchedFilterWarning = new TimeSeriesWarning();
    unmatchedFilterWarning.setType(TimeSeriesWarningType.UNMATCHED_FILTER);
    unmatchedFilterWarning.setMessage("test = value");
    // Same spy for every type means every nozzle returns this warning, which is the condition for
    // keeping it.
    firstResponse.getWarnings().add(unmatchedFilterWarning);

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, null);

    List<TimeSeriesResponse> response =
        queryTimeSeries(Lists.newArrayList("select fd_open", "query2"));

    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(1, singleResponse.getWarnings().size());
    // Format is "No entities found matching filter '<message>' in '<query>'". 1 warning, not one
    // per nozzle.
    assertEquals("No entities found matching filter 'test = value' in 'select fd_open'",
        singleResponse.getWarnings().iterator().next());
  }

  /**
   * Puts an UNMATCHED_FILTER warning only on the HOST_MONITORING nozzle's first query response.
   * Since the other nozzles do not report it, the result is expected to have no warnings.
   */
  @Test
  public void testUnmatchedFiltersOnlyFromOneNozzle() throws IOException,
      MgmtServiceLocatorException {

    TimeSeriesMultiQueryResponse mockResponse1 = getTwoQueryMockMultiQueryResponse();

    NozzleIPC nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.ACTIVITY_MONITORING);

    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse1);
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.SERVICE_MONITORING);

    // Add the mock response with warning.
    TimeSeriesMultiQueryResponse mockResponse2 = getTwoQueryMockMultiQueryResponse();
    TimeSeriesQueryResponse firstResponse = mockResponse2.getResponses().get(0);

    TimeSeriesWarning warning = new TimeSeriesWarning();
    warning.setType(TimeSeriesWarningType.UNMATCHED_FILTER);
    warning.setMessage("name = value");
    firstResponse.getWarnings().add(warning);
    nozzleIPC = getNozzleMockForQueryingMultiTimeSeries(mockResponse2);
    // HOST_MONITORING is the only type stubbed with mockResponse2.
    addNozzleIPCToServiceLocator(mgmtServiceLocator, nozzleIPC, NozzleType.HOST_MONITORING);

    List<TimeSeriesResponse> response =
        queryTimeSeries(Lists.newArrayList("query1", "query2"));

    assertEquals(2, response.size());
    TimeSeriesResponse singleResponse = response.get(0);
    // An unmatched filter warning reported by only one nozzle is not returned.
    assertEquals(0, singleResponse.getErrors().size());
    // Dropped because not every nozzle reported it. Contrast testPartialResults, where a single
    // nozzle's warning is kept.
    assertEquals(0, singleResponse.getWarnings().size());
  }

  /**
   * Single-query form of the unmatched-filter rule, with warnings on the top-level query response:
   * kept only when every nozzle reports it, and then placed on the parent response rather than on
   * the single response.
   */
  @Test
  public void testUnmatchedFilters() throws IOException, MgmtServiceLocatorException {

    // An unmatched filter warning reported by only one nozzle is dropped.

    TimeSeriesQueryResponse mockResponse1 = getMockTimeSeriesQueryResponse();
    TimeSeriesQueryResponse mockResponse2 = getMockTimeSeriesQueryResponse();

    TimeSeriesWarning warning = new TimeSeriesWarning();
    warning.setType(TimeSeriesWarningType.UNMATCHED_FILTER);
    warning.setMessage("name = value");
    // At first only the HOST nozzle's response carries the warning.
    mockResponse2.getWarnings().add(warning);

    // Only SERVICE and HOST are re-stubbed here. Other types keep whatever earlier stubs matched
    // them.
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTimeSeries(mockResponse1), NozzleType.SERVICE_MONITORING);
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTimeSeries(mockResponse2), NozzleType.HOST_MONITORING);

    // The first call expects no warnings at either level, since only one nozzle reported the
    // filter.
    TimeSeriesQueryResponse response = queryTimeSeries("query1");

    List<TimeSeriesSingleQueryResponse> singleResponses = response.getResponses();
    assertEquals(1, singleResponses.size());
    TimeSeriesSingleQueryResponse singleResponse = singleResponses.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());

    // When every nozzle reports it, the warning is kept on the parent response only.
    mockResponse1.getWarnings().add(warning);
    // mockResponse1 now holds the same warning object, so both stubbed nozzles report it. The
    // spies return these same objects, so the change is seen without re-stubbing.
    response = queryTimeSeries("query1");
    singleResponses = response.getResponses();
    assertEquals(1, singleResponses.size());
    // 1 on the parent, while the single-response warnings below stay at 0.
    assertEquals(1, response.getWarnings().size());
    singleResponse = singleResponses.get(0);
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
  }

  /**
   * Errors on the top-level query response make the single-string form throw a RuntimeException
   * whose message joins the error messages.
   */
  @Test
  public void testQueryResponseErrors()
      throws RuntimeException, AvroRemoteException, IOException {

    TimeSeriesQueryResponse mockResponse1 = getMockTimeSeriesQueryResponse();
    TimeSeriesQueryResponse mockResponse2 = getMockTimeSeriesQueryResponse();

    TimeSeriesError error1 = new TimeSeriesError();
    error1.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
    error1.setMessage("message1");
    // Only mockResponse1 gets an error at first. error2 is built now but added later.
    mockResponse1.getErrors().add(error1);

    TimeSeriesError error2 = new TimeSeriesError();
    error2.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
    error2.setMessage("message2");

    // SERVICE returns the errored response and HOST the clean one.
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTimeSeries(mockResponse1), NozzleType.SERVICE_MONITORING);

    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTimeSeries(mockResponse2), NozzleType.HOST_MONITORING);

    try {
      // Must throw, so reaching Assert.fail means the error was swallowed.
      queryTimeSeries("query1");
      Assert.fail();
    } catch (RuntimeException e) {
      // One error gives its message followed by a newline, i.e. each message is written with a
      // trailing "\n".
      assertEquals("message1\n", e.getMessage());
    }

    // Now both nozzles carry an error, and the thrown message is expected to contain both texts.
    // Only containment is checked, so the order is left open.
    mockResponse2.getErrors().add(error2);
    try {
      queryTimeSeries("query1");
      Assert.fail();
    } catch (RuntimeException e) {
      // Two errors give "message1\n" and "message2\n" joined in some order.
      assertTrue(e.getMessage().contains("message1"));
      assertTrue(e.getMessage().contains("message2"));
    }
  }

  /**
   * Errors on single responses also make the single-string form throw, and they are combined with
   * errors on the top-level query response.
   */
  @Test
  public void testSingleQueryResponseErrors()
      throws RuntimeException, AvroRemoteException, IOException {

    TimeSeriesQueryResponse mockResponse1 = getMockTimeSeriesQueryResponse();
    TimeSeriesQueryResponse mockResponse2 = getMockTimeSeriesQueryResponse();

    TimeSeriesError error1 = new TimeSeriesError();
    error1.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
    TimeSeriesSingleQueryResponse singleResponse1 = mockResponse1.getResponses().get(0);
    error1.setMessage("message1");
    // error1 goes on the single response of mockResponse1, not on its top level.
    singleResponse1.getErrors().add(error1);

    TimeSeriesError error2 = new TimeSeriesError();
    error2.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
    error2.setMessage("message2");

    TimeSeriesError error3 = new TimeSeriesError();
    error3.setType(TimeSeriesErrorType.QUERY_EXCEPTION);
    error3.setMessage("message3");

    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTimeSeries(mockResponse1), NozzleType.SERVICE_MONITORING);

    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTimeSeries(mockResponse2), NozzleType.HOST_MONITORING);

    try {
      queryTimeSeries("query1");
      Assert.fail();
    } catch (RuntimeException e) {
      // One single-response error gives the same "message1\n" format as a top-level error.
      assertEquals("message1\n", e.getMessage());
    }

    TimeSeriesSingleQueryResponse singleResponse2 = mockResponse2.getResponses().get(0);
    // Adds a single-response error on the second nozzle, so messages from two nozzles must be
    // gathered.
    singleResponse2.getErrors().add(error2);

    try {
      queryTimeSeries("query1");
      Assert.fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("message1"));
      assertTrue(e.getMessage().contains("message2"));
    }

    // error3 is on mockResponse2's top level, so the exception must combine single-response and
    // top-level errors from both nozzles.
    mockResponse2.getErrors().add(error3);
    try {
      queryTimeSeries("query1");
      Assert.fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("message1"));
      assertTrue(e.getMessage().contains("message2"));
      assertTrue(e.getMessage().contains("message3"));
    }
  }

  /** Histogram tests. **/
  private TimeSeriesSingleQueryHistogramsResponse getMockSingleQueryHistogramsResponse(
      String tsquery, List<AvroHistogram> histograms) {
    // Histogram single-query response with no errors or warnings, using the same text for tsQuery
    // and streamTsQuery and wrapping the given histograms.
    return TimeSeriesSingleQueryHistogramsResponse.newBuilder()
        .setErrors(ImmutableList.<TimeSeriesError>of())
        .setWarnings(ImmutableList.<TimeSeriesWarning>of())
        .setTsQuery(tsquery)
        .setStreamTsQuery(tsquery)
        .setHistograms(AvroHistogramsResponse.newBuilder()
            .setHistograms(histograms)
            .build())
            .build();
  }

  /**
   * Wraps one single-query histogram response in one bulk response with tsQuery "query", then in a
   * top-level response. Every histogram request made against this mock gets exactly one bulk entry
   * back.
   */
  private TimeSeriesHistogramsResponse getMockHistogramsResponse(
      String tsquery, List<AvroHistogram> histograms) {
    TimeSeriesSingleQueryHistogramsResponse mockSingleResponse =
        getMockSingleQueryHistogramsResponse(tsquery, histograms);
    // Bulk error and warning lists are mutable, unlike the immutable ones on the single response.
    TimeSeriesBulkQueryHistogramsResponse bulkResponse =
            TimeSeriesBulkQueryHistogramsResponse.newBuilder()
            .setErrors(Lists.<TimeSeriesError>newArrayList())
            .setWarnings(Lists.<TimeSeriesWarning>newArrayList())
            .setTsQuery("query")
            .setSingleQueryResponses(ImmutableList.of(mockSingleResponse))
            .build();

    // Exactly one bulk response. testBadResponse relies on this count being lower than the number
    // of queries sent.
    return TimeSeriesHistogramsResponse.newBuilder()
        .setBulkQueryResponses(ImmutableList.of(bulkResponse)).build();
  }

  /**
   * Spy whose queryTimeSeriesHistograms returns the given response for any request, the histogram
   * counterpart of the other nozzle helpers.
   */
  private NozzleIPC getNozzleMockForQueryingTsHistograms(TimeSeriesHistogramsResponse response)
      throws AvroRemoteException {
    NozzleIPC nozzleIPC = spy(new MockNozzleClient(0L));
    doReturn(response).when(nozzleIPC)
        .queryTimeSeriesHistograms(any(TimeSeriesHistogramsRequest.class));

    return nozzleIPC;
  }

  /**
   * One numeric histogram with no bins, linear bin scale and scale value 5.0. Tests only count
   * histograms, so the contents just need to be valid for the Avro builder.
   */
  private AvroHistogram buildHistogram() {
    return AvroHistogram.newBuilder()
        .setAttributeName("name")
        .setDisplayName("displayName")
        .setBins(ImmutableList.<Double>of())
        .setBinScale("LINEAR")
        .setType(AvroHistogramType.NUMERIC)
        .setScaleValue(5.0).build();
  }

  /**
   * SERVICE and HOST each return one histogram for "myQuery". The service is expected to merge
   * them into one bulk response holding one single response with 2 histograms and no errors or
   * warnings.
   */
  @Test
  public void testHistogramsTwoNozzleResponsesWithData() throws MgmtServiceLocatorException,
      AvroRemoteException {
    TimeSeriesHistogramsResponse mockResponse =
        getMockHistogramsResponse(
            "myQuery", ImmutableList.of(buildHistogram()));
    // Two separate spies built on the same response object, one per nozzle type.
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockResponse), NozzleType.SERVICE_MONITORING);
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockResponse), NozzleType.HOST_MONITORING);

    Query query = Query.create("myQuery");
    // The histogram call takes a Query list, a 0 to 0 time range, the RAW rollup and "user", and
    // returns a TimeSeriesHistogramsResponse.
    TimeSeriesHistogramsResponse response = queryService.queryTimeSeriesHistograms(
        ImmutableList.<Query>of(query), 0l, 0l, LDBTimeSeriesRollup.RAW.toString(), false,
        "user", true);
    assertEquals(1, response.getBulkQueryResponses().size());
    TimeSeriesBulkQueryHistogramsResponse bulkResponse = response.getBulkQueryResponses().get(0);
    assertEquals(1, bulkResponse.getSingleQueryResponses().size());
    TimeSeriesSingleQueryHistogramsResponse singleResponse =
        bulkResponse.getSingleQueryResponses().get(0);
    // 1 histogram from each of two nozzles gives 2.
    assertEquals(2, singleResponse.getHistograms().getHistograms().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals("myQuery", singleResponse.getTsQuery());
  }

  /**
   * Two requested queries produce two bulk responses. The first, "query1;query2", holds two single
   * responses and the second, "query3", holds one. Bulk responses are matched to queries by
   * position, and single responses within a bulk response by index.
   */
  @Test
  public void testHistogramsMultipleTsqueries() throws MgmtServiceLocatorException,
      AvroRemoteException {

    TimeSeriesSingleQueryHistogramsResponse mockSingleResponse =
        getMockSingleQueryHistogramsResponse("query1", ImmutableList.of(buildHistogram()));
    TimeSeriesSingleQueryHistogramsResponse mockSingleResponse2 =
        getMockSingleQueryHistogramsResponse("query2", ImmutableList.of(buildHistogram()));

    // Create the combined responses.
    TimeSeriesBulkQueryHistogramsResponse mockBulkResponse =
        TimeSeriesBulkQueryHistogramsResponse.newBuilder()
            .setErrors(Lists.<TimeSeriesError>newArrayList())
            .setWarnings(Lists.<TimeSeriesWarning>newArrayList())
            .setTsQuery("query1;query2")
            .setSingleQueryResponses(ImmutableList.of(mockSingleResponse, mockSingleResponse2))
            .build();

    TimeSeriesBulkQueryHistogramsResponse mockBulkResponse2 =
        TimeSeriesBulkQueryHistogramsResponse.newBuilder()
            .setErrors(Lists.<TimeSeriesError>newArrayList())
            .setWarnings(Lists.<TimeSeriesWarning>newArrayList())
            .setTsQuery("query3")
            .setSingleQueryResponses(ImmutableList.of(mockSingleResponse))
            .build();

    // Both nozzles return this same two-bulk response, so every histogram list is expected to
    // double.
    TimeSeriesHistogramsResponse mockResponse =
        TimeSeriesHistogramsResponse.newBuilder()
            .setBulkQueryResponses(ImmutableList.of(mockBulkResponse, mockBulkResponse2))
            .build();

    // Add the nozzles to the service locator.
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockResponse), NozzleType.SERVICE_MONITORING);
    // Only SERVICE and HOST are stubbed for histograms here.
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockResponse), NozzleType.HOST_MONITORING);

    // Execute the request.
    Query query1 = Query.create("query1;query2");
    // Query.create builds a Query from its tsquery text. The semicolon string stays one Query
    // whose response has two single responses.
    Query query2 = Query.create("query3");
    TimeSeriesHistogramsResponse response = queryService.queryTimeSeriesHistograms(
        ImmutableList.of(query1, query2), 0l, 0l, LDBTimeSeriesRollup.RAW.toString(), false,
        "user", true);

    // Verify responses.
    assertEquals(2, response.getBulkQueryResponses().size());
    // Bulk responses come back in request order, so index 0 belongs to "query1;query2".
    TimeSeriesBulkQueryHistogramsResponse bulkResponse = response.getBulkQueryResponses().get(0);
    assertEquals(2, bulkResponse.getSingleQueryResponses().size());
    TimeSeriesSingleQueryHistogramsResponse singleResponse =
        bulkResponse.getSingleQueryResponses().get(0);
    // One histogram per nozzle for "query1", merged to 2.
    assertEquals(2, singleResponse.getHistograms().getHistograms().size());
    assertEquals(0, singleResponse.getErrors().size());
    assertEquals(0, singleResponse.getWarnings().size());
    assertEquals("query1", singleResponse.getTsQuery());

    TimeSeriesSingleQueryHistogramsResponse singleResponse2 =
        bulkResponse.getSingleQueryResponses().get(1);
    assertEquals("query2", singleResponse2.getTsQuery());

    // The second bulk response for "query3" keeps its single response count of 1 after merging.
    TimeSeriesBulkQueryHistogramsResponse bulkResponse2 = response.getBulkQueryResponses().get(1);
    assertEquals(1, bulkResponse2.getSingleQueryResponses().size());
  }

  /**
   * Histogram single response with one QUERY_EXCEPTION error, two UNMATCHED_FILTER warnings and
   * one FACT_FUNCTION_USED_DEFAULT warning. Varying the arguments between two nozzles lets the
   * merge rules for each warning kind be seen.
   */
  private TimeSeriesSingleQueryHistogramsResponse getMockErrorsHistogram(
      String error, String unmatchedWarning, String unmatchedWarning2,
      String otherWarning) {
    // Warnings are listed unmatched, unmatched, other. The merged order asserted in
    // testHistogramsMergeErrorsAndWarnings differs from this.
    return
        TimeSeriesSingleQueryHistogramsResponse.newBuilder()
            .setErrors(ImmutableList.of(
                TimeSeriesError.newBuilder()
                    .setMessage(error)
                    .setType(TimeSeriesErrorType.QUERY_EXCEPTION)
                    .build()))
            .setWarnings(ImmutableList.of(
                TimeSeriesWarning.newBuilder()
                    .setMessage(unmatchedWarning)
                    .setType(TimeSeriesWarningType.UNMATCHED_FILTER)
                    .build(),
                TimeSeriesWarning.newBuilder()
                    .setMessage(unmatchedWarning2)
                    .setType(TimeSeriesWarningType.UNMATCHED_FILTER)
                    .build(),
                TimeSeriesWarning.newBuilder()
                    .setMessage(otherWarning)
                    .setType(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT)
                    .build()))
            .setTsQuery("query")
            .setStreamTsQuery("query")
            .setHistograms(AvroHistogramsResponse.newBuilder()
                .setHistograms(ImmutableList.<AvroHistogram>of())
                .build())
                .build();
  }

  /**
   * Adds a bulk level on top of getMockErrorsHistogram, with its own error and a PARTIAL_RESULTS
   * warning that reuses the first unmatched-warning text.
   */
  private TimeSeriesHistogramsResponse getMockHistogramsErrorsResponse(
      String error, String unmatchedWarning, String unmatchedWarning2,
      String otherWarning) {
    TimeSeriesSingleQueryHistogramsResponse mockSingleResponse =
        getMockErrorsHistogram(error, unmatchedWarning, unmatchedWarning2, otherWarning);
    // Bulk-level error and warning are separate objects from the single-level ones, so each level
    // can be checked on its own.
    TimeSeriesBulkQueryHistogramsResponse mockBulkResponse =
        TimeSeriesBulkQueryHistogramsResponse.newBuilder()
            .setErrors(ImmutableList.of(TimeSeriesError.newBuilder()
                .setMessage(error)
                .setType(TimeSeriesErrorType.QUERY_EXCEPTION).build()))
            .setWarnings(ImmutableList.of(TimeSeriesWarning.newBuilder()
                .setMessage(unmatchedWarning)
                .setType(TimeSeriesWarningType.PARTIAL_RESULTS).build()))
            .setTsQuery("query")
            .setSingleQueryResponses(ImmutableList.of(mockSingleResponse))
            .build();

    TimeSeriesHistogramsResponse mockResponse =
        TimeSeriesHistogramsResponse.newBuilder()
            .setBulkQueryResponses(ImmutableList.of(mockBulkResponse))
            .build();
    return mockResponse;
  }

  /**
   * Traces the histogram merge rules across two nozzles, shown in the assertions below.
   */
  @Test
  public void testHistogramsMergeErrorsAndWarnings() throws MgmtServiceLocatorException,
      AvroRemoteException {
    // Nozzle 1 has error1, unmatched "warning" and "warning2", and other "warning4". Nozzle 2 has
    // error2, unmatched "warning" and "warning3", and other "warning5".
    TimeSeriesHistogramsResponse mockError1 =
        getMockHistogramsErrorsResponse("error1", "warning", "warning2", "warning4");
    TimeSeriesHistogramsResponse mockError2 =
        getMockHistogramsErrorsResponse("error2", "warning", "warning3", "warning5");
    // SERVICE gets the first error set and HOST the second.
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockError1), NozzleType.SERVICE_MONITORING);
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockError2), NozzleType.HOST_MONITORING);

    Query query = Query.create("myQuery");
    TimeSeriesHistogramsResponse response = queryService.queryTimeSeriesHistograms(
        ImmutableList.<Query>of(query), 0l, 0l, LDBTimeSeriesRollup.RAW.toString(),
        false, "user", true);

    assertEquals(1, response.getBulkQueryResponses().size());

    TimeSeriesBulkQueryHistogramsResponse bulkResponse = response.getBulkQueryResponses().get(0);
    // Bulk errors error1 and error2 are both kept, giving 2.
    assertEquals(2, bulkResponse.getErrors().size());
    // Both bulk PARTIAL_RESULTS warnings have the text "warning" and both are kept, giving 2, so
    // this kind is not deduplicated.
    assertEquals(2, bulkResponse.getWarnings().size());
    assertEquals(1, bulkResponse.getSingleQueryResponses().size());

    TimeSeriesSingleQueryHistogramsResponse singleResponse =
        bulkResponse.getSingleQueryResponses().get(0);
    assertEquals(0, singleResponse.getHistograms().getHistograms().size());
    // Single-level errors error1 and error2 from the two nozzles are both kept.
    assertEquals(2, singleResponse.getErrors().size());
    // 3 = the unmatched "warning" both nozzles share (kept once) + "warning4" + "warning5".
    // "warning2" and "warning3" are each unmatched on only one nozzle, so they are dropped.
    assertEquals(3, singleResponse.getWarnings().size());
    // Expected order puts the shared unmatched warning first, then warning5 at index 1 and
    // warning4 at index 2.
    assertTrue(singleResponse.getWarnings().get(0).getMessage().contains("warning"));
    assertTrue(singleResponse.getWarnings().get(2).getMessage().contains("warning4"));
    assertTrue(singleResponse.getWarnings().get(1).getMessage().contains("warning5"));
  }

  /**
   * Two queries are sent, but each nozzle's mock returns only one bulk response. The service is
   * expected to return one bulk response per query, each with one error, instead of failing.
   */
  @Test
  public void testBadResponse() throws MgmtServiceLocatorException, AvroRemoteException {

    TimeSeriesHistogramsResponse mockResponse =
        getMockHistogramsResponse("myQuery", ImmutableList.of(buildHistogram()));
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockResponse), NozzleType.SERVICE_MONITORING);
    addNozzleIPCToServiceLocator(mgmtServiceLocator,
        getNozzleMockForQueryingTsHistograms(mockResponse), NozzleType.HOST_MONITORING);

    Query query1 = Query.create("myQuery");
    Query query2 = Query.create("myQuery2");

    TimeSeriesHistogramsResponse response = queryService.queryTimeSeriesHistograms(
        ImmutableList.of(query1, query2), 0l, 0l, LDBTimeSeriesRollup.RAW.toString(),
        false, "user", true);
    // Two bulk responses, one per requested query, even though each nozzle answered with a single
    // one.
    assertEquals(2, response.getBulkQueryResponses().size());
    assertEquals(1, response.getBulkQueryResponses().get(0).getErrors().size());
    assertEquals(1, response.getBulkQueryResponses().get(1).getErrors().size());

  }

  /**
   * Checks that every error type except INTERNAL_ERROR is translated by the static converter to a
   * non-null message other than "Internal error".
   */
  @Test
  public void testHandleAllErrors() {
    for (TimeSeriesErrorType type : TimeSeriesErrorType.values()) {
      // INTERNAL_ERROR is skipped because its translation may be the generic text that the other
      // types must avoid.
      if (type.equals(TimeSeriesErrorType.INTERNAL_ERROR)) continue;
      // Every other type gets the same message "a:b:c".
      TimeSeriesError error = TimeSeriesError.newBuilder().setMessage("a:b:c").setType(type).build();
      String query = TimeSeriesQueryService.convertErrorToTranslatedMessage(error, "query");
      assertNotNull(query);
      assertFalse(query.equals("Internal error"));
    }
  }

  /**
   * Checks that every warning type is translated by the static converter to a non-null message
   * other than "Internal error".
   */
  @Test
  public void testHandleAllWarnings() {
    for (TimeSeriesWarningType type : TimeSeriesWarningType.values()) {
      TimeSeriesWarning.Builder builder = TimeSeriesWarning.newBuilder()
          .setMessage("")
          .setType(type);
      // INTEGRAL_COMPATIBILITY_MODE gets a digit string instead of the empty message used for the
      // other types, so its translation must read that message as such.
      if (type == TimeSeriesWarningType.INTEGRAL_COMPATIBILITY_MODE) {
        builder.setMessage("123456789");
      }
      TimeSeriesWarning error = builder.build();
      String query = TimeSeriesQueryService.convertWarningToTranslatedMessage(error, "query");
      assertNotNull(query);
      assertFalse(query.equals("Internal error"));
    }
  }
}
