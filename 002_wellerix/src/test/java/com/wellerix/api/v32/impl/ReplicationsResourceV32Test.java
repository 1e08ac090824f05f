/*
 * Tests reading HDFS replication schedules through the v32 replications resource in its EXPORT,
 * SUMMARY and FULL views. before persists a cluster with one HDFS, two HIVE and two MAPREDUCE
 * services in a single transaction and keeps them in static fields that the proxy helpers use to
 * build resource paths. It then wraps the service data provider in a Mockito spy whose
 * getScheduleManager returns a fresh ScheduleManagerImpl, and hands that spy to the DAO factory
 * singleton. after clears the database and every Quartz scheduler so schedules cannot carry over
 * between tests. The test creates schedules through createSchedules and checks that each view
 * returns the same set.
 */
package com.wellerix.api.v32.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.scheduler.SchedulerTestUtils;
import com.wellerix.cmf.scheduler.components.CmfSchedulerImpl;
import com.wellerix.cmf.scheduler.components.ScheduleManagerImpl;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ReplicationsResourceV32Test extends ApiBaseTest {

  /**
   * Static and reassigned in every before call, so they always point at the entities of the
   * current test.
   */
  private static DbCluster cluster;
  private static DbService hdfs;
  private static DbService hive;
  private static DbService hiveSource;
  private static DbService mr1;
  private static DbService mr2;

  /**
   * With no argument the proxy targets the HDFS service, the one the test schedules replications
   * on.
   */
  private ReplicationsResourceV32Impl getProxy() {
    return getRootProxy().getRootV32().getClustersResource()
        .getServicesResource(cluster.getName()).getReplicationsResource(hdfs.getName());
  }

  private ReplicationsResourceV32Impl getProxy(DbService service) {
    return getRootProxy().getRootV32().getClustersResource()
        .getServicesResource(cluster.getName()).getReplicationsResource(service.getName());
  }

  /**
   * Sends all given schedules in one call and asserts the response holds one entry per input, so a
   * partly created batch fails at once.
   */
  private ApiReplicationScheduleList createSchedules(DbService service,
      ApiReplicationSchedule... schedules) {
    ApiReplicationScheduleList list = new ApiReplicationScheduleList(Arrays.asList(schedules));
    list = getProxy(service).createSchedules(list);
    Assert.assertEquals(schedules.length, list.size());
    return list;
  }

  private ApiReplicationScheduleList findSchedules(DbService service) {
    return getProxy(service).readSchedules(DataView.EXPORT);
  }

  @Before
  public void before() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        cluster = new DbCluster("c1", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        cmfEM.persistCluster(cluster);

        hdfs = new DbService(cluster, "hdfs1", "HDFS");
        cmfEM.persistService(hdfs);

        hive = new DbService(cluster, "hive1", "HIVE");
        cmfEM.persistService(hive);

        hiveSource = new DbService(cluster, "hive2", "HIVE");
        cmfEM.persistService(hiveSource);

        mr1 = new DbService(cluster, "mr1", "MAPREDUCE");
        cmfEM.persistService(mr1);

        mr2 = new DbService(cluster, "mr2", "MAPREDUCE");
        cmfEM.persistService(mr2);
      }
    });
    ScheduleManager schManager = new ScheduleManagerImpl(sdp.getOperationsManager(),
      sdp.getEntityManagerFactory(), new CmfSchedulerImpl());
    // Only getScheduleManager is stubbed; every other call on the spy reaches the real provider,
    // and Mockito invokes the real getter once while the stub is being set up.
    ServiceDataProvider spy = Mockito.spy(sdp);
    Mockito.when(spy.getScheduleManager()).thenReturn(schManager);

    // The DAO factory is a singleton, so it must be re-initialized with the spy before each test
    // for the resource to use this schedule manager.
    ScmDAOFactory.getSingleton().initialize(spy);
  }

  @After
  public void after() {
    // The database is cleared before the Quartz schedulers are deleted.
    cleanDatabase();
    // delete all the quartz schedulers
    SchedulerTestUtils.deleteAllQuartzSchedulers();
  }


  @Test
  public void testReplicationReadSchedules() {
    // Anchored a day ahead so every start time is in the future; Instant.plus adds milliseconds,
    // so the windows are futureTime+1..+2 ms and +3..+4 ms.
    Instant futureTime = DateTime.now().plusDays(1).toInstant();

    DateTime start1 = futureTime.plus(1).toDateTime();
    DateTime end1 = futureTime.plus(2).toDateTime();
    // A null id leaves the id to the server, which the assertions below require to be positive.
    ApiReplicationSchedule r1 = new ApiReplicationSchedule(null, start1.toDate(),
        end1.toDate(), (long) 10, ApiScheduleInterval.MONTH, true);
    r1.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(null,
        cluster.getName(), hdfs.getName()), "/a", "/b", "mr1", 5, "admin"));

    DateTime start2 = futureTime.plus(3).toDateTime();
    DateTime end2 = futureTime.plus(4).toDateTime();
    ApiReplicationSchedule r2 = new ApiReplicationSchedule(null, start2.toDate(),
        end2.toDate(), (long) 20, ApiScheduleInterval.HOUR, false);
    r2.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(null,
        cluster.getName(), hdfs.getName()), "/x", "/y", "mr2", 50, "admin"));

    createSchedules(hdfs, r1, r2);
    ApiReplicationScheduleList list1 = findSchedules(hdfs);

    // Ids come from the EXPORT read, showing both created schedules were stored with assigned ids.
    Assert.assertTrue(list1.get(0).getId() > 0);
    Assert.assertTrue(list1.get(1).getId() > 0);

    List<ApiReplicationSchedule> rList1 = getProxy().readSchedules(DataView.SUMMARY).getSchedules();
    Assert.assertEquals(2, rList1.size());
    // containsAll relies on ApiReplicationSchedule equality, so SUMMARY entries must match the
    // EXPORT ones field for field.
    Assert.assertTrue(rList1.containsAll(list1.getSchedules()));

    // Twenty copies of the first schedule, each created in its own call; duplicates are accepted,
    // giving 2 + 20 = 22 schedules.
    for(int i = 0 ; i < 20 ; i++) {
      ApiReplicationSchedule s1 = new ApiReplicationSchedule(null, start1.toDate(),
              end1.toDate(), (long) 10, ApiScheduleInterval.MONTH, true);
      s1.setHdfsArguments(new ApiHdfsReplicationArguments(new ApiServiceRef(null,
              cluster.getName(), hdfs.getName()), "/a", "/b", "mr1", 5, "admin"));
      createSchedules(hdfs, s1);
    }

    ApiReplicationScheduleList list11 = findSchedules(hdfs);

    List<ApiReplicationSchedule> rList2 = getProxy().readSchedules(DataView.SUMMARY).getSchedules();
    Assert.assertEquals(22, rList2.size());
    Assert.assertTrue(rList2.containsAll(list11.getSchedules()));

    // FULL must return the same 22 schedules as SUMMARY and EXPORT.
    List<ApiReplicationSchedule> rList3 = getProxy().readSchedules(DataView.FULL).getSchedules();
    Assert.assertEquals(22, rList3.size());
    Assert.assertTrue(rList3.containsAll(list11.getSchedules()));
  }
  
}
