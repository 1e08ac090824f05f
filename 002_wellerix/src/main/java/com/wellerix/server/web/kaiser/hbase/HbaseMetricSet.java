/*
 * Precomputes, at class initialization, the read-only heatmap lists for each HBase role: master,
 * region server, thrift server and REST server. Master and region server each get one health list
 * per subject version, 3 and 4, built from fixed leading charts followed by one heatmap per HBase
 * health test descriptor that applies to that subject type and version. The other lists are
 * single-chart host health or connectivity lists, or come from the shared MetricSet helpers for
 * file-descriptor and web metric collection checks, with a per-role prefix as chart id base.
 */
package com.wellerix.server.web.kaiser.hbase;

import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.cmon.KaiserHealthHeatmap;
import com.wellerix.server.web.cmon.RoleHostHealthHeatmap;
import com.wellerix.server.web.cmon.SlaveMasterConnectivityHeatmap;
import com.wellerix.server.web.cmon.hbase.MasterStatusHeatmap;
import com.wellerix.server.web.kaiser.MetricSet;
import com.google.common.collect.ImmutableList;

/**
 * Static collection of the HBase heatmaps.
 */
public class HbaseMetricSet {
  /**
   * Fields ending in a version suffix hold charts built for subject version 3 or 4; the rest take
   * no version argument.
   */
  public static final ImmutableList<HeatmapDescriptor> MASTER_HEALTH_HEATMAPS_CDH3;
  public static final ImmutableList<HeatmapDescriptor> MASTER_HEALTH_HEATMAPS_CDH4;
  public static final ImmutableList<HeatmapDescriptor> MASTER_HOST_HEALTH_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH3;
  public static final ImmutableList<HeatmapDescriptor> REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH4;
  public static final ImmutableList<HeatmapDescriptor> REGIONSERVER_HOST_HEALTH_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> REGIONSERVER_MASTER_CONNECTIVITY_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> REGION_SERVER_FD_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> MASTER_WEB_METRIC_COLLECTION_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> REGIONSERVER_WEB_METRIC_COLLECTION_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> HBASE_THRIFTSERVER_HOST_HEALTH_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> HBASE_THRIFT_SERVER_FD_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> HBASE_RESTSERVER_HOST_HEALTH_HEATMAPS;
  public static final ImmutableList<HeatmapDescriptor> HBASE_REST_SERVER_FD_HEATMAPS;

