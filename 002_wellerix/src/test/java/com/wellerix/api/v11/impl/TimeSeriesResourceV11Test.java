/*
 * Tests the V11 time-series query endpoint. Before each test, the factory's time-series DAO is
 * replaced with the DAO supplied by TimeSeriesDaoImplTest. The query goes through the root proxy,
 * and the JAX-RS Response is unpacked into a response list. The test checks the response count,
 * then the metadata and first data point of the first series.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.TimeSeriesDaoImpl;
import com.wellerix.api.dao.impl.TimeSeriesDaoImplTest;
import com.wellerix.api.model.ApiTimeSeries;
import com.wellerix.api.model.ApiTimeSeriesData;
import com.wellerix.api.model.ApiTimeSeriesMetadata;
import com.wellerix.api.model.ApiTimeSeriesRequest;
import com.wellerix.api.model.ApiTimeSeriesResponse;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.api.v11.TimeSeriesResourceV11;
import com.google.common.collect.Lists;

import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class TimeSeriesResourceV11Test extends ApiBaseTest {

  private TimeSeriesDaoImpl timeSeriesDao;
  private TimeSeriesResourceV11 tsResource;

  /**
   * Runs before each test, so each test gets a fresh DAO and resource proxy.
   */
  @Before
  public void setUpTimeSeriesDao() throws Exception {
    timeSeriesDao = TimeSeriesDaoImplTest.getTimeSeriesDaoForTest();

    ScmDAOFactory spyDaoFactory = ScmDAOFactory.getSingleton();
    // The doReturn form stubs the factory without calling the real newTimeSeriesDao.
    Mockito.doReturn(timeSeriesDao).when(spyDaoFactory).newTimeSeriesDao();

    tsResource = getRootProxy().getRootV11().getTimeSeriesResource();
  }

  @Test
  public void testQueryTimeSeries() {
    // The implementation's own EMPTY_TO_STRING and EMPTY_FROM_STRING constants supply both time
    // bounds.
    ApiTimeSeriesRequest request = new ApiTimeSeriesRequest(
        "query1", TimeSeriesResourceV11Impl.EMPTY_TO_STRING,
        TimeSeriesResourceV11Impl.EMPTY_FROM_STRING);

    Response response = tsResource.queryTimeSeries(request);
    ApiTimeSeriesResponseList respList =
        response.readEntity(ApiTimeSeriesResponseList.class);
    // The expected count and values depend on the data in the DAO built by
    // getTimeSeriesDaoForTest.
    Assert.assertEquals(2, respList.size());
    ApiTimeSeriesResponse timeSeriesResponse = respList.get(0);
    List<ApiTimeSeries> timeSeriesList = timeSeriesResponse.getTimeSeries();
    ApiTimeSeries timeSeries = timeSeriesList.get(0);
    List<ApiTimeSeriesData> data = timeSeries.getData();
    ApiTimeSeriesData data0 = data.get(0);
    ApiTimeSeriesMetadata metadata = timeSeries.getMetadata();
    List<String> unitDenominators = metadata.getUnitDenominators();
    List<String> unitNumerators = metadata.getUnitNumerators();

    List<String> expectedUnitNumerators = Lists.newArrayList();
    expectedUnitNumerators.add("numerator 0");
    List<String> emptyList = Lists.newArrayList();

    Assert.assertEquals("metric 0", metadata.getMetricName());
    Assert.assertEquals("entity 0", metadata.getEntityName());
    Assert.assertEquals(expectedUnitNumerators, unitNumerators);
    Assert.assertEquals(emptyList, unitDenominators);
    // The first point's timestamp must be epoch millisecond 0, and its value 0 within a tolerance
    // of 1e-3.
    Assert.assertEquals(0, data0.getTimestamp().getTime());
    Assert.assertEquals(0d, data0.getValue().doubleValue(), 1e-3);
  }
}
