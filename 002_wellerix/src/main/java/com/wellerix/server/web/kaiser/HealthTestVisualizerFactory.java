/*
 * Answers which heatmap descriptors a page should show for a health test, looked up by the test's
 * unique name and a numeric version. A static, immutable table maps each name to a per-version map
 * of heatmap lists. Most rows are filled through forVersions, which gives every listed version the
 * same list, and a few rows spell out a different list per version. Two host tests bypass the
 * table: their heatmaps are built fresh on each request from the caller's entity manager, and a
 * separate name set lets the yes/no queries report them without building anything. The table and
 * set never change after class initialisation, so the lookups need no call order.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.flume.FlumeTestDescriptors;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.wellerix.cmon.kaiser.impala.ImpalaTestDescriptors;
import com.wellerix.cmon.kaiser.mapreduce.MapReduceTestDescriptors;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.host.FrameErrorHeatmap;
import com.wellerix.server.web.cmon.host.SwappingHeatmap;
import com.wellerix.server.web.kaiser.flume.FlumeMetricSet;
import com.wellerix.server.web.kaiser.hbase.HbaseMetricSet;
import com.wellerix.server.web.kaiser.hdfs.HdfsMetricSet;
import com.wellerix.server.web.kaiser.host.HostMonitoringMetricSet;
import com.wellerix.server.web.kaiser.impala.ImpalaMetricSet;
import com.wellerix.server.web.kaiser.mapreduce.MapReduceMetricSet;
import com.wellerix.server.web.kaiser.zookeeper.ZooKeeperMetricSet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for retrieving the various {@link HeatmapDescriptor} objects.
 */
public class HealthTestVisualizerFactory {
  static final Logger LOG =
      LoggerFactory.getLogger(HealthTestVisualizerFactory.class);

  /**
   * Builds one inner row of the table: every version in versions becomes a key pointing at the
   * same heatmaps list, so forVersions(list, [3, 4]) yields {3=list, 4=list} in the iteration
   * order of versions. An empty versions collection gives an empty map. Because this runs while
   * the static table is initialised, any exception thrown here stops the class from loading.
   */
  private static final ImmutableMap<Long, ImmutableList<HeatmapDescriptor>>
      forVersions(
          ImmutableList<HeatmapDescriptor> heatmaps,
          Collection<Long> versions) {
    // The builder lets versions be attached one at a time; the list itself is not copied, so every
    // key in the row refers to the one shared instance.
    ImmutableMap.Builder<Long, ImmutableList<HeatmapDescriptor>> b =
        ImmutableMap.builder();
    // Each Long in versions is unboxed into the loop variable, so a null element throws
    // NullPointerException before anything further is added.
    for (long version : versions) {
      // The long is boxed back to a Long key. The lookup methods pass a long version that is boxed
      // the same way, so a key of 4 here matches a request for version 4.
      b.put(version, heatmaps);
    }
    // Guava's builder checks keys only at build time: a version listed twice in versions raises
    // IllegalArgumentException here rather than at the put.
    return b.build();
  }

