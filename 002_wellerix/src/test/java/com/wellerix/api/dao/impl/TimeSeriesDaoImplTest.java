/*
 * Tests that TimeSeriesDaoImpl turns a canned query-service response into API response lists,
 * flattened rows, version-dependent metadata and aggregate statistics, and that its metric schema,
 * entity type and attribute listings match the in-process catalogs. Before each test a fresh DAO
 * is built by getTimeSeriesDaoForTest, whose query service is a mock that returns the same
 * two-response fixture for any arguments. The query string and time range passed by the tests
 * therefore never reach real data. Tests that change the API version in ApiVersionContext save it
 * first and restore it in a finally block. generateRollupStatistics sets every statistic to its
 * seed, so the checks compare each converted value against that seed.
 */
package com.wellerix.api.dao.impl;

import static com.wellerix.cmon.LDBTimeSeriesRollup.RAW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiUtils;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.model.ApiMetricSchema;
import com.wellerix.api.model.ApiMetricSchemaList;
import com.wellerix.api.model.ApiTimeSeries;
import com.wellerix.api.model.ApiTimeSeriesAggregateStatistics;
import com.wellerix.api.model.ApiTimeSeriesCrossEntityMetadata;
import com.wellerix.api.model.ApiTimeSeriesData;
import com.wellerix.api.model.ApiTimeSeriesEntityAttribute;
import com.wellerix.api.model.ApiTimeSeriesEntityAttributeList;
import com.wellerix.api.model.ApiTimeSeriesEntityType;
import com.wellerix.api.model.ApiTimeSeriesEntityTypeList;
import com.wellerix.api.model.ApiTimeSeriesMetadata;
import com.wellerix.api.model.ApiTimeSeriesResponse;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.api.model.ApiTimeSeriesRow;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.junit.Before;
import org.junit.Test;

/**
 * currentUserMgr and firehoseRequestService, used in createMockServiceDataProvider, are not
 * declared in this class and are reached as static fields through BaseTest.
 */
public class TimeSeriesDaoImplTest extends BaseTest {

  /**
   * Replaced before every test, so stubbing or state left by one test does not carry into the
   * next.
   */
  private TimeSeriesDaoImpl timeSeriesDao;

  @Before
  public void setUpTimeSeriesDao() throws Exception {
    timeSeriesDao = getTimeSeriesDaoForTest();
  }

  /**
   * Public and static, so it can be called without an instance of this test; each call builds a
   * new mock provider and a new stubbed query service.
   */
  public static TimeSeriesDaoImpl getTimeSeriesDaoForTest() throws IOException {
    ServiceDataProvider serviceDataProvider =createMockServiceDataProvider();
    TimeSeriesDaoImpl timeSeriesDao = new TimeSeriesDaoImpl(
        ScmDAOFactory.getSingleton(), serviceDataProvider) {
    };
    // The mock is created from the runtime class of the queryService the constructor assigned, so
    // that field must be non-null after construction or getClass() throws a NullPointerException.
    timeSeriesDao.queryService = mock(timeSeriesDao.queryService.getClass());
    // The doReturn form stubs without invoking the method. Because Mockito needs every argument to
    // be a matcher once any one is, all nine parameters use matchers; the cast on any() selects
    // the rollup parameter type.
    doReturn(generateTimeSeries())
        .when(timeSeriesDao.queryService)
        .queryTimeSeries(anyString(), anyLong(), anyLong(), anyBoolean(),
            anyBoolean(), (LDBTimeSeriesRollup) any(), anyBoolean(),
            anyString(), anyBoolean());
    return timeSeriesDao;
  }

  /**
   * The provider is a mock, but the handler registry is a real instance. The feature manager
   * reports every feature as enabled, so the DAO's feature-gated paths are all reachable in these
   * tests.
   */
  private static ServiceDataProvider createMockServiceDataProvider() {
    ServiceDataProvider sdp = mock(ServiceDataProvider.class);
    ServiceHandlerRegistry registry = new ServiceHandlerRegistry();
    when(sdp.getServiceHandlerRegistry()).thenReturn(registry);
    EntityManagerFactory emf = mock(EntityManagerFactory.class);
    when(sdp.getEntityManagerFactory()).thenReturn(emf);
    FeatureManager fm = mock(FeatureManager.class);
    when(fm.hasFeature(any(ProductState.Feature.class))).thenReturn(true);
    when(sdp.getFeatureManager()).thenReturn(fm);
    when(sdp.getCurrentUserManager()).thenReturn(currentUserMgr);
    when(sdp.getFirehoseRequestService()).thenReturn(firehoseRequestService);
    return sdp;
  }

