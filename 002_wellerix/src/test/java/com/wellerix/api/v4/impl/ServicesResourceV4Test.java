/*
 * Tests the version-4 services resource of the API against a small seeded cluster with HDFS,
 * MapReduce and Hive services. Class setup builds the model from CLI commands, adjusts two
 * NameNode roles in a transaction, then makes the shared DAO factory hand out a fake headlamp DAO
 * and an activity monitor DAO backed by a mocked nozzle, so usage reports come from fixed data.
 * Each test reaches cluster1's services resource through getProxy. Tests that swap a shared bean
 * or the CDH context restore it in a finally block, and the database is wiped after the class.
 */
package com.wellerix.api.v4.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.ApiUtils;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.impl.ActivityMonitorDaoImpl;
import com.wellerix.api.dao.impl.HeadlampDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.internal.ApiHdfsFile;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.api.model.ApiHdfsUsageReport;
import com.wellerix.api.model.ApiHdfsUsageReportRow;
import com.wellerix.api.model.ApiMrUsageReport;
import com.wellerix.api.model.ApiMrUsageReportRow;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.cdhclient.common.hdfs.FileSystem;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.security.components.SecurityUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.tree.TreeNozzleImpl;
import com.wellerix.headlamp.MockHeadlampService;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class ServicesResourceV4Test extends ApiBaseTest {

  /**
   * Delta for comparing rawSize with three times size, so values within 2 pass: a size of 100
   * accepts a rawSize from 298 to 302.
   */
  private static final double EPSILON = 2.0;

  @BeforeClass
  public static void init() throws AvroRemoteException {
    // hdfs1 gets two NameNodes on different hosts and Kerberos authentication, and mr1's
    // hdfs_service points at hdfs1; the credential test relies on that link for mr1 and on hive1
    // having none.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hive1 HIVE cluster1",
        "createrole gw1 hive1 foo GATEWAY",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole sbn1 hdfs1 bar NAMENODE",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig hadoop_security_authentication kerberos hdfs1",
        "createservice mr1 MAPREDUCE cluster1",
        "createrole jt1 mr1 foo JOBTRACKER",
        "createrole tt1 mr1 bar TASKTRACKER",
        "createconfig hdfs_service hdfs1 mr1"));

    // The edits go through the entity manager inside a transaction so later requests see them; nn1
    // is marked RUNNING and the two NameNodes get different keytab bytes.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(final CmfEntityManager em) {
        DbRole role = em.findRoleByName("nn1");
        role.setConfiguredStatusEnum(RoleState.RUNNING);
        role.setMergedKeytab(new byte[]{0xA, 0x14, 0x1E});

        role = em.findRoleByName("sbn1");
        role.setMergedKeytab(new byte[]{0x28, 0x32, 0x3C});
      }
    });
    // Both fakes are installed after the model exists, since the headlamp wrapper calls
    // initialize(sdp) in its constructor.
    initFakeHeadlampDAO();

    initFakeAmonDAO();
  }

  @AfterClass
  public static void cleanUp() {
    cleanDatabase();
  }

  /**
   * Sets a fake amon dao that returns fixed responses for amon requests.
   */
  @SuppressWarnings("unchecked")
  static void initFakeAmonDAO() throws AvroRemoteException {
    // doReturn is used on the factory singleton so its newActivityMonitorDao yields a real DAO
    // whose service locator is mocked.
    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    final MgmtServiceLocator locator = mock(MgmtServiceLocator.class);
    doReturn(new ActivityMonitorDaoImpl(daoFactory, locator))
      .when(daoFactory).newActivityMonitorDao();
    TreeNozzleImpl nozzle = mock(TreeNozzleImpl.class);
    // The same nozzle mock is returned both directly and wrapped, so either lookup path reaches
    // the stubbed getMRUsageSummary.
    when(locator.getNozzleIPC(NozzleType.ACTIVITY_MONITORING)).thenReturn(nozzle);
    when(locator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING))
      .thenReturn(NozzleIPCWrapper.wrapForTesting(nozzle));
    // Every summary request, whatever its arguments, gets the same ten records from a fresh list.
    when(nozzle.getMRUsageSummary(any(AvroMRUsageRequest.class), anyBoolean()))
      .then(new Answer<Object>() {
        @Override
        public Object answer(InvocationOnMock invocation) throws Throwable {
          AvroMRUsageSummarization sum = new AvroMRUsageSummarization();
          List<AvroMRUsageRecord> records = Lists.newArrayList();
          // Record i carries CPU i and fixed offsets on the other counters: for i = 3 the user is
          // user3, memory 4, jobs 5, tasks 6, duration 7, which testGetMrUsageReport checks by
          // recovering i from getCpuSec.
          for (long i = 0; i < 10; ++i) {
            AvroMRUsageRecord rec = new AvroMRUsageRecord();
            rec.setTimeGroupBy("2012-10");
            rec.setGroupBy("user" + i);
            rec.setGroup("group" + i);
            rec.setCpuMilliseconds(i);
            rec.setPhysicalMemoryBytes(i + 1);
            rec.setJobCount(i + 2);
            rec.setTotalTasks(i + 3);
            rec.setDuration(i + 4);
            records.add(rec);
          }
          sum.setMruRecords(records);
          return sum;
        }
    });
  }

  /**
   * Sets a fake headlamp DAO.
   */
  static void initFakeHeadlampDAO() {
    ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
    // The wrapper is spied and returned by newHeadlampManager, so the resource under test uses it
    // for HDFS reports.
    HeadlampDaoWrapper headlampDao = spy(new HeadlampDaoWrapper(daoFactory, sdp));
    doReturn(headlampDao).when(daoFactory).newHeadlampManager();
  }

  /**
   * Headlamp DAO that works against the test database and a mock headlamp client instead of a live
   * service.
   */
  static class HeadlampDaoWrapper extends HeadlampDaoImpl {
    public HeadlampDaoWrapper(DAOFactory daoFactory, ServiceDataProvider sdp) {
      super(daoFactory, sdp);
      initialize(sdp);
    }

    /**
     * Each call builds a new mocked locator whose getHeadlampClient returns a new
     * MockHeadlampService.
     */
    public MgmtServiceLocator getMgmtServiceLocator() {
      MgmtServiceLocator locator = mock(MgmtServiceLocator.class);
      doReturn(new MockHeadlampService()).when(locator).getHeadlampClient();
      return locator;
    }

    @Override
    public ApiHdfsUsageReport getHdfsUsageReport(String clusterName,
        String serviceName, String nameService, Date from, Date to,
        ApiTimeAggregation aggregation) {
      // Assigning the inherited cmfEM field makes the superclass report query run on this manager,
      // opened from the test's entity manager factory.
      cmfEM = new CmfEntityManager(ServicesResourceV4Test.emf);
      try {
        // The report is built in a read-only transaction that is rolled back after success; close
        // runs in finally so the manager is released even if the query throws.
        cmfEM.beginForRollbackAndReadonly();
        ApiHdfsUsageReport res = super.getHdfsUsageReport(clusterName,
            serviceName, nameService, from, to, aggregation);
        cmfEM.rollback();
        return res;
      } finally {
        cmfEM.close();
      }
    }
  }

  /**
   * Services resource of cluster1 reached through the root proxy, the same entry point a client
   * would use.
   */
  private ServicesResourceV4Impl getProxy() {
    return getRootProxy().getRootV4().getClustersResource().getServicesResource("cluster1");
  }

  @Test
  public void testGetReplicationCredentials() {
    // Mock SecurityUtils
    final SecurityUtils securityUtils = Mockito.mock(SecurityUtils.class);

    // Fake principals and TGTs
    final String testPrincipal = "testPrincipal";
    final byte[] testTgt = new byte[]{0xA, 0x14};
    final String testPrincipal2 = "testPrincipal2";
    final byte[] testTgt2 = new byte[]{0xA, 0x14, 0x1E};

    // Mocking successful KRB auth response for the nn1 role
    Answer<KerberosCredentials> answer = new Answer<KerberosCredentials>() {
      @Override
      public KerberosCredentials answer(InvocationOnMock arg0) throws Throwable {
        // The third argument matches the DbRole matcher; the assertion fails the call unless the
        // credentials are looked up for nn1.
        DbRole role = (DbRole) arg0.getArguments()[2];
        assertEquals("nn1", role.getName());
        return new KerberosCredentials(testPrincipal, testTgt);
      }
    };
    // Mockito.same(sdp) only matches the exact shared data provider instance, so a call with any
    // other provider returns the mock's default null.
    Mockito.when(securityUtils.getCredentialsForRole(Mockito.same(sdp),
                    Mockito.isA(CmfEntityManager.class), Mockito.isA(DbRole.class)))
        .thenAnswer(answer);

    // The current bean is kept so the finally block can put it back; other tests in the run see
    // the real SecurityUtils.
    SecurityUtils prevUtils =
        AppContext.getBeanByClass(SecurityUtils.class);

    // Replace the bean reference
    appCtxUtil.addBean(SecurityUtils.class, securityUtils);

    // Expected outcomes: hdfs1 returns the role credentials, an unknown service raises
    // NotFoundException, and hive1, which has no HDFS dependency, raises BadRequestException.
    try {
      // Valid service name
      KerberosCredentials cred = getProxy().getKerberosCredentials("hdfs1");
      assertEquals(testPrincipal, cred.getPrincipal());
      assertArrayEquals(testTgt, cred.getTgt());

      // Non-existing service (should not be allowed)
      try {
        getProxy().getKerberosCredentials("non-existent-service");
        fail("expected exception for non existent service!");
      } catch (NotFoundException e) {
        // ignore
      }

      // Service is existing and has no dependency with HDFS
      try {
        getProxy().getKerberosCredentials("hive1");
        fail("expected exception for non hdfs service!");
      } catch (BadRequestException e) {
        // ignore
      }

      // Now mock  KRB replication credentials to ensure override works
      answer = new Answer<KerberosCredentials>() {
        @Override
        public KerberosCredentials answer(InvocationOnMock arg0) throws Throwable {
          return new KerberosCredentials(testPrincipal2, testTgt2);
        }
      };
      // Once replication-config credentials are stubbed, both hdfs1 and mr1 are expected to return
      // them instead of the nn1 credentials.
      Mockito.when(securityUtils.getCredentialsFromReplicationConfig(Mockito.same(sdp)))
          .thenAnswer(answer);

      // hdfs1 credentials should now come from the replication config
      cred = getProxy().getKerberosCredentials("hdfs1");
      assertEquals(testPrincipal2, cred.getPrincipal());
      assertArrayEquals(testTgt2, cred.getTgt());

      // mr1 dependent service is hdfs1 and should inherit credentials
      cred = getProxy().getKerberosCredentials("mr1");
      assertEquals(testPrincipal2, cred.getPrincipal());
      assertArrayEquals(testTgt2, cred.getTgt());
    } finally {
      // Revert the AppContext change
      appCtxUtil.addBean(SecurityUtils.class, prevUtils);
    }
  }

  @Test
  public void testGetMrUsageReport() {
    // Null range and aggregation arguments; the fake nozzle ignores the request anyway and always
    // yields ten rows.
    ApiMrUsageReport report = getProxy().getMrUsageReport("mr1", null, null, null);
    List<ApiMrUsageReportRow> rows = report.getReportRows();
    assertEquals(10, rows.size());
    Set<String> usersSeen = Sets.newHashSet();
    for (ApiMrUsageReportRow row : rows) {
      // The fake produces user0 to user9 once each, so a repeated user would mean rows were
      // duplicated or merged.
      assertFalse(usersSeen.contains(row.getUser()));
      usersSeen.add(row.getUser());

      // Every derived field is checked against the row's own CPU value, so the check does not
      // depend on row order.
      assertEquals("user" + row.getCpuSec(), row.getUser());
      assertEquals("group" + row.getCpuSec(), row.getGroup());
      assertEquals(row.getCpuSec() + 1,
          row.getMemoryBytes().longValue());
      assertEquals(row.getCpuSec() + 2,
          row.getJobCount().longValue());
      assertEquals(row.getCpuSec() + 3,
          row.getTaskCount().longValue());
      assertEquals(row.getCpuSec() + 4,
          row.getDurationSec().longValue());

      //these are not supported by amon
      assertEquals(null, row.getFailedMaps());
      // These counters are expected to stay null because the activity monitor records carry no
      // such values.
      assertEquals(null, row.getTotalMaps());
      assertEquals(null, row.getFailedReduces());
      assertEquals(null, row.getTotalReduces());
      assertEquals(null, row.getMapInputBytes());
      assertEquals(null, row.getMapOutputBytes());
      assertEquals(null, row.getHdfsBytesRead());
      assertEquals(null, row.getHdfsBytesWritten());
      assertEquals(null, row.getLocalBytesRead());
      assertEquals(null, row.getLocalBytesWritten());
      assertEquals(null, row.getDataLocalMaps());
      assertEquals(null, row.getRackLocalMaps());
    }
  }

  @Test
  public void testGetHdfsUsageReport() {
    // get latest snapshot
    ApiHdfsUsageReport report = getProxy().getHdfsUsageReport("hdfs1", null, null, null, null);
    List<ApiHdfsUsageReportRow> rows = report.getReportRows();
    // With no dates given the latest snapshot is returned: ten user rows and a last update time of
    // 1234 ms after the epoch.
    assertEquals(new Date(1234), report.getLastUpdateTime());
    assertEquals(10, rows.size());

    checkRowsFromSameSnapshot(rows);
  }

  @Test
  public void testGetHdfsUsageReportRange() {
    // get the last 7 snapshots.
    Instant now = new Instant();
    // A seven-day window is expected to yield seven snapshots of ten rows each, 70 in all.
    Instant lastWeek = now.minus(Duration.standardDays(7));
    ApiHdfsUsageReport report =
        getProxy().getHdfsUsageReport("hdfs1", null, ApiUtils.printDate(lastWeek),
            ApiUtils.printDate(now), null);
    List<ApiHdfsUsageReportRow> rows = report.getReportRows();
    assertEquals(new Date(1234), report.getLastUpdateTime());
    assertEquals(70, rows.size());

    for (int i = 0; i < 7; i++) {
      // Rows are grouped by snapshot in blocks of ten; for i = 2 the block is rows 20 to 29.
      checkRowsFromSameSnapshot(rows.subList(i * 10, (i + 1) * 10));
    }
  }

  /**
   * Checks one snapshot's rows: users unique, raw size three times size within EPSILON, file count
   * not above size, and one shared date.
   */
  private void checkRowsFromSameSnapshot(List<ApiHdfsUsageReportRow> rows) {
    Date date = null;
    Set<String> usersSeen = Sets.newHashSet();
    for (ApiHdfsUsageReportRow row : rows) {
      assertFalse("Users should be unique", usersSeen.contains(row.getUser()));
      // rawSize should be three times size
      assertEquals("Data sanity", row.getRawSize().longValue(),
          row.getSize().longValue() * 3,
          EPSILON);
      // A plausibility bound that works because sizes in the fake data are at least as large as
      // the file counts.
      assertTrue("Data sanity", (row.getNumFiles().longValue() <= (row.getSize().longValue())));
      usersSeen.add(row.getUser());

      // The first row fixes the snapshot date and each later row must carry the same one.
      if (date == null) {
        date = row.getDate();
      } else {
        assertEquals("From same snapshot", date, row.getDate());
      }
    }
  }

  @Test
  public void testGetHdfsUsageReportErrors() {
    // mr1 exists but is not HDFS, so the request must fail with HTTP 400 instead of 404.
    try {
      // Load a non-HDFS service.
      getProxy().getHdfsUsageReport("mr1", null, null, null, null);
      fail("Should've errored out on non-HDFS.");
    } catch (WebApplicationException e) {
      assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), e.getResponse().getStatus());
    }

    try {
      // Load a bad date range.
      Date tmr = new Instant().plus(Duration.standardHours(24)).toDate();
      // A start date one day in the future with no end date is an invalid range and must be
      // rejected with 400.
      getProxy().getHdfsUsageReport("hdfs1", null, ApiUtils.printDate(tmr),
          null, null);
      fail("Should've errored out on bad date range.");
    } catch (BadRequestException e) {
      assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), e.getResponse().getStatus());
    }
  }

  @Test
  public void testListHdfsFiles() throws IOException {
    // stub out the hadoop filesystem layer.
    FileSystem fsClient = Mockito.mock(FileSystem.class);
    // The factory mock hands back the mocked file system for any argument, so no real HDFS
    // connection is made.
    CdhHadoopObjectFactory factory = Mockito.mock(CdhHadoopObjectFactory.class);
    Mockito.when(factory.getFileSystem(Mockito.anyObject())).thenReturn(fsClient);
    String path = "/abc";
    long offset = 0;
    int limit = 5;
    FileStatus[] fss = TestUtils.generateFileStatuses(0, 5);
    // The listing is stubbed only for this exact path, offset and limit; other arguments get the
    // mock's default null.
    Mockito.when(fsClient.listStatus(path, offset, limit)).thenReturn(fss);

    List<ApiHdfsFile> files;
    // mockContext installs a mocked CDH context; unmockContext runs in finally so it never leaks
    // into other tests, and files is only read after it.
    CdhContext cdhContext = AbstractCdhContextTest.mockContext();
    try {
      Mockito.when(cdhContext.getHadoopFactory()).thenReturn(factory);
      files = getProxy().listHdfsDir("hdfs1", path, offset, limit);
    } finally {
      AbstractCdhContextTest.unmockContext();
    }

    // Each returned file must mirror its FileStatus in order: the path is the URI path, and access
    // and modification times are millisecond values turned into Dates.
    assertEquals(fss.length, files.size());
    for (int i = 0; i < fss.length; i++) {
      FileStatus fs = fss[i];
      ApiHdfsFile file = files.get(i);
      assertEquals(fs.getLen(), file.getLength());
      assertEquals(fs.getPath().toUri().getPath(), file.getAbsolutePath());
      assertEquals(fs.getReplication(), file.getReplication());
      assertEquals(fs.getBlockSize(), file.getBlockSize());
      assertEquals(new Date(fs.getAccessTime()), file.getAccessTime());
      assertEquals(new Date(fs.getModificationTime()), file.getModificationTime());
      assertEquals(fs.getPermission().toShort(), file.getPermission());
      assertEquals(fs.getOwner(), file.getOwner());
      assertEquals(fs.getGroup(), file.getGroup());
    }
  }
}
