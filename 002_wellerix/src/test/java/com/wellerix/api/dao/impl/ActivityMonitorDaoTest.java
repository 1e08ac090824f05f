/*
 * Tests the activity-monitor DAO's single-activity lookup and its filter query language against
 * ten seeded jobs. Class setup temporarily swaps system properties to select the TestingHSQLDB
 * persistence unit, then builds the entity manager factory and activity store and restores the
 * properties. It then seeds jobs through a mock activity monitor and wires the DAO to a mocked
 * locator that returns that monitor's real nozzle. Every test only reads this shared data, so each
 * expected count follows from the pattern in setupJobs. Odd i gives a started HIVE job, even i a
 * finished MR job, and job_10 has parent job_9.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiActivityStatus;
import com.wellerix.api.model.ApiActivityType;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.FirehoseEntityManagerUtils;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.tree.MockActivityMonitor;
import com.wellerix.cmon.tree.db.ActivityAndAttemptStore;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ActivityMonitorDaoTest {
  /**
   * Jobs are created only under MR_SERVICE; MR_CLUSTER is just passed through to the DAO calls.
   */
  protected static final String MR_CLUSTER = "mr_cluster";
  protected static final String MR_SERVICE = "mr_api";

  private static ActivityMonitorDaoImpl amonDAO;

  protected static EntityManagerFactory emf;
  private static ActivityAndAttemptStore activityAndAttemptStore;
  /**
   * Base instant for all jobs: job i starts at now.plus(i), which is i milliseconds later, so
   * start order matches index order.
   */
  private static Instant now;

  @BeforeClass
  public static void setup() throws MgmtServiceLocatorException {
    // Holds each changed property's prior value; a null value means it was unset and is cleared
    // again in the finally block.
    Map<String, String> toRestore = Maps.newHashMap();

    now = new Instant();

      try {
        // The entries are copied into a new set first, because clearProperty inside the loop
        // changes the live system properties being iterated.
        for (Map.Entry<Object, Object> e : Sets.newHashSet(System.getProperties().entrySet())) {
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            // Per-test persistence overrides are removed so that setupPersistence does not pick
            // them up.
            if (key.startsWith("com.wellerix.testPersistenceProperties.")) {
          toRestore.put(key, value);
                System.clearProperty(key);
          }
        }

        toRestore.put("com.wellerix.testPersistence.unit", System
            .getProperty("com.wellerix.testPersistence.unit"));
        System.setProperty("com.wellerix.testPersistence.unit",
            "TestingHSQLDB");
        // The context property is saved but not changed here, so it is put back to its prior value
        // after setupPersistence.
        toRestore.put("com.wellerix.testPersistence.context",
            System.getProperty("com.wellerix.testPersistence.context"));

        emf = FirehoseEntityManagerUtils.setupPersistence();

      activityAndAttemptStore = new ActivityAndAttemptStore(emf, CMONConfiguration.getSingleton());
        // The partition service is created only for database types that support partitioning.
        DbType emfType = DbType.getDatabaseType(emf);
        if (DbType.canHandlePartitioning(emfType)) {
          activityAndAttemptStore.createPartitionService();
        }
      } finally {
        // Runs even if persistence setup throws, so the properties are back to what they were for
        // anything else in the JVM.
        for (Map.Entry<String, String> e : toRestore.entrySet()) {
          if (e.getValue() != null) {
            System.setProperty(e.getKey(), e.getValue());
          } else {
            System.clearProperty(e.getKey());
          }
        }
      }

    MockActivityMonitor amon = new MockActivityMonitor(emf, null,
        activityAndAttemptStore);
    setupJobs(amon);

    // Setup mock mgmtservicelocator to return a real nozzle to the dao.
    // This way, we can test the dao logic, but still test on activities
    // put into the db.
    MgmtServiceLocator locator = Mockito.mock(MgmtServiceLocator.class);
    // Both nozzle lookups for ACTIVITY_MONITORING return the same monitor's nozzle, so either
    // route reaches the seeded jobs.
    Mockito.when(locator.getNozzleIPC(NozzleType.ACTIVITY_MONITORING))
        .thenReturn(amon.getNozzle());
    Mockito.when(locator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING))
        .thenReturn(NozzleIPCWrapper.wrapForTesting(amon.getNozzle()));
    ScmDAOFactory scmDao = ScmDAOFactory.getSingleton();
    amonDAO = new ActivityMonitorDaoImpl(scmDao, locator);
  }

  /**
   * Seeds job_1 to job_10, where i drives every value: times now+i, user i, group i, and
   * NUM_DESIRED_MAPS i. Odd and even jobs split into two sets of five.
   */
  protected static void setupJobs(MockActivityMonitor amon) {
    for (int i = 1; i <= 10; i++) {
      Instant iTime = now.plus(i);

      // Even i gives MR and odd i gives HIVE, so type==HIVE matches 5 jobs.
      MetricSchema.ActivityType type = (i % 2 == 0) ? MetricSchema.ActivityType.MR
          : MetricSchema.ActivityType.HIVE;

      MockActivityMonitor.JobBuilder jb = amon.jobBuilder(MR_SERVICE, "job_" + i, type);
      jb.set(CmonAvroUtil.mv(MetricEnum.START_TIME, iTime))
          .set(CmonAvroUtil.mv(MetricEnum.SUBMIT_TIME, iTime))
          .set(CmonAvroUtil.mv(MetricEnum.USER, "user" + i))
          .set(CmonAvroUtil.mv(MetricEnum.GROUP, "group" + i))
          .set(CmonAvroUtil.mv(MetricEnum.NUM_DESIRED_MAPS, i))
          .set(CmonAvroUtil.mv(MetricEnum.ACTIVITY_NAME, "job_name_" + i));
      // Even jobs finish at their start time with SUCCEEDED; odd jobs stay STARTED with no finish
      // time.
      if (i % 2 == 0) {
        jb.set(CmonAvroUtil.mv(MetricEnum.FINISH_TIME, iTime));
        jb.set(CmonAvroUtil.mvState(MetricEnum.ACTIVITY_STATUS, iTime,
            ActivityStatus.SUCCEEDED.ordinal()));

      } else {
        jb.set(CmonAvroUtil.mvState(MetricEnum.ACTIVITY_STATUS, iTime,
            ActivityStatus.STARTED.ordinal()));
      }
      if (i == 10) {
        // The only HIVE_JOB_ID, which the DAO reports as job_10's parent.
        jb.set(CmonAvroUtil.mv(MetricEnum.HIVE_JOB_ID, "job_9"));
      }
      jb.save();
    }
  }

  /**
   * Checks one job of each kind: job_1 is odd, so HIVE, STARTED and without a parent; job_10 is
   * even, so MR, SUCCEEDED and with parent job_9.
   */
  @Test
  public void testGetActivity() throws IOException, MgmtServiceLocatorException {
    ApiActivity apiAct = amonDAO.getActivity(MR_CLUSTER, MR_SERVICE, "job_1",
        DataView.SUMMARY);
    Assert.assertEquals("job_1", apiAct.getId());
    Assert.assertEquals("job_name_1", apiAct.getName());
    Assert.assertEquals("user1", apiAct.getUser());
    Assert.assertEquals(ApiActivityType.HIVE, apiAct.getType());
    Assert.assertEquals(ApiActivityStatus.STARTED, apiAct.getStatus());
    Assert.assertEquals(null, apiAct.getParent());
    Assert.assertEquals(new Date(now.plus(1).getMillis()), apiAct.getStartTime());

    apiAct = amonDAO.getActivity(MR_CLUSTER, MR_SERVICE, "job_10",
        DataView.SUMMARY);
    Assert.assertEquals("job_10", apiAct.getId());
    Assert.assertEquals("job_name_10", apiAct.getName());
    Assert.assertEquals("user10", apiAct.getUser());
    Assert.assertEquals(ApiActivityType.MR, apiAct.getType());
    Assert.assertEquals(ApiActivityStatus.SUCCEEDED, apiAct.getStatus());
    Assert.assertEquals("job_9", apiAct.getParent());
    Assert.assertEquals(new Date(now.plus(10).getMillis()), apiAct.getStartTime());
  }

  @Test
  public void testQueryById() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts = amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE,
        100, 0, "id==job_2", DataView.SUMMARY);
    Assert.assertEquals(1, acts.size());
    Assert.assertEquals("job_name_2", acts.get(0).getName());
  }

  @Test
  public void testQueryByUser() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts = amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE,
        100, 0, "user==user7", DataView.SUMMARY);
    Assert.assertEquals(1, acts.size());
    Assert.assertEquals("job_name_7", acts.get(0).getName());
  }

  @Test
  public void testQueryByGroup() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "group==group2", DataView.SUMMARY);
    Assert.assertEquals(1, acts.size());
    Assert.assertEquals("job_name_2", acts.get(0).getName());
  }

  @Test
  public void testQueryByStatus() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "status==STARTED", DataView.SUMMARY);
    // The STARTED jobs are the five odd ones, and results come back in start order, so job_1 is
    // first.
    Assert.assertEquals(5, acts.size());
    Assert.assertEquals("job_name_1", acts.get(0).getName());
  }

  @Test
  public void testQueryByParent() throws IOException, MgmtServiceLocatorException {
    // An empty parent value matches the nine jobs that have no HIVE_JOB_ID; parent==job_9 matches
    // only job_10.
    List<ApiActivity> acts1 =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "parent==", DataView.SUMMARY);
    Assert.assertEquals(9, acts1.size());

    List<ApiActivity> acts2 =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "parent==job_9", DataView.SUMMARY);
    Assert.assertEquals(1, acts2.size());
    Assert.assertEquals("job_name_10", acts2.get(0).getName());
  }

  @Test
  public void testQueryByType() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "type==HIVE", DataView.SUMMARY);
    Assert.assertEquals(5, acts.size());
  }

  @Test
  public void testQueryByFinishTime() throws IOException, MgmtServiceLocatorException {
    // Finished jobs with finish time at or after now+9 are only job_10, since job_8 finishes at
    // now+8. The five unfinished odd jobs also match the lower bound, which gives 6 results in
    // start order.
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0,
            "finishTime=ge=" + JodaUtil.FORMATTER_ISO.print(now.plus(9)), DataView.SUMMARY);
    Assert.assertEquals("Half the jobs are still active. And job_10.", 6, acts.size());
    Assert.assertEquals("job_name_1", acts.get(0).getName());
    Assert.assertEquals("job_name_3", acts.get(1).getName());
    Assert.assertEquals("job_name_5", acts.get(2).getName());
    Assert.assertEquals("job_name_7", acts.get(3).getName());
    Assert.assertEquals("job_name_9", acts.get(4).getName());
    Assert.assertEquals("job_name_10", acts.get(5).getName());

    List<ApiActivity> acts2 =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0,
            "finishTime=le=" + JodaUtil.FORMATTER_ISO.print(now.plus(2)), DataView.SUMMARY);
    Assert.assertEquals("Only one finished job before t=2", 1, acts2.size());
    Assert.assertEquals("job_name_2", acts2.get(0).getName());
  }

  @Test
  public void testQueryByTimeRange() throws IOException, MgmtServiceLocatorException {
    // Both clauses must hold. A start at or before now+3 limits this to jobs 1 to 3. All three
    // pass the finish bound, because job_2 finished at now+2 and jobs 1 and 3 have not finished.
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0,
            String.format("finishTime=ge=%s;startTime=le=%s", JodaUtil.FORMATTER_ISO.print(now.plus(1)),
            JodaUtil.FORMATTER_ISO.print(now.plus(3))), DataView.SUMMARY);
    Assert.assertEquals(3, acts.size());
    Assert.assertEquals("job_name_1", acts.get(0).getName());
    Assert.assertEquals("job_name_2", acts.get(1).getName());
    Assert.assertEquals("job_name_3", acts.get(2).getName());
  }

  @Test
  public void testQueryByStartTime() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0,
            "startTime=gt=" + JodaUtil.FORMATTER_ISO.print(now.plus(8)), DataView.SUMMARY);
    Assert.assertEquals(2, acts.size());
    Assert.assertEquals("job_name_9", acts.get(0).getName());
    Assert.assertEquals("job_name_10", acts.get(1).getName());
  }

  @Test
  public void testQueryByStringMetric() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "metrics.user==user5", DataView.SUMMARY);
    Assert.assertEquals(1, acts.size());
    Assert.assertEquals("job_name_5", acts.get(0).getName());
  }

  @Test
  public void testQueryByNumericMetric() throws IOException, MgmtServiceLocatorException {
    // NUM_DESIRED_MAPS equals i, so values above 5 are jobs 6 to 10, which is 5 jobs.
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "metrics.num_desired_maps=gt=5", DataView.SUMMARY);
    Assert.assertEquals(5, acts.size());
  }

  @Test
  public void testComplexQuery() throws IOException, MgmtServiceLocatorException {
    List<ApiActivity> acts =
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "metrics.num_desired_maps=ge=5;type==HIVE",
            DataView.SUMMARY);
    Assert.assertEquals("Odd numbers between 5 and 10", 3, acts.size());
    Assert.assertEquals("job_name_5", acts.get(0).getName());
    Assert.assertEquals("job_name_7", acts.get(1).getName());
    Assert.assertEquals("job_name_9", acts.get(2).getName());
  }

  @Test
  /**
   * Go through each property of ApiActivity and check that the activity
   * search accepts it, so that the test fails if a property stops being
   * handled.
   */
  public void testMissingAttributes() throws IntrospectionException,
      IOException, MgmtServiceLocatorException {
    // The property loop below tells an unhandled attribute apart from other rejections by this
    // message prefix.
    String EXCEPTION_MSG = "Unknown search property";

    // Check that we throw the exception
    try {
      amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, "qwerty==a",
          DataView.FULL);
      Assert.fail("Should've thrown exception about unknown search property");
    } catch (IllegalArgumentException iae) {
      Assert
          .assertTrue(
              "Please update the exception message, which this test depends on",
              iae.getMessage().startsWith(EXCEPTION_MSG));
    }

    // "class" comes from getClass, which every bean reports, so it is not a searchable activity
    // attribute.
    final ImmutableSet<String> IGNORE_LIST = ImmutableSet.of("class");
    BeanInfo bi = Introspector.getBeanInfo(ApiActivity.class);

    // One ISO timestamp is used as the value for every property. The loop tolerates rejections of
    // the value for a non-time property and fails only on the unknown-property message.
    String value = JodaUtil.FORMATTER_ISO.print(new Instant());
    for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
      String prop = pd.getName();
      if (IGNORE_LIST.contains(prop)) {
        continue;
      }
      try {
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0,
            String.format("%s==%s", prop, value), DataView.SUMMARY);
      } catch (IllegalArgumentException iae) {
        if (iae.getMessage().startsWith(EXCEPTION_MSG)) {
          Assert.fail("Activity search doesn't handle attribute: "
              + pd.getName());
        }
      }
    }
  }

  @Test
  public void testQuerySyntax() throws IOException, MgmtServiceLocatorException {
    // Both queries must fail with IllegalArgumentException: the first uses a field name the search
    // does not accept in that form, and the second a type value it does not accept.
    String[] badFIQLs = {"cpu_user=gt=5", "type==UNKNOWN"};
    for (String fiql : badFIQLs) {
      try {
        amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0, fiql,
            DataView.SUMMARY);
        Assert.fail("Should've caught illegal query: " + fiql);
      } catch (IllegalArgumentException e) {
        // expected
      }
    }

    // Case insensitive search fields and values.
    amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 100, 0,
        "sTaTus==FaiLED;TYPe!=ooZie", DataView.SUMMARY);
  }

  @Test
  public void testQueryPagination() throws IOException, MgmtServiceLocatorException {
    // Query all.
    List<ApiActivity> acts1 = amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE,
        100, 0, null, DataView.SUMMARY);
    Assert.assertEquals(10, acts1.size());

    // Query a sublist (4th, 5th, and 6th).
    List<ApiActivity> acts2 = amonDAO.queryActivities(MR_CLUSTER, MR_SERVICE, 3,
        3, null, DataView.SUMMARY);
    Assert.assertEquals(3, acts2.size());
    Assert.assertEquals("job_name_4", acts2.get(0).getName());
    Assert.assertEquals("job_name_5", acts2.get(1).getName());
    Assert.assertEquals("job_name_6", acts2.get(2).getName());
  }

}
