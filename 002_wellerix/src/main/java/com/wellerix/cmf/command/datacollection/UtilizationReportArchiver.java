/*
 * Gathers a week of utilization reports for every known cluster and writes them into a diagnostics
 * archive. The constructor records the cluster names, then maps each cluster to its first YARN
 * service and to all of its Impala services, and builds the reports DAO from the service data
 * provider. archive() computes a date window and asks the DAO for cluster-level reports for each
 * tenant type. Where the maps show that a service exists, it also asks for YARN and per-Impala
 * reports. It collects all of them in one ArchiveUtilizationReport and passes four parts of it to
 * addToArchive.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.UtilizationReportsDaoImpl;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.wellerix.server.web.reports.ArchiveUtilizationReport;
import com.wellerix.server.web.reports.UtilizationReportMetadata;
import com.wellerix.server.web.reports.components.UtilizationReportsHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Archives utilization reports.
 */
public class UtilizationReportArchiver extends DataArchiver {
  private final static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
  /**
   * The window starts eight days back and archive() ends it one day back, so the two date strings
   * are seven days apart.
   */
  private static final Duration DEFAULT_TIME_WINDOW = Duration.standardDays(8);
  /**
   * Passed with END_HOUR as the hour bounds on every DAO call in this class.
   */
  private static final int START_HOUR = 0;
  private static final int END_HOUR = 23;

  /**
   * Filled by the constructor before the service maps are built, because both map builders iterate
   * this list; its order sets the order in which clusters are reported.
   */
  private final List<String> clusters = Lists.newArrayList();
  private final Map<String, String> clusterYarn;
  /**
   * Every cluster gets an entry here, possibly an empty list, unless the IMPALA lookup returned
   * null, in which case the map is empty.
   */
  private final Map<String, List<String>> clusterImpalas;

  @VisibleForTesting
  UtilizationReportsDaoImpl reportsDaoImpl;

  public UtilizationReportArchiver(File archiveDir, CmfEntityManager cmfEM, ServiceDataProvider sdp, MgmtServiceLocator mgmtServiceLocator, List<DbCluster> clusters) {
    super(archiveDir, sdp);
    // Must run first: createClusterYarnMap and createClusterImpalasMap loop over the names this
    // fills, and they would return empty maps if the list were still empty.
    getClusterNames(clusters);
    List<DbService> yarns = cmfEM.findServicesByType("YARN");
    List<DbService> impalas = cmfEM.findServicesByType("IMPALA");
    clusterYarn = createClusterYarnMap(yarns);
    clusterImpalas = createClusterImpalasMap(impalas);

    TimeSeriesQueryService queryService = new TimeSeriesQueryService(mgmtServiceLocator,
      sdp.getFirehoseRequestService().getExecutorService(), sdp.getScmParamTrackerStore());
    CurrentUserManager currentUserManager = sdp.getCurrentUserManager();
    UtilizationReportsHelper utilizationReportsHelper = new UtilizationReportsHelper();

    reportsDaoImpl = new UtilizationReportsDaoImpl(ScmDAOFactory.getSingleton(), currentUserManager,
      queryService, utilizationReportsHelper);
  }

  private void getClusterNames(List<DbCluster> realClusters) {
    for(DbCluster realCluster:realClusters) {
      clusters.add(realCluster.getName());
    }
  }

  /**
   * Adds one cluster report per tenant type, passing the YARN and Impala presence flags that
   * archive() computed from the service maps.
   */
  private void buildClusterUtilization(String clusterName, String fromDate, String toDate, boolean hasYarn, boolean hasImpala, ArchiveUtilizationReport archiveUtilizationReport) {
    for(UtilizationReportConfig.UtilizationReportTenantType tenantType: UtilizationReportConfig.UtilizationReportTenantType.values()) {
      archiveUtilizationReport.addClusterUtilization(tenantType.name(), clusterName, reportsDaoImpl.getUtilizationReports(clusterName, fromDate, toDate, tenantType.name(), ImmutableList.of(), START_HOUR, END_HOUR, hasYarn, hasImpala));
    }
  }

  /**
   * Called only for clusters that have a YARN service; the DAO is queried by cluster name, while
   * the result is stored under the YARN service name.
   */
  private void buildYarnUtilization(String clusterName, String fromDate, String toDate, String yarnServiceName, ArchiveUtilizationReport archiveUtilizationReport) {
    for(UtilizationReportConfig.UtilizationReportTenantType tenantType: UtilizationReportConfig.UtilizationReportTenantType.values()) {
      archiveUtilizationReport.addYarnUtilization(tenantType.name(), yarnServiceName,
        reportsDaoImpl.getYarnUtilizationReports(clusterName, fromDate, toDate, tenantType.name(),
          ImmutableList.of(), true, START_HOUR, END_HOUR));
    }
  }