  /**
   * Builds two single-query responses. The first holds one stream with two points, (0 ms, 0.0)
   * with seed-1 statistics and (10 ms, 100.0) with seed-2 statistics. The second holds one stream
   * for "metric 1" with a single point. Labels and aliases end in 1 and 2, which the version 6
   * test relies on.
   */
  private static TimeSeriesQueryResponse generateTimeSeries() {
    Units units = new Units();
    units.setNumerators(Lists.newArrayList("numerator 0"));
    units.setDenominators(new ArrayList<String>());

    TimeSeriesMetadata meta = new TimeSeriesMetadata();
    meta.setMetricDisplayName("metric 0 display name");
    meta.setMetricExpression("metric 0");
    meta.setEntityDisplayName("entity 0");
    meta.setUnits(units);
    meta.setLabel("label 1");
    meta.setAlias("alias 1");
    TimeSeriesDataPoint resultData = new TimeSeriesDataPoint();
    resultData.setTimestampMs(0L);
    resultData.setValue(0.0);
    // Only this point carries cross-entity metadata; testRollupStatistics expects it on data point
    // 0 and not on point 1.
    resultData.setRollupStatistics(generateRollupStatistics(1, true));

    TimeSeriesDataPoint resultData2 = new TimeSeriesDataPoint();
    resultData2.setTimestampMs(10L);
    resultData2.setValue(100.0);
    resultData2.setRollupStatistics(generateRollupStatistics(2, false));
    TimeSeriesStream resultStream = new TimeSeriesStream();
    resultStream.setMetadata(meta);
    resultStream.setData(Lists.newArrayList(resultData, resultData2));

    TimeSeriesSingleQueryResponse singleResult
        = new TimeSeriesSingleQueryResponse();
    singleResult.setErrors(new ArrayList<>());
    singleResult.setWarnings(new ArrayList<>());
    singleResult.setTsquery("query5");
    singleResult.setTimeSeries(Lists.newArrayList(resultStream));

    TimeSeriesMetadata meta2 = new TimeSeriesMetadata();
    meta2.setMetricDisplayName("metric 1 display name");
    meta2.setMetricExpression("metric 1");
    meta2.setEntityDisplayName("entity 1");
    // The same Units object is shared by both streams' metadata.
    meta2.setUnits(units);
    meta2.setLabel("label 2");
    meta2.setAlias("alias 2");
    TimeSeriesStream resultStream2 = new TimeSeriesStream();
    resultStream2.setMetadata(meta2);
    // Reuses the resultData object from the first stream, which is why the third flattened row is
    // expected to have timestamp 0 and value 0.0.
    resultStream2.setData(Lists.newArrayList(resultData));

    TimeSeriesSingleQueryResponse singleResult2
        = new TimeSeriesSingleQueryResponse();
    singleResult2.setErrors(new ArrayList<>());
    singleResult2.setWarnings(new ArrayList<>());
    singleResult2.setTsquery("query5");
    singleResult2.setTimeSeries(Lists.newArrayList(resultStream2));

    TimeSeriesQueryResponse result = new TimeSeriesQueryResponse();
    result.setResponses(Lists.newArrayList(singleResult, singleResult2));
    result.setErrors(new ArrayList<>());
    result.setWarnings(new ArrayList<>());
    result.setTsquery("query5");
    return result;
  }

  /**
   * Every count, value and timestamp is the seed, so seed 2 gives count 2, max 2.0, max timestamp
   * 2 ms and so on. Cross-entity metadata is attached only when the flag is set.
   */
  private static TimeSeriesRollupStatistics generateRollupStatistics(int seed,
      boolean createCrossEntityMetadata) {
   TimeSeriesRollupStatistics ret = new TimeSeriesRollupStatistics();

   ret.setCount((long)seed);
   if (createCrossEntityMetadata) {
     ret.setCrossEntityMetadata(generateCrossEntityMetadata(seed));
   }
   ret.setMax((double)seed);
   ret.setMaxTimestampMs((long)seed);
   ret.setMean((double)seed);
   ret.setMin((double)seed);
   ret.setMinTimestampMs((long)seed);
   ret.setSampleTimestampMs((long)seed);
   ret.setSampleValue((double)seed);
   ret.setStdDev((double)seed);
   ret.setSum((double)seed);
    return ret;
  }

