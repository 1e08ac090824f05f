/*
 * Checks how MetricsRequestCollectionFactory splits metric requests for a small fixture of hosts,
 * services and roles into basic and extended time range collections, and how HDFS requests are
 * grouped by nameservice. The static setup writes the fixture once through TestUtils, and every
 * test reads it back with a fresh CmfEntityManager inside the invoke helpers, which build the
 * factory with differently prepared parameters. The assert helpers find a request by entity type
 * or subtype and compare its group count. Because the fixture is shared by all tests, any config a
 * test adds has to be deleted before the next test reads the data.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class MetricsRequestCollectionFactoryTest extends BaseTest {

  /**
   * Runs once for the whole class: two hosts, one cluster, an HDFS service with two namenodes on
   * h1 and a datanode on h2, and a MapReduce service with a jobtracker on h1 and a tasktracker on
   * h2. The group counts asserted below follow from this layout.
   */
  @BeforeClass
  public static void setUp() {
    TestUtils.createHost(emf, sdp, "h1", "h1", "1.1.1.1");
    TestUtils.createHost(emf, sdp, "h2", "h2", "1.1.1.2");

    TestUtils.createCluster(emf, sdp, "cluster", 5L);

    TestUtils.createService(emf, sdp, "hdfs", "HDFS", "cluster");
    TestUtils.createRole(emf, sdp, "nn1", "hdfs", "h1", "NAMENODE");
    TestUtils.createRole(emf, sdp, "nn2", "hdfs", "h1", "NAMENODE");
    TestUtils.createRole(emf, sdp, "dn1", "hdfs", "h2", "DATANODE");

    TestUtils.createService(emf, sdp, "mr", "MAPREDUCE", "cluster");
    TestUtils.createRole(emf, sdp, "jt1", "mr", "h1", "JOBTRACKER");
    TestUtils.createRole(emf, sdp, "tt1", "mr", "h2", "TASKTRACKER");
  }

  /**
   * Builds the basic collection with every service, role and host, leaving out the metrics in
   * excludedMetrics; a null argument is turned into an empty set before the factory call.
   */
  private static Collection<MetricsRequest> invokeGetBasicMetricsRequestCollection(final ImmutableSet<MetricEnum> excludedMetrics) {
    CmfEntityManager em = new CmfEntityManager(emf);

    // A spy rather than a full constructor call, with only the extended metric names stubbed to an
    // empty set, so no metric is moved to the extended range here.
    DiagnosticsBundleMetricCollectionParameters parameters = Mockito.spy(DiagnosticsBundleMetricCollectionParameters.class);
    Mockito.when(parameters.getExtendedTimeRangeMetricNames())
        .thenReturn(ImmutableSet.<String>of());

    try {
      em.begin();
      List<DbService> services = em.findAllServices();
      List<DbRole> roles = em.findAllRoles();
      List<DbHost> hosts = em.findAllHosts();
      // A one millisecond window from the epoch; the tests only compare request and group counts,
      // not data inside the window.
      Instant start = new Instant(0);
      Instant end = new Instant(1);

      return new MetricsRequestCollectionFactory(parameters)
          .getBasicMetricsRequestCollection(shr, start, end, services, roles, hosts, (null == excludedMetrics ? ImmutableSet.<MetricEnum>of() : excludedMetrics));
    } finally {
      em.close();
    }
  }

  @Test
  public void testGetMetricsRequestCollection() {
    // These names feed both the combined and the extended collection, so both calls see the same
    // split.
    final ImmutableSet<String> extendedTimeRangeMetricNames = ImmutableSet.of(
        "total_add_cache_pool_avg_time_across_namenodes",
        "alerts",
        "capacity",
        "bytes_receive");

    Collection<MetricsRequest> allRequests = invokeGetMetricsRequestCollection(extendedTimeRangeMetricNames);
    Collection<MetricsRequest> extendedTimeRangeRequests = invokeGetExtendedMetricsRequestCollection(extendedTimeRangeMetricNames);

    // Compute the metrics which have extended time range and excluded those metrics from the basic metric request
    // collection.
    final ImmutableSet<MetricEnum> extendedMetrics = ImmutableSet.copyOf(
        extendedTimeRangeRequests.stream()
            .flatMap(metricsRequest -> metricsRequest.getMetrics().stream()).collect(Collectors.<MetricEnum>toSet()));
    Collection<MetricsRequest> basicRequests = invokeGetBasicMetricsRequestCollection(extendedMetrics);

    // The combined collection has to hold exactly the basic requests plus the extended ones; a
    // request counted in both parts, or in neither, changes the sum.
    Assert.assertEquals(basicRequests.size() + extendedTimeRangeRequests.size(),
        allRequests.size());

    // Check that the group of metrics with only long time range doesn't have any metric with short time range
    Set<MetricEnum> metricsWithOnlyExtendedTimeRange = Sets.newHashSet(extendedMetrics);
    Set<MetricEnum> basicMetrics = basicRequests.stream()
        .flatMap((metricsRequest ->
            metricsRequest.getMetrics().stream())).collect(Collectors.<MetricEnum>toSet());
    // Removing every basic metric from a copy of the extended metrics leaves the copy equal to the
    // original only if no extended metric also appears in a basic request; the assertion below
    // compares the two sets.
    metricsWithOnlyExtendedTimeRange.removeAll(basicMetrics);

    Assert.assertEquals("There's a basic time range metric, which should be only extended time range metric.",
        extendedMetrics, metricsWithOnlyExtendedTimeRange);
  }

  @Test
  public void testGetBasicMetricsRequests() {
    Collection<MetricsRequest> requests = invokeGetBasicMetricsRequestCollection(null);

    // Nine request kinds come from the fixture: MAPREDUCE, HDFS, NAMENODE, DATANODE, JOBTRACKER,
    // TASKTRACKER, host requests with a null subtype, directory and nic.
    Assert.assertEquals(9, requests.size());

    assertSubtypeGroupLength(requests, "MAPREDUCE", 1);
    assertSubtypeGroupLength(requests, "NAMENODE", 2);
    assertSubtypeGroupLength(requests, "DATANODE", 1);
    assertSubtypeGroupLength(requests, "JOBTRACKER", 1);
    assertSubtypeGroupLength(requests, "TASKTRACKER", 1);

    // Group by host-related DbEntityTypes
    assertSubtypeGroupLength(requests, null, 2);
    // Directory and nic requests each have two groups, one for each of the two fixture hosts.
    assertTypeGroupLength(requests, "directory", 2);
    assertTypeGroupLength(requests, "nic", 2);

    // Without nameservices configured, HDFS is grouped under a single name
    assertSubtypeGroupLength(requests, "HDFS", 1);
    MetricsRequest hdfsRequest = getRequestWithSubtype(requests, "HDFS");
    AvroTimeSeriesGroup[] groups = hdfsRequest.getGroups();
    assertGroupExists(groups, "hdfs");

    // Configure two different nameservices for the two namenodes
    TestUtils.createConfig(emf, sdp,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "nameservice1", "hdfs", "nn1");
    TestUtils.createConfig(emf, sdp,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(),
        "nameservice2", "hdfs", "nn2");

    // Runs the factory again after the two nameservice configs are written; the request count
    // stays at nine and only the HDFS group count changes.
    requests = invokeGetBasicMetricsRequestCollection(null);
    Assert.assertEquals(9, requests.size());

    assertSubtypeGroupLength(requests, "MAPREDUCE", 1);
    assertSubtypeGroupLength(requests, "NAMENODE", 2);
    assertSubtypeGroupLength(requests, "DATANODE", 1);
    assertSubtypeGroupLength(requests, "JOBTRACKER", 1);
    assertSubtypeGroupLength(requests, "TASKTRACKER", 1);
    assertSubtypeGroupLength(requests, null, 2);

    // Now HDFS is split into two
    assertSubtypeGroupLength(requests, "HDFS", 2);
    hdfsRequest = getRequestWithSubtype(requests, "HDFS");

    groups = hdfsRequest.getGroups();
    // Each namenode's nameservice becomes part of a group name, as service name, a colon, then the
    // nameservice.
    assertGroupExists(groups, "hdfs:nameservice1");
    assertGroupExists(groups, "hdfs:nameservice2");

    // Cleanup
    TestUtils.deleteConfig(emf, sdp,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "hdfs", "nn1");
    // Both entries have to be removed so that any later test sees HDFS without nameservices again.
    TestUtils.deleteConfig(emf, sdp,
        HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE.getTemplateName(), "hdfs", "nn2");
  }

  /**
   * Unlike the basic helper, this one uses a fully built parameters object, so the factory sees
   * the given extended metric names.
   */
  private Collection<MetricsRequest> invokeGetExtendedMetricsRequestCollection(final ImmutableSet<String> extendedTimeRangeMetricNames) {
    DiagnosticsBundleMetricCollectionParameters parameters = getDiagnosticBundleMetricCollectionParameters(
        extendedTimeRangeMetricNames);

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      List<DbService> services = em.findAllServices();
      List<DbRole> roles = em.findAllRoles();
      List<DbHost> hosts = em.findAllHosts();
      Instant start = new Instant(0);
      Instant end = new Instant(1);

      return new MetricsRequestCollectionFactory(parameters)
          .getExtendedMetricsRequestCollection(shr, start, end, services, roles, hosts);
    } finally {
      em.close();
    }
  }

  /**
   * The combined collection takes no time range arguments, and a null name set is replaced with an
   * empty one.
   */
  private Collection<MetricsRequest> invokeGetMetricsRequestCollection(final ImmutableSet<String> extendedTimeRangeMetricNames) {
    DiagnosticsBundleMetricCollectionParameters parameters = getDiagnosticBundleMetricCollectionParameters(
        null != extendedTimeRangeMetricNames ? extendedTimeRangeMetricNames : ImmutableSet.<String>of());

    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      List<DbService> services = em.findAllServices();
      List<DbRole> roles = em.findAllRoles();
      List<DbHost> hosts = em.findAllHosts();

      return new MetricsRequestCollectionFactory(parameters)
          .getMetricsRequestCollection(shr, services, roles, hosts);

    } finally {
      em.close();
    }
  }

  /**
   * Linear scan over the group names; the test fails if no group matches exactly.
   */
  private void assertGroupExists(AvroTimeSeriesGroup[] groups, String name) {
    for (AvroTimeSeriesGroup group : groups) {
      if (group.getName().equals(name)) {
        return;
      }
    }

    Assert.fail("Group with name " + name + " does not exist.");
  }

  /**
   * Returns the first request whose subtype equals the argument, using a null-aware comparison, so
   * passing null finds the host requests; returns null when nothing matches.
   */
  private MetricsRequest getRequestWithSubtype(Collection<MetricsRequest> requests, String dbEntitySubtype) {
    for (MetricsRequest request : requests) {
      if (Objects.equal(dbEntitySubtype, request.getDbEntitySubtype())) {
        return request;
      }
    }

    return null;
  }

  private MetricsRequest getRequestWithType(Collection<MetricsRequest> requests, String dbEntityType) {
    for (MetricsRequest request : requests) {
      if (Objects.equal(dbEntityType, request.getDbEntityType())) {
        return request;
      }
    }

    return null;
  }

  /**
   * Fails with a "not found" message when no request has the subtype; when one does,
   * equalGroupLength asserts its group count.
   */
  private void assertSubtypeGroupLength(Collection<MetricsRequest> requests, String dbEntitySubtype, int groupLen) {
    if (!equalGroupLength(getRequestWithSubtype(requests, dbEntitySubtype), groupLen)) {
      Assert.fail("No request with dbEntitySubtype " + dbEntitySubtype + " found.");
    }
  }

  private void assertTypeGroupLength(Collection<MetricsRequest> requests, String dbEntityType, int groupLen) {
    if (!equalGroupLength(getRequestWithType(requests, dbEntityType), groupLen)) {
      Assert.fail("No request with dbEntityType " + dbEntityType + " found.");
    }
  }

  /**
   * Returns false only for a missing request, so the callers can tell a missing request apart from
   * a wrong group count, which fails inside this method.
   */
  private boolean equalGroupLength(MetricsRequest request, int len) {
    if (request != null) {
      Assert.assertEquals(len, request.getGroups().length);
      return true;
    }

    return false;
  }

  /**
   * Creates diagnostic bundle metric collection parameters with dummy parameters for most of the constructor parameters,
   * and hand parameter for metric configurations.
   *
   * @param extendedTimeRangeMetricNames metric names collected over extended time range
   * @return constructed {@link DiagnosticsBundleMetricCollectionParameters}
   */
  private DiagnosticsBundleMetricCollectionParameters getDiagnosticBundleMetricCollectionParameters(
      final ImmutableSet<String> extendedTimeRangeMetricNames) {
    // Only the extended metric names vary; the other constructor values are the same for every
    // call.
    return new DiagnosticsBundleMetricCollectionParameters(
        1L,
        7L,
        LDBTimeSeriesRollup.TEN_MINUTELY,
        extendedTimeRangeMetricNames,
        getAcceptedMonitoringTypeCategories());
  }

  /**
   * Host, directory and network interface categories, the same entity kinds that show up as host,
   * directory and nic requests in the basic test.
   */
  private ImmutableSet<String> getAcceptedMonitoringTypeCategories() {
    return ImmutableSet.of(
        MonitoringTypes.HOST_ENTITY_TYPE.getCategory(),
        MonitoringTypes.DIRECTORY_ENTITY_TYPE.getCategory(),
        MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE.getCategory());
  }

}
