/*
 * Tests ViewFactory's predefined views, charts libraries and report views by running their
 * tsqueries against a LevelDB time series store. Before each test, initializeTimeSeriesStore fills
 * a fresh store with entities for each subject type and major release, named so that the parameter
 * maps from getTestContext point at them. Most tests get views from viewFactory, bind them to such
 * a map with ViewBinder, and pass the plots to checkPlot or checkQuery. Those run the query
 * through a TimeSeriesQueryRequestHandler and fail on warnings, errors, mixed units or empty
 * results. Other tests check metric ordering, metric applicability per entity type and release,
 * translated titles and descriptions, and how status page views are named.
 */
package com.wellerix.cmon.components;

import static com.wellerix.cmon.LDBTimeSeriesRollup.DAILY;
import static com.wellerix.cmon.MetricSchemaResourceTest.normalizeTitle;
import static com.wellerix.cmon.MonitoringTypes.HNAMESPACE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HTABLE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.IMPALA_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.NODEMANAGER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.USER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_POOL_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmf.tsquery.RootMetricExpression;
import com.wellerix.cmf.tsquery.TimeSeriesQuery;
import com.wellerix.cmf.tsquery.TsqueryUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.components.ViewFactory.ChartsLibrary;
import com.wellerix.cmon.components.ViewFactory.Section;
import com.wellerix.cmon.components.ViewFactory.Topic;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesStream;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarningType;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryTestBase;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesRequestOptions;
import com.wellerix.cmon.firehose.tsquery.TsqueryUtilities;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.server.cmf.ViewFactoryBaseTest;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewBinder;
import com.wellerix.server.web.cmf.view.ViewUtils;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class ViewFactoryTest extends ViewFactoryBaseTest {
  private static final boolean IGNORE_UNITS = false;

  /**
   * Supplies the running test's name, which initializeTimeSeriesStore uses to give each test its
   * own temporary LevelDB directory.
   */
  @Rule
  public TestName name = new TestName();

  /**
   * Store that checkQuery sends every query to; it is rebuilt before each test and filled with the
   * entities the test contexts name.
   */
  private LDBTimeSeriesStore metricStore;
  /**
   * Subject record store handed to each TimeSeriesQueryRequestHandler together with metricStore.
   */
  private LDBSubjectRecordStore ldbSubjectRecordStore;

  /**
   * Builds a subject store and a metric store under a per-test temporary directory, then creates
   * the entities the bound queries refer to. Most names follow one pattern: the lowercased subject
   * type joined to a major version by a hyphen. getTestContext uses the same pattern, so a bound
   * $SERVICENAME or $ROLENAME finds an entity here.
   */
  @Before
  public void initializeTimeSeriesStore() throws IOException {
    // Partition manager state is static, so it is reset before any store is created. The registry
    // of managers is emptied, a new resource manager is installed and the global start time is set
    // to the epoch.
    LDBPartitionManager.allPartitionManagers.clear();
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    LDBPartitionManager.setGlobalStartTime(new Instant(0L));

    File baseLdbDirectory = TimeSeriesStoreTestBase.getTempLDBDirectory(name);
    // The subject store gets its own subdirectory of the per-test directory, apart from the metric
    // store files.
    String subjectDir = baseLdbDirectory.getAbsolutePath() + "/subject_store";

    ldbSubjectRecordStore = LDBSubjectRecordStore.create("application", subjectDir,
        21474836480L,
        10000L,
        new Duration(300L),
        new Duration(60000L));
    // Partition management is forced at the current instant right after creation, as it is for the
    // metric store below, before anything is written or queried.
    ldbSubjectRecordStore.forcePartitionManagement(Instant.now());

    // The entity cache is given a Mockito descriptor, so it has no real cluster configuration
    // behind it.
    ReadOnlyScmDescriptorPlus mockDescriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    TimeSeriesEntityCache cache = new TimeSeriesEntityCache(mockDescriptor, 1);
    LDBTimeSeriesMetadataStore metadataStore = new LDBTimeSeriesMetadataStore(
        baseLdbDirectory.getAbsolutePath(), cache);
    // The metric store shares the per-test directory with the metadata store created just above.
    metricStore = TimeSeriesStoreTestBase.createForTesting(metadataStore, baseLdbDirectory);
    metricStore.forcePartitionManagement(Instant.now());

    // user entity type
    TimeSeriesEntityBuilder.getOrCreateUser(metricStore, "user");

    // service entity type
    TimeSeriesEntityBuilder.getOrCreateCluster(metricStore, 0L, "clusterName", "clusterDisplayName", CdhReleases.CDH5_0_0);
    // One service entity per service subject type and major release in its applicable range, with
    // the same string as name and display name. For example, a type whose name lowercases to hbase
    // gives hbase-5 at major 5.
    for (SubjectType subjectType : SubjectType.getServiceTypes()) {
      for (Release release : ReleaseUtils.getMajorReleasesInRange(subjectType.getApplicableReleaseRange())) {
        TimeSeriesEntityBuilder.getOrCreateService(metricStore,
            subjectType.toString().toLowerCase() + "-" + release.major(),
            subjectType.toString().toLowerCase() + "-" + release.major(),
            subjectType.getAssociatedServiceType(), 0L);
      }
    }

    // host, and host-scoped entity types
    for (SubjectType subjectType : SubjectType.getAllTypes()) {
      // Host-scoped entities all hang off the host hostId, and the same host, interface, directory
      // and file system arguments are passed for every host subject type.
      if (subjectType.isHostSubjectType()) {
        TimeSeriesEntityBuilder.getOrCreateHost(metricStore, "hostId", "hostName", "rackId", 0L);
        TimeSeriesEntityBuilder.getOrCreateNetworkInterface(metricStore, "interface", "hostId");
        TimeSeriesEntityBuilder.getOrCreateHostDirectory(metricStore, "directoryPath", "hostId");
        TimeSeriesEntityBuilder.getOrCreateFileSystem(metricStore, "mountPoint", "mountOptions",
            "partitionName", "hostId", "ext3");
      } else if (subjectType.isRoleSubjectType()) {
        // Each role is named after its role subject type and major and placed in the service of
        // its associated service subject type at the same major, which is the name the service
        // loop above produced. A role directory with the shared path directoryPath is added for
        // each role.
        for (Release release : ReleaseUtils.getMajorReleasesInRange(subjectType.getApplicableReleaseRange())) {
          TimeSeriesEntityBuilder.getOrCreateRole(metricStore,
              subjectType.toString().toLowerCase() + "-" + release.major(),
              subjectType.getAssociatedServiceSubjectType().toString().toLowerCase() + "-" + release.major(),
              subjectType.getAssociatedRoleType(), subjectType.getAssociatedServiceType(), "hostId",
              "hostName", "roleConfigGroup", "rackId");
          TimeSeriesEntityBuilder.getOrCreateRoleDirectory(metricStore, "directoryPath",
              subjectType.toString().toLowerCase() + "-" + release.major());
        }
      } else if (subjectType.isServiceSubjectType()) {
        // service entities are created above
      } else {
        // A subject type that is neither host, role nor service scoped has no entities defined
        // here, so setup throws for it.
        throw new UnsupportedOperationException();
      }
    }

    // One YARN pool named root per YARN major release; root is also the value $QUEUENAME binds to.
    for (Release version : ReleaseUtils.getMajorReleasesInRange(MonitoringTypes.YARN_SUBJECT_TYPE.getApplicableReleaseRange())) {
      TimeSeriesEntityBuilder.getOrCreateYarnPool(metricStore, MonitoringTypes.YARN_SUBJECT_TYPE.toString().toLowerCase() + "-" + version.major(), "schedulerType", "root");
    }

    // A single disk named deviceName on hostId, the name getEntityName returns for disks.
    TimeSeriesEntityBuilder.getOrCreateDisk(metricStore, "deviceName", false, "hostId");
    // For each HBase major release this creates a namespace, a table named testHtableName and a
    // region named regionName. The region sits on the region server role of the same major, and
    // these are the names getEntityName returns for tables and regions.
    for (Release release : ReleaseUtils.getMajorReleasesInRange(MonitoringTypes.HBASE_SUBJECT_TYPE.getApplicableReleaseRange())) {
      TimeSeriesEntityBuilder.getOrCreateHNamespace(metricStore, MonitoringTypes.HBASE_SUBJECT_TYPE.toString().toLowerCase() + "-" + release.major(), "namespace");
      TimeSeriesEntityBuilder.getOrCreateHTable(metricStore, MonitoringTypes.HBASE_SUBJECT_TYPE.toString().toLowerCase() + "-" + release.major(), "namespace", "testHtableName", false);
      TimeSeriesEntityBuilder.getOrCreateHRegion(metricStore,
        MonitoringTypes.HBASE_SUBJECT_TYPE.toString().toLowerCase() + "-" + release.major(),
        MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.toString().toLowerCase() + "-" + release.major(),
        "namespace", "testHtableName", "regionName", new Instant());
    }

    // Flume source, channel and sink entities for each Flume major release, all on the agent role
    // of that major.
    for (Release release : ReleaseUtils.getMajorReleasesInRange(
      MonitoringTypes.FLUME_SUBJECT_TYPE.getApplicableReleaseRange())) {
      String flumeAgentRoleName = MonitoringTypes.AGENT_SUBJECT_TYPE.toString().toLowerCase() + "-" + release.major();
      TimeSeriesEntityBuilder.getOrCreateFlumeSource(metricStore,
        "flume-" + release.major(),
        flumeAgentRoleName,
        "componentName", "agentName");
      TimeSeriesEntityBuilder.getOrCreateFlumeChannel(metricStore,
        "flume-" + release.major(),
        flumeAgentRoleName,
        "componentName", "agentName");
      TimeSeriesEntityBuilder.getOrCreateFlumeSink(metricStore,
        "flume-" + release.major(),
        flumeAgentRoleName,
        "componentName", "agentName");
    }

    // Four time series table entities, each with a RAW rollup, a distinct table name and the
    // management major release in its role name. Three belong to the service monitor role and one
    // to the host monitor role.
    TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(metricStore,
      MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.toString().toLowerCase() + "-" + CmReleases.MGMT.major(),
      "SERVICEMONITOR", "hostId", "hostName", "service-monitoring", LDBTimeSeriesRollup.RAW, "tableName1", "directoryPath");
    TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(metricStore,
      MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.toString().toLowerCase() + "-" + CmReleases.MGMT.major(),
      "SERVICEMONITOR", "hostId", "hostName", "impala-query-monitoring", LDBTimeSeriesRollup.RAW, "tableName2", "directoryPath");
    TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(metricStore,
      MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.toString().toLowerCase() + "-" + CmReleases.MGMT.major(),
      "SERVICEMONITOR", "hostId", "hostName", "yarn-application-monitoring", LDBTimeSeriesRollup.RAW, "tableName3", "directoryPath");
    TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(metricStore,
      MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE.toString().toLowerCase() + "-" + CmReleases.MGMT.major(),
      "HOSTMONITOR", "hostId", "hostName", "host-monitoring", LDBTimeSeriesRollup.RAW, "tableName4", "directoryPath");
    // The HDFS cache pool and cache directive are created under a service name built from the HDFS
    // subject type and the CDH 5.0.0 major, with no nameservice.
    String hdfsServiceName = MonitoringTypes.HDFS_SUBJECT_TYPE.toString() + "-" + CdhReleases.CDH5_0_0.major();
    TimeSeriesEntityBuilder.getOrCreateHdfsCachePool(metricStore, hdfsServiceName, TimeSeriesEntityBuilder.NO_NAMESERVICE, "pool", "group", "owner");
    TimeSeriesEntityBuilder.getOrCreateHdfsCacheDirective(metricStore, hdfsServiceName, TimeSeriesEntityBuilder.NO_NAMESERVICE, 5L, "pool", "/", false);

    // For each Solr major release, one collection with shard shard1 and replica replica1, hosted
    // on the Solr server role of that major.
    for (Release release : ReleaseUtils.getMajorReleasesInRange(MonitoringTypes.SOLR_SUBJECT_TYPE.getApplicableReleaseRange())) {
      String solrService = MonitoringTypes.SOLR_SUBJECT_TYPE.toString() + "-" + release.major();
      String solrServerRole =  MonitoringTypes.SOLR_SERVER_SUBJECT_TYPE.toString() + "-" + release.major();
      String collectionName = "collectionName";
      String shardName = "shard1";
      String replicaName = "replica1";

      TimeSeriesEntityBuilder.getOrCreateSolrCollection(metricStore, solrService, collectionName);
      TimeSeriesEntityBuilder.getOrCreateSolrShard(metricStore, solrService, collectionName, shardName);
      TimeSeriesEntityBuilder.getOrCreateSolrReplica(metricStore, solrService, collectionName, shardName, replicaName, solrServerRole);
    }

    // The management server entity is created directly on the store, with an empty attribute map.
    metricStore.createTimeSeriesEntity(MonitoringTypes.CMSERVER_ENTITY_TYPE, "cloudera_manager_server",
        ImmutableMap.of());
  }

  /**
   * Returns the name setup gave the entity of a given type, so that getChartsLibraryView builds
   * entity views for an entity that exists in the store. Types not listed here fall back to
   * entity-name.
   */
  private String getEntityName(TimeSeriesEntityType entityType) {
    // todo: get by metadata store?
    if (entityType.equals(MonitoringTypes.FILESYSTEM_ENTITY_TYPE)) {
      return "mountPoint";
    }

    if (entityType.equals(MonitoringTypes.DIRECTORY_ENTITY_TYPE)) {
      return "directoryPath";
    }

    if (entityType.equals(MonitoringTypes.DISK_ENTITY_TYPE)) {
      return "deviceName";
    }

    if (entityType.equals(MonitoringTypes.NETWORK_INTERFACE_ENTITY_TYPE)) {
      return "interface";
    }

    if (entityType.equals(MonitoringTypes.HTABLE_ENTITY_TYPE)) {
      return "testHtableName";
    }

    if (entityType.equals(MonitoringTypes.HREGION_ENTITY_TYPE)) {
      return "regionName";
    }

    return "entity-name";
  }

  /**
   * Scans all predefined views for display names, plot titles and plot descriptions that still
   * contain a message. key, and treats each one as an undefined property. When a view's display
   * name is such a key, its plots are not inspected. A title without a key must already equal its
   * normalizeTitle form. All keys found are reported together in one failure.
   */
  @Test
  public void testPlotAndViewNames() throws Exception {
    Set<String> missing = Sets.newHashSet();
    for (View view : viewFactory.getPredefinedViews().getAllViews()) {
      String name = view.getDisplayName();
      if (name != null && name.contains("message.")) {
        missing.add(view.getDisplayName());
      } else {
        for (Plot plot : view.getPlots()) {
          if (plot.getTitle().contains("message.")) {
            missing.add(plot.getTitle());
          } else {
            assertEquals(normalizeTitle(plot.getTitle()), plot.getTitle());
            String description = plot.getDescription();
            if (description != null && description.contains("message.")) {
              missing.add(description);
            }
          }
        }
      }
    }

    // Each key is followed by = so the report reads as property definition lines; the text is
    // printed and also used as the failure message.
    String missingString = "The following properties need to be defined:\n";
    if (!missing.isEmpty()) {
      for (String property : missing) {
        missingString += property + "=\n";
      }
      System.out.println(missingString);
      Assert.fail(missingString);
    }
  }

  /**
   * Collects, for each parsed query, the schema names of its single-metric root expressions in
   * order, then tests them against every rule in METRIC_ORDERINGS.
   */
  private void checkMetricOrder(String query) {
    // A tsquery string may hold several queries, and each one is checked with its own list of
    // names.
    for (TimeSeriesQuery q : TsqueryUtils.getParsedQuery(query)) {
      List<String> metricNames = Lists.newArrayList();

      for (RootMetricExpression m : q.getSpec().getRootMetrics()) {
        // Only root metrics that resolve to exactly one schema metric contribute a name.
        // Expressions that cover several metrics or none are left out, so their position does not
        // count.
        Set<MetricInfo> metrics = m.getMetric().calculateSchemaMetrics(30).metrics;
        if (metrics.size() == 1) {
          MetricInfo info = metrics.iterator().next();
          // A cross-entity aggregate is placed by its base metric, so an aggregate built on a
          // metric follows the same ordering rule as that metric.
          String metricName = info.isCrossEntityAggregate() ? info.getBaseMetric() : info.getName();
          metricNames.add(metricName);
        }
      }

      for (ImmutableList<MetricEnum> ordering : METRIC_ORDERINGS) {
        checkMetricOrder(query, metricNames, ordering);
      }
    }
  }

  /**
   * Units are compared only for plots without a unit override; plots that have one get the query
   * and return type checks alone.
   */
  private void checkPlot(Plot plot) {
    checkPlot(plot, plot.getUnitOverride() == null);
  }

  /**
   * Runs the plot's query through checkQuery, then checkReturnType makes sure heatmap and
   * histogram plots use scalar metrics.
   */
  private void checkPlot(Plot plot, boolean checkUnits) {
    checkQuery(plot.getTsquery(), checkUnits);
    checkReturnType(plot);
  }

  /**
   * Runs the query against metricStore over the last day and requires results, no warnings except
   * FACT_FUNCTION_USED_DEFAULT, no errors and, when checkUnits is set, one unit across all
   * streams. Related queries found in the response are checked the same way, so a single call can
   * run many queries.
   */
  private void checkQuery(String query, boolean checkUnits) {
    // Check that metrics are in logical order
    checkMetricOrder(query);

    // The query window is the day ending at the current instant.
    Instant instant = new Instant();
    TimeSeriesQueryRequest request = TimeSeriesQueryTestBase.newTimeSeriesQueryRequest(
        instant.minus(Duration.standardDays(1L)), instant, "user", true);
    request.setQuery(query);

    // Raw data is requested, and the request's own flags for filtered-out and implied streams are
    // passed through unchanged.
    TimeSeriesRequestOptions options = new TimeSeriesRequestOptions(
        Integer.MAX_VALUE, LDBTimeSeriesRollup.RAW.name(), true, Integer.MAX_VALUE,
        request.getReturnFilteredOutStreams(), request.getReturnImpliedStreams(), 1, 0);
    // The handler uses the host monitoring pipeline, the two test stores, null for two
    // collaborators and an SCM proxy from TimeSeriesStoreTestBase.
    TimeSeriesQueryRequestHandler requestHandler =
        new TimeSeriesQueryRequestHandler(request, metricStore, ldbSubjectRecordStore, null, null,
            FirehosePipeline.PipelineType.HOST_MONITORING, options, TimeSeriesStoreTestBase.createScmProxy());
    TimeSeriesQueryResponse response = requestHandler.getResponse();
    // An empty list of single responses fails at once, before any stream is looked at.
    assertFalse(query + " had no responses", response.getResponses().isEmpty());

    // These reference units are set once, outside the loop, from the first stream of the whole
    // response and not per single response. If that first stream reports bytes over seconds, a
    // later stream in ms with no denominator fails the mixed numerators check.
    String queryNumerator = null;
    String queryDenominator = null;
    int totalStreams = 0;
    for (TimeSeriesSingleQueryResponse singleResponse : response.getResponses()) {
      totalStreams += singleResponse.getTimeSeries().size();
      List<TimeSeriesWarning> warnings = Lists.newArrayList();
      // A copy of the warnings is iterated and every warning except FACT_FUNCTION_USED_DEFAULT is
      // kept; any kept warning fails the query, with all of them joined in the message.
      for (TimeSeriesWarning warning : Lists.newArrayList(singleResponse.getWarnings())) {
        // Exclude FACT_FUNCTION_USED_DEFAULT warnings
        if (!warning.getType().equals(TimeSeriesWarningType.FACT_FUNCTION_USED_DEFAULT)) {
          warnings.add(warning);
        }
      }
      assertTrue(query + " has warnings: " + Joiner.on(" ").join(warnings), warnings.isEmpty());
      assertTrue(query + " has errors: " + Joiner.on(" ").join(singleResponse.getErrors()),
          singleResponse.getErrors().isEmpty());
      if (checkUnits) {
        for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
          Units units = stream.getMetadata().getUnits();
          String numerator = Joiner.on(" ").join(units.getNumerators());
          String denominator = null;
          // Units without denominators leave denominator null, and assertEquals treats two nulls
          // as equal, so streams with no denominator match each other.
          if (units.getDenominators() != null) {
            denominator = Joiner.on(" ").join(units.getDenominators());
          }
          if (queryNumerator == null) {
            queryNumerator = numerator;
            queryDenominator = denominator;
          }
          assertEquals(query + " has mixed numerators", queryNumerator, numerator);
          assertEquals(query + " has mixed denominators", queryDenominator, denominator);
        }
        // A time quantity divided by seconds is rejected, for example ms over seconds or seconds
        // over seconds, judged on the reference units. If there were no streams yet, both
        // references are null and the check passes.
        if (StringUtils.equalsIgnoreCase("seconds", queryDenominator) && (StringUtils.equalsIgnoreCase("ms", queryNumerator)
            || StringUtils.equalsIgnoreCase("seconds", queryNumerator))) {
          Assert.fail(query + " has a time / seconds unit");
        }
      }
      // Related queries carried by each stream, and then those of the single response, are run
      // through checkQuery in turn with the same units setting.
      for (TimeSeriesStream stream : singleResponse.getTimeSeries()) {
        for (String string : stream.getRelatedQueries().getTsqueries().values()) {
          checkQuery(string, checkUnits);
        }
      }
      for (String string : singleResponse.getRelatedQueries().getTsqueries().values()) {
        checkQuery(string, checkUnits);
      }
    }
    // For all other queries, stream counts are summed across all single responses, so one stream
    // anywhere in the response is enough.
    if (!StringUtils.containsIgnoreCase(query, "from impala_queries")
        && !StringUtils.containsIgnoreCase(query, "from yarn_applications")) {
      // impala_queries and yarn_applications queries are excluded from the stream count check
      assertFalse(response.getTsquery() + " had no responses", totalStreams == 0);
    }
  }

  /**
   * Overload with no release: a metric passes if it applies to any version of the entity type.
   */
  private void checkQueryMetricsApplytoEntity(String query, TimeSeriesEntityType entityType)
      throws RecognitionException {
    checkQueryMetricsApplytoEntity(query, entityType, null);
  }

  /**
   * Each root metric is first given the current schema. Every schema metric it expands to must
   * then apply to the entity type at the given release, or to any version when release is null;
   * the first one that does not fails with its name.
   */
  private void checkQueryMetricsApplytoEntity(String query, TimeSeriesEntityType entityType, Release version) {
    List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(query);
    for (TimeSeriesQuery q : queries) {
      for (RootMetricExpression m : q.getSpec().getRootMetrics()) {
        // explicitly set the schema so the metric has a schema to reference
        m.getMetric().updateFromMetricInfoSource(MetricSchema.getCurrentSchema(), 30);
        for (MetricInfo metricInfo : m.getMetric().calculateSchemaMetrics(30).metrics) {
          boolean applies = version == null
              ? metricInfo.isApplicableToAnyVersionOfEntity(entityType)
              : metricInfo.isApplicableToEntity(entityType, version);
          assertTrue(query + " contains metric " + metricInfo.getName() + " that may not apply to " + entityType
              + " version " + version, applies);
        }
      }
    }
  }

  /**
   * Fails only for heatmap or histogram plots whose query has at least one root metric with a
   * non-scalar return type; other chart types pass whatever their metrics return.
   */
  private void checkReturnType(Plot plot) {
    Preconditions.checkNotNull(plot);
    boolean scalarValue = true;

    for (TimeSeriesQuery query : TsqueryUtils.getParsedQuery(plot.getTsquery())) {
      for (RootMetricExpression rootMetric : query.getSpec().getRootMetrics()) {
        // A single non-scalar root metric in any of the parsed queries marks the whole plot as
        // non-scalar.
        if (!rootMetric.getMetric().getReturnType().equals(Metric.DataType.SCALAR)) {
          scalarValue = false;
        }
      }
    }

    // The set holds at most this plot's title resource id, so a failure names one plot.
    Set<String> nonScalarPlots = Sets.newHashSet();
    if (plot.getChartType().equals(Plot.ChartType.HEATMAP) ||
        plot.getChartType().equals(Plot.ChartType.HISTOGRAM)) {
      if (!scalarValue) {
        nonScalarPlots.add(plot.getTitleResourceId());
      }
    }

    if (nonScalarPlots.size() > 0) {
      String message = "Tsqueries for heatmap or histogram plots should return scalar val" +
          "contextues. The following do not: " + Joiner.on(", ").join(nonScalarPlots);
      System.out.println(message);
      Assert.fail(message);
    }
  }

  /**
   * Each list gives the order that its metrics must keep in a query's root metrics, for example
   * LOAD_1 before LOAD_5 before LOAD_15. The rules are applied by checkMetricOrder.
   */
  private static ImmutableSet<ImmutableList<MetricEnum>> METRIC_ORDERINGS = new ImmutableSet.Builder<ImmutableList<MetricEnum>>()
      .add(ImmutableList.of(MetricEnum.LOAD_1, MetricEnum.LOAD_5, MetricEnum.LOAD_15))
      .add(ImmutableList.of(MetricEnum.TOTAL_CPU_USER, MetricEnum.TOTAL_CPU_SYSTEM))
      .add(ImmutableList.of(MetricEnum.BYTES_READ, MetricEnum.BYTES_WRITTEN))
      .add(ImmutableList.of(MetricEnum.BLOCKS_READ, MetricEnum.BLOCKS_WRITTEN))
      .add(ImmutableList.of(MetricEnum.BYTES_RECEIVE, MetricEnum.BYTES_TRANSMIT))
      .add(ImmutableList.of(MetricEnum.PACKETS_RECEIVE, MetricEnum.PACKETS_TRANSMIT))
      .add(ImmutableList.of(MetricEnum.READ_BYTES, MetricEnum.WRITE_BYTES))
      .add(ImmutableList.of(MetricEnum.READ_IOS, MetricEnum.WRITE_IOS))
      .add(ImmutableList.of(MetricEnum.MAPS_RUNNING, MetricEnum.REDUCES_RUNNING))
      .add(ImmutableList.of(MetricEnum.CAPACITY_USED, MetricEnum.CAPACITY_FREE))
      .build();

  /**
   * Requires each metric in the ordering to sit at a higher index in names than the one before it,
   * and stops at the first metric missing from names. Suppose names holds the LOAD_5 name at 0 and
   * the LOAD_1 name at 1: LOAD_1 is found at 1, LOAD_5 at 0, and 0 > 1 fails. Suppose instead
   * names holds only the LOAD_15 name at 0 and the LOAD_1 name at 1: LOAD_5 is missing, so the
   * check returns and nothing is reported.
   */
  private void checkMetricOrder(String query, List<String> names, ImmutableList<MetricEnum> ordering) {
    int lastIndex = -1;
    // rule grows by one name per metric checked, so a failure shows the prefix of the ordering
    // that was broken.
    StringBuilder rule = new StringBuilder();
    for (MetricEnum metric : ordering) {
      String metricName = MetricSchema.getCurrentSchema().getMetricInfo(metric).getName();
      int index = names.indexOf(metricName);
      if (index == -1) {
        // A metric of this ordering is not in the query, so there is nothing to check.
        return;
      }
      if (rule.length() > 0) {
        rule.append(", ");
      }
      rule.append(metricName);
      Assert.assertTrue(String.format("query '%s' violates the following metric ordering rule: %s",
          query, rule.toString()), index > lastIndex);
      lastIndex = index;
    }
  }

  /**
   * Default context, pointing at the major 4 HBase service and region server role names.
   */
  private Map<String, String> getTestContext() {
    return getTestContext(MonitoringTypes.HBASE_SUBJECT_TYPE.toString().toLowerCase() + "-4");
  }

  /**
   * Fills every tsquery parameter with a value that matches an entity from setup: hostId and
   * hostName, cluster id 0, the given service name, the major 4 region server role, a service name
   * pattern and the root queue.
   */
  private Map<String, String> getTestContext(String serviceName) {
    Map<String, String> context = Maps.newHashMap();

    context.put("$HOSTID", "hostId");
    context.put("$HOSTNAME", "hostName");
    context.put("$SERVICENAME", serviceName);
    context.put("$ROLENAME", MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.toString().toLowerCase() + "-4");
    context.put("$CLUSTERID", "0");
    // For serviceName hbase-5 the pattern becomes hbase-5.*.
    context.put("$SERVICE_NAME_PATTERN", serviceName + ".*");
    context.put("$QUEUENAME", "root");

    // Size and membership together require exactly the keys in ALL_TSQUERY_PARAM_NAMES, so adding
    // a parameter name there makes every caller fail until it is filled in here.
    Assert.assertEquals(Constants.ALL_TSQUERY_PARAM_NAMES.size(), context.size());
    for (String paramName : Constants.ALL_TSQUERY_PARAM_NAMES) {
      Assert.assertTrue(context.containsKey(paramName));
    }

    return context;
  }

  /**
   * Sets only the parameters for the subject type's scope, built from the lowercased type names
   * and the version. A role type that lowercases to regionserver, with a service type that
   * lowercases to hbase, at version 5 gives $ROLENAME regionserver-5, $SERVICENAME hbase-5 and
   * $SERVICE_NAME_PATTERN hbase-5.*. Any other scope gets an empty map.
   */
  private Map<String, String> getTestContext(SubjectType subjectType, long version) {
    Map<String, String> context = Maps.newHashMap();

    if (subjectType.isHostSubjectType()) {
      context.put("$CLUSTERID", "0");
      context.put("$HOSTID", "hostId");
      context.put("$HOSTNAME", "hostName");
    } else if (subjectType.isRoleSubjectType()) {
      context.put("$CLUSTERID", "0");
      context.put("$HOSTID", "hostId");
      context.put("$HOSTNAME", "hostName");
      context.put("$ROLENAME", subjectType.toString().toLowerCase() + "-" + version);
      context.put("$SERVICENAME", subjectType.getAssociatedServiceSubjectType().toString().toLowerCase() + "-" + version);
      context.put("$SERVICE_NAME_PATTERN", subjectType.getAssociatedServiceSubjectType().toString().toLowerCase() + "-" + version + ".*");
    } else if (subjectType.isServiceSubjectType()) {
      context.put("$CLUSTERID", "0");
      context.put("$SERVICENAME", subjectType.toString().toLowerCase() + "-" + version);
      context.put("$SERVICE_NAME_PATTERN", subjectType.toString().toLowerCase() + "-" + version + ".*");
    }

    return context;
  }

  @Test
  public void testNonStatusAndExhaustiveViewBuiltQueries() throws Exception {
    // Binds and checks the plots of all views that are neither status pages nor exhaustive views.
    ViewBinder binder = new ViewBinder();
    for (View view : viewFactory.getPredefinedViews().getAllNonStatusPageAndExhaustiveViews()) {
      for (Plot plot : view.getPlots()) {
        // The entity type comes from the plot's override, then the view's override, then the
        // service type in the query. Its service decides which major 5 service name the context
        // uses.
        TimeSeriesEntityType type = ViewFactoryTest.getEntityTypeForPlotForTest(plot, view);
        String serviceName = getServiceNameFromType(type);
        if (serviceName == null) {
          // we use HBase as the default
          serviceName = "hbase-5";
        }
        Map<String, String> context = getTestContext(serviceName);
        // Binding is done on a copy, so the predefined plot keeps its placeholders.
        Plot boundPlot = plot.copy();
        binder.bind(boundPlot, context);
        // No placeholder may remain after binding. These plots are checked without units.
        Assert.assertFalse(boundPlot.getTsquery().contains("$"));
        checkPlot(boundPlot, false);
      }
    }
  }

  /**
   * Maps the entity type's associated service to a major 5 service name from setup. A null type,
   * or any other service, returns null, and the caller then falls back to hbase-5.
   */
  private String getServiceNameFromType(TimeSeriesEntityType type) {
    if (type == null) {
      return null;
    } else if (StringUtils.equals(type.getAssociatedServiceType(), "HDFS")) {
      return "hdfs-5";
    } else if (StringUtils.equals(type.getAssociatedServiceType(), "YARN")) {
      return "yarn-5";
    } else if (StringUtils.equals(type.getAssociatedServiceType(), "SOLR")) {
      return "solr-5";
    } else {
      return null;
    }
  }

  /**
   * Requires every metric in the bound status page, cluster, disk and pool views to apply to the
   * entity type each plot targets, at the release chosen for it. Oozie server status pages are
   * left out. Every view here is bound with the default HBase context.
   */
  @Test
  public void testMetricApplicability() throws Exception {
    ViewBinder binder = new ViewBinder();
    Map<String, String> context = getTestContext();

    ImmutableMap<SubjectType, ImmutableMap<Long, View>> statusPageViews =
        viewFactory.getPredefinedViews().getStatusPageViews();
    for (SubjectType subjectType : statusPageViews.keySet()) {
      if (MonitoringTypes.OOZIE_SERVER_SUBJECT_TYPE.equals(subjectType)) {
        continue;
      }
      for (Long version : statusPageViews.get(subjectType).keySet()) {
        // Each map key is a major version and is turned into its release for the applicability
        // check.
        Release release = ReleaseUtils.getReleaseForMajorVersion(version);
        View view = statusPageViews.get(subjectType).get(version);
        View bound = binder.bind(view, context);
        for (Plot plot : bound.getPlots()) {
          // A plot's own override sets its entity type. Without one, role pages use the role's
          // type, service pages the service's type and all other pages the host type, all at the
          // view's release.
          TimeSeriesEntityType entityType = plot.getOverrideForUnitTestValidation();
          Release effectiveVersion = release;
          if (entityType == null) {
            if (subjectType.isRoleSubjectType()) {
              entityType = TimeSeriesEntityType.fromString(subjectType.getAssociatedRoleType());
            } else if (subjectType.isServiceSubjectType()) {
              entityType = TimeSeriesEntityType.fromString(subjectType.getAssociatedServiceType());
            } else {
              entityType = MonitoringTypes.HOST_ENTITY_TYPE;
            }
          } else if (entityType == MonitoringTypes.HOST_ENTITY_TYPE ||
              entityType == MonitoringTypes.DISK_ENTITY_TYPE) {
            // Host and disk plots are checked against CmReleases.MGMT
            effectiveVersion = CmReleases.MGMT;
          }
          checkQueryMetricsApplytoEntity(plot.getTsquery(), entityType, effectiveVersion);
        }
      }
    }

    // The cluster status page is checked at both CDH 5.0.0 and CDH 6.0.0. Plots without an
    // override are checked against the cluster entity for any version, once per release in the
    // loop.
    PredefinedViews views = viewFactory.getPredefinedViews();
    for (Plot plot : binder.bind(viewFactory.getClusterStatusPageView(), context).getPlots()) {
      for (Release release: ImmutableSet.of(CdhReleases.CDH5_0_0, CdhReleases.CDH6_0_0)) {
        TimeSeriesEntityType entityType = plot.getOverrideForUnitTestValidation();
        if (entityType != null) {
          // MapReduce service plots are not checked for CDH6
          if (entityType.isServiceType() && entityType.getAssociatedServiceType().equals("MAPREDUCE") &&
              release.equals(CdhReleases.CDH6_0_0)) {
            continue;
          }
          checkQueryMetricsApplytoEntity(plot.getTsquery(), entityType, release);
        } else {
          // probably a cluster-wide summary since it doesn't specify one entity.
          checkQueryMetricsApplytoEntity(plot.getTsquery(), MonitoringTypes.CLUSTER_ENTITY_TYPE);
        }
      }
    }
    // Disk overview views are taken without a filter clause and checked against the disk entity
    // for any version.
    for (Plot plot : views.getDisksOverviewViewHistograms(null).getPlots()) {
      checkQueryMetricsApplytoEntity(plot.getTsquery(), MonitoringTypes.DISK_ENTITY_TYPE);
    }
    for (Plot plot : views.getDisksOverviewViewDensityPlots(null).getPlots()) {
      checkQueryMetricsApplytoEntity(plot.getTsquery(), MonitoringTypes.DISK_ENTITY_TYPE);
    }
    // Pool views are checked at CDH 5.0.0 and CDH 6.0.0. Without an override, the entity type is
    // read from the query text: a NodeManager role filter, a YARN service filter, or the YARN pool
    // category, which is checked for any version. A query that matches none of these throws.
    for (View view : ImmutableList.of(views.getPoolStatusView(), views.getPoolsStatusView(),
        views.getPoolsStatusTableView(), views.getPoolsStatusSummaryView())) {
      for (Plot plot : binder.bind(view, context).getPlots()) {
        for (Release release: ImmutableSet.of(CdhReleases.CDH5_0_0, CdhReleases.CDH6_0_0)) {
          TimeSeriesEntityType entityType = plot.getOverrideForUnitTestValidation();
          if (entityType != null) {
            checkQueryMetricsApplytoEntity(plot.getTsquery(), entityType, release);
          } else {
            if (StringUtils.containsIgnoreCase(plot.getTsquery(), "category=ROLE") &&
                StringUtils.containsIgnoreCase(plot.getTsquery(), "roleType=NODEMANAGER")) {
              checkQueryMetricsApplytoEntity(plot.getTsquery(), NODEMANAGER_ENTITY_TYPE, release);
            } else if (StringUtils.containsIgnoreCase(plot.getTsquery(), "category=SERVICE") &&
                StringUtils.containsIgnoreCase(plot.getTsquery(), "serviceType=YARN")) {
              checkQueryMetricsApplytoEntity(plot.getTsquery(), YARN_ENTITY_TYPE, release);
            } else if (StringUtils.containsIgnoreCase(plot.getTsquery(), "category=YARN_POOL")) {
              checkQueryMetricsApplytoEntity(plot.getTsquery(), YARN_POOL_ENTITY_TYPE);
            } else {
              throw new UnsupportedOperationException("Don't know what type of entity to use when checking " +
                  "metric applicability for query " + plot.getTsquery());
            }
          }
        }
      }
    }
  }

  /**
   * Test all the pre-written "back-end" tsqueries.
   *
   * Test both status pages and exhaustive views, since they're all part of the same SubjectType-based set.
   */
  @Test
  public void testPreBuiltQueriesStatusPageAndExhaustiveViews() throws Exception {
    // Each status page and exhaustive view is bound with the context for its own subject type and
    // version, checked for leftover placeholders and run with checkPlot, which compares units
    // unless a plot overrides them.
    ViewBinder binder = new ViewBinder();
    ImmutableMap<SubjectType, ImmutableMap<Long, View>> statusPageViews =
        viewFactory.getPredefinedViews().getStatusPageViews();
    for (SubjectType subjectType : statusPageViews.keySet()) {
      for (Long version : statusPageViews.get(subjectType).keySet()) {
        Map<String, String> context = getTestContext(subjectType, version);
        View view = statusPageViews.get(subjectType).get(version);
        View bound = binder.bind(view, context);
        for (Plot plot : bound.getPlots()) {
          Assert.assertFalse(plot.getTsquery().contains("$"));
          checkPlot(plot);
        }
      }
    }

    ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<View>>> exhaustiveViews =
        viewFactory.getPredefinedViews().getExhaustiveViews();
    for (SubjectType subjectType : exhaustiveViews.keySet()) {
      for (Long version : exhaustiveViews.get(subjectType).keySet()) {
        for (View view : exhaustiveViews.get(subjectType).get(version)) {
          Map<String, String> context = getTestContext(subjectType, version);
          View bound = binder.bind(view, context);
          for (Plot plot : bound.getPlots()) {
            Assert.assertFalse(plot.getTsquery().contains("$"));
            checkPlot(plot);
          }
        }
      }
    }
  }

  @Test
  public void testThatPreBuiltViewsAreNotUserCreated() throws Exception {
    for (View view : viewFactory.getPredefinedViews().getAllViews()) {
      assertFalse(view.isUserCreated());
    }
  }

  @Test
  public void testThatPreBuiltViewsAreCurrentVersion() throws Exception {
    for (View view : viewFactory.getPredefinedViews().getAllViews()) {
      assertEquals(view.getName() + " has the wrong version!",
          new Integer(View.PLOT_AND_VIEW_VERSION_CURRENT.intValue()),
          view.getVersion());
    }
  }

  @Test
  public void testHBaseReportsViews() {
    // Each report view should produce a single query.
    View view = viewFactory.getHBaseReportView(HTABLE_ENTITY_TYPE, "hbase-5", DAILY, true);
    Assert.assertEquals(1, view.getTsqueries().size());
    for (String tsquery : view.getTsqueries()) {
      checkQuery(tsquery, false);
    }

    view = viewFactory.getHBaseReportView(HNAMESPACE_ENTITY_TYPE, "hbase-5", DAILY, true);
    Assert.assertEquals(1, view.getTsqueries().size());
    for (String tsquery : view.getTsqueries()) {
      checkQuery(tsquery, false);
    }
  }

  @Ignore
  @Test
  public void testWorkReportView() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster aggregates 5",
        "createservice impala-5 IMPALA aggregates",
        "createservice yarn-5 YARN aggregates"));
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    DbService impalaService;
    DbService yarnService;
    // Both services are read inside a transaction begun for rollback and read only, and the
    // manager is closed in finally even if a lookup throws.
    try {
      cmfEM.beginForRollbackAndReadonly();
      impalaService = cmfEM.findServiceByName("impala-5");
      yarnService = cmfEM.findServiceByName("yarn-5");
    } finally {
      cmfEM.close();
    }

    // YARN application reports for the user, pool user, pool and service entity types must mention
    // apps_ingested_rate and reduces_rate.
    for (TimeSeriesEntityType type : new TimeSeriesEntityType[]{USER_ENTITY_TYPE,
        YARN_POOL_USER_ENTITY_TYPE, YARN_POOL_ENTITY_TYPE, YARN_ENTITY_TYPE}) {
      View view = viewFactory.getWorkAggregatesReportView(yarnService, type, Work.WorkType.YARN_APPLICATION,
          DAILY, true);
      Assert.assertEquals(1, view.getTsqueries().size());
      String tsquery = Iterables.getFirst(view.getTsqueries(), null);
      Assert.assertTrue(tsquery.contains("apps_ingested_rate"));
      Assert.assertTrue(tsquery.contains("reduces_rate"));
      checkQuery(tsquery, false);
    }

    // Impala query reports for the user and Impala service entity types must mention
    // queries_ingested_rate and bytes_streamed.
    for (TimeSeriesEntityType type : new TimeSeriesEntityType[]{USER_ENTITY_TYPE, IMPALA_ENTITY_TYPE}) {
      View view = viewFactory.getWorkAggregatesReportView(impalaService, type, Work.WorkType.IMPALA_QUERY,
          DAILY, true);
      Assert.assertEquals(1, view.getTsqueries().size());
      String tsquery = Iterables.getFirst(view.getTsqueries(), null);
      Assert.assertTrue(tsquery.contains("queries_ingested_rate"));
      Assert.assertTrue(tsquery.contains("bytes_streamed"));
      checkQuery(tsquery, false);
    }
    {
      // A YARN pool report of Impala query work, requested on the YARN service, is expected to
      // contain the Impala metric names.
      View view = viewFactory.getWorkAggregatesReportView(yarnService, YARN_POOL_ENTITY_TYPE, Work.WorkType.IMPALA_QUERY,
          DAILY, true);
      Assert.assertEquals(1, view.getTsqueries().size());
      String tsquery = Iterables.getFirst(view.getTsqueries(), null);
      Assert.assertTrue(tsquery.contains("queries_ingested_rate"));
      Assert.assertTrue(tsquery.contains("bytes_streamed"));
      checkQuery(tsquery, false);
    }

    // The configured work aggregates must all be collected every minute
    List<String> impalaMetrics = viewFactory.getPredefinedViews().getConfiguredWorkAggregates(
        impalaService, USER_ENTITY_TYPE, Work.WorkType.IMPALA_QUERY);
    verifyMetricCollectionFrequencies(impalaMetrics);

    List<String> yarnMetrics = viewFactory.getPredefinedViews().getConfiguredWorkAggregates(
        yarnService, USER_ENTITY_TYPE, Work.WorkType.YARN_APPLICATION);
    verifyMetricCollectionFrequencies(yarnMetrics);
  }

  /**
   * Looks up each metric through the current schema's user-facing read path and requires a
   * collection frequency of exactly one minute, 60000 ms.
   */
  private void verifyMetricCollectionFrequencies(List<String> metrics) {
    for (String metric : metrics) {
      MetricInfo mInfo = MetricSchema.getCurrentSchema().getMetricInfoByNameForUserFacingReadPath(metric);
      Assert.assertEquals(Duration.standardMinutes(1).getMillis(), mInfo.getCollectionFrequencyMs());
    }
  }

  @Test
  public void testStatusPageViewDisplayNames() throws Exception {
    String displayName = viewFactory.getDisplayNameForStatusPageView("HOME_PAGE_VIEW");
    Assert.assertEquals(I18n.t("message.view.landing_page_view.name"), displayName);

    displayName = viewFactory.getDisplayNameForStatusPageView("FLUME:3:STATUS_VIEW");
    Assert.assertEquals(
        I18n.t("message.view.cdh_status_page_view.name",
            new String[]{Humanize.humanizeServiceType("FLUME"), "3"}),
        displayName);

    displayName = viewFactory.getDisplayNameForStatusPageView("MGMT:STATUS_VIEW");
    Assert.assertEquals(
        I18n.t("message.view.enterprise_status_page_view.name",
            new String[]{Humanize.humanizeServiceType("MGMT")}),
        displayName);
  }

  @Test
  public void testUnknownServiceNotNull() throws Exception {
    View v = viewFactory.getServiceStatusPageView("WHOKNOWS", CdhReleases.CDH5_0_0);
    assertNotNull(v);
    assertNotNull(v.getDisplayName());
    assertNotNull(viewFactory.getServiceExhaustiveViews("WHOKNOWS", 5L));
  }

  @Test
  public void testUnknownRoleNotNull() throws Exception {
    View v = viewFactory.getRoleStatusPageView("WHOKNOWS", "WHOKNOWS",
        ReleaseUtils.getReleaseForMajorVersion(5L));
    assertNotNull(v);
    assertNotNull(v.getDisplayName());
    assertNotNull(viewFactory.getRoleExhaustiveViews("WHOKNOWS", "WHOKNOWS", 5L));
  }

  @Test
  public void testCreateNamedView() throws Exception {
    View view = ViewUtils.createNamedView(viewFactory, "some random view");
    Assert.assertTrue(view.getPlots().isEmpty());
    Assert.assertEquals("some random view", view.getName());

    view = ViewUtils.createNamedView(viewFactory, "HOST:STATUS_VIEW");
    Assert.assertFalse(view.getPlots().isEmpty());
    Assert.assertEquals("HOST:STATUS_VIEW", view.getName());
  }

  @Test
  public void testTimeSliderDefaultQuery() throws Exception {
    checkPlot(new Plot.Builder().setTsquery(
        "select stats(cpu_percent_across_hosts, avg) where category=CLUSTER").build());
  }

  @Test
  public void testForDT0() throws Exception {
    Set<String> busted = Sets.newHashSet();
    for (View view : viewFactory.getPredefinedViews().getAllViews()) {
      for (Plot plot : view.getPlots()) {
        if (plot.getTsquery().contains("dt0")) {
          busted.add(plot.getTsquery());
        }
      }
    }

    String bustedString = "The following tsqueries have a dt0 in them:\n";
    if (!busted.isEmpty()) {
      for (String tsquery : busted) {
        bustedString += tsquery + "\n";
      }
      System.out.println(bustedString);
      Assert.fail(bustedString);
    }
  }

  /**
   * Tests that providing additional tsquery clauses to the filterable views
   * produces metrics that are valid.
   */
  @Test
  public void testFilterableViews() throws Exception {
    ViewBinder binder = new ViewBinder();
    PredefinedViews views = viewFactory.getPredefinedViews();
    Map<String, String> context = getTestContext();
    for (Plot p : binder.bind(views.getDisksOverviewViewHistograms("hostname = \"hostName\""), context).getPlots()) {
      checkPlot(p);
    }
    for (Plot p : binder.bind(views.getDisksOverviewViewDensityPlots("hostname = \"hostName\""), context).getPlots()) {
      checkPlot(p);
    }
    for (Plot p : binder.bind(views.getImpalaBestPracticesView("user = \"user\""), context).getPlots()) {
      checkPlot(p);
    }
  }

  /**
   * Mock host whose configs turn resource management on; nothing else on it is stubbed.
   */
  private DbHost getHost() {
    DbHost host = Mockito.mock(DbHost.class);
    Map<String, String> configs = Maps.newHashMap();
    configs.put(ResourceManagementParams.ENABLED.getTemplateName(), Boolean.TRUE.toString());
    Mockito.when(host.getConfigsMap()).thenReturn(configs);
    return host;
  }

  private DbRole getRole(SubjectType subjectType, long version) {
    return getRole(subjectType, ReleaseUtils.getReleaseForMajorVersion(version));
  }

  /**
   * Mock role on a mock host and a mock service at the given release, with its role type taken
   * from the subject type.
   */
  private DbRole getRole(SubjectType subjectType, Release version) {
    DbHost host = getHost();
    DbService service = getService(subjectType, version);

    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getHost()).thenReturn(host);
    Mockito.when(role.getService()).thenReturn(service);
    Mockito.when(role.getRoleType()).thenReturn(subjectType.getAssociatedRoleType());

    return role;
  }

  private DbService getService(SubjectType subjectType, long version) {
    return getService(subjectType, ReleaseUtils.getReleaseForMajorVersion(version));
  }

  /**
   * Mock service that reports the subject type's service type and gives the release as both
   * service version and config release. Any string role type lookup returns one mock role, so the
   * service appears to have roles of every type.
   */
  private DbService getService(SubjectType subjectType, Release version) {
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceType()).thenReturn(subjectType.getAssociatedServiceType());
    Mockito.when(service.getServiceVersion()).thenReturn(version);
    Mockito.when(service.getConfigRelease()).thenReturn(version);
    Mockito.when(service.getRolesWithType(Matchers.anyString())).thenReturn(ImmutableSet.of(Mockito.mock(DbRole.class)));
    return service;
  }

  private ChartsLibrary getChartsLibrary(SubjectType subjectType, long version) {
    return getChartsLibrary(subjectType, ReleaseUtils.getReleaseForMajorVersion(version));
  }

  /**
   * Chooses the ViewFactory charts library call for the subject's scope. Hosts ignore the release,
   * services pass null as the second argument, and any other scope throws.
   */
  private ChartsLibrary getChartsLibrary(SubjectType subjectType, Release version) {
    if (subjectType.isHostSubjectType()) {
      return viewFactory.getChartsLibrary(getHost());
    } else if (subjectType.isRoleSubjectType()) {
      return viewFactory.getChartsLibrary(getRole(subjectType, version));
    } else if (subjectType.isServiceSubjectType()) {
      return viewFactory.getChartsLibrary(getService(subjectType, version), null);
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Same dispatch as getChartsLibrary, but it builds one section view for the given entity name
   * and entity type topic.
   */
  private View getChartsLibraryView(SubjectType subjectType, long version, String sectionName, String entityName, String entityTypeTopicName) {
    if (subjectType.isHostSubjectType()) {
      return viewFactory.getChartsLibraryView(getHost(), sectionName, entityName, entityTypeTopicName);
    } else if (subjectType.isRoleSubjectType()) {
      return viewFactory.getChartsLibraryView(getRole(subjectType, version), sectionName, entityName, entityTypeTopicName);
    } else if (subjectType.isServiceSubjectType()) {
      return viewFactory.getChartsLibraryView(getService(subjectType, version), sectionName, entityName, entityTypeTopicName);
    }
    throw new UnsupportedOperationException();
  }

  /**
   * Collects message problems from many plots and sections, so a test can report all of them in a
   * single failure.
   */
  private class MissingMessages {
    /**
     * Texts that still contain a message. key.
     */
    Set<String> untranslated = Sets.newHashSet();
    /**
     * Queries of plots whose description is null.
     */
    Set<String> missingDescriptions = Sets.newHashSet();

    void addAll(MissingMessages other) {
      this.untranslated.addAll(other.untranslated);
      this.missingDescriptions.addAll(other.missingDescriptions);
    }
  }

  /**
   * Unlike testPlotAndViewNames, a null description counts as missing here and is recorded by the
   * plot's query. A title containing a key skips both the title and description checks.
   */
  private MissingMessages testPlotMessages(List<Plot> plots) {
    MissingMessages missing = new MissingMessages();
    for (Plot plot : plots) {
      if (plot.getTitle().contains("message.")) {
        missing.untranslated.add(plot.getTitle());
      } else {
        assertEquals(normalizeTitle(plot.getTitle()), plot.getTitle());
        String description = plot.getDescription();
        if (description == null) {
          missing.missingDescriptions.add(plot.getTsquery());
        } else if (description.contains("message.")) {
          missing.untranslated.add(description);
        }
      }
    }

    return missing;
  }

  /**
   * Untranslated keys fail first, so missing descriptions are reported only once every key is
   * translated.
   */
  private void checkForMissingMessages(MissingMessages missingMessages) {
    String missingString = "The following properties need to be defined:\n";
    if (!missingMessages.untranslated.isEmpty()) {
      for (String property : missingMessages.untranslated) {
        missingString += property + "=\n";
      }
      System.out.println(missingString);
      Assert.fail(missingString);
    }

    missingString = "Plots with the following queries need descriptions:\n";
    if (!missingMessages.missingDescriptions.isEmpty()) {
      for (String query : missingMessages.missingDescriptions) {
        missingString += query + "\n";
      }
      System.out.println(missingString);
      Assert.fail(missingString);
    }
  }

  @Test
  public void testStatusPageViewMessages() throws Exception {
    ViewBinder binder = new ViewBinder();

    MissingMessages missingMessages = new MissingMessages();
    ImmutableMap<SubjectType, ImmutableMap<Long, View>> statusPageViews =
        viewFactory.getPredefinedViews().getStatusPageViews();
    for (SubjectType subjectType : statusPageViews.keySet()) {
      for (Long version : statusPageViews.get(subjectType).keySet()) {
        if (subjectType.isServiceSubjectType() || subjectType.isRoleSubjectType()) {
          // Skip service and role types that don't have the new charts library
          if (!viewFactory.hasNewChartsLibrary(subjectType.getAssociatedServiceType())) {
            continue;
          }
        }
        if (subjectType.isRoleSubjectType() && subjectType.getAssociatedServiceType().equals("HDFS")) {
          // HDFS roles are skipped unless their type is listed here
          if (!ImmutableSet.of("DATANODE").contains(subjectType.getAssociatedServiceType())) {
            continue;
          }
        }

        // Binding with the type's own context makes titles and descriptions reflect that type and
        // version.
        Map<String, String> context = getTestContext(subjectType, version);
        View view = statusPageViews.get(subjectType).get(version);
        View bound = binder.bind(view, context);
        missingMessages.addAll(testPlotMessages(bound.getPlots()));
      }
    }

    checkForMissingMessages(missingMessages);
  }

  /**
   * Walks the sections, their topics and, for sections with an entity type, the entity type
   * topics. An untranslated section name skips that whole section, and an untranslated topic name
   * skips that topic's plots. Entity views are built for the name entity-name.
   */
  private MissingMessages testChartsLibraryMessages(ChartsLibrary chartsLibrary) {
    MissingMessages missingMessages = new MissingMessages();

    for (Section section : chartsLibrary.getSections()) {
      String name = section.getDisplayName();
      Preconditions.checkNotNull(name);
      if (name.contains("message.")) {
        missingMessages.untranslated.add(name);
        continue;
      }
      assertEquals(normalizeTitle(name), name);
      for (Topic topic : section.getTopics()) {
        name = topic.getDisplayName();
        Preconditions.checkNotNull(name);
        if (name.contains("message.")) {
          missingMessages.untranslated.add(name);
          continue;
        }
        assertEquals(normalizeTitle(name), name);
        missingMessages.addAll(testPlotMessages(section.getView(topic.getName()).getPlots()));
      }
      if (section.getEntityType() != null) {
        for (Topic topic : section.getEntityTypeTopics()) {
          name = topic.getDisplayName();
          Preconditions.checkNotNull(name);
          if (name.contains("message.")) {
            missingMessages.untranslated.add(name);
            continue;
          }
          assertEquals(normalizeTitle(name), name);
          missingMessages.addAll(testPlotMessages(section.getEntityView(topic.getName(), "entity-name").getPlots()));
        }
      }
    }

    return missingMessages;
  }

  @Test
  public void testChartsLibraryMessages() {
    MissingMessages missingMessages = new MissingMessages();

    for (SubjectType subjectType : SubjectType.getAllTypes()) {
      for (Release release : ReleaseUtils.getMajorReleasesInRange(subjectType.getApplicableReleaseRange())) {
        ChartsLibrary chartsLibrary = getChartsLibrary(subjectType, release.major());

        missingMessages.addAll(testChartsLibraryMessages(chartsLibrary));
      }
    }

    checkForMissingMessages(missingMessages);
  }

  @Test
  public void testChartsLibraryQueries() {
    ViewBinder binder = new ViewBinder();

    for (SubjectType subjectType : SubjectType.getAllTypes()) {
      for (Release release : ReleaseUtils.getMajorReleasesInRange(subjectType.getApplicableReleaseRange())) {
        Map<String, String> context = getTestContext(subjectType, release.major());

        ChartsLibrary chartsLibrary = getChartsLibrary(subjectType, release);

        for (Section section : chartsLibrary.getSections()) {
          boolean checkForEmptyTopics = true;
          if (section.getEntityType() != null && section.getTopics().size() == 1) {
            // entity type sections with a single topic may have no plots in it
            checkForEmptyTopics = false;
          }

          for (Topic topic : section.getTopics()) {
            View view = chartsLibrary.getView(section.getName(), topic.getName());
            // Topics named status are exempt from the non-empty rule.
            if (checkForEmptyTopics && !"status".equals(topic.getName())) {
              assertFalse("SubjectType " + subjectType.toString() + ", section: " + section.getName() + ", topic: " + topic.getName() + " has no plots.", view.getPlots().isEmpty());
            }
            View bound = binder.bind(view, context);
            for (Plot plot : bound.getPlots()) {
              Assert.assertFalse(plot.getTsquery(), plot.getTsquery().contains("$"));
              checkPlot(plot);
            }
          }

          // A section without an entity type must have topics. A section with one must name a
          // known entity type and supply a query that lists entities of that type, which is bound
          // and run without unit checks.
          if (section.getEntityType() == null) {
            Assert.assertFalse("Section " + section.getName() + " has no topics and no entity type.", section.getTopics().isEmpty());
          } else {
            TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(section.getEntityType());
            Assert.assertNotNull(entityType);
            String query = viewFactory.getTsqueryForEntitiesOfType(subjectType, section.getEntityType());
            Assert.assertNotNull(query);
            checkQuery(binder.bind(query, context), false);

            for (Topic topic : section.getEntityTypeTopics()) {
              // Each entity type topic is built for the entity name setup used for that type, and
              // must have plots that bind fully and pass checkPlot.
              View view = getChartsLibraryView(subjectType, release.major(), section.getName(), getEntityName(entityType), topic.getName());

              assertFalse("SubjectType " + subjectType.toString() + ", section: " + section.getName() + ", entityType: " + entityType.toString() + ", topic: " + topic.getName() + " has no plots.", view.getPlots().isEmpty());
              View bound = binder.bind(view, context);
              for (Plot plot : bound.getPlots()) {
                Assert.assertFalse(plot.getTsquery().contains("$"));
                checkPlot(plot);
              }
            }
          }
        }
      }
    }
  }

  @Test
  public void testNullSubjectTypesHandledProperly() {
    String serviceType = "foo";
    String roleType = "bar";
    DbService mockService = Mockito.mock(DbService.class);
    Mockito.when(mockService.getServiceType()).thenReturn(serviceType);
    DbRole mockRole = Mockito.mock(DbRole.class);
    Mockito.when(mockRole.getRoleType()).thenReturn(roleType);
    Mockito.when(mockRole.getService()).thenReturn(mockService);

    Assert.assertTrue(viewFactory.getChartsLibrary(mockRole).getSections().isEmpty());
    Assert.assertEquals(new View.Builder().setName("FOO-BAR:5:STATUS_VIEW").build(),
      viewFactory.getRoleStatusPageView(serviceType, roleType, ReleaseUtils.getReleaseForMajorVersion(5L)));
    Assert.assertEquals(ImmutableList.of(), viewFactory.getRoleExhaustiveViews(serviceType, roleType, 5L));
  }

  @Test
  public void testStatusPageViewNames() {
    // Make sure all names generate properly and are returned by
    // getStatusPageViewByName.

    for (SubjectType role : SubjectType.getRoleTypes()) {
      for (Release release : ReleaseUtils.getMajorReleasesInRange(role.getApplicableReleaseRange())) {
        View view = viewFactory.getRoleStatusPageView(role.getAssociatedServiceType(), role.getAssociatedRoleType(),
            release);
        View byName = viewFactory.getStatusPageViewByName(view.getName());

        Assert.assertEquals(view, byName);
      }
    }

    for (SubjectType service : SubjectType.getServiceTypes()) {
      for (Release release : ReleaseUtils.getMajorReleasesInRange(
        service.getApplicableReleaseRange())) {
        View view = viewFactory.getServiceStatusPageView(service.getAssociatedServiceType(), release);
        View byName = viewFactory.getStatusPageViewByName(view.getName());

        Assert.assertEquals(view, byName);
      }
    }

    View view = viewFactory.getHostStatusPageView();
    View byName = viewFactory.getStatusPageViewByName(view.getName());
    Assert.assertEquals(view, byName);
  }

  /**
   * Resolves a plot's entity type: the plot's override wins, then the view's override, then the
   * service type parsed from the query. Null means no service type was found, as with a cluster
   * category query.
   */
  public static TimeSeriesEntityType getEntityTypeForPlotForTest(Plot plot, View view) {
    Preconditions.checkNotNull(plot);
    Preconditions.checkNotNull(view);
    TimeSeriesEntityType plotType = plot.getOverrideForUnitTestValidation();
    if (plotType != null) {
      return plotType;
    }
    TimeSeriesEntityType viewType = view.getOverrideForUnitTestValidation();
    if (viewType != null) {
      return viewType;
    }

    // useful for pulling out the entity type
    String adjustedQuery = ViewBinder.dummyBind(plot.getTsquery());
    String serviceType = TsqueryUtilities.getServiceType(adjustedQuery);
    if (serviceType == null) {
      // category may be cluster
      return null;
    }
    return TimeSeriesEntityType.fromServiceType(serviceType);
  }

  @Test
  public void testHivePreCdh55Charts() {
    // For Hive pre-CDH 5.5, the Hive graphs should not contain hive_* metrics.
    ViewBinder binder = new ViewBinder();
    Release release = CdhReleases.CDH5_4_1;
    for (SubjectType subjectType : ImmutableList.of(
      MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
      Map<String, String> context = getTestContext(subjectType, release.major());

      ChartsLibrary chartsLibrary = getChartsLibrary(subjectType, release);

      for (Section section : chartsLibrary.getSections()) {
        for (Topic topic : section.getTopics()) {
          View view = chartsLibrary.getView(section.getName(), topic.getName());
          View bound = binder.bind(view, context);
          for (Plot plot : bound.getPlots()) {
            assertFalse(plot.getTsquery().contains("hive_"));
          }
        }
      }

      View statusPageView = viewFactory.getRoleStatusPageView(getRole(subjectType, release));
      View bound = binder.bind(statusPageView, context);
      for (Plot plot : bound.getPlots()) {
        assertFalse(plot.getTsquery().contains("hive_"));
      }
    }
  }

  @Test
  public void testHiveCdh55Charts() {
    // For Hive CDH 5.5, we should have the open_connections and open_operations plots
    ViewBinder binder = new ViewBinder();
    Release release = CdhReleases.CDH5_5_0;
    for (SubjectType subjectType : ImmutableList.of(
        MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE, MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
      View statusPageView = viewFactory.getRoleStatusPageView(getRole(subjectType, release));
      Map<String, String> context = getTestContext(subjectType, release.major());
      View bound = binder.bind(statusPageView, context);
      boolean foundOpenConnectionsPlot = false;
      boolean foundOpenOperationsPlot = false;
      for (Plot plot : bound.getPlots()) {
        if (plot.getTsquery().contains("hive_open_connections")) {
          foundOpenConnectionsPlot = true;
        } else if (plot.getTsquery().contains("hive_open_operations")) {
          foundOpenOperationsPlot = true;
          break;
        }
      }
      assertTrue(foundOpenConnectionsPlot);
      // HiveMetastore does not have open_operations
      if (subjectType.equals(MonitoringTypes.HIVESERVER2_SUBJECT_TYPE)) {
        assertTrue(foundOpenOperationsPlot);
      }
    }
  }

  @Test
  public void testHiveWaitingCompileOpsPlot() {
    // For Hive, the waiting compile ops plot should exist for clusters
    // containing HIVESERVER2 ≥ 6.2
    ViewBinder binder = new ViewBinder();
    SubjectType subjectType = MonitoringTypes.HIVESERVER2_SUBJECT_TYPE;
    // An anonymous HashMap subclass with an instance initializer pairs each release with whether
    // the plot is expected.
    new HashMap<Release, Boolean>() {
      {
        put(CdhReleases.CDH6_1_0, false);
        put(CdhReleases.CDH6_2_0, true);
      }
    }.forEach((release, found) -> {
      View statusPageView = viewFactory.getRoleStatusPageView(getRole(subjectType, release));
      Map<String, String> context = getTestContext(subjectType, release.major());
      View bound = binder.bind(statusPageView, context);
      // findAny only reports whether some bound plot query mentions the metric; how many plots do
      // is not checked.
      Optional<Plot> waitingCompileOpsPlot =
          bound.getPlots().stream().filter(plot -> plot.getTsquery().contains("hive_waiting_compile_ops")).findAny();
      assertEquals(waitingCompileOpsPlot.isPresent(), found);
    });
  }
}
