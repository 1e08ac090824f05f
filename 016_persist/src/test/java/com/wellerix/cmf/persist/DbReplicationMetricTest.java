/*
 * Checks the replication-metric lookups of CmfEntityManager against rows that each test inserts
 * itself. Each test opens a CmfEntityManager on the factory inherited from DbBaseTest and calls
 * begin. It then persists clusters, Hive-on-Tez services, daily command schedules and replication
 * metrics through the small create helpers, queries them back and compares the results with
 * assertFound. Every test ends in a finally block that rolls back and closes the manager, so no
 * row outlives its test and names such as Cluster1 can be reused. Metric start instants are spaced
 * whole minutes apart from a point three hours in the past, which makes each query's expected
 * ordering by start time unambiguous.
 */
package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbReplicationMetric;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Hours;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the DbReplicationMetric class and related parts of CmfEntityManager.
 */
public class DbReplicationMetricTest extends DbBaseTest {

  /**
   * Single release given to every cluster these tests create.
   */
  private Release cdh7_1_4 = CdhReleases.of(7L, 1L, 4L);

  /**
   * Persists a new cluster inside the caller's open transaction; it disappears again with that
   * test's rollback.
   */
  private DbCluster createCluster(CmfEntityManager cmfEM, String name, Release release) {
    DbCluster cluster = new DbCluster(name, release);
    cmfEM.persistCluster(cluster);
    return cluster;
  }

  /**
   * Creates a service with the type string HIVE_ON_TEZ. The tests later group metrics by these
   * service objects in the last-finished and oldest-running lookups.
   */
  private DbService createHiveOnTez(CmfEntityManager cmfEM, String name) {
    DbService hot = new DbService(name, "HIVE_ON_TEZ");
    cmfEM.persistService(hot);
    return hot;
  }

  /**
   * Persists a schedule for the given service that repeats every one day, is not paused and starts
   * three minutes from now. Every metric start instant in these tests lies between three hours and
   * two hours ten minutes in the past, so all of them fall before this schedule start.
   */
  private DbCommandSchedule createSchedule(CmfEntityManager cmfEM, DbService service, String command) {
    DbCommandSchedule sched = new DbCommandSchedule(command);
    sched.setService(service);
    sched.setStartTime(Instant.now().plus(Minutes.minutes(3).toStandardDuration()));
    sched.setRepeatInterval(Long.valueOf(1));
    sched.setRepeatIntervalUnit(ScheduleRepeatIntervalUnit.DAY);
    sched.setPaused(false);
    sched.setCommandArguments("args");
    cmfEM.persistCommandSchedule(sched);
    return sched;
  }

  /**
   * Persists one metric row that links a cluster, a service and a schedule. The status enum is
   * stored through its toString value, so assertFound compares statuses as those strings. The
   * returned object supplies the expected values and, after persisting, the id used for lookups.
   */
  private DbReplicationMetric createReplicationMetric(
          CmfEntityManager cmfEM,
          DbCluster cluster,
          DbService service,
          DbCommandSchedule schedule,
          Instant startInstant,
          DbReplicationMetric.StatusEnum status,
          String metrics) {
    DbReplicationMetric metric = new DbReplicationMetric();
    metric.setCluster(cluster);
    metric.setService(service);
    metric.setSchedule(schedule);
    metric.setStartInstant(startInstant);
    metric.setStatus(status.toString());
    metric.setMetrics(metrics);
    cmfEM.persistReplicationMetric(metric);
    return metric;
  }

  /**
   * Returns now minus three hours plus the given minutes; for example, 40 gives an instant about
   * two hours twenty minutes ago. Each call reads the clock again, so two calls with the same
   * argument give slightly different instants. A test that needs an exact match must therefore
   * keep the instant in a variable and pass that same value to both the insert and the query.
   */
  private Instant threeHoursAgoPlusMinutes(int minutes) {
    return Instant.now()
            .minus(Hours.hours(3).toStandardDuration())
            .plus(Minutes.minutes(minutes).toStandardDuration());
  }

  /**
   * Fails first if nothing was found, then compares the found row with the expected one field by
   * field rather than by object identity, including the start instant, which must match exactly.
   */
  private void assertFound(DbReplicationMetric expected, DbReplicationMetric actual) {
    Assert.assertNotNull(actual);
    Assert.assertEquals(expected.getCluster(), actual.getCluster());
    Assert.assertEquals(expected.getService(), actual.getService());
    Assert.assertEquals(expected.getSchedule(), actual.getSchedule());
    Assert.assertEquals(expected.getStatus(), actual.getStatus());
    Assert.assertEquals(expected.getMetrics(), actual.getMetrics());
    Assert.assertEquals(expected.getStartInstant(), actual.getStartInstant());
  }

