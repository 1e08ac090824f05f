/*
 * Checks the static scheduling helpers of AbstractScheduledSnapshotsCommand: which snapshot
 * frequencies a policy matches at a given instant, and which of those it should create. Each case
 * builds a fresh policy through createPolicy and sets its minute, hour, day-of-week, day-of-month,
 * month and optional hours list. It then calls the static method and hands the returned set to
 * verifyExpectedSchedules, which demands exactly the listed frequencies. The I18n test passes
 * every key of the command's I18nKeys enum to the shared test helper.
 */
package com.wellerix.cmf.service;

import static com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.DAILY;
import static com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.HOURLY;
import static com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.MONTHLY;
import static com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.WEEKLY;
import static com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.YEARLY;

import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class AbstractScheduledSnapshotsCommandTest {

  @Test
  public void testI18nKeys() {
    for (I18nKey k : AbstractScheduledSnapshotsCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }

  @Test
  public void testGetAllPolicyScheduledTime() {
    // Most cases use this instant, 04:05 on July 30. Minute 5 and hour 4 match it, and the test
    // expects day-of-week 3, day-of-month 30 and month 7 to match it too. The expected sets show
    // that each frequency also needs the finer fields: a matching day or month with minute and
    // hour 0 yields nothing.
    Instant time = Instant.parse("2013-7-30T4:5");

    // No schedules
    checkGetAllPolicySchedulesForTime(time, 0, 0, 1, 1, 1, null);

    // Single hourly schedule
    checkGetAllPolicySchedulesForTime(time, 5, 0, 1, 1, 1, null, HOURLY);

    // Hourly + daily
    checkGetAllPolicySchedulesForTime(time, 5, 4, 1, 1, 1, null, HOURLY, DAILY);

    // Hourly + daily + weekly
    checkGetAllPolicySchedulesForTime(time, 5, 4, 3, 1, 1, null, HOURLY, DAILY,
        WEEKLY);

    // A matching day of week alone is not enough: with minute 0 not even HOURLY matches, so WEEKLY
    // is absent too.
    checkGetAllPolicySchedulesForTime(time, 0, 0, 3, 1, 1, null);

    // Hourly + daily + monthly
    checkGetAllPolicySchedulesForTime(time, 5, 4, 1, 30, 1, null, HOURLY, DAILY,
        MONTHLY);

    checkGetAllPolicySchedulesForTime(time, 0, 0, 1, 30, 1, null);

    // Hourly + daily + monthly + yearly
    checkGetAllPolicySchedulesForTime(time, 5, 4, 1, 30, 7, null, HOURLY, DAILY,
        MONTHLY, YEARLY);

    // Month 7 matches but day-of-month 1 does not, so there is no YEARLY; the yearly case above
    // also needed day-of-month 30.
    checkGetAllPolicySchedulesForTime(time, 0, 0, 1, 1, 7, null);

    // Day of month counted back from the end of the month
    checkGetAllPolicySchedulesForTime(time, 5, 4, 1, -1, 1, null, HOURLY, DAILY,
        MONTHLY);

    // Counted from the end, the test expects -1 to match July 30, the day before the 31st, and -2
    // not to, so -2 gives only HOURLY and DAILY; 0 is expected to match the last day, see the
    // February cases.
    checkGetAllPolicySchedulesForTime(time, 5, 4, 1, -2, 1, null, HOURLY, DAILY);

    // Every schedule matches
    checkGetAllPolicySchedulesForTime(Instant.parse("2013-7-31T23:59"), 59, 23,
        4, 31, 7, null, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY);

    // Hours list that doesn't contain the current hour
    checkGetAllPolicySchedulesForTime(time, 5, 0, 1, 1, 1,
        ImmutableList.of(1, 7, 10));

    // Hours list containing the current hour
    checkGetAllPolicySchedulesForTime(time, 5, 0, 1, 1, 1,
        ImmutableList.of(1, 4, 10), HOURLY);

    // Even with day-of-month 30 matching, hour 0 keeps DAILY and MONTHLY out, while the hours list
    // lets HOURLY through because it contains 4.
    checkGetAllPolicySchedulesForTime(time, 5, 0, 1, 30, 1,
        ImmutableList.of(1, 4, 10), HOURLY);

    // Hourly + daily and valid hours list
    checkGetAllPolicySchedulesForTime(time, 5, 4, 1, 1, 1,
        ImmutableList.of(1, 4, 10), HOURLY, DAILY);
    // Wednesday
    checkGetAllPolicySchedulesForTime(Instant.parse("2012-02-29T4:5"), 5, 4, 1,
        29, 1, null, HOURLY, DAILY, MONTHLY);

    // February
    checkGetAllPolicySchedulesForTime(Instant.parse("2013-02-28T4:5"), 5, 4, 1,
        0, 1, null, HOURLY, DAILY, MONTHLY);
    // In the leap year, 0 is expected to match February 29, just as it matched February 28 in
    // 2013.
    checkGetAllPolicySchedulesForTime(Instant.parse("2012-02-29T4:5"), 5, 4, 1,
        0, 1, null, HOURLY, DAILY, MONTHLY);
  }

  @Test
  public void testGetSchedulesToCreate() {
    Instant time = Instant.parse("2013-07-30T4:5");
    // Every time field is set to match the instant, so only the snapshot counts decide the result;
    // with all counts at zero nothing is expected.
    DbSnapshotPolicy policy = createPolicy();
    policy.setMinuteOfHour((byte) 5);
    policy.setHourOfDay((byte) 4);
    policy.setDayOfWeek((byte) 3);
    policy.setDayOfMonth((byte) 30);
    policy.setMonthOfYear((byte) 7);
    // No snapshots
    checkGetSchedulesToCreate(policy, time);

    // Single hourly
    policy.setHourlySnapshots(1);
    checkGetSchedulesToCreate(policy, time, HOURLY);
    // Each count goes back to zero after its case so the next single-frequency case sees only its
    // own count.
    policy.setHourlySnapshots(0);

    // Single daily
    policy.setDailySnapshots(1);
    checkGetSchedulesToCreate(policy, time, DAILY);
    policy.setDailySnapshots(0);

    // Single weekly
    policy.setWeeklySnapshots(1);
    checkGetSchedulesToCreate(policy, time, WEEKLY);
    policy.setWeeklySnapshots(0);

    // Single monthly
    policy.setMonthlySnapshots(1);
    checkGetSchedulesToCreate(policy, time, MONTHLY);
    policy.setMonthlySnapshots(0);

    // Yearly
    policy.setYearlySnapshots(1);
    checkGetSchedulesToCreate(policy, time, YEARLY);
    policy.setYearlySnapshots(0);

    // Every snapshot type
    policy.setHourlySnapshots(1);
    policy.setWeeklySnapshots(1);
    policy.setDailySnapshots(1);
    policy.setMonthlySnapshots(1);
    policy.setYearlySnapshots(1);
    checkGetSchedulesToCreate(policy, time, HOURLY, DAILY, WEEKLY, MONTHLY,
        YEARLY);
  }

  /**
   * Each int is cast to byte, which is how the policy stores these fields; the negative
   * day-of-month values used here fit in a byte. A null hoursList leaves the policy's hours list
   * unset.
   */
  private void checkGetAllPolicySchedulesForTime(Instant time, int minute,
      int hour, int dayOfWeek, int dayOfMonth, int month, List<Integer> hoursList,
      SnapshotScheduleFreq... expSchedules) {
    DbSnapshotPolicy policy = createPolicy();
    policy.setMinuteOfHour((byte) minute);
    policy.setHourOfDay((byte) hour);
    policy.setDayOfWeek((byte) dayOfWeek);
    policy.setDayOfMonth((byte) dayOfMonth);
    policy.setMonthOfYear((byte) month);
    if (hoursList != null) {
      List<Byte> byteHoursList = Lists.newArrayList();
      for (Integer h : hoursList) {
        byteHoursList.add(h.byteValue());
      }
      policy.setHoursForHourlySnapshots(byteHoursList);
    }
    checkGetAllPolicySchedulesForTime(policy, time, expSchedules);
  }

  private void checkGetAllPolicySchedulesForTime(DbSnapshotPolicy policy,
      Instant time, SnapshotScheduleFreq... expSchedules) {

    Set<SnapshotScheduleFreq> schedules =
        AbstractScheduledSnapshotsCommand.getAllPolicySchedulesForTime(policy,
            time);
    verifyExpectedSchedules(schedules, expSchedules);
  }

  private void checkGetSchedulesToCreate(DbSnapshotPolicy policy,
      Instant time, SnapshotScheduleFreq... expSchedules) {

    Set<SnapshotScheduleFreq> schedules =
        AbstractScheduledSnapshotsCommand.getSchedulesToCreate(policy, time);
    verifyExpectedSchedules(schedules, expSchedules);
  }


  /**
   * Each call builds a new service, schedule and policy, so no case inherits fields set by an
   * earlier one.
   */
  private DbSnapshotPolicy createPolicy() {
    DbService service = new DbService("testSvc", "testSvcType");
    DbCommandSchedule schedule = new DbCommandSchedule("foo");
    schedule.setStartTime(Instant.now());
    DbSnapshotPolicy policy = new DbSnapshotPolicy("policyId1", "policy1",
        service, schedule);
    return policy;
  }

  private void verifyExpectedSchedules(Set<SnapshotScheduleFreq> actSchedules,
      SnapshotScheduleFreq... expSchedules) {
    List<SnapshotScheduleFreq> expSchedulesList = Arrays.asList(expSchedules);
    String errorStr =
        String.format(
            "Expected schedules not found. expected : '%s', actual : '%s'",
            expSchedulesList, actSchedules);
    // Size equality plus containsAll means the result equals the expected set exactly, provided
    // the expected frequencies are distinct; passing HOURLY twice would make the size check fail.
    Assert.assertEquals(errorStr, expSchedules.length, actSchedules.size());
    Assert.assertTrue(errorStr, actSchedules.containsAll(expSchedulesList));
  }
}