  /**
   * Each name is suffixed with the seed, so seed 1 yields "maxEntityName1" and numEntities 1.0.
   */
  private static CrossEntityMetadata generateCrossEntityMetadata(int seed) {
    CrossEntityMetadata ret = new CrossEntityMetadata();
    ret.setLinkCategory("category" + seed);
    ret.setMaxEntityName("maxEntityName" + seed);
    ret.setMaxLinkName("maxLinkName" + seed);
    ret.setMinEntityName("minEntityName" + seed);
    ret.setMinLinkName("minLinkName" + seed);
    ret.setNumEntities((double)seed);
    return ret;
  }

  @Test
  public void testApiTimeSeriesList() throws Exception {
    // The query, the two times and the rollup are ignored by the mocked query service; the result
    // always comes from generateTimeSeries.
    ApiTimeSeriesResponseList timeSeriesResponseList =
        timeSeriesDao.queryTimeSeries("query1", 12345678L, 3456789L,
            RAW, true);
    List<ApiTimeSeriesResponse> responses = timeSeriesResponseList
        .getResponses();
    assertEquals(2, responses.size());
    ApiTimeSeriesResponse timeSeriesResponse = responses.get(0);

    List<ApiTimeSeries> timeSeriesList = timeSeriesResponse
        .getTimeSeries();

    ApiTimeSeries timeSeries = timeSeriesList.get(0);
    List<ApiTimeSeriesData> data = timeSeries.getData();
    ApiTimeSeriesData data0 = data.get(0);

    ApiTimeSeriesMetadata metadata = timeSeries.getMetadata();
    List<String> unitDenominators = metadata.getUnitDenominators();
    List<String> unitNumerators = metadata.getUnitNumerators();

    List<String> expectedUnitNumerators = Lists.newArrayList();
    expectedUnitNumerators.add("numerator 0");
    List<String> emptyList = Lists.newArrayList();
    assertEquals("metric 0", metadata.getMetricName());
    assertEquals("entity 0", metadata.getEntityName());
    assertEquals(expectedUnitNumerators, unitNumerators);
    assertEquals(emptyList, unitDenominators);
    assertEquals(0, data0.getTimestamp().getTime());
    assertEquals(0, data0.getValue(), .001);

    List<ApiTimeSeriesRow> rows = timeSeriesResponseList.getTimeSeriesRows();
    // Rows flatten every point of every stream in response order: two points from the first
    // response plus one from the second gives 3.
    assertEquals(3, rows.size());

    // For i = 0 the expected row is (0 ms, 0.0), and for i = 1 it is (10 ms, 100.0), matching the
    // two points of the first stream.
    for (int i = 0; i < 2; i++) {
      assertEquals("metric 0", rows.get(i).getMetricName());
      assertEquals("entity 0", rows.get(i).getEntityName());
      assertEquals(i * 10, rows.get(i).getTimestamp().getTime());
      assertEquals(i * 100.0, rows.get(i).getValue(), .001);
    }
    assertEquals("metric 1", rows.get(2).getMetricName());
    assertEquals("entity 1", rows.get(2).getEntityName());
    assertEquals(0, rows.get(2).getTimestamp().getTime());
    assertEquals(0.0, rows.get(2).getValue(), 0.001);
  }

