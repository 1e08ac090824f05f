/*
 * Tests UtilizationReportsController and provides getMockTimeSeries, which
 * TimeSeriesStatsWrapperTest also uses to build mocked time series. testDefaultConfig checks the
 * all-day flag and the pool tenant type of the default config. The scheduler tests build a mock
 * lookup chain: cluster 0 leads to one YARN service, whose RESOURCEMANAGER role config group
 * reports a given release and an empty config map. They then expect FAIR on a CDH6 release and
 * CAPACITY on a CDH7 release.
 */
package com.wellerix.server.web.reports;

import com.wellerix.cmf.cdhclient.common.yarn.SchedulerType;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.charts.include.TimeSeriesResponse;
import com.wellerix.server.web.common.charts.include.TsPoint;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class UtilizationReportsControllerTest extends BaseTest {
  private UtilizationReportsController controller;

  /**
   * Only getData and getMetadata().getMetricExpression() are stubbed. Any other call on the mocks
   * returns Mockito's defaults, such as null, so callers must read nothing else.
   */
  public static TimeSeriesResponse.TimeSeries getMockTimeSeries(
      String metricExpression, List<TsPoint> pts) {
    TimeSeriesResponse.TimeSeries mockTs =
        Mockito.mock(TimeSeriesResponse.TimeSeries.class);
    Mockito.doReturn(pts).when(mockTs).getData();
    TimeSeriesResponse.Metadata metadata =
        Mockito.mock(TimeSeriesResponse.Metadata.class);
    Mockito.doReturn(metricExpression).when(metadata).getMetricExpression();
    Mockito.doReturn(metadata).when(mockTs).getMetadata();
    return mockTs;
  }

  @Test
  public void testDefaultConfig() {
    UtilizationReportConfig config =
        UtilizationReportsController.getDefaultConfig();

    Assert.assertEquals(true, config.getIsAllDay());
    Assert.assertEquals(UtilizationReportConfig.UtilizationReportTenantType
        .POOL, config.getTenantType());
  }

  private void setupYarnSchedulerTestMocks(Release release) {
    CmfEntityManager mockCmfEntityManager = Mockito.mock(CmfEntityManager.class);

    DbCluster mockCluster = Mockito.mock(DbCluster.class);
    DbService mockYarnService = Mockito.mock(DbService.class);
    DbRoleConfigGroup mockRoleConfigGroup = Mockito.mock(DbRoleConfigGroup.class);

    // The anonymous subclass replaces createCmfEntityManager so the controller reads the mocks
    // instead of a real store. The constructor argument is null.
    controller = new UtilizationReportsController(null) {
      @Override
      protected CmfEntityManager createCmfEntityManager() {
        return mockCmfEntityManager;
      }
    };

    // The cluster is stubbed only for id 0L, so the tests must query with 0L; any other id gets
    // null from the mock.
    Mockito.doReturn(mockCluster).when(mockCmfEntityManager).findCluster(0L);
    Mockito.doReturn(ImmutableList.of(mockYarnService)).when(mockCmfEntityManager).findServicesInClusterByType(mockCluster, "YARN");
    Mockito.doReturn(ImmutableSet.of(mockRoleConfigGroup)).when(mockYarnService).getRoleConfigGroups(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
    Mockito.doReturn(release).when(mockRoleConfigGroup).getConfigRelease();
    // An empty config map means no scheduler setting is found in the configs, so the expected
    // scheduler type differs only by the release.
    Mockito.doReturn(ImmutableMap.of()).when(mockRoleConfigGroup).getConfigsMap();
  }

  @Test
  public void testYarnSchedulerTypeIsFairOnCdh6() {
    setupYarnSchedulerTestMocks(CdhReleases.CDH6_3_3);
    Assert.assertEquals(SchedulerType.FAIR, controller.getYarnSchedulerType(0L));
  }

  @Test
  public void testYarnSchedulerTypeIsCapacityOnCdh7() {
    setupYarnSchedulerTestMocks(CdhReleases.CDH7_1_1);
    Assert.assertEquals(SchedulerType.CAPACITY, controller.getYarnSchedulerType(0L));
  }
}