  static {
    /*
     * CDH3 Master KS charts.
     */
    ImmutableList.Builder<HeatmapDescriptor> b = ImmutableList.builder();
    // Builder order is list order: status chart first, then the overall health chart, then one
    // chart per applicable check.
    b.add(new MasterStatusHeatmap("master_status_heatmap_cdh3_id"));
    b.add(new KaiserHealthHeatmap("master_kaiser_health_heatmap_cdh3_id",
        "message.hbase.masters.health",
        HbaseServiceHandler.RoleNames.MASTER.toString(), 3L));
    // The same descriptor collection is filtered by subject type and version, so descriptors not
    // applicable to MASTER at version 3 add nothing here.
    MetricSet.addHealthCheckHeatmaps(
        HealthTestSubject.SubjectType.MASTER,
        3L,
        "master_health_check_heatmpap_cdh3_",
        b,
        HbaseTestDescriptors.getAllDescriptors());
    MASTER_HEALTH_HEATMAPS_CDH3 = b.build();

    /*
     * CDH4 Master KS charts.
     */
    ImmutableList.Builder<HeatmapDescriptor> b1 = ImmutableList.builder();
    b1.add(new MasterStatusHeatmap("master_status_heatmap_cdh4_id"));
    b1.add(new KaiserHealthHeatmap("master_kaiser_health_heatmap_cdh4_id",
        "message.hbase.masters.health",
        HbaseServiceHandler.RoleNames.MASTER.toString(), 4L));
    MetricSet.addHealthCheckHeatmaps(
        HealthTestSubject.SubjectType.MASTER,
        4L,
        "master_health_check_heatmpap_cdh4_",
        b1,
        HbaseTestDescriptors.getAllDescriptors());
    MASTER_HEALTH_HEATMAPS_CDH4 = b1.build();

    // Host health takes no version, so unlike the health lists there is one list per role.
    MASTER_HOST_HEALTH_HEATMAPS = ImmutableList.<HeatmapDescriptor>of(
        new RoleHostHealthHeatmap("master_host_health_heatmap_id",
            HbaseServiceHandler.RoleNames.MASTER.toString()));

    /*
     * CDH3 Region Server KS charts.
     */
    ImmutableList.Builder<HeatmapDescriptor> b2 = ImmutableList.builder();
    // Region server lists have no status chart and start directly with the overall health chart.
    b2.add(new KaiserHealthHeatmap("regionserver_kaiser_health_heatmap_cdh3_id",
        "message.hbase.regionservers.health",
        HbaseServiceHandler.RoleNames.REGIONSERVER.toString(), 3L));
    MetricSet.addHealthCheckHeatmaps(
        HealthTestSubject.SubjectType.REGIONSERVER,
        3L,
        "regionserver_health_check_heatmpap_cdh3_",
        b2,
        HbaseTestDescriptors.getAllDescriptors());
    REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH3 = b2.build();

    /*
     * CDH4 Region Server KS charts.
     */
    ImmutableList.Builder<HeatmapDescriptor> b3 = ImmutableList.builder();
    b3.add(new KaiserHealthHeatmap("regionserver_kaiser_health_heatmap_cdh4_id",
        "message.hbase.regionservers.health",
        HbaseServiceHandler.RoleNames.REGIONSERVER.toString(), 4L));
    MetricSet.addHealthCheckHeatmaps(
        HealthTestSubject.SubjectType.REGIONSERVER,
        4L,
        "regionserver_health_check_heatmpap_cdh4_",
        b3,
        HbaseTestDescriptors.getAllDescriptors());
    REGIONSERVER_KAISER_HEALTH_HEATMAPS_CDH4 = b3.build();

    REGIONSERVER_HOST_HEALTH_HEATMAPS = ImmutableList.<HeatmapDescriptor>of(
        new RoleHostHealthHeatmap("regionserver_host_health_heatmap_id",
            HbaseServiceHandler.RoleNames.REGIONSERVER.toString()));

    // In this class only region servers get a connectivity chart toward the master.
    REGIONSERVER_MASTER_CONNECTIVITY_HEATMAPS = ImmutableList.<HeatmapDescriptor>of(
        new SlaveMasterConnectivityHeatmap("regionserver_master_connectivity_heatmap_id",
            HbaseServiceHandler.RoleNames.REGIONSERVER.toString()));

    // The regionserver_ prefix gives ids such as regionserver_fd_open_heatmap_id; the thrift and
    // REST prefixes below keep the three fd ids distinct per role.
    REGION_SERVER_FD_HEATMAPS = MetricSet.getHeatmapsForFDCheck("regionserver_",
        HbaseServiceHandler.RoleNames.REGIONSERVER.toString());

    // Returns two charts, for example master_web_metric_collection_heatmap_id and
    // master_web_metric_collection_duration_heatmap_id.
    MASTER_WEB_METRIC_COLLECTION_HEATMAPS = MetricSet.getHeatmapsForWebServerCheck("master_",
        HbaseServiceHandler.RoleNames.MASTER.toString());

    REGIONSERVER_WEB_METRIC_COLLECTION_HEATMAPS = MetricSet.getHeatmapsForWebServerCheck("regionserver_",
        HbaseServiceHandler.RoleNames.REGIONSERVER.toString());

    // Thrift and REST servers get only host health and file-descriptor lists here, with no
    // per-check health lists.
    HBASE_THRIFTSERVER_HOST_HEALTH_HEATMAPS = ImmutableList.<HeatmapDescriptor>of(
        new RoleHostHealthHeatmap("thriftserver_host_health_heatmap_id",
            HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.toString()));

    HBASE_THRIFT_SERVER_FD_HEATMAPS = MetricSet.getHeatmapsForFDCheck("thriftserver_",
        HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.toString());

    HBASE_RESTSERVER_HOST_HEALTH_HEATMAPS = ImmutableList.<HeatmapDescriptor>of(
        new RoleHostHealthHeatmap("restserver_host_health_heatmap_id",
            HbaseServiceHandler.RoleNames.HBASERESTSERVER.toString()));

    // The restserver_ prefix yields ids such as restserver_fd_max_heatmap_id.
    HBASE_REST_SERVER_FD_HEATMAPS = MetricSet.getHeatmapsForFDCheck("restserver_",
        HbaseServiceHandler.RoleNames.HBASERESTSERVER.toString());
  }
}