  @Test
  public void testApiTimeSeriesMetadataPre6Version() throws Exception {
    // The version lives in ApiVersionContext, outside this test, so it is saved here and put back
    // in the finally block even if an assertion fails.
    int currentVersion = ApiVersionContext.getVersion();
    try {
      // Runs versions 4 and 5, for which expression, alias, collection frequency and rollup used
      // must all come back null.
      for (int version = 4; version < 6; version++) {
        ApiVersionContext.setVersion(version);
        ApiTimeSeriesResponseList timeSeriesResponseList =
            timeSeriesDao.queryTimeSeries("query1", 12345678L,
                3456789L, RAW, true);
        List<ApiTimeSeriesResponse> responses = timeSeriesResponseList
            .getResponses();
        assertEquals(2, responses.size());
        // Only the first time series of each response is checked.
        for (ApiTimeSeriesResponse response : responses) {
          ApiTimeSeriesMetadata metadata =
              response.getTimeSeries().get(0).getMetadata();
          assertNull(metadata.getExpression());
          assertNull(metadata.getAlias());
          assertNull(metadata.getMetricCollectionFrequencyMs());
          assertNull(metadata.getRollupUsed());
        }
      }
    } finally {
      ApiVersionContext.setVersion(currentVersion);
    }
  }
  @Test
  public void testApiTimeSeriesMetadataVersion6() throws Exception {
    int currentVersion = ApiVersionContext.getVersion();
    try {
      ApiVersionContext.setVersion(6);
      ApiTimeSeriesResponseList timeSeriesResponseList =
          timeSeriesDao.queryTimeSeries("query1", 12345678L,
              3456789L, RAW, true);
      List<ApiTimeSeriesResponse> responses = timeSeriesResponseList
          .getResponses();
      assertEquals(2, responses.size());
      // ii runs from 1 to 2 so that response ii - 1 can be matched against "label ii" and "alias
      // ii" from the fixture.
      for (int ii = 1; ii <= 2; ii++) {
        ApiTimeSeriesResponse response = responses.get(ii - 1);
        ApiTimeSeriesMetadata metadata =
            response.getTimeSeries().get(0).getMetadata();
        assertEquals("label " + ii, metadata.getExpression());
        assertEquals("alias " + ii, metadata.getAlias());
        // The fixture never sets a collection frequency, yet under version 6 the value must be
        // non-null and equal to 0; unboxing a null here would throw.
        assertEquals(0, metadata.getMetricCollectionFrequencyMs().longValue());
        // The first argument of this assertNull is the failure message, so the check is that
        // rollup used is null.
        assertNull("RAW", metadata.getRollupUsed());
      }
    } finally {
      ApiVersionContext.setVersion(currentVersion);
    }
  }

  @Test
  public void testMetricSchema() throws Exception {
    // Schemas are matched by name only. Removing each match means a name the DAO returns twice
    // fails assertNotNull the second time, and the final size check catches expected schemas the
    // DAO left out.
    ApiMetricSchemaList schemas = timeSeriesDao.getMetricSchema();

    Map<String, ApiMetricSchema> convertedMetricSchemas = Maps.newHashMap();
    for (MetricInfo metric : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      ApiMetricSchema apiMetricSchema = ApiModelFactory.newMetricSchema(metric);
      convertedMetricSchemas.put(apiMetricSchema.getName(), apiMetricSchema);
    }
    for (ApiMetricSchema schema : schemas) {
      ApiMetricSchema toCompare = convertedMetricSchemas.remove(schema.getName());
      assertNotNull(toCompare);
    }
    assertTrue(convertedMetricSchemas.size() == 0);
  }

  @Test
  public void testMetricEntityType() throws IOException {
    ApiTimeSeriesEntityTypeList apiTypes =
        timeSeriesDao.getMetricEntityTypes();
    Map<String, ApiTimeSeriesEntityType> convertedTypes = Maps.newHashMap();
    // Expected entries are keyed by toString() but looked up by the API object's getName(), so the
    // two must agree for the test to pass.
    for (TimeSeriesEntityType type :
        TimeSeriesEntityType.getAllTypes()) {
      ApiTimeSeriesEntityType apiType = ApiModelFactory.newMetricEntityType(type);
      convertedTypes.put(type.toString(), apiType);
    }
    for (ApiTimeSeriesEntityType apiType : apiTypes) {
      ApiTimeSeriesEntityType typeToCompare =
          convertedTypes.remove(apiType.getName());
      assertNotNull(typeToCompare);
    }
    assertEquals(0, convertedTypes.size());
  }

  @Test
  public void testMetricEntityAttribute() throws IOException {
    ApiTimeSeriesEntityAttributeList apiAttrList =
        timeSeriesDao.getMetricEntityAttributes();
    Map<String, ApiTimeSeriesEntityAttribute> convertedAttrs = Maps.newHashMap();
    for (TimeSeriesAttribute attr : TimeSeriesAttribute.getAllAttributes()) {
      // Hidden attributes are left out of the expected set, so the DAO's list must omit them too
      // or its extra names fail assertNotNull.
      if (attr.isHidden()) {
        continue;
      }
      ApiTimeSeriesEntityAttribute apiAttr = ApiModelFactory.newMetricEntityAttribute(attr);
      convertedAttrs.put(attr.toString(), apiAttr);
    }
    for (ApiTimeSeriesEntityAttribute apiAttr : apiAttrList) {
      ApiTimeSeriesEntityAttribute attrToCompare =
          convertedAttrs.remove(apiAttr.getName());
      assertNotNull(attrToCompare);
    }
    assertEquals(0, convertedAttrs.size());
  }

