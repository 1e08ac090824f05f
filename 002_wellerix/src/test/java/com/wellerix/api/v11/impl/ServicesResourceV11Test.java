/*
 * Tests the V11 services resource against one cluster, which beforeClass builds once with CLI
 * commands before any test runs. beforeClass also installs a fake activity monitor DAO whose
 * nozzle is a Mockito mock that returns ten synthetic MapReduce usage records. The tests compare
 * V11 and V10 reads of the same services, check health-check fields under each data view, and
 * trace every usage record field into report rows. The cluster and the stubbed singleton factory
 * stay shared by all tests until afterClass cleans the database.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ActivityMonitorDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiMrUsageReport;
import com.wellerix.api.model.ApiMrUsageReportRow;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v10.ServicesResourceV10;
import com.wellerix.api.v11.ServicesResourceV11;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.tree.TreeNozzleImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.avro.AvroRemoteException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Tests V11-specific service resource functionality.
 */
public class ServicesResourceV11Test extends ApiBaseTest {
  @BeforeClass
  public static void beforeClass() throws AvroRemoteException {
    // Builds four hosts, cluster cdh5 and services HDFS, ZooKeeper, HBase and MapReduce. Config
    // links hbase1 to hdfs1 and zookeeper1, and mr1 is the service that the usage report test
    // queries.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 1.1.1.2 /default",
        "createhost baz baz 1.1.1.3 /default",
        "createhost bat bat 1.1.1.4 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createservice zookeeper1 ZOOKEEPER cdh5",
        "createrole zs1 zookeeper1 foo SERVER",
        "createservice hbase1 HBASE cdh5",
        "createrole m1 hbase1 foo MASTER",
        "createrole rs1 hbase1 foo REGIONSERVER",
        "createrole rs2 hbase1 foo REGIONSERVER",
        "createconfig hdfs_service hdfs1 hbase1",
        "createconfig zookeeper_service zookeeper1 hbase1",
        "createservice mr1 MAPREDUCE cdh5",
        "createrole jt1 mr1 foo JOBTRACKER",
        "createrole tt1 mr1 bar TASKTRACKER"
        ));

    // The stubbing happens once per class, so every test sees the fake DAO.
    initFakeAmonDAO();
  }

  @AfterClass
  public static void afterClass() {
    // Runs once after all tests, pairing with the class-level setup in beforeClass.
    cleanDatabase();
  }

  /**
   * Initialize a fake activity monitor DAO.
   */
  public static void initFakeAmonDAO() throws AvroRemoteException {
    // Inject a fake DAO backed by a mocked nozzle.
    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();

    // Only the two nozzle lookups below are stubbed; any other call on this mock returns Mockito's
    // defaults.
    final MgmtServiceLocator sl = Mockito.mock(MgmtServiceLocator.class);
    // The doReturn form needs the singleton to be a Mockito mock or spy, and it stubs without
    // calling the real method. Every call returns this same DAO instance, built on the mocked
    // locator.
    Mockito.doReturn(new ActivityMonitorDaoImpl(daoFactory, sl)).when(daoFactory).newActivityMonitorDao();

    final TreeNozzleImpl nozzle = Mockito.mock(TreeNozzleImpl.class);
    // The raw IPC lookup and the wrapper lookup for ACTIVITY_MONITORING both resolve to the same
    // mock, so the DAO reaches the fake nozzle by either path.
    Mockito.when(sl.getNozzleIPC(Matchers.eq(NozzleType.ACTIVITY_MONITORING))).thenReturn(nozzle);
    Mockito.when(sl.getNozzleIPCWrapper((Matchers.eq(NozzleType.ACTIVITY_MONITORING)))).thenReturn(NozzleIPCWrapper.wrapForTesting(nozzle));

    // Any request with either flag value gets a freshly built summary, because the answer ignores
    // its arguments; request filters cannot change what comes back.
    Mockito.when(
        nozzle.getMRUsageSummary(Matchers.any(AvroMRUsageRequest.class), Matchers.anyBoolean()))
        .then(new Answer<Object>() {
          @Override
          public Object answer(InvocationOnMock invocation) throws Throwable {
            AvroMRUsageSummarization sum = new AvroMRUsageSummarization();

            List<AvroMRUsageRecord> records = Lists.newArrayList();

            // Record i has cpu equal to i and each later numeric field equal to i plus a fixed
            // offset from 1 to 16. For i = 3, memory is 4, job count is 5 and rack-local maps is
            // 19. User and group names carry i, so all ten are distinct.
            for (long i = 0; i < 10; i++) {
              AvroMRUsageRecord rec = new AvroMRUsageRecord();
              rec.setTimeGroupBy("2015-7");
              rec.setGroupBy("user" + i);
              rec.setGroup("group" + i);
              rec.setCpuMilliseconds(i);
              rec.setPhysicalMemoryBytes(i + 1);
              rec.setJobCount(i + 2);
              rec.setTotalTasks(i + 3);
              rec.setDuration(i + 4);
              rec.setFailedMaps(i + 5);
              rec.setTotalMaps(i + 6);
              rec.setFailedReduces(i + 7);
              rec.setTotalReduces(i + 8);
              rec.setMapInputBytes(i + 9);
              rec.setMapOutputBytes(i + 10);
              rec.setHdfsBytesRead(i + 11);
              rec.setHdfsBytesWritten(i + 12);
              rec.setLocalBytesRead(i + 13);
              rec.setLocalBytesWritten(i + 14);
              rec.setDataLocalMaps(i + 15);
              rec.setRackLocalMaps(i + 16);
              records.add(rec);
            }

            // Each call builds a new list, so no records are shared between calls.
            sum.setMruRecords(records);
            return sum;
          }
        });
  }

  @Test
  public void testServicesDisplayStatus() {
    ServicesResourceV11 servicesResourceV11 = getRootProxy().getRootV11()
      .getClustersResource().getServicesResource("cdh5");
    List<ApiService> fullServices =
      servicesResourceV11.readServices(DataView.FULL).getServices();
    List<ApiService> summaryServices =
      servicesResourceV11.readServices(DataView.SUMMARY).getServices();
    // In V11, both the FULL and SUMMARY views must fill in health summary and entity status for
    // each service.
    for (ApiService service : fullServices) {
      Assert.assertNotNull(service.getHealthSummary());
      Assert.assertNotNull(service.getEntityStatus());
    }
    for (ApiService service : summaryServices) {
      Assert.assertNotNull(service.getHealthSummary());
      Assert.assertNotNull(service.getEntityStatus());
    }
    ApiService hbaseService = servicesResourceV11.readService("hbase1");
    Assert.assertNotNull(hbaseService.getHealthSummary());
    Assert.assertNotNull(hbaseService.getEntityStatus());
    // Read with V10
    ServicesResourceV10 servicesResourceV10 = getRootProxy().getRootV10()
        .getClustersResource().getServicesResource("cdh5");
    fullServices =
        servicesResourceV10.readServices(DataView.FULL).getServices();
    summaryServices =
        servicesResourceV10.readServices(DataView.SUMMARY).getServices();
    // The same services read through V10 keep their health summary, but entity status must be
    // null, so that field appears only in V11 responses.
    for (ApiService service : fullServices) {
      Assert.assertNotNull(service.getHealthSummary());
      Assert.assertNull(service.getEntityStatus());
    }
    for (ApiService service : summaryServices) {
      Assert.assertNotNull(service.getHealthSummary());
      Assert.assertNull(service.getEntityStatus());
    }
    hbaseService = servicesResourceV10.readService("hbase1");
    Assert.assertNotNull(hbaseService.getHealthSummary());
    Assert.assertNull(hbaseService.getEntityStatus());
  }

  @Test
  public void testV11HealthCheckFields() {
    // After the mock status provider is set up, every service must report GOOD. The flag passed to
    // the verify helper is true only for the FULL_WITH_HEALTH_CHECK_EXPLANATION view.
    setupMockStatusProvider();
    ServicesResourceV11 servicesResource = getRootProxy().getRootV11().getClustersResource()
        .getServicesResource("cdh5");

    // Full view with health check explanations
    List<ApiService> services =
        servicesResource.readServices(DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION).getServices();
    for (ApiService service : services) {
      Assert.assertEquals(ApiHealthSummary.GOOD, service.getHealthSummary());
      verifyHealthChecksFromMockStatusProvider(service.getHealthChecks(), true);
    }

    // Full view
    services = servicesResource.readServices(DataView.FULL).getServices();
    for (ApiService service : services) {
      Assert.assertEquals(ApiHealthSummary.GOOD, service.getHealthSummary());
      verifyHealthChecksFromMockStatusProvider(service.getHealthChecks(), false);
    }

    // No view
    ApiService service = servicesResource.readService("hdfs1");
    verifyHealthChecksFromMockStatusProvider(service.getHealthChecks(), false);

    // Full view for service
    service = servicesResource.readService("hdfs1", DataView.FULL);
    verifyHealthChecksFromMockStatusProvider(service.getHealthChecks(), false);

    // Full view with health check explanations for service
    service = servicesResource.readService("hdfs1", DataView.FULL_WITH_HEALTH_CHECK_EXPLANATION);
    verifyHealthChecksFromMockStatusProvider(service.getHealthChecks(), true);
  }

  @Test
  public void testGetMrUsageReportV11() {
    ServicesResourceV11 servicesResource = getRootProxy().getRootV11().getClustersResource()
        .getServicesResource("cdh5");

    // The last three arguments are null. The mocked nozzle ignores the request, so all ten records
    // come back as rows.
    ApiMrUsageReport report = servicesResource.getMrUsageReport("mr1", null, null, null);
    List<ApiMrUsageReportRow> rows = report.getReportRows();
    Assert.assertEquals(10, rows.size());
    // Tracks users so that a repeated row fails the test.
    Set<String> usersSeen = Sets.newHashSet();
    for (ApiMrUsageReportRow row : rows) {
      Assert.assertFalse(usersSeen.contains(row.getUser()));
      usersSeen.add(row.getUser());
      Assert.assertEquals("2015-7", row.getTimePeriod());
      // The assertions treat cpuSec as the record index i, which lets each other field be checked
      // against its offset. For the row with cpuSec 3, the user must be "user3" and the job count
      // 5.
      Assert.assertEquals("user" + row.getCpuSec(), row.getUser());
      Assert.assertEquals("group" + row.getCpuSec(), row.getGroup());
      // longValue unboxes the field, so a null field fails with an exception instead of a
      // mismatch.
      Assert.assertEquals(row.getCpuSec() + 1, row.getMemoryBytes().longValue());
      Assert.assertEquals(row.getCpuSec() + 2, row.getJobCount().longValue());
      Assert.assertEquals(row.getCpuSec() + 3, row.getTaskCount().longValue());
      Assert.assertEquals(row.getCpuSec() + 4, row.getDurationSec().longValue());
      Assert.assertEquals(row.getCpuSec() + 5, row.getFailedMaps().longValue());
      Assert.assertEquals(row.getCpuSec() + 6, row.getTotalMaps().longValue());
      Assert.assertEquals(row.getCpuSec() + 7, row.getFailedReduces().longValue());
      Assert.assertEquals(row.getCpuSec() + 8, row.getTotalReduces().longValue());
      Assert.assertEquals(row.getCpuSec() + 9, row.getMapInputBytes().longValue());
      Assert.assertEquals(row.getCpuSec() + 10, row.getMapOutputBytes().longValue());
      Assert.assertEquals(row.getCpuSec() + 11, row.getHdfsBytesRead().longValue());
      Assert.assertEquals(row.getCpuSec() + 12, row.getHdfsBytesWritten().longValue());
      Assert.assertEquals(row.getCpuSec() + 13, row.getLocalBytesRead().longValue());
      Assert.assertEquals(row.getCpuSec() + 14, row.getLocalBytesWritten().longValue());
      Assert.assertEquals(row.getCpuSec() + 15, row.getDataLocalMaps().longValue());
      Assert.assertEquals(row.getCpuSec() + 16, row.getRackLocalMaps().longValue());
    }
  }
}
