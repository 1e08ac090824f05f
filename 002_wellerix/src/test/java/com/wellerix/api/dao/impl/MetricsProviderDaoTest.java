/*
 * Tests the metrics DAO against a mocked nozzle IPC that serves fixed in-memory time series, so
 * each query's result can be checked against known data. setupNozzle creates the host, cluster,
 * service and role entities, fills per-context maps of readings taken one minute apart, and stubs
 * the locator so every DAO built by getDao reaches getTimeSeries2. Several tests first show that a
 * call fails under the default API version, then set version 5 and unset it in a finally block so
 * later tests see the default again. checkMetrics asserts that every returned point lies inside
 * the requested window and counts the metrics that have data, and the last two tests check metric
 * aliases against the schema.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiDeprecatedMethodException;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.MetricsProviderDao;
import com.wellerix.api.model.ApiMetric;
import com.wellerix.api.model.ApiMetricData;
import com.wellerix.api.model.ApiMetricList;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.DoubleMetricValue;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.SingleMetricData;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class MetricsProviderDaoTest extends BaseTest {
  private static final String HOST_ID          = "host1";
  private static final String CLUSTER_NAME_V5     = "cluster5";
  private static final String CLUSTER_NAME_V5_2   = "cluster5_2";
  private static final String SERVICE_NAME     = "service1";
  private static final String ACTIVITY_NAME    = "job_1";
  private static final String ROLE_NAME        = "role1";
  /**
   * The fake nozzle expects nameservice queries as a service group named this value, a colon, then
   * NAMESERVICE_NAME, giving "hdfs5:ns1".
   */
  private static final String HDFS5_SERVICE_NAME  = "hdfs5";
  private static final String NAMESERVICE_NAME = "ns1";

  // Use a round time so we don't end up crossing into the next second and leave out the right
  // number of readings when doing queries.
  private static final Instant NOW = new Instant((new Instant()).getMillis() / 1000 * 1000);
  /**
   * Reading i is stamped i minutes before NOW and carries the value i, so the readings span 0 to 9
   * minutes ago.
   */
  private static final int READINGS = 10;

  /**
   * Shared by every DAO the tests build; it hands out the mocked nozzle for any nozzle type.
   */
  private static MgmtServiceLocator MGMTSERVICE_LOCATOR;
  /**
   * Each map goes from a unique metric id to its readings, and the fake nozzle picks the map from
   * the request's group context. HOST_METRICS is never filled, so every host metric comes back
   * with no data.
   */
  private static Map<Integer, List<DoubleMetricValue>> SERVICE_METRICS;
  private static Map<Integer, List<DoubleMetricValue>> ROLE_METRICS;
  private static Map<Integer, List<DoubleMetricValue>> ACTIVITY_METRICS;
  private static Map<Integer, List<DoubleMetricValue>> NAMESERVICE_METRICS;
  private static Map<Integer, List<DoubleMetricValue>> HOST_METRICS;

  /**
   * Fake for NozzleIPC.getTimeSeries2. It accepts exactly one time series group and returns one
   * element with one SingleMetricData per requested id, in request order. It keeps only the
   * readings whose second stamps fall inside [start, end], both ends included. For example, a
   * window from getDate(7) to getDate(4) keeps the readings at 4, 5, 6 and 7 minutes ago.
   */
  private static AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request) {
    Assert.assertEquals(1, request.getTimeSeriesGroups().size());

    // Integer division truncates to whole seconds; this is exact because NOW and every getDate
    // value are whole seconds.
    long start = request.getStartTimeMillis() / 1000;
    long end = request.getEndTimeMillis() / 1000;

    AvroTimeSeries2Response response = new AvroTimeSeries2Response();
    AvroTimeSeries2ResponseElement elem = new AvroTimeSeries2ResponseElement();
    response.setElements(Arrays.asList(elem));
    elem.setData(Lists.<SingleMetricData>newArrayList());

    for (int i = 0; i < request.getMetricIds().size(); i++) {
      List<DoubleMetricValue> allVals;

      switch (request.getTimeSeriesGroups().get(0).getContext()) {
      case SERVICE:
        // The limit of 2 splits only on the first colon. A plain name must be the ordinary service
        // and reads SERVICE_METRICS, while "hdfs5:ns1" reads NAMESERVICE_METRICS. Any other name
        // fails the assertion, which lets the tests see which group name the DAO sent.
        String[] ctxId = request.getTimeSeriesGroups().get(0).getName().split(":", 2);
        if (ctxId.length == 1) {
          Assert.assertEquals(SERVICE_NAME, ctxId[0]);
          allVals = SERVICE_METRICS.get(request.getMetricIds().get(i));
        } else {
          Assert.assertEquals(HDFS5_SERVICE_NAME, ctxId[0]);
          Assert.assertEquals(NAMESERVICE_NAME, ctxId[1]);
          allVals = NAMESERVICE_METRICS.get(request.getMetricIds().get(i));
        }
        break;
      case ROLE:
        Assert.assertEquals(ROLE_NAME, request.getTimeSeriesGroups().get(0).getName());
        allVals = ROLE_METRICS.get(request.getMetricIds().get(i));
        break;
      case ACTIVITY:
        Assert.assertEquals(ACTIVITY_NAME, request.getTimeSeriesGroups().get(0).getName());
        allVals = ACTIVITY_METRICS.get(request.getMetricIds().get(i));
        break;
      case HOST:
        Assert.assertEquals(HOST_ID, request.getTimeSeriesGroups().get(0).getName());
        allVals = HOST_METRICS.get(request.getMetricIds().get(i));
        break;
      default:
        // Contexts other than the four handled here fail the test at once.
        Assert.fail("Should not reach this.");
        return null; // for compilation only.
      }

      SingleMetricData metric = new SingleMetricData();
      metric.setMetricId(request.getMetricIds().get(i));
      metric.setValues(Lists.<DoubleMetricValue>newArrayList());
      // allVals is null for ids missing from the chosen map, such as every host metric; those ids
      // still get an entry with an empty value list.
      if (allVals != null) {
        for (DoubleMetricValue val : allVals) {
          if (val.getTimestampSeconds() >= start && val.getTimestampSeconds() <= end) {
            metric.getValues().add(val);
          }
        }
      }
      elem.getData().add(metric);
    }

    return response;
  }

  /**
   * Returns NOW shifted back by whole minutes; getDate(3) is NOW minus 180000 ms, and getDate(0)
   * is NOW itself.
   */
  private static Date getDate(int minutesAgo) {
    return new Date(NOW.minus(Duration.standardMinutes(minutesAgo)).getMillis());
  }

  @BeforeClass
  public static void setupNozzle() throws Exception {
    EntityManagerFactory emf = sdp.getEntityManagerFactory();
    // The DAO looks these entities up before it queries the nozzle, so the tests that pass an
    // unknown service or role name get NoSuchElementException.
    TestUtils.createHost(emf, sdp, HOST_ID, HOST_ID, "1.2.3.4");
    TestUtils.createCluster(emf, sdp, CLUSTER_NAME_V5, Long.valueOf(5L));
    TestUtils.createService(emf, sdp, SERVICE_NAME, "HDFS");
    TestUtils.createRole(emf, sdp, ROLE_NAME, SERVICE_NAME, HOST_ID, "DATANODE");

    SERVICE_METRICS = Maps.newHashMap();
    ROLE_METRICS = Maps.newHashMap();
    ACTIVITY_METRICS = Maps.newHashMap();
    MetricSchema schema = MetricSchema.getCurrentSchema();
    // Every ACTIVITY metric that is not of string or timestamp type and not hidden gets a list, so
    // testActivityMetrics expects each of them to return data.
    for (MetricInfo metric : schema.getMetricInfoForSource("ACTIVITY")) {
      if (!MetricInfo.MetricType.STRING.equals(metric.getType()) &&
          !MetricInfo.MetricType.TIMESTAMP.equals(metric.getType()) && !metric.isHidden()) {
        ACTIVITY_METRICS.put(metric.getUniqueMetricId(), Lists.<DoubleMetricValue>newArrayList());
      }
    }
    NAMESERVICE_METRICS = Maps.newHashMap();
    HOST_METRICS = Maps.newHashMap();

    // The same events list backs both SERVICE_METRICS and NAMESERVICE_METRICS, so those two series
    // hold identical readings.
    List<DoubleMetricValue> events = Lists.newArrayList();
    List<DoubleMetricValue> alerts = Lists.newArrayList();
    List<DoubleMetricValue> bytesRead = Lists.newArrayList();
    List<DoubleMetricValue> bytesWritten = Lists.newArrayList();
    SERVICE_METRICS.put(MetricEnum.EVENTS_CRITICAL.getUniqueMetricId(), events);
    SERVICE_METRICS.put(MetricEnum.ALERTS.getUniqueMetricId(), alerts);
    ROLE_METRICS.put(MetricEnum.BYTES_READ.getUniqueMetricId(), bytesRead);
    ROLE_METRICS.put(MetricEnum.BYTES_WRITTEN.getUniqueMetricId(), bytesWritten);
    NAMESERVICE_METRICS.put(MetricEnum.EVENTS_CRITICAL.getUniqueMetricId(), events);
    // Integer is used so doubleValue() can set the value. A single DoubleMetricValue object is
    // added to every list, so all series share the same readings, for example value 3.0 at NOW
    // minus 180 seconds.
    for (Integer i = 0; i < READINGS; i++) {
      DoubleMetricValue val = new DoubleMetricValue();
      val.setTimestampSeconds(getDate(i).getTime() / 1000);
      val.setValue(i.doubleValue());
      events.add(val);
      alerts.add(val);
      bytesRead.add(val);
      bytesWritten.add(val);
      for (List<DoubleMetricValue> activityMetric : ACTIVITY_METRICS.values()) {
        activityMetric.add(val);
      }
    }

    final NozzleIPC NOZZLE = Mockito.mock(NozzleIPC.class);
    // The Answer runs getTimeSeries2 on each call, so the window filtering reflects the arguments
    // of that particular request.
    Mockito.when(NOZZLE.getTimeSeries2(Matchers.any(AvroTimeSeries2Request.class)))
        .thenAnswer(new Answer<Object>() {
          @Override
          public Object answer(InvocationOnMock invocation) {
            Object[] args = invocation.getArguments();
            return getTimeSeries2((AvroTimeSeries2Request) args[0]);
          }
        });

    MGMTSERVICE_LOCATOR = Mockito.mock(MgmtServiceLocator.class);
    Mockito.when(MGMTSERVICE_LOCATOR.getNozzleIPC((NozzleType) Matchers.any()))
        .thenReturn(NOZZLE);
  }

  /**
   * Builds a new implementation with the singleton DAO factory and the mocked locator, and returns
   * the proxy made from it with sdp.
   */
  private MetricsProviderDao getDao() {
    return (MetricsProviderDao)new MetricsProviderDaoImpl(ScmDAOFactory.getSingleton(),
        MGMTSERVICE_LOCATOR).createProxy(sdp);
  }

  /**
   * Timestamps are compared in milliseconds with both bounds inclusive; a metric with no data
   * passes without any check.
   */
  private void checkMetrics(ApiMetric metric, long start, long end) {
    for (ApiMetricData data : metric.getData()) {
      Date tstamp = data.getTimestamp();
      Assert.assertTrue(tstamp.getTime() >= start);
      Assert.assertTrue(tstamp.getTime() <= end);
    }
  }

  /**
   * Verifies that the list of ApiMetric objects in the given ApiMetricList
   * conform to the provided time range. Returns the number of metrics in
   * the list that have data (the data list is not empty), if the total
   * number of metrics returned is desired, use a conditional like
   * "metrics.size() > 0".
   */
  private int checkMetrics(ApiMetricList metrics, int fromMinutesAgo, int toMinutesAgo) {
    // The larger minute count gives the earlier time, so (5, 0) checks the window from NOW minus
    // 300000 ms up to NOW.
    long start = getDate(fromMinutesAgo).getTime();
    long end = getDate(toMinutesAgo).getTime();

    int count = 0;
    for (ApiMetric metric : metrics) {
      checkMetrics(metric, start, end);
      if (!metric.getData().isEmpty()) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void testServiceMetrics() throws MgmtServiceLocatorException {
    try {
      MetricsProviderDao dao = getDao();
      // The default API version no longer supports this call.
      try {
        // No API version has been set yet, so the call must throw ApiDeprecatedMethodException;
        // reaching Assert.fail means it did not.
        dao.getServiceMetrics(CLUSTER_NAME_V5, SERVICE_NAME, getDate(7), getDate(4),
            Arrays.asList("alerts"), DataView.SUMMARY);
        Assert.fail();
      } catch (ApiDeprecatedMethodException e) {
        // Ignore
      }

      // Version 5 makes the deprecated calls usable; the finally block undoes this even when an
      // assertion fails.
      ApiVersionContext.setVersion(5);
      try {
        dao.getServiceMetrics(CLUSTER_NAME_V5, SERVICE_NAME + "-invalid", getDate(0), getDate(0),
            null, DataView.FULL);
        Assert.fail("Should have failed to fetch metrics for invalid service.");
      } catch (NoSuchElementException e) {}

      ApiMetricList res = dao.getServiceMetrics(CLUSTER_NAME_V5, SERVICE_NAME, getDate(5), getDate(0),
          null, DataView.SUMMARY);
      // SERVICE_METRICS holds two ids, and the 0 to 5 minute window covers six readings of each,
      // so both must come back with data.
      Assert.assertEquals(SERVICE_METRICS.size(), checkMetrics(res, 5, 0));

      res = dao.getServiceMetrics(CLUSTER_NAME_V5, SERVICE_NAME, getDate(7), getDate(4),
          Arrays.asList("alerts"), DataView.SUMMARY);
      // Naming only "alerts" limits the result to one metric, whose points must fall between 7 and
      // 4 minutes ago.
      Assert.assertEquals(1, res.getMetrics().size());
      checkMetrics(res.getMetrics().get(0), getDate(7).getTime(), getDate(4).getTime());

      // The full view adds no entries for metrics that were not asked for.
      res = dao.getServiceMetrics(CLUSTER_NAME_V5, SERVICE_NAME, getDate(7), getDate(4),
          Arrays.asList("alerts"), DataView.FULL);
      Assert.assertEquals(1, res.getMetrics().size());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testRoleMetrics() throws MgmtServiceLocatorException {
    try {
      MetricsProviderDao dao = getDao();
      // The default API version no longer supports this call.
      try {
        dao.getRoleMetrics(CLUSTER_NAME_V5, SERVICE_NAME, ROLE_NAME, getDate(20), getDate(0), null,
            DataView.SUMMARY);
        Assert.fail();
      } catch (ApiDeprecatedMethodException ex) {
        // Ignore
      }
      ApiVersionContext.setVersion(5);
      try {
        dao.getRoleMetrics(CLUSTER_NAME_V5, SERVICE_NAME, ROLE_NAME + "-invalid", getDate(0),
            getDate(0), null, DataView.FULL);
        Assert.fail("Should have failed to fetch metrics for invalid role.");
      } catch (NoSuchElementException e) {}
      ApiMetricList res = dao.getRoleMetrics(CLUSTER_NAME_V5, SERVICE_NAME, ROLE_NAME, getDate(20),
          getDate(0), null, DataView.SUMMARY);
      // The 20 minute window covers all ten readings, so both role metrics must come back with
      // data.
      Assert.assertEquals(ROLE_METRICS.size(), checkMetrics(res, 20, 0));
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testActivityMetrics() throws MgmtServiceLocatorException {
    MetricsProviderDao dao = getDao();
    // No version is set here, and the call is expected to succeed under the default version.
    ApiMetricList res = dao.getActivityMetrics(CLUSTER_NAME_V5, SERVICE_NAME, ACTIVITY_NAME,
        getDate(20), getDate(0), null, DataView.SUMMARY);
    Assert.assertEquals(ACTIVITY_METRICS.size(), checkMetrics(res, 20, 0));
  }

  @Test
  public void testNameserviceMetrics() throws MgmtServiceLocatorException {
    try {
      MetricsProviderDao dao = getDao();
      // A separate host carries the namenodes of the second cluster.
      String HOSTID = "NS_HOST";

      // Create federated cluster infrastructure
      TestUtils.createCluster(emf, sdp, CLUSTER_NAME_V5_2, Long.valueOf(5L));
      TestUtils.createHost(emf, sdp, HOSTID, HOSTID, "3.4.5.6");
      TestUtils.createService(emf, sdp, HDFS5_SERVICE_NAME, "HDFS", CLUSTER_NAME_V5_2);
      String NN1 = "role1_4_1";
      TestUtils.createRole(emf, sdp, "role1_4_1", HDFS5_SERVICE_NAME, HOSTID, "NAMENODE");
      // Assigns nameservice ns1 to the first namenode, so the service has exactly one nameservice
      // at this point.
      TestUtils.createConfig(emf, sdp, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
          NAMESERVICE_NAME, HDFS5_SERVICE_NAME, NN1);
      try {
        // Under the default version the nameservice call is expected to throw
        // ApiDeprecatedMethodException.
        dao.getNameserviceMetrics(CLUSTER_NAME_V5_2, HDFS5_SERVICE_NAME, NAMESERVICE_NAME,
            getDate(5), getDate(0), null, DataView.SUMMARY);
        Assert.fail();
      } catch (ApiDeprecatedMethodException e) {
        // Ignore
      }
      ApiVersionContext.setVersion(5);
      // We can fetch metrics for the federated service. But the metrics returned
      // will be the same.
      ApiMetricList res = dao.getServiceMetrics(CLUSTER_NAME_V5_2, HDFS5_SERVICE_NAME,
          getDate(5), getDate(0), null, DataView.SUMMARY);
      Assert.assertEquals(NAMESERVICE_METRICS.size(), checkMetrics(res, 5, 0));

      // Add a second nameservice. This breaks our ability to fetch metrics for
      // the service as a whole.
      String NN2 = "role1_4_2";
      TestUtils.createRole(emf, sdp, "role1_4_2", HDFS5_SERVICE_NAME, HOSTID, "NAMENODE");
      // Assigns a second nameservice, ns1-2, to the other namenode; after this the service-level
      // query is expected to throw NoSuchElementException.
      TestUtils.createConfig(emf, sdp, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
          NAMESERVICE_NAME + "-2", HDFS5_SERVICE_NAME, NN2);
      try {
        dao.getServiceMetrics(CLUSTER_NAME_V5_2, HDFS5_SERVICE_NAME, getDate(5), getDate(0), null,
            DataView.SUMMARY);
        Assert.fail("Should have failed to fetch metrics for federated service.");
      } catch (NoSuchElementException e) {}

      // Naming the nameservice explicitly still works with two nameservices and returns the same
      // single series.
      res = dao.getNameserviceMetrics(CLUSTER_NAME_V5_2, HDFS5_SERVICE_NAME, NAMESERVICE_NAME,
          getDate(5), getDate(0), null, DataView.SUMMARY);
      Assert.assertEquals(NAMESERVICE_METRICS.size(), checkMetrics(res, 5, 0));
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testHostMetrics() throws MgmtServiceLocatorException {
    try {
      // The default API version no longer supports this call.
      try {
        getDao().getHostMetrics(HOST_ID, getDate(20), getDate(0), null, null, null, DataView.FULL);
        Assert.fail();
      } catch (ApiDeprecatedMethodException ex) {
        // Ignore
      }
      ApiVersionContext.setVersion(5);
      ApiMetricList res = getDao().getHostMetrics(HOST_ID, getDate(20), getDate(0), null, null, null, DataView.FULL);
      // HOST_METRICS is empty, so the expected count is 0, and every returned host metric must
      // have empty data.
      Assert.assertEquals(HOST_METRICS.size(), checkMetrics(res, 20, 0));
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testForMetricAliasCollisions() {
    // This is just a sanity check that we don't end up with any collisions with our metric names/aliases
    Map<TimeSeriesEntityType, Map<Range<Release>, Set<String>>> entityToAliases = Maps.newHashMap();
    for (MetricInfo m : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      for (TimeSeriesEntityType entity : m.getApplicableEntitiesForAllVersions()) {
        // The keys of this range map are the release ranges in which the metric has a source for
        // the entity.
        Set<Range<Release>> applicableRanges = ((ReleaseRangeMap) m.getVersionedMetricSources().get(entity))
            .asMapOfRanges().keySet();
        for (Range<Release> applicableRange : applicableRanges) {
          // getAllMetricInfo() returns all the metric info instances that are applicable for any
          // release. This logic is to do the opposite, find all the versions that an entity is
          // applicable for.
          Set<Range<Release>> ranges = MetricSchema.getCurrentSchema().getDisjointRangesCovered(entity, applicableRange);
          for (Range<Release> range : ranges) {
            // The nested map and set are created before the alias loop, so an entity and range get
            // an entry even when a metric has no aliases.
            Map<Range<Release>, Set<String>> version2aliases = entityToAliases.get(entity);
            if (version2aliases == null) {
              version2aliases = Maps.newHashMap();
              entityToAliases.put(entity, version2aliases);
            }
            Set<String> aliases = version2aliases.get(range);
            if (aliases == null) {
              aliases = Sets.newHashSet();
              version2aliases.put(range, aliases);
            }
            for (String alias : m.getAliases()) {
              // A repeat within one entity and range fails here, before the alias is added to the
              // set.
              Assert.assertFalse(aliases.contains(alias));
              aliases.add(alias);
            }
          }
        }
      }
    }

    // Make sure no metric name collides with an alias registered for the same entity
    // and release range.
    for (MetricInfo m : MetricSchema.getCurrentSchema().getAllMetricInfo()) {
      for (TimeSeriesEntityType entity : m.getApplicableEntitiesForAllVersions()) {
        // Range.all() asks for every disjoint range the entity covers, so each metric name is
        // checked against the alias sets of all of that entity's ranges.
        Set<Range<Release>> ranges = MetricSchema.getCurrentSchema().getDisjointRangesCovered(entity, Range.<Release>all());
        for (Range<Release> range : ranges) {
          // Entities never recorded in the first pass are skipped.
          if (entityToAliases.containsKey(entity)) {
            Assert.assertFalse(entityToAliases.get(entity).get(range).contains(m.getName()));
          }
        }
      }
    }
  }

  @Test
  public void testMetricAliasing() {
    // Built directly rather than through createProxy, so the package-level includeMetricInQuery
    // can be called without a persistence context.
    MetricsProviderDaoImpl daoImpl = new MetricsProviderDaoImpl(ScmDAOFactory.getSingleton(),
        MGMTSERVICE_LOCATOR);
    MetricInfo metric = MetricSchema.getCurrentSchema().getMetricInfo(
        MetricEnum.RPC_QUEUE_TIME_AVG_TIME);
    // A null or empty request list includes every metric.
    Assert.assertTrue(daoImpl.includeMetricInQuery(metric, null));
    Assert.assertTrue(daoImpl.includeMetricInQuery(metric, Collections.<String>emptyList()));
    // The metric's own name matches, and so does "hadoop_rpc_queue_time", a different name this
    // test requires to be accepted for the same metric.
    Assert.assertTrue(daoImpl.includeMetricInQuery(metric, ImmutableList.of(metric.getName())));
    Assert.assertTrue(daoImpl.includeMetricInQuery(metric, ImmutableList.of("hadoop_rpc_queue_time")));
    // A list holding only unrelated names excludes the metric.
    Assert.assertFalse(daoImpl.includeMetricInQuery(metric, ImmutableList.of("bad_alias_1", "bad_alias_2")));
  }
}
