/*
 * Tests diagnostics collection on the v11 replications resource. One cluster and one HDFS service
 * are persisted once for the class. A daily HDFS replication schedule is created through the API,
 * and each returned schedule is run. Diagnostics are then collected twice: once with empty
 * arguments and once with the run command in the argument list. Both times the result must be a
 * command with the expected name.
 */
package com.wellerix.api.v11.impl;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiHdfsReplicationArguments;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiScheduleInterval;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.AbstractBaseTest;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for ReplicationsResourceV11
 */
public class ReplicationsResourceV11Test extends ApiBaseTest {
  /**
   * Static because before() fills it once for the whole class, and getProxy and createTestSchedule
   * read its name.
   */
  private static DbCluster cluster;
  private static DbService hdfs;

  /**
   * Walks from the v11 root through the cluster and service names stored in before() to reach the
   * replications resource.
   */
  private ReplicationsResourceV11Impl getProxy() {
    return getRootProxy().getRootV11()
                         .getClustersResource()
                         .getServicesResource(cluster.getName())
                         .getReplicationsResource(hdfs.getName());
  }

  @AfterClass
  public static void after() {
    // The database is cleaned only after the class finishes, so the cluster and service persisted
    // once stay available to every test.
    cleanDatabase();
  }

  @BeforeClass
  public static void before() {
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        cluster = new DbCluster("c1", 5L);
        em.persistCluster(cluster);

        hdfs = new DbService(cluster, "hdfs1", "HDFS");
        em.persistService(hdfs);
      }
    });
  }

  @Test
  public void testCollectDiagnosticData() {
    ApiReplicationScheduleList schedules = createTestSchedule();

    schedules = getProxy().createSchedules(schedules);

    // Iterates over the schedules returned by createSchedules, because these carry the ids that
    // runSchedule and collectDiagnosticData need.
    for (ApiReplicationSchedule schedule : schedules) {
      ApiCommand command = getProxy().runSchedule(schedule.getId(), false);
      Assert.assertNotNull(command);
      // Run the diagnostics collection with a null set of commands.
      ApiCommand diagCommand = getProxy().collectDiagnosticData(schedule.getId(),
          new ApiReplicationDiagnosticsCollectionArgs(), DataView.FULL);
      Assert.assertNotNull(diagCommand);
      // Both collection calls must produce a command with this exact name, whether or not commands
      // were passed in.
      Assert.assertEquals("Replication Diagnostics Collection", diagCommand.getName());

      // Run the diagnostics collection with the returned replication command.
      diagCommand = getProxy().collectDiagnosticData(schedule.getId(),
          getArgs(command), DataView.FULL);
      Assert.assertNotNull(diagCommand);
      Assert.assertEquals("Replication Diagnostics Collection", diagCommand.getName());
    }
  }

  /**
   * Wraps a single command in a command list and sets it on fresh diagnostics arguments.
   */
  private ApiReplicationDiagnosticsCollectionArgs getArgs(ApiCommand command) {
    ApiReplicationDiagnosticsCollectionArgs args = new ApiReplicationDiagnosticsCollectionArgs();
    ApiCommandList list = new ApiCommandList();
    list.add(command);
    args.setCommands(list);
    return args;
  }

  private ApiReplicationScheduleList createTestSchedule() {
    ApiReplicationSchedule schedule =
        new ApiReplicationSchedule(null, null, null, 0L, ApiScheduleInterval.DAY, true);
    // The HDFS arguments refer to the persisted cluster and service by name. The remaining values
    // are fixed literals.
    schedule.setHdfsArguments(new ApiHdfsReplicationArguments(
        new ApiServiceRef(null, cluster.getName(), hdfs.getName()),
        "/a", "/b", "mr1", Integer.valueOf(5), "admin"));
    ApiReplicationScheduleList list = new ApiReplicationScheduleList();
    list.add(schedule);
    return list;
  }
}