  /**
   * Makes one DAO call per Impala service and tenant type; for example, two services and three
   * tenant types give six calls and six added reports.
   */
  private void buildImpalaUtilizations(String clusterName, String fromDate, String toDate, List<String> impalaServiceNames, ArchiveUtilizationReport archiveUtilizationReport) {
    for (String impalaServiceName:impalaServiceNames) {
      for(UtilizationReportConfig.UtilizationReportTenantType tenantType: UtilizationReportConfig.UtilizationReportTenantType.values()) {
        archiveUtilizationReport.addImpalaUtilization(tenantType.name(), impalaServiceName,
          reportsDaoImpl.getImpalaUtilizationReports(clusterName, impalaServiceName, fromDate, toDate, tenantType.name(),
          ImmutableList.of(), START_HOUR, END_HOUR));
      }
    }
  }

  @Override
  public void archive() throws IOException {
    Instant now = Instant.now();

    // Example: if now is noon on the 10th, fromInstant is noon on the 2nd and toInstant is noon on
    // the 9th, so fromDate and toDate name the 2nd and the 9th and the current day is left out.
    Instant fromInstant = now.minus(DEFAULT_TIME_WINDOW.getMillis());
    Instant toInstant = now.minus(Duration.standardDays(1).getMillis());

    String toDate = toInstant.toString(dateFormatter);
    String fromDate = fromInstant.toString(dateFormatter);

    UtilizationReportMetadata metadata = new UtilizationReportMetadata(fromDate, toDate);
    ArchiveUtilizationReport archiveUtilizationReport = new ArchiveUtilizationReport(metadata);

    //get utilization reports;
    for(String clusterName:clusters) {
      // Both lookups can return null; the hasYarn and hasImpala checks below keep those nulls from
      // reaching the builders.
      String yarnServiceName = clusterYarn.get(clusterName);
      List<String> impalaServiceNames = clusterImpalas.get(clusterName);
      buildClusterUtilization(clusterName, fromDate, toDate, hasYarn(clusterName), hasImpala(clusterName), archiveUtilizationReport);
      if (hasYarn(clusterName)) {
        buildYarnUtilization(clusterName, fromDate, toDate, yarnServiceName, archiveUtilizationReport);
      }
      if (hasImpala(clusterName)) {
        buildImpalaUtilizations(clusterName, fromDate, toDate, impalaServiceNames, archiveUtilizationReport);
      }
    }
    //save all to files.
    saveAll(archiveUtilizationReport);
  }

  private Map<String, List<String>> createClusterImpalasMap(List<DbService> impalas) {
    Map<String, List<String>> clusterImpalas = Maps.newLinkedHashMap();
    // A null service list yields an empty map, which makes hasImpala false for every cluster.
    if (impalas == null) {
      return clusterImpalas;
    }

    // Services are matched to clusters by cluster name, so a service whose cluster is not in the
    // list is dropped.
    for (String clusterName:clusters) {
      List<String> listImpalas = Lists.newArrayList();
      clusterImpalas.put(clusterName, listImpalas);
      for (DbService impala:impalas) {
        if (impala.getCluster().getName().equals(clusterName)) {
          listImpalas.add(impala.getName());
        }
      }
    }
    return clusterImpalas;
  }

  private Map<String, String> createClusterYarnMap(List<DbService> yarns) {
    Map<String, String> clusterYarns = Maps.newLinkedHashMap();
    if (yarns == null) {
      return clusterYarns;
    }

    for (String clusterName:clusters) {
      for (DbService yarn:yarns) {
        if (yarn.getCluster().getName().equals(clusterName)) {
          clusterYarns.put(clusterName, yarn.getName());
          // Only the first matching YARN service per cluster is kept; any later one on the same
          // cluster is ignored.
          break;
        }
      }
    }
    return clusterYarns;
  }

  /**
   * False for a cluster with no matching YARN service, and for every cluster when the YARN lookup
   * returned null.
   */
  private boolean hasYarn(String clusterName) {
    return clusterYarn.get(clusterName) != null;
  }

  /**
   * Requires a non-empty list, because createClusterImpalasMap stores an empty list for each
   * cluster without Impala.
   */
  private boolean hasImpala(String clusterName) {
    return clusterImpalas.get(clusterName) != null && !clusterImpalas.get(clusterName).isEmpty();
  }

  /**
   * Adds the metadata, cluster, YARN and Impala parts as four separate entries under the
   * utilization directory; all four are added even when a part received no reports.
   */
  private void saveAll(ArchiveUtilizationReport archiveUtilizationReport) throws IOException {
    addToArchive(new File(DataCollectionConstants.UTILIZATION_DIR, "metadata.json").getPath(), archiveUtilizationReport.getMetadata());
    addToArchive(new File(DataCollectionConstants.UTILIZATION_DIR, "cluster.json").getPath(), archiveUtilizationReport.getClusterUtilizations());
    addToArchive(new File(DataCollectionConstants.UTILIZATION_DIR, "yarn.json").getPath(), archiveUtilizationReport.getYarnUtilizations());
    addToArchive(new File(DataCollectionConstants.UTILIZATION_DIR, "impala.json").getPath(), archiveUtilizationReport.getImpalaUtilizations());
  }
}
