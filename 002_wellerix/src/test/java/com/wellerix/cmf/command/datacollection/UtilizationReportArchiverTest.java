/*
 * Checks how many utilization report requests UtilizationReportArchiver makes for two mocked
 * clusters. Setup wires a mocked provider to a real FirehoseRequestService and to an admin user,
 * and stubs the entity manager's service lookup with either one YARN and one Impala service per
 * cluster or none. Before archiving, the archiver's report DAO is replaced by a spy whose three
 * report methods return empty result objects, so no real API call is made. The test then verifies
 * the call counts: four cluster reports in both cases, and four or zero YARN and Impala reports
 * depending on whether services exist.
 */
package com.wellerix.cmf.command.datacollection;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.dao.impl.UtilizationReportsDaoImpl;
import com.wellerix.api.model.ApiClusterUtilization;
import com.wellerix.api.model.ApiImpalaUtilization;
import com.wellerix.api.model.ApiYarnUtilization;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.FirehoseRequestService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtilizationReportArchiverTest {

  public static final String CLUSTER_NAME1 = "cluster1";

  public static final String CLUSTER_NAME2 = "cluster2";

  public static final String IMPALA_NAME1 = "impala1";

  public static final String IMPALA_NAME2 = "impala2";

  public static final String YARN_NAME1 = "yarn1";

  public static final String YARN_NAME2 = "yarn2";

  public static final String USERNAME = "admin-test";

  private MgmtServiceLocator mgmtServiceLocator;

  private ServiceDataProvider sdp;

  private FirehoseRequestService requestService;

  private CurrentUserManager currentUserManager;

  private List<DbCluster> clusters;

  private File archiveDir;

  private CmfEntityManager em;

  private DbCluster cluster1;

  private DbCluster cluster2;

  @Before
  public void setup() {
    this.mgmtServiceLocator = mock(MgmtServiceLocator.class);
    this.sdp = MockUtil.mockSdpWith(null);
    // Unlike the other collaborators, the firehose request service is a real instance handed out
    // by the provider.
    this.requestService = new FirehoseRequestService();
    this.currentUserManager = mock(CurrentUserManager.class);

    when(sdp.getFirehoseRequestService()).thenReturn(this.requestService);
    when(sdp.getCurrentUserManager()).thenReturn(this.currentUserManager);
    when(currentUserManager.getUsername()).thenReturn(USERNAME);
    // The current user is reported as admin-test with ROLE_ADMIN, so any admin check made during
    // archiving passes.
    when(currentUserManager.hasAuthority("ROLE_ADMIN")).thenReturn(true);

    cluster1 = mock(DbCluster.class);
    when(cluster1.getName()).thenReturn(CLUSTER_NAME1);
    cluster2 = mock(DbCluster.class);
    when(cluster2.getName()).thenReturn(CLUSTER_NAME2);
    this.clusters = new ArrayList<DbCluster>();
    clusters.add(cluster1);
    clusters.add(cluster2);

    // Each test stubs findServicesByType on this mock before archiving, so the archiver's lookups
    // see either two or zero services of each type.
    this.em = mock(CmfEntityManager.class);
  }

  @After
  public void clean() throws IOException {
    // archiveDir is only assigned inside testUtilizationArchiver, and this runs after each test in
    // addition to that method's own finally block.
    FileUtils.deleteDirectory(archiveDir);
  }

  @Test
  public void testUtilizationArchiverGeneral() throws Exception {
    mockWithImpalaYarnServices();
    testUtilizationArchiver(true);
  }

  @Test
  public void testUtilizationArchiverNoYarnImpalaServices() throws Exception {
    mockWithNoImpalaYarnServices();
    testUtilizationArchiver(false);
  }

  private void mockWithImpalaYarnServices() {
    List<DbService> yarns = Lists.newArrayList();
    List<DbService> impalas = Lists.newArrayList();
    yarns.add(createYarnService(cluster1, YARN_NAME1));
    yarns.add(createYarnService(cluster2, YARN_NAME2));
    impalas.add(createImpalaService(cluster1, IMPALA_NAME1));
    impalas.add(createImpalaService(cluster2, IMPALA_NAME2));
    // One Impala and one YARN service per cluster, each linked back to its cluster mock through
    // getCluster.
    when(em.findServicesByType("IMPALA")).thenReturn(impalas);
    when(em.findServicesByType("YARN")).thenReturn(yarns);
  }

  private void mockWithNoImpalaYarnServices() {
    // Empty lists rather than null, so the archiver sees clusters that have no such services.
    when(em.findServicesByType("IMPALA")).thenReturn(ImmutableList.<DbService>of());
    when(em.findServicesByType("YARN")).thenReturn(ImmutableList.<DbService>of());
  }

  private DbService createYarnService(DbCluster cluster, String name) {
    DbService serviceYarn = mock(DbService.class);
    when(serviceYarn.getServiceType()).thenReturn("YARN");
    when(serviceYarn.getName()).thenReturn(name);
    when(serviceYarn.getCluster()).thenReturn(cluster);
    return serviceYarn;
  }

  private DbService createImpalaService(DbCluster cluster, String name) {
    DbService serviceImpala = mock(DbService.class);
    when(serviceImpala.getServiceType()).thenReturn("IMPALA");
    when(serviceImpala.getName()).thenReturn(name);
    when(serviceImpala.getCluster()).thenReturn(cluster);
    return serviceImpala;
  }

  private void testUtilizationArchiver(boolean withServices) throws Exception {
    try {
      this.archiveDir = Files.createTempDir();
      UtilizationReportArchiver archiver =
          new UtilizationReportArchiver(this.archiveDir, this.em, this.sdp,
              this.mgmtServiceLocator, this.clusters);

      // Do not actually invoke API
      archiver.reportsDaoImpl = spy(archiver.reportsDaoImpl);
      // doReturn().when() is used because when(spy.method()) would call the real DAO method while
      // stubbing. Every argument uses an any() matcher because Mockito requires either all
      // arguments or none to be matchers.
      doReturn(new ApiClusterUtilization()).when(archiver.reportsDaoImpl)
          .getUtilizationReports(any(String.class), any(String.class),
              any(String.class), any(String.class), any(List.class),
              any(Integer.class), any(Integer.class), any(Boolean.class),
              any(Boolean.class));
      doReturn(new ApiImpalaUtilization()).when(archiver.reportsDaoImpl)
          .getImpalaUtilizationReports(any(String.class), any(String.class),
              any(String.class), any(String.class), any(String.class),
              any(List.class), any(Integer.class), any(Integer.class));
      doReturn(new ApiYarnUtilization()).when(archiver.reportsDaoImpl)
          .getYarnUtilizationReports(any(String.class), any(String.class),
              any(String.class), any(String.class), any(List.class),
              any(Boolean.class), any(Integer.class), any(Integer.class));

      archiver.archive();

      // Verify utilization reports for clusters and tenants
      verify(archiver.reportsDaoImpl, times(4)).getUtilizationReports(
          any(String.class), any(String.class), any(String.class),
          any(String.class), any(List.class), any(Integer.class),
          any(Integer.class), any(Boolean.class), any(Boolean.class));

      // With one YARN and one Impala service per cluster the expected count for each type is four.
      // With none it is zero, and times(0) then asserts that those methods were never called.
      int count = 0;
      if (withServices) {
        count = 4;
      }
      // Verify yarn and impala utilization reports
      verify(archiver.reportsDaoImpl, times(count)).getYarnUtilizationReports(
          any(String.class), any(String.class), any(String.class),
          any(String.class), any(List.class), any(Boolean.class),
          any(Integer.class), any(Integer.class));

      verify(archiver.reportsDaoImpl, times(count)).getImpalaUtilizationReports(
          any(String.class), any(String.class), any(String.class),
          any(String.class), any(String.class), any(List.class),
          any(Integer.class), any(Integer.class));
    } finally {
      // Deletes the temp directory here even if archiving or a verification throws.
      TestUtils.deleteDirectory(this.archiveDir);
    }
  }

}
