/*
 * Exercises ReplicationManagerDaoHelper.updateReplicationMetrics against a real CmfEntityManager
 * from DbBaseTest, with the service data provider, feature manager and schedule manager mocked.
 * Each test opens a transaction and builds a cluster, host and Hive-on-Tez service through
 * createCluster. It then adds Hive3 replication schedules and feeds the helper agent metric
 * reports written as JSON files in a temporary folder. Results are checked either by rebuilding
 * the API schedule view and reading its active flag and policy status, or by asking the entity
 * manager for the oldest running metric of the service. The hive3 and count fields are shared
 * between helpers, so createCluster must run before createHive3Policy and before any call that
 * passes hive3.getId().
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbBaseTest;
import com.wellerix.cmf.scheduler.ScheduleManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hive.Hive3ReplicationCmdArgs;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.shared.Hive3ReplicationMetricsResults;
import com.wellerix.enterprise.shared.hive3.metrics.Metadata;
import com.wellerix.enterprise.shared.hive3.metrics.Progress;
import com.wellerix.enterprise.shared.hive3.metrics.Status;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.MockTestCluster;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;

public class ReplicationManagerDaoHelperTest extends DbBaseTest {

  /**
   * Supplies the two numeric ids given to each reported metric. Every metric takes the next two
   * values, so the first metric of a test gets 20 and 21 and the next gets 22 and 23. JUnit
   * creates a new instance for each test, so this restarts at 0 in every test.
   */
  private int count = 0;
  /**
   * Set by createCluster and null until then; later helpers attach schedules to it, and tests pass
   * its id to the metrics update.
   */
  private DbService hive3;

  /**
   * Gives each test a fresh directory for its metric files, which JUnit deletes after the test.
   */
  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * Schedule manager handed out by the mocked data provider; it applies schedule changes directly
   * through the caller's entity manager.
   */
  class TestScheduleManager implements ScheduleManager {
    public Date getNextFireTime(DbCommandSchedule schedule) {
      // Reports a fire time 60 * 60 * 100 = 360,000 ms, that is six minutes, after the current
      // time.
      return new Date(System.currentTimeMillis() + 60 * 60 * 100);
    }

    @Override
    public void addCommandSchedule(CmfEntityManager em, DbCommandSchedule schedule) {
      em.persistCommandSchedule(schedule);
    }

    @Override
    public void updateCommandSchedule(CmfEntityManager em,
                                      DbCommandSchedule scheduleInDb, DbCommandSchedule newSchedule) {
      // A new schedule without a start time gets the current instant first, so the copy is never
      // given a null start time.
      if (newSchedule.getStartTime() == null) {
        newSchedule.setStartTime(Instant.now());
      }
      scheduleInDb.copy(newSchedule);
    }

    @Override
    public void removeCommandSchedule(CmfEntityManager em, DbCommandSchedule schedule) {
      em.deleteCommandSchedule(schedule);
    }
  }

  /**
   * Builds an entity manager over DbBaseTest's factory; each test gets its own and must begin,
   * roll back and close it.
   */
  protected CmfEntityManager protectedGetEntityManager() {
    return new CmfEntityManager(getEntityManagerFactory());
  }
  
  /**
   * Persists the fixture every test relies on: cluster "Cluster 1", host "host1.example" and a
   * HIVE_ON_TEZ service with one hiveserver2 role on that host. The service is kept in hive3 for
   * the later helpers.
   */
  private void createCluster(CmfEntityManager em) {
    DbCluster cluster = new DbCluster("Cluster 1", 1L);
    em.persistCluster(cluster);

    DbHost host1 = new DbHost("host1.example", "TestHost1", "1.1.1.1", null);
    em.persistHost(host1);
    
    hive3 = new DbService(
        "hive_on_tez1", "HIVE_ON_TEZ");
    DbRole hs2 = new DbRole("hiveserver2", MockTestCluster.HOT_HS2_RT);
    hs2.setHost(host1);
    hive3.addRole(hs2);
    hive3.setCluster(cluster);
    em.persistService(hive3);
  }

  /**
   * Persists an enabled Hive3 replication schedule named "policy" plus the tag on the fixture
   * cluster, host and service; tag "1" gives policy1 copying sourceDb1 to targetDb1. It looks the
   * cluster and host up by name, so createCluster must already have run in the same transaction.
   */
  private DbCommandSchedule createHive3Policy(CmfEntityManager em, String tag) {
    DbCluster cluster = em.findClusterByName("Cluster 1");
    DbHost host1 = em.findHostByHostId("host1.example");

    DbCommandSchedule sched =
      new DbCommandSchedule("Hive3ReplicationCommand");
    sched.setCluster(cluster);
    sched.setHost(host1);
    sched.setService(hive3);
    sched.setStartTime(Instant.now());
    Hive3ReplicationCmdArgs args = new Hive3ReplicationCmdArgs();
    args.setPolicyName("policy" + tag);
    args.setHiveOp(Hive3ReplicationCmdArgs.HiveReplOperations.CREATE_SCHEDULE);
    args.setSourceRef(new Hive3ReplicationCmdArgs.Hive3ClusterRef());
    args.setSourceClusterPeerName("source");
    args.setSourceClusterName("Cluster 1");
    args.setSourceClusterServiceName("HIVE_ON_TEZ-1");
    args.setPolicyOptions(Maps.<String, String>newHashMap());
    args.setSourceDbName("sourceDb" + tag);
    args.setTargetDbName("targetDb" + tag);
    args.setStatus(Hive3ReplicationCmdArgs.PolicyStatus.ENABLED);
    // The arguments are kept on the schedule only as this JSON string; the ENABLED status set
    // above is what checkHive3Policy expects after a success report.
    sched.setCommandArguments(JsonUtil2.valueAsString(args));
    
    em.persistCommandSchedule(sched);
    return sched;
  }
 
  /**
   * Writes a report with three runs: an in-progress dummy, the run for "repl_policy" plus the tag
   * in the given status, and a second in-progress dummy. Start times are the current second plus
   * 0, 1 and 2, so the tagged run sits between the dummies.
   */
  private File createAgentStats(Status status, String tag) throws IOException {
    File tmp = temporaryFolder.newFile();
    Hive3ReplicationMetricsResults results = new Hive3ReplicationMetricsResults();

    results.results = Lists.newArrayList();
    // Each metric takes two values from count, for example 20 and 21 for the first metric of a
    // test, plus a start time in epoch seconds.
    results.results
      .add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++,
        "repl_dummy1", 20 + count++,
        System.currentTimeMillis() / 1000, null, null, new Metadata(
        "dummy1", Metadata.ReplicationType.INCREMENTAL, "hdfs://dummy1"),
          new Progress(Status.IN_PROGRESS)));
    // The name is "repl_" followed by the policy name, matching the schedule created with the same
    // tag.
    results.results
      .add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++,
        "repl_policy" + tag, 20 + count++,
        System.currentTimeMillis() / 1000 + 1, null, null, new Metadata("targetDb",
          Metadata.ReplicationType.INCREMENTAL, "hdfs://policy1"),
          new Progress(status)));
    results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(
      20 + count++, "repl_dummy2", 20 + count++,
        System.currentTimeMillis() / 1000 + 2, null, null, new Metadata(
        "dummy2", Metadata.ReplicationType.INCREMENTAL, "hdfs://dummy2"),
      new Progress(Status.IN_PROGRESS)));
    ObjectMapper objectMapper = new ObjectMapper();
    String json = objectMapper.writeValueAsString(results);

    // try-with-resources flushes and closes the writer, so the whole JSON is on disk before the
    // file goes to the helper.
    try (BufferedWriter writer
           = new BufferedWriter(new FileWriter(tmp));) {
      writer.append(json);
    }
    return tmp;
  }

  /**
   * Rebuilds the API view of a stored schedule at SUMMARY detail and asserts its active flag and
   * Hive3 policy status. It uses the ScmDAOFactory singleton, so setupMocks must have run first.
   */
  private void checkHive3Policy(CmfEntityManager em, ServiceDataProvider sdp,
                                boolean active, ApiHive3ReplicationArguments.PolicyStatus status, long id) {
    DbCommandSchedule sched = em.findCommandSchedule(id);
    ApiReplicationSchedule newSchedule = new ApiModelFactory(
      ScmDAOFactory.getSingleton(), sdp).newReplicationSchedule(sched, DataView.SUMMARY);
    Assert.assertEquals(active, newSchedule.isActive());
    Assert.assertEquals(status, newSchedule.getHive3Arguments().getStatus());
  }

  private ServiceDataProvider setupMocks() {
    EntityManagerFactory emf = Mockito.mock(EntityManagerFactory.class);
    ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    FeatureManager fm = Mockito.mock(FeatureManager.class);
    // Only this feature is switched on; any other hasFeature query gets Mockito's default of
    // false.
    Mockito.when(fm.hasFeature(ProductState.Feature.DR_HIVE_ON_TEZ_REPLICATION)).thenReturn(true);
    ServiceHandlerRegistry shr =
            Mockito.mock(ServiceHandlerRegistry.class);
    Mockito.when(sdp.getEntityManagerFactory()).thenReturn(emf);
    Mockito.when(sdp.getFeatureManager()).thenReturn(fm);
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // Every call returns a new TestScheduleManager, which holds no state of its own.
    Mockito.when(sdp.getScheduleManager()).thenReturn(new TestScheduleManager());
    // Initialize the DAO factory singleton with the mocked data provider.
    ScmDAOFactory sdf = Mockito.mock(ScmDAOFactory.class);
    Mockito.when(sdf.getEntityManagerFactory()).thenReturn(emf);
    ScmDAOFactory.getSingleton().initialize(sdp);
    return sdp;
  }

  /**
   * Drives one policy through SUCCESS, FAILED_ADMIN and SUCCESS, expecting the status ENABLED,
   * FAILED_ADMIN, ENABLED while the schedule stays inactive throughout.
   */
  @Test
  public void testHive3SucessAfterFailedAdmin() throws IOException {
    CmfEntityManager em = protectedGetEntityManager();
    ServiceDataProvider sdp = setupMocks();
    try {
      // Everything below runs in one transaction so the finally block can undo it.
      em.begin();
      createCluster(em);
      long id;

      id = createHive3Policy(em, "1").getId();

      // Each report is a new file whose metrics get fresh ids from count, even when the same
      // policy is reported again.
      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStats(Status.SUCCESS, "1"));
      checkHive3Policy(em, sdp, false,
        ApiHive3ReplicationArguments.PolicyStatus.ENABLED, id);

      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStats(Status.FAILED_ADMIN, "1"));
      // A FAILED_ADMIN run changes the policy status itself, not just the stored metric.
      checkHive3Policy(em, sdp, false,
        ApiHive3ReplicationArguments.PolicyStatus.FAILED_ADMIN, id);

      // After failed-admin, success should fix the state
      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStats(Status.SUCCESS, "1"));
      checkHive3Policy(em, sdp, false,
        ApiHive3ReplicationArguments.PolicyStatus.ENABLED, id);
    } finally {
      // Rolling back instead of committing keeps the fixture rows out of later tests, which
      // recreate the same cluster and host names.
      em.rollback();
      em.close();
    }
  }

  /**
   * Repeats the SUCCESS, FAILED_ADMIN, SUCCESS sequence of the test above with tag "2" and checks
   * the same statuses.
   */
  @Test
  public void testHive3FailureAfterFailedAdmin() throws IOException {
    CmfEntityManager em = protectedGetEntityManager();
    ServiceDataProvider sdp = setupMocks();
    try {
      em.begin();
      createCluster(em);
      long id;

      id = createHive3Policy(em, "2").getId();

      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStats(Status.SUCCESS, "2"));
      checkHive3Policy(em, sdp, false,
        ApiHive3ReplicationArguments.PolicyStatus.ENABLED, id);

      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStats(Status.FAILED_ADMIN, "2"));
      checkHive3Policy(em, sdp, false,
        ApiHive3ReplicationArguments.PolicyStatus.FAILED_ADMIN, id);

      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStats(Status.SUCCESS, "2"));
      checkHive3Policy(em, sdp, false,
        ApiHive3ReplicationArguments.PolicyStatus.ENABLED, id);
    } finally {
      em.rollback();
      em.close();
    }
  }

  /**
   * Writes caller-prepared results to a new temporary file as JSON, for tests that choose exactly
   * which runs are reported.
   */
  private File createAgentStatsFile(Hive3ReplicationMetricsResults results) throws IOException {
    File tmp = temporaryFolder.newFile();
    ObjectMapper objectMapper = new ObjectMapper();
    String json = objectMapper.writeValueAsString(results);

    try (BufferedWriter writer
           = new BufferedWriter(new FileWriter(tmp));) {
      writer.append(json);
    }
    return tmp;
  }

  /**
   * Reports four batches for policies aa, bb and cc and checks after each which run counts as the
   * oldest still running for the service. A run is reported again with its original start time to
   * change its status, as aa1 is in the third batch.
   */
  @Test
  public void testHive3AbandonedStats() throws IOException {
    CmfEntityManager em = protectedGetEntityManager();
    ServiceDataProvider sdp = setupMocks();
    try {
      em.begin();
      createCluster(em);
      createHive3Policy(em, "aa");
      createHive3Policy(em, "bb");
      createHive3Policy(em, "cc");

      Hive3ReplicationMetricsResults results = new Hive3ReplicationMetricsResults();
      DbReplicationMetric metric;
      // aa not finished, bb not finished, cc not finished
      // oldest is aa1
      results.results = Lists.newArrayList();
      // Start times are epoch seconds with growing offsets, giving aa1 < bb1 < cc1 < bb2 < bb3 <
      // aa2 < bb4 < bb5 < cc2 as long as the clock does not go backwards.
      long startAa1 = System.currentTimeMillis() / 1000;
      long startBb1 = System.currentTimeMillis() / 1000 + 1;
      long startCc1 = System.currentTimeMillis() / 1000 + 2;
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policyaa", 20 + count++,
        startAa1, null, null,
        new Metadata("dummy1", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy1"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
        startBb1, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policycc", 20 + count++,
        startCc1, null, null,
        new Metadata("dummy3", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy3"), new Progress(Status.IN_PROGRESS)));
      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStatsFile(results));
      // All three runs are in progress, so the oldest is aa1, the earliest start.
      metric = em.findOldestRunningReplicationMetricByService(hive3);
      // The stored start instant is in milliseconds, hence the reported seconds times 1000.
      Assert.assertEquals(new Instant(startAa1 * 1000), metric.getStartInstant());

      // aa1 still running, bb1 and bb2 succeeded, bb3 and cc1 running
      // oldest is aa1
      results = new Hive3ReplicationMetricsResults();
      results.results = Lists.newArrayList();
      long startBb2 = System.currentTimeMillis() / 1000 + 3;
      long startBb3 = System.currentTimeMillis() / 1000 + 4;
      // aa1 is reported again with its original start and is still in progress.
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policyaa", 20 + count++,
        startAa1, null, null,
        new Metadata("dummy1", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy1"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
        startBb1, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.SUCCESS)));
      // bb2 first appears already finished; only bb3 stays running for bb.
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
        startBb2, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.SUCCESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
        startBb3, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policycc", 20 + count++,
        startCc1, null, null,
        new Metadata("dummy3", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy3"), new Progress(Status.IN_PROGRESS)));
      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStatsFile(results));
      metric = em.findOldestRunningReplicationMetricByService(hive3);
      // Finishing bb1 and bb2 leaves the answer unchanged, since aa1 at offset 0 still runs.
      Assert.assertEquals(new Instant(startAa1 * 1000), metric.getStartInstant());

      // aa1, bb3 and bb4 succeeded, aa2, bb5 and cc1 running
      // oldest is cc1
      results = new Hive3ReplicationMetricsResults();
      results.results = Lists.newArrayList();
      long startAa2 = System.currentTimeMillis() / 1000 + 5;
      long startBb4 = System.currentTimeMillis() / 1000 + 6;
      long startBb5 = System.currentTimeMillis() / 1000 + 7;
      // aa1 finishes here, so the running runs are cc1 at offset 2, aa2 at 5 and bb5 at 7.
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policyaa", 20 + count++,
                 startAa1, null, null,
        new Metadata("dummy1", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy1"), new Progress(Status.SUCCESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policyaa", 20 + count++,
                 startAa2, null, null,
        new Metadata("dummy1", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy1"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
                 startBb3, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.SUCCESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
                 startBb4, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.SUCCESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
                 startBb5, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policycc", 20 + count++,
               startCc1, null, null,
        new Metadata("dummy3", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy3"), new Progress(Status.IN_PROGRESS)));
      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStatsFile(results));
      metric = em.findOldestRunningReplicationMetricByService(hive3);
      // cc1, at offset 2, is now the earliest running start.
      Assert.assertEquals(new Instant(startCc1 * 1000), metric.getStartInstant());

      // bb5 and cc2 failed, cc1 is left behind by the newer cc2
      // oldest is aa2
      results = new Hive3ReplicationMetricsResults();
      results.results = Lists.newArrayList();
      long startCc2 = System.currentTimeMillis() / 1000 + 8;
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policyaa", 20 + count++,
                 startAa2, null, null,
        new Metadata("dummy1", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy1"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policybb", 20 + count++,
                 startBb5, null, null,
        new Metadata("dummy2", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy2"), new Progress(Status.FAILED)));
      // cc1 is still reported as IN_PROGRESS with its original start.
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policycc", 20 + count++,
               startCc1, null, null,
        new Metadata("dummy3", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy3"), new Progress(Status.IN_PROGRESS)));
      results.results.add(new Hive3ReplicationMetricsResults.ReplicationMetric(20 + count++, "repl_policycc", 20 + count++,
               startCc2, null, null,
        new Metadata("dummy3", Metadata.ReplicationType.INCREMENTAL,
          "hdfs://dummy3"), new Progress(Status.FAILED)));
      ReplicationManagerDaoHelper.updateReplicationMetrics(em, sdp, hive3.getId(),
        createAgentStatsFile(results));
      metric = em.findOldestRunningReplicationMetricByService(hive3);
      // Still running are cc1 at offset 2 and aa2 at offset 5, and bb5 has failed. Expecting aa2
      // means a running entry older than a finished run of the same policy is not counted.
      Assert.assertEquals(new Instant(startAa2 * 1000), metric.getStartInstant());
    } finally {
      em.rollback();
      em.close();
    }
  }
}