  /**
   * Looks up two metrics by the ids they received when persisted and expects each row back. An id
   * that was not assigned in this transaction must give null; the test takes 6789 to be such an
   * id.
   */
  @Test
  public void testFindReplicationMetricById() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      // begin must come before any persist, and everything written after it is undone by the
      // rollback in the finally block.
      cmfEM.begin();

      DbCluster cluster1 = createCluster(cmfEM, "Cluster1", cdh7_1_4);
      DbService hot1 = createHiveOnTez(cmfEM, "Hot1");

      DbCluster cluster2 = createCluster(cmfEM, "Cluster2", cdh7_1_4);
      DbService hot2 = createHiveOnTez(cmfEM, "Hot2");

      DbCommandSchedule sched1 = createSchedule(cmfEM, hot1, "Hive3 replication");
      DbCommandSchedule sched2 = createSchedule(cmfEM, hot2, "Hive3 replication");

      DbReplicationMetric metric1 = createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 1111");

      DbReplicationMetric metric2 = createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(4),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 2222");

      DbReplicationMetric found;

      // The ids are read from the objects after persistReplicationMetric, so the lookup depends on
      // that call having assigned them.
      found = cmfEM.findReplicationMetric(metric1.getId());
      assertFound(metric1, found);

      found = cmfEM.findReplicationMetric(metric2.getId());
      assertFound(metric2, found);