  @Test
  public void testRollupStatistics() {
    ApiTimeSeriesResponseList timeSeriesResponseList =
        timeSeriesDao.queryTimeSeries("query1", 12345678L, 3456789L,
            RAW, true);
    List<ApiTimeSeriesResponse> responses = timeSeriesResponseList
        .getResponses();
    assertEquals(2, responses.size());
    ApiTimeSeriesResponse timeSeriesResponse = responses.get(0);

    List<ApiTimeSeries> timeSeriesList = timeSeriesResponse
        .getTimeSeries();

    ApiTimeSeries timeSeries = timeSeriesList.get(0);
    List<ApiTimeSeriesData> data = timeSeries.getData();
    // Both points of the first stream are checked: point 0 with seed 1 and cross-entity metadata,
    // point 1 with seed 2 without it.
    assertEquals(2, data.size());
    validateRollupStatistics(1, data.get(0), true);
    validateRollupStatistics(2, data.get(1), false);
  }

  @Test
  public void testRollupStatisticsPreVersion6() {
    int currentVersion = ApiVersionContext.getVersion();
    try {
      for (int version = 4; version < 6; version++) {
        ApiVersionContext.setVersion(version);
        ApiTimeSeriesResponseList timeSeriesResponseList =
            timeSeriesDao.queryTimeSeries("query1", 12345678L,
                3456789L, RAW, true);
        List<ApiTimeSeriesResponse> responses = timeSeriesResponseList
            .getResponses();
        assertEquals(2, responses.size());
        ApiTimeSeriesResponse timeSeriesResponse = responses.get(0);

        List<ApiTimeSeries> timeSeriesList = timeSeriesResponse
            .getTimeSeries();

        ApiTimeSeries timeSeries = timeSeriesList.get(0);
        List<ApiTimeSeriesData> data = timeSeries.getData();
        assertEquals(2, data.size());
        // Under versions 4 and 5 no data point may carry aggregate statistics, even though the
        // fixture attaches them to both.
        for (ApiTimeSeriesData dp : data) {
          assertNull(dp.getAggregateStatistics());
        }
      }
    } finally {
      ApiVersionContext.setVersion(currentVersion);
    }
  }

  /**
   * Statistics must be present in every case; the boolean controls only whether cross-entity
   * metadata is expected. Sum and the link fields are not checked.
   */
  private void
  validateRollupStatistics(int seed,
      ApiTimeSeriesData apiTimeSeriesData,
      boolean hasRollupStatistics) {
    ApiTimeSeriesAggregateStatistics rollupStats =
        apiTimeSeriesData.getAggregateStatistics();
    assertNotNull(rollupStats);
    if (hasRollupStatistics) {
      ApiTimeSeriesCrossEntityMetadata xEntityMetadata =
          rollupStats.getCrossEntityMetadata();
      assertNotNull(xEntityMetadata);
      // numEntities is a double, so the int seed is compared with a tolerance.
      assertEquals(seed, xEntityMetadata.getNumEntities(), 0.0001);
      assertEquals("maxEntityName" + seed, xEntityMetadata.getMaxEntityDisplayName());
      assertEquals("minEntityName" + seed, xEntityMetadata.getMinEntityDisplayName());
    } else {
      assertNull(rollupStats.getCrossEntityMetadata());
    }
    assertEquals(seed, (long)rollupStats.getCount());
    assertEquals(seed, rollupStats.getMax(), 0.0001);
    assertEquals(seed, rollupStats.getMean(), 0.0001);
    assertEquals(seed, rollupStats.getMin(), 0.0001);
    assertEquals(seed, rollupStats.getSampleValue(), 0.0001);
    assertEquals(seed, rollupStats.getStdDev(), 0.0001);

    // The seed doubles as a millisecond timestamp, so seed 2 means a Date 2 ms after the epoch for
    // max, min and sample time alike.
    Date date = ApiUtils.newDateFromMillis(seed);
    assertEquals(date, rollupStats.getMaxTime());
    assertEquals(date, rollupStats.getMinTime());
    assertEquals(date, rollupStats.getSampleTime());
  }
}
