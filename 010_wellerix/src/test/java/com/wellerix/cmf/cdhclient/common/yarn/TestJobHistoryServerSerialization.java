/*
 * Checks that JobHistoryServerSerialization turns four JSON fixtures from the test classpath into
 * typed job-history objects: a job list, a job configuration, job counters and job details. Each
 * test opens a fixture as a stream, passes it to one parse method and checks the fields it gets
 * back. The parsers share no state beyond the one serialization field, and the tests can run in
 * any order.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import org.junit.Test;

public class TestJobHistoryServerSerialization {
  /**
   * JUnit 4 makes a new test-class instance for each test method, so each test gets its own parser
   * instance.
   */
  JobHistoryServerSerialization serialization = new JobHistoryServerSerialization();

  @Test
  public void testJobList() {
    List<JobHistoryServerPolledJobInfo.Job> data =
        serialization.jobList(TestJobHistoryServerSerialization.class
            .getResourceAsStream("/jobhistory-jobs-fixture.json"));
    assertNotNull(data);
    // getOnlyElement throws unless the list has exactly one entry, so this also checks that the
    // fixture yields a single job.
    JobHistoryServerPolledJobInfo.Job job = Iterables.getOnlyElement(data);
    assertEquals(Long.valueOf(1374619968952L), job.startTime);
    assertEquals(Long.valueOf(1374619988685L), job.finishTime);
    assertEquals("job_1374618635862_0001", job.id);
    assertEquals("QuasiMonteCarlo", job.name);
    assertEquals("default", job.queue);
    assertEquals("testuser", job.user);
    assertEquals("SUCCEEDED", job.state);
    // The counts 1 to 4 need not be consistent with each other, since completed exceeds total
    // here. Being distinct, they only catch a mix-up between the map and reduce fields.
    assertEquals(Integer.valueOf(1), job.mapsTotal);
    assertEquals(Integer.valueOf(2), job.mapsCompleted);
    assertEquals(Integer.valueOf(3), job.reducesTotal);
    assertEquals(Integer.valueOf(4), job.reducesCompleted);
  }

  @Test
  public void testHiveConfiguration() {
    JobHistoryServerPolledJobInfo.JobConfiguration conf =
        serialization.configuration(getClass().getResourceAsStream("/hive-query-conf-fixture.json"));
    assertNotNull(conf);
    // Properties come back as a list of name/value pairs, so they are flattened into a map for
    // lookup by name. If a name appears twice, the later value wins.
    Map<String, String> byProperty = Maps.newHashMap();
    for (JobHistoryServerPolledJobInfo.JobConfigurationProperty prop : conf.property) {
      byProperty.put(prop.name, prop.value);
    }
    assertEquals(
        "testuser_20130812150202_6ef918e9-1d7b-4c58-bdbf-856f1d97837d",
        byProperty.get("hive.query.id"));
    assertEquals("select count(*) from sample_07", byProperty.get("hive.query.string"));
  }

  @Test
  public void testCounters() {
    JobHistoryServerPolledJobInfo.JobCounters counters =
        serialization.counters(
            getClass().getResourceAsStream("/job-history-job-counters-fixture.json"));
    assertNotNull(counters);
    // Counters are keyed by name across all groups. A name that appears in two groups would keep
    // the counter from the later group.
    Map<String, JobHistoryServerPolledJobInfo.JobCounter> byCounter = Maps.newHashMap();
    for (JobHistoryServerPolledJobInfo.JobCounterGroup group : counters.counterGroup) {
      for (JobHistoryServerPolledJobInfo.JobCounter counter : group.counter) {
        byCounter.put(counter.name, counter);
      }
    }
    // The fixture's totals add up: the map part 962330624 plus the reduce part 95944704 gives the
    // total of 1058275328.
    assertEquals(Long.valueOf(1058275328), byCounter.get("COMMITTED_HEAP_BYTES").totalCounterValue);
    assertEquals(Long.valueOf(962330624), byCounter.get("COMMITTED_HEAP_BYTES").mapCounterValue);
    assertEquals(Long.valueOf(95944704), byCounter.get("COMMITTED_HEAP_BYTES").reduceCounterValue);
  }

  @Test
  public void testDetails() {
    JobHistoryServerPolledJobInfo.JobDetails details =
        serialization.details(
            getClass().getResourceAsStream("/job-history-job-details-fixture.json"));
    assertNotNull(details);
    // Each count field gets a different value from 1 to 10, so a field read into the wrong slot
    // fails an assertion.
    assertEquals(1, details.reducesCompleted.intValue());
    assertEquals(3958, details.avgMapTime.longValue());
    assertEquals(3544, details.avgMergeTime.longValue());
    assertEquals("job_1377197220106_0001", details.id);
    assertEquals(2, details.successfulReduceAttempts.intValue());
    assertEquals(3, details.successfulMapAttempts.intValue());
    assertEquals(4, details.reducesTotal.intValue());
    assertEquals("SUCCEEDED", details.state);
    assertEquals(5, details.failedReduceAttempts.intValue());
    assertEquals(6, details.mapsCompleted.intValue());
    assertEquals(7, details.killedMapAttempts.intValue());
    assertEquals(8, details.mapsTotal.intValue());
    assertEquals("testuser", details.user);
    assertEquals(1377198522248L, details.startTime.longValue());
    assertEquals(564, details.avgReduceTime.longValue());
    // With startTime 1377198522248, this finishTime means the job ran 13947 ms.
    assertEquals(1377198536195L, details.finishTime.longValue());
    assertEquals("QuasiMonteCarlo", details.name);
    assertEquals(3501, details.avgShuffleTime.longValue());
    assertEquals("default", details.queue);
    assertEquals(9, details.killedReduceAttempts.intValue());
    assertEquals(10, details.failedMapAttempts.intValue());
  }
}