  // Maps each health test name to its heatmaps, keyed by version.
  private static final ImmutableMap<String, ImmutableMap<Long, ImmutableList<HeatmapDescriptor>>>
  HE_VIZ_MAP = ImmutableMap
         .<String, ImmutableMap<Long, ImmutableList<HeatmapDescriptor>>>builder()
      .put(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH.getUniqueName(),
          forVersions(
              HdfsMetricSet.HDFS_HA_NAMENODE_HEALTH_HEATMAPS,
              HealthTestDescriptor.CDH4))
      .put(HdfsTestDescriptors.HDFS_DATA_NODES_HEALTHY.getUniqueName(),
          ImmutableMap.of(
              3l, HdfsMetricSet.DATANODE_HEALTH_HEATMAPS_CDH3,
              -3l, HdfsMetricSet.DATANODE_HEALTH_HEATMAPS_CDH3,
              4l, HdfsMetricSet.DATANODE_HEALTH_HEATMAPS_CDH4))
      .put(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING.getUniqueName(),
          forVersions(
              HdfsMetricSet.HDFS_FREE_SPACE_REMAINING_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING.getUniqueName(),
          forVersions(
              HdfsMetricSet.HDFS_FREE_SPACE_REMAINING_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.DATA_NODE_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATANODE_FD_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATANODE_VOLUME_FAILURES_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.DATA_NODE_CONNECTIVITY.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATANODE_MASTER_CONNECTIVITY_HEATMAPS,
              HealthTestDescriptor.CDH3_OR_CDH3U4X))
      .put(HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATA_NODE_HA_CONNECTIVITY_HEATMAPS,
              HealthTestDescriptor.CDH4))
      .put(HdfsTestDescriptors.DATA_NODE_HOST_HEALTH.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATANODE_HOST_HEALTH_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.DATA_NODE_WEB_METRIC_COLLECTION.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATANODE_WEB_METRIC_COLLECTION_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.NAME_NODE_WEB_METRIC_COLLECTION.getUniqueName(),
          forVersions(
              HdfsMetricSet.NAMENODE_WEB_METRIC_COLLECTION_HEATMAPS,
              HealthTestDescriptor.CDH4))
      .put(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT.getUniqueName(),
          forVersions(
              HdfsMetricSet.DATANODE_BLOCK_COUNT_HEATMAPS,
              HealthTestDescriptor.CDH4))
      .put(HdfsTestDescriptors.NAME_NODE_HOST_HEALTH.getUniqueName(),
          forVersions(
              HdfsMetricSet.NAMENODE_HOST_HEALTH_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HdfsTestDescriptors.HTTPFS_HOST_HEALTH.getUniqueName(),
          forVersions(
              HdfsMetricSet.HTTPFS_HOST_HEALTH_HEATMAPS,
              ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.HTTPFS_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              HdfsMetricSet.HTTPFS_FD_HEATMAPS,
              ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.FAILOVERCONTROLLER_HOST_HEALTH.getUniqueName(),
          forVersions(
              HdfsMetricSet.FAILOVERCONTROLLER_HOST_HEALTH_HEATMAPS,
              ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.FAILOVERCONTROLLER_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              HdfsMetricSet.FAILOVERCONTROLLER_FD_HEATMAPS,
              ImmutableList.of(4l)))
      .put(MapReduceTestDescriptors.MAPREDUCE_TASK_TRACKERS_HEALTHY.getUniqueName(),
          ImmutableMap.of(
              3l, MapReduceMetricSet.TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH3,
              -3l, MapReduceMetricSet.TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH3,
              4l, MapReduceMetricSet.TASKTRACKER_KAISER_HEALTH_HEATMAPS_CDH4))
      .put(MapReduceTestDescriptors.TASK_TRACKER_BLACKLISTED.getUniqueName(),
          forVersions(
              MapReduceMetricSet.TASKTRACKER_BLACKLISTED_STATUS_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(MapReduceTestDescriptors.TASK_TRACKER_CONNECTIVITY.getUniqueName(),
          forVersions(
              MapReduceMetricSet.TASKTRACKER_MASTER_CONNECTIVITY_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(MapReduceTestDescriptors.TASK_TRACKER_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              MapReduceMetricSet.TASK_TRACKER_FD_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(MapReduceTestDescriptors.TASK_TRACKER_WEB_METRIC_COLLECTION.getUniqueName(),
          forVersions(
              MapReduceMetricSet.TASKTRACKER_WEB_METRIC_COLLECTION_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(MapReduceTestDescriptors.TASK_TRACKER_HOST_HEALTH.getUniqueName(),
          forVersions(
              MapReduceMetricSet.TASKTRACKER_HOST_HEALTH_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.HBASE_MASTER_HEALTH.getUniqueName(),
          ImmutableMap.of(
              3l, HbaseMetricSet.MASTER_HEALTH_HEATMAPS_CDH3,
              -3l,  HbaseMetricSet.MASTER_HEALTH_HEATMAPS_CDH4,
              4l, HbaseMetricSet.MASTER_HEALTH_HEATMAPS_CDH4))
      .put(HbaseTestDescriptors.HBASE_BACKUP_MASTERS_HEALTHY.getUniqueName(),
          ImmutableMap.of(
              3l, HbaseMetricSet.MASTER_HEALTH_HEATMAPS_CDH3,
              -3l,  HbaseMetricSet.MASTER_HEALTH_HEATMAPS_CDH4,
              4l, HbaseMetricSet.MASTER_HEALTH_HEATMAPS_CDH4))
      .put(HbaseTestDescriptors.HBASE_REGION_SERVERS_HEALTHY.getUniqueName(),
          ImmutableMap.of(
              3l, HbaseMetricSet.REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH3,
              -3l, HbaseMetricSet.REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH4,
              4l, HbaseMetricSet.REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH4))
      .put(HbaseTestDescriptors.MASTER_HOST_HEALTH.getUniqueName(),
          forVersions(
              HbaseMetricSet.MASTER_HOST_HEALTH_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.MASTER_WEB_METRIC_COLLECTION.getUniqueName(),
          forVersions(
              HbaseMetricSet.MASTER_WEB_METRIC_COLLECTION_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.REGION_SERVER_WEB_METRIC_COLLECTION.getUniqueName(),
          forVersions(
              HbaseMetricSet.REGIONSERVER_WEB_METRIC_COLLECTION_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY.getUniqueName(),
          forVersions(
              HbaseMetricSet.REGIONSERVER_MASTER_CONNECTIVITY_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.REGION_SERVER_HOST_HEALTH.getUniqueName(),
          forVersions(
              HbaseMetricSet.REGIONSERVER_HOST_HEALTH_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.REGION_SERVER_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              HbaseMetricSet.REGION_SERVER_FD_HEATMAPS,
              HealthTestDescriptor.ALL_CDH_VERSIONS))
      .put(HbaseTestDescriptors.HBASE_THRIFT_SERVER_HOST_HEALTH.getUniqueName(),
          forVersions(
            HbaseMetricSet.HBASE_THRIFTSERVER_HOST_HEALTH_HEATMAPS,
            ImmutableList.of(3l, 4l)))
      .put(HbaseTestDescriptors.HBASE_THRIFT_SERVER_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              HbaseMetricSet.HBASE_THRIFT_SERVER_FD_HEATMAPS,
              ImmutableList.of(3l, 4l)))
      .put(HbaseTestDescriptors.HBASE_REST_SERVER_HOST_HEALTH.getUniqueName(),
          forVersions(
              HbaseMetricSet.HBASE_RESTSERVER_HOST_HEALTH_HEATMAPS,
              ImmutableList.of(3l, 4l)))
      .put(HbaseTestDescriptors.HBASE_REST_SERVER_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              HbaseMetricSet.HBASE_REST_SERVER_FD_HEATMAPS,
              ImmutableList.of(3l, 4l)))

      .put(HostTestDescriptors.HOST_SCM_HEALTH.getUniqueName(),
          forVersions(
              HostMonitoringMetricSet.HOST_HEARTBEAT_HEATMAPS,
              HealthTestDescriptor.ENTERPRISE))
      .put(HostTestDescriptors.HOST_CLOCK_OFFSET.getUniqueName(),
          forVersions(
              HostMonitoringMetricSet.HOST_CLOCK_OFFSET_HEATMAPS,
               HealthTestDescriptor.ENTERPRISE))
      .put(HostTestDescriptors.HOST_NETWORK_INTERFACES_SLOW_MODE.getUniqueName(),
          forVersions(
              HostMonitoringMetricSet.HOST_SLOW_NICS_HEATMAPS,
              ImmutableList.of(-1l)))

      .put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVERS_HEALTHY.getUniqueName(),
          ImmutableMap.of(
              3l, ZooKeeperMetricSet.ZOOKEEPER_SERVER_KAISER_HEALTH_HEATMAPS_CDH3,
              4l, ZooKeeperMetricSet.ZOOKEEPER_SERVER_KAISER_HEALTH_HEATMAPS_CDH4))
      .put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_FILE_DESCRIPTOR.getUniqueName(),
          forVersions(
              ZooKeeperMetricSet.ZOOKEEPER_SERVER_FD_HEATMAPS,
              ImmutableList.of(3l, 4l)))
      .put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY.getUniqueName(),
          forVersions(
              ZooKeeperMetricSet.ZOOKEEPER_SERVER_MAX_LATENCY_HEATMAPS,
              ImmutableList.of(3l, 4l)))
      .put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_CONNECTION_COUNT.getUniqueName(),
          forVersions(
              ZooKeeperMetricSet.ZOOKEEPER_SERVER_CONNECTION_COUNT_HEATMAPS,
              ImmutableList.of(3l, 4l)))
      .put(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS.getUniqueName(),
          forVersions(
              ZooKeeperMetricSet.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS_HEATMAPS,
              ImmutableList.of(3l, 4l)))
      .put(FlumeTestDescriptors.FLUME_AGENTS_HEALTHY.getUniqueName(),
          ImmutableMap.of(
            3l, FlumeMetricSet.FLUME_AGENT_KAISER_HEALTH_HEATMAPS_CDH3,
            4l, FlumeMetricSet.FLUME_AGENT_KAISER_HEALTH_HEATMAPS_CDH4))
      .put(FlumeTestDescriptors.FLUME_AGENT_FILE_DESCRIPTOR.getUniqueName(),
            forVersions(
                FlumeMetricSet.FLUME_AGENT_FD_HEATMAPS,
                ImmutableList.of(3l, 4l)))
      .put(ImpalaTestDescriptors.IMPALA_IMPALADS_HEALTHY.getUniqueName(),
            ImmutableMap.of(4l,
                ImpalaMetricSet.IMPALAD_KAISER_HEALTH_HEATMAPS_CDH4))
      .put(ImpalaTestDescriptors.IMPALAD_WEB_METRIC_COLLECTION.getUniqueName(),
            forVersions(
                ImpalaMetricSet.IMPALAD_WEB_METRIC_COLLECTION_HEATMAPS,
                ImmutableList.of(4l)))
      .put(ImpalaTestDescriptors.IMPALA_ASSIGNMENT_LOCALITY.getUniqueName(),
            ImmutableMap.of(4l,
                ImpalaMetricSet.ASSIGNMENTS_HEATMAPS))
      .put(ImpalaTestDescriptors.IMPALAD_FILE_DESCRIPTOR.getUniqueName(),
            forVersions(
                ImpalaMetricSet.IMPALAD_FD_HEATMAPS,
                ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.JOURNAL_NODE_FILE_DESCRIPTOR.getUniqueName(),
            forVersions(
                HdfsMetricSet.JOURNALNODE_FD_HEATMAPS,
                ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.JOURNAL_NODE_WEB_METRIC_COLLECTION.getUniqueName(),
            forVersions(
                HdfsMetricSet.JOURNAL_WEB_METRIC_COLLECTION_HEATMAPS,
                ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS.getUniqueName(),
            forVersions(
                HdfsMetricSet.JOURNAL_NODE_SYNC_STATUS_HEATMAPS,
                ImmutableList.of(4l)))
      .put(HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS.getUniqueName(),
            forVersions(
                HdfsMetricSet.JOURNAL_NODE_SYNC_STATUS_HEATMAPS,
                ImmutableList.of(4l)))
      .put(ImpalaTestDescriptors.IMPALAD_CONNECTIVITY.getUniqueName(),
            forVersions(
                ImpalaMetricSet.IMPALAD_STATESTORE_CONNECTIVITY_HEATMAPS,
                ImmutableList.of(4l)))
      .put(ImpalaTestDescriptors.IMPALAD_MEMORY_RSS.getUniqueName(),
            forVersions(
                ImpalaMetricSet.IMPALAD_MEMORY_RSS_HEATMAPS,
                ImmutableList.of(4l)))
      .build();


  /**
   * Names of the tests whose heatmaps are created per request instead of being read from
   * HE_VIZ_MAP. The has-methods consult only this set for these names, while
   * getHeatmapChartDescriptors tests the same two names with explicit equals checks. Adding a name
   * here without a matching branch there would make hasHeatmapChartDescriptors answer true while
   * the lookup falls through to HE_VIZ_MAP and returns an empty list if that name has no row.
   */
  private static final ImmutableSet<String> INSTANCED_HE_VIZ_SET = ImmutableSet.of(
      HostTestDescriptors.HOST_MEMORY_SWAPPING.getUniqueName(),
      HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS.getUniqueName());

  /**
   * Retrieve the desired {@link HeatmapDescriptor}s for the given type of health test.
   */
  public static ImmutableList<HeatmapDescriptor> getHeatmapChartDescriptors(CmfEntityManager cmfEM,
      String testDescriptorName, long version) {
    // The per-request cases are checked first and ignore version entirely. A null
    // testDescriptorName throws NullPointerException here, because equals is called on it.
    if (testDescriptorName.equals(HostTestDescriptors.HOST_MEMORY_SWAPPING.getUniqueName())) {
      // A new SwappingHeatmap is built on every call with the caller's entity manager, so nothing
      // from one request is kept for the next; the result is a one-element list.
      return ImmutableList.<HeatmapDescriptor>of(new SwappingHeatmap(cmfEM));
    } else if (testDescriptorName.equals(HostTestDescriptors
        .HOST_NETWORK_FRAME_ERRORS.getUniqueName())) {
      // Same pattern as the swapping case, producing a single FrameErrorHeatmap bound to cmfEM.
      return ImmutableList.<HeatmapDescriptor>of(new FrameErrorHeatmap(cmfEM));
    } else {
      // For every other name the static table is consulted, and cmfEM is not used on this path.
      ImmutableMap<Long, ImmutableList<HeatmapDescriptor>> version2maps =
          HE_VIZ_MAP.get(testDescriptorName);
      // A name with no row gives an empty list rather than null, so callers can iterate the result
      // without a null check.
      if (version2maps == null) {
        return ImmutableList.of();
      }
      // Rows built with ImmutableMap.of choose a list per version, so one version can lead to
      // different lists for different tests. For example, the data node health test with version
      // -3 returns DATANODE_HEALTH_HEATMAPS_CDH3, while the HBase master health test with -3
      // returns MASTER_HEALTH_HEATMAPS_CDH4.
      ImmutableList<HeatmapDescriptor> maps = version2maps.get(version);
      // A known test asked for a version its row lacks also yields an empty list. For example, the
      // ZooKeeper servers test with version -3 finds nothing, because its row holds only 3 and 4.
      if (maps == null) {
        return ImmutableList.of();
      } else {
        // The stored list is returned as is; being immutable, it cannot be used by callers to
        // alter the shared table.
        return maps;
      }
    }
  }

  /**
   * Return {@code true} if in the given HEALTH_TEST_NAME there is a heatmap plot for the specified
   * HEALTH_TEST_VERSION, {@code false} otherwise.
   */
  public static boolean hasHeatmapChartDescriptors(
      long version, String testDescriptorName) {
    // Instanced names answer true for any version, matching getHeatmapChartDescriptors, which
    // builds their heatmap without looking at version.
    if (INSTANCED_HE_VIZ_SET.contains(testDescriptorName)) {
      return true;
    } else {
      // This lookup mirrors the table path of getHeatmapChartDescriptors, so a true result here
      // means that method would return the stored list for the same name and version.
      ImmutableMap<Long, ImmutableList<HeatmapDescriptor>> version2maps =
          HE_VIZ_MAP.get(testDescriptorName);
      // A name with no row has no heatmap at any version.
      if (version2maps == null) {
        return false;
      }
      // Only key presence is checked, not whether the stored list has elements. With the HTTPFS
      // host health row, version 4 gives true and version 3 gives false.
      return version2maps.containsKey(version);
    }
  }

  /**
   * A version-independent check: true if the name is instanced or has a row in the table, whatever
   * versions that row holds.
   */
  public static boolean hasHeatmapChartDescriptorsForSomeVersion(String testDescriptorName) {
    // Unlike hasHeatmapChartDescriptors, a row counts here even if its inner map has no entries,
    // since only the outer key is tested.
    return HE_VIZ_MAP.containsKey(testDescriptorName) || INSTANCED_HE_VIZ_SET.contains(
        testDescriptorName);
  }
}