      found = cmfEM.findReplicationMetric(6789L);
      Assert.assertNull(found);

    } finally {
      // The rollback runs even when an assertion fails, which keeps the store empty for the next
      // test. Close comes after it so the manager is released only once the transaction is undone.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Checks that lookup by schedule and start instant matches on both keys together, not on either
   * one alone.
   */
  @Test
  public void testFindReplicationMetricByScheduleAndStartInstant() {

    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      DbCluster cluster1 = createCluster(cmfEM, "Cluster1", cdh7_1_4);
      DbService hot1 = createHiveOnTez(cmfEM, "Hot1");

      DbCluster cluster2 = createCluster(cmfEM, "Cluster2", cdh7_1_4);
      DbService hot2 = createHiveOnTez(cmfEM, "Hot2");

      DbCommandSchedule sched1 = createSchedule(cmfEM, hot1, "Hive3 replication");
      DbCommandSchedule sched2 = createSchedule(cmfEM, hot2, "Hive3 replication");

      // Each instant is captured once and reused, so the query arguments equal the stored values
      // exactly instead of differing by the milliseconds between clock reads.
      Instant inst0 = threeHoursAgoPlusMinutes(0);
      Instant inst1 = threeHoursAgoPlusMinutes(30);
      Instant inst2 = threeHoursAgoPlusMinutes(40);
      Instant inst3 = threeHoursAgoPlusMinutes(50);

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              inst0,
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 1111");

      DbReplicationMetric metric2 = createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              inst1,
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 2222");

      // metric3 shares inst1 with metric2 but belongs to sched2, so a lookup keyed on the instant
      // alone could not tell the two apart.
      DbReplicationMetric metric3 = createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              inst1,
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 3333");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              inst2,
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 4444");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              inst3,
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 5555");

      DbReplicationMetric found;

      found = cmfEM.findReplicationMetricByScheduleAndStartInstant(sched2, inst1);
      assertFound(metric3, found);

      found = cmfEM.findReplicationMetricByScheduleAndStartInstant(sched1, inst1);
      assertFound(metric2, found);

      // inst3 is stored only under sched2, so sched1 combined with inst3 must find nothing.
      found = cmfEM.findReplicationMetricByScheduleAndStartInstant(sched1, inst3);
      Assert.assertNull(found);

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Expects, for each service, the row with the latest start instant among those that are not
   * RUNNING. The data shows that SUCCESS, FAILED and SKIPPED all count as finished here.
   */
  @Test
  public void testFindLastFinishedReplicationMetricByService() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      // set up a diverse collection of replication metrics,
      // ordered ascending by start time per service

      DbCluster cluster1 = createCluster(cmfEM, "Cluster1", cdh7_1_4);
      DbService hot1 = createHiveOnTez(cmfEM, "Hot1");

      DbCluster cluster2 = createCluster(cmfEM, "Cluster2", cdh7_1_4);
      DbService hot2 = createHiveOnTez(cmfEM, "Hot2");

      DbService hot3 = createHiveOnTez(cmfEM, "Hot3");

      DbCluster cluster4 = createCluster(cmfEM, "Cluster4", cdh7_1_4);
      DbService hot4 = createHiveOnTez(cmfEM, "Hot4");

      DbCommandSchedule sched1 = createSchedule(cmfEM, hot1, "Hive3 replication");
      DbCommandSchedule sched2 = createSchedule(cmfEM, hot2, "Hive3 replication");
      DbCommandSchedule sched4 = createSchedule(cmfEM, hot2, "Hive3 replication");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 1111");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(10),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 2222");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(20),
              DbReplicationMetric.StatusEnum.SKIPPED,
              "expected metrics 3333");

      // metric11, FAILED at +30, is expected for hot1 because the later row at +40 is still
      // RUNNING and must be passed over.
      DbReplicationMetric metric11 = createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(30),
              DbReplicationMetric.StatusEnum.FAILED,
              "expected metrics 4444");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(40),
              DbReplicationMetric.StatusEnum.RUNNING,
              "expected metrics 5555");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 6666");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(5),
              DbReplicationMetric.StatusEnum.FAILED,
              "expected metrics 7777");

      // metric21 is SKIPPED at +10. It must win over the FAILED row at +5 because it started
      // later, and over the RUNNING rows at +15 and +20 because those have not finished.
      DbReplicationMetric metric21 = createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(10),
              DbReplicationMetric.StatusEnum.SKIPPED,
              "expected metrics 8888");


      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(15),
              DbReplicationMetric.StatusEnum.RUNNING,
              "expected metrics 9999");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(20),
              DbReplicationMetric.StatusEnum.RUNNING,
              "expected metrics 11111");


      // hot3 has no runs

      // hot4 has running but no finished runs
      createReplicationMetric(
              cmfEM, cluster4, hot4, sched4,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 22222");

      createReplicationMetric(
              cmfEM, cluster4, hot4, sched4,
              threeHoursAgoPlusMinutes(1),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 33333");

      // These three rows carry hot2 with cluster4 and sched4, and sched4 itself was created for
      // hot2. All three are RUNNING, so hot2's expected result stays metric21.
      createReplicationMetric(
              cmfEM, cluster4, hot2, sched4,
              threeHoursAgoPlusMinutes(2),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 44444");

      createReplicationMetric(
              cmfEM, cluster4, hot2, sched4,
              threeHoursAgoPlusMinutes(3),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 55555");

      createReplicationMetric(
              cmfEM, cluster4, hot2, sched4,
              threeHoursAgoPlusMinutes(4),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 66666");


      DbReplicationMetric found;

      found = cmfEM.findLastFinishedReplicationMetricByService(hot1);
      assertFound(metric11, found);

      found = cmfEM.findLastFinishedReplicationMetricByService(hot2);
      assertFound(metric21, found);

      // hot3 has no metric rows at all and hot4 has only RUNNING rows; both cases must return
      // null.
      found = cmfEM.findLastFinishedReplicationMetricByService(hot3);
      Assert.assertNull(found);

      found = cmfEM.findLastFinishedReplicationMetricByService(hot4);
      Assert.assertNull(found);

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Expects, for each service, the RUNNING row with the earliest start instant. Finished rows that
   * started earlier must not be returned.
   */
  @Test
  public void testFindOldestRunningReplicationMetricByService() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      // set up a diverse collection of replication metrics covering
      // two services, ordered ascending by start time

      DbCluster cluster1 = createCluster(cmfEM, "Cluster1", cdh7_1_4);
      DbService hot1 = createHiveOnTez(cmfEM, "Hot1");

      DbCluster cluster2 = createCluster(cmfEM, "Cluster2", cdh7_1_4);
      DbService hot2 = createHiveOnTez(cmfEM, "Hot2");

      DbService hot3 = createHiveOnTez(cmfEM, "Hot3");

      DbCommandSchedule sched1 = createSchedule(cmfEM, hot1, "Hive3 replication");
      DbCommandSchedule sched2 = createSchedule(cmfEM, hot2, "Hive3 replication");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 1111");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(10),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 2222");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(20),
              DbReplicationMetric.StatusEnum.SKIPPED,
              "expected metrics 3333");

      createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(30),
              DbReplicationMetric.StatusEnum.FAILED,
              "expected metrics 4444");

      // metric11, at +40, is hot1's only RUNNING row, so it is expected even though four finished
      // rows started before it.
      DbReplicationMetric metric11 = createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(40),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 5555");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
               "expected metrics 6666");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(5),
              DbReplicationMetric.StatusEnum.FAILED,
               "expected metrics 7777");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(10),
              DbReplicationMetric.StatusEnum.SKIPPED,
               "expected metrics 8888");


      // metric21 at +15 is the older of hot2's two RUNNING rows, so the RUNNING row at +20 must
      // not be returned.
      DbReplicationMetric metric21 = createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(15),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 9999");

      createReplicationMetric(
              cmfEM, cluster2, hot2, sched2,
              threeHoursAgoPlusMinutes(20),
              DbReplicationMetric.StatusEnum.RUNNING,
               "expected metrics 11111");


      // hot3 has no runs

      DbReplicationMetric found;

      found = cmfEM.findOldestRunningReplicationMetricByService(hot1);
      assertFound(metric11, found);

      found = cmfEM.findOldestRunningReplicationMetricByService(hot2);
      assertFound(metric21, found);

      // A service with no rows must give null.
      found = cmfEM.findOldestRunningReplicationMetricByService(hot3);
      Assert.assertNull(found);

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Expects every row of a schedule with the newest start instant first. A schedule without rows
   * must give an empty list rather than null.
   */
  @Test
  public void testFindAllReplicationMetricsBySchedule() {

    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      DbCluster cluster1 = createCluster(cmfEM, "Cluster1", cdh7_1_4);
      DbService hot1 = createHiveOnTez(cmfEM, "Hot1");
      DbService hot2 = createHiveOnTez(cmfEM, "Hot2");

      DbCommandSchedule sched1 = createSchedule(cmfEM, hot1, "Hive3 replication");
      DbCommandSchedule sched2 = createSchedule(cmfEM, hot2, "Hive3 replication");

      // Rows are added in ascending start order from +0 to +40, which the reversed index checks
      // below rely on.
      List<DbReplicationMetric> metrics = Lists.newArrayList();
      metrics.add(createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 1111"));

      metrics.add(createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(10),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 2222"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(20),
              DbReplicationMetric.StatusEnum.SKIPPED,
              "expected metrics 3333"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(30),
              DbReplicationMetric.StatusEnum.FAILED,
              "expected metrics 4444"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(40),
              DbReplicationMetric.StatusEnum.RUNNING,
              "expected metrics 5555"));



      List<DbReplicationMetric> found;

      found = cmfEM.findAllReplicationMetricsBySchedule(sched1);

      // The size is checked before indexing, so a result of the wrong length fails here with a
      // size mismatch instead of an index exception.
      Assert.assertEquals(metrics.size(), found.size());

      // Because insertion order is ascending and the result is descending, index i of metrics
      // pairs with index 4 minus i of found; for example, the +0 row comes last.
      assertFound(metrics.get(0), found.get(4));
      assertFound(metrics.get(1), found.get(3));
      assertFound(metrics.get(2), found.get(2));
      assertFound(metrics.get(3), found.get(1));
      assertFound(metrics.get(4), found.get(0));

      // sched2 has a service but no metric rows, so size 0 is expected.
      found = cmfEM.findAllReplicationMetricsBySchedule(sched2);

      Assert.assertEquals(0, found.size());

    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Exercises the bounded variant, called with 0 and a count. With a count of 3 the three newest
   * of sched1's five rows come back, newest first.
   */
  @Test
  public void findRecentReplicationMetricsBySchedule() {
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    try {
      cmfEM.begin();

      DbCluster cluster1 = createCluster(cmfEM, "Cluster1", cdh7_1_4);
      DbService hot1 = createHiveOnTez(cmfEM, "Hot1");
      DbService hot2 = createHiveOnTez(cmfEM, "Hot2");

      DbCommandSchedule sched1 = createSchedule(cmfEM, hot1, "Hive3 replication");
      DbCommandSchedule sched2 = createSchedule(cmfEM, hot2, "Hive3 replication");

      List<DbReplicationMetric> metrics = Lists.newArrayList();
      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(0),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 1111"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(10),
              DbReplicationMetric.StatusEnum.SUCCESS,
              "expected metrics 2222"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(20),
              DbReplicationMetric.StatusEnum.SKIPPED,
              "expected metrics 3333"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(30),
              DbReplicationMetric.StatusEnum.FAILED,
              "expected metrics 4444"));

      metrics.add( createReplicationMetric(
              cmfEM, cluster1, hot1, sched1,
              threeHoursAgoPlusMinutes(40),
              DbReplicationMetric.StatusEnum.RUNNING,
              "expected metrics 5555"));



      List<DbReplicationMetric> found;

      // The expected rows are the ones at +40, +30 and +20, in that order, which are metrics 4, 3
      // and 2.
      found = cmfEM.findRecentReplicationMetricsBySchedule(sched1, 0, 3);

      Assert.assertEquals(3, found.size());

      // most recent first
      assertFound(metrics.get(2), found.get(2));
      assertFound(metrics.get(3), found.get(1));
      assertFound(metrics.get(4), found.get(0));

      // A count of 1 leaves only the newest row, the RUNNING one at +40, so status does not filter
      // these results.
      found = cmfEM.findRecentReplicationMetricsBySchedule(sched1, 0, 1);

      Assert.assertEquals(1, found.size());

      assertFound(metrics.get(4), found.get(0));

      // nothing found
      found = cmfEM.findRecentReplicationMetricsBySchedule(sched2, 0, 99);

      // A schedule without rows gives an empty list even when the requested count of 99 is far
      // larger than anything stored.
      Assert.assertEquals(0, found.size());


    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }



}
