/*
 * Tests the HDFS snapshot policy handler at each stage: the command name it reports, turning API
 * policy arguments into a string and back, rejecting bad path lists, building scheduled-snapshot
 * command arguments from a stored policy, and reading a JSON result file into an API command under
 * full or summary views. Each test makes its own handler, so no state passes between tests. The
 * stored-policy test depends on the policy's entities field holding JSON that the handler parses
 * back into path patterns.
 */
package com.wellerix.api.dao.impl.snapshots;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiHdfsSnapshotError;
import com.wellerix.api.model.ApiHdfsSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHdfsSnapshotResult;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.enterprise.JsonUtil2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class HdfsSnapshotPolicyHandlerTest {

  @Test
  public void testGetCommandName() {
    assertEquals("HdfsScheduledSnapshotsCommand",
        new HdfsSnapshotPolicyHandler().getCommandName());
  }

  @Test
  public void testSerDeApiServiceArgs() {
    ApiHdfsSnapshotPolicyArguments hdfsArguments =
        new ApiHdfsSnapshotPolicyArguments(
            Arrays.asList("/a", "/b*"));
    ApiSnapshotPolicy expPolicy = new ApiSnapshotPolicy();
    expPolicy.setHdfsArguments(hdfsArguments);
    HdfsSnapshotPolicyHandler handler = new HdfsSnapshotPolicyHandler();
    // The serialized string is the only link between the two policies. Equality below therefore
    // shows that every HDFS argument survives the round trip, including the glob pattern "/b*".
    String serializedArgs = handler.serializeApiServiceArgs(expPolicy);
    ApiSnapshotPolicy actPolicy = new ApiSnapshotPolicy();
    handler.deserializeApiServiceArgs(serializedArgs, actPolicy);
    assertEquals(expPolicy, actPolicy);
  }

  @Test
  public void testSerApiServiceArgsPath() {
    ApiHdfsSnapshotPolicyArguments hdfsArguments =
        new ApiHdfsSnapshotPolicyArguments(
            Arrays.asList("/b*", "/b", "/b/a", "/b/a"));
    ApiSnapshotPolicy expPolicy = new ApiSnapshotPolicy();
    expPolicy.setHdfsArguments(hdfsArguments);
    HdfsSnapshotPolicyHandler handler = new HdfsSnapshotPolicyHandler();

    try {
      handler.serializeApiServiceArgs(expPolicy);
      // fail throws AssertionError, which this catch does not trap. The test passes only when
      // serialization throws IllegalArgumentException first.
      fail("duplicate paths.");
    } catch (IllegalArgumentException e) { }

    hdfsArguments =
        new ApiHdfsSnapshotPolicyArguments(Arrays.asList("/../bar"));
    expPolicy.setHdfsArguments(hdfsArguments);
    try {
      handler.serializeApiServiceArgs(expPolicy);
      fail("invalid file path");
    } catch (IllegalArgumentException e) { }

    hdfsArguments =
        new ApiHdfsSnapshotPolicyArguments(null);
    expPolicy.setHdfsArguments(hdfsArguments);
    try {
      handler.serializeApiServiceArgs(expPolicy);
      fail("no path specified.");
    } catch (IllegalArgumentException e) { }
  }

  @Test
  public void testCreateCommandArgs() {
    DbSnapshotPolicy policy = createPolicy("policyId1", "policyName1");
    policy.setHourlySnapshots(10L);
    policy.setDailySnapshots(20L);
    policy.setWeeklySnapshots(30L);
    policy.setMonthlySnapshots(40L);
    policy.setYearlySnapshots(50L);
    policy.setAlertOnStart(true);
    policy.setAlertOnFail(true);
    ApiHdfsSnapshotPolicyArguments hdfsArguments =
        new ApiHdfsSnapshotPolicyArguments(
            Arrays.asList("/a", "/b*"));
    // Path patterns are stored as a JSON string of the API arguments. The handler must parse this
    // form back into the list that is compared below.
    policy.setEntitiesToSnapshot(JsonUtil2.valueAsString(hdfsArguments));

    ScheduledSnapshotsCmdArgs args =
        new HdfsSnapshotPolicyHandler().createCmdArgsFromPolicy(policy);
    assertEquals("policyId1", args.getPolicyId());
    // The snapshot prefix is the policy id with "cm-auto-" in front, so "policyId1" becomes
    // "cm-auto-policyId1".
    assertEquals("cm-auto-policyId1", args.getSnapshotPrefix());
    assertEquals(hdfsArguments.getPathPatterns(), args.getEntitiesToSnapshot());

    // assertArrayEquals compares position by position. The schedules must therefore come out in
    // the order hourly, daily, weekly, monthly, yearly, carrying the counts 10 through 50 set
    // above.
    ScheduledSnapshotsCmdArgs.SnapshotSchedule[] expSchedules =
        new ScheduledSnapshotsCmdArgs.SnapshotSchedule[] {
            new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
                ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.HOURLY,
                10L),
            new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
                ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.DAILY,
                20L),
            new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
                ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.WEEKLY,
                30L),
            new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
                ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.MONTHLY,
                40L),
            new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
                ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.YEARLY,
                50L),
    };
    assertArrayEquals(expSchedules, args.getSnapshotSchedules().toArray());
    // Only alertOnStart and alertOnFail are set on the policy. The expected config has true in its
    // first and third slots and false in the other two.
    assertEquals(new CmdAlertConfig(true, false, true, false),
        args.getAlertConfig());
  }

  @Test
  public void testCreateCmdResult() throws IOException {
    ApiHdfsSnapshotResult result = new ApiHdfsSnapshotResult();
    result.setProcessedPathCount(1);
    result.setProcessedPaths(Arrays.asList("/a"));
    result.setUnprocessedPathCount(2);
    result.setUnprocessedPaths(Arrays.asList("/b", "/c"));
    // The counts differ from the list sizes, for example 3 created snapshots with one listed.
    // Matching results show that counts are read from the file as written, not recounted from the
    // lists.
    result.setCreatedSnapshotCount(3);
    result.setCreatedSnapshots(Arrays.asList(
        new ApiHdfsSnapshot("/a", "s1", "/a/.snapshot/s1")));
    result.setDeletedSnapshotCount(4);
    result.setDeletedSnapshots(Arrays.asList(
        new ApiHdfsSnapshot("/a", "s2", "/a/.snapshot/s2")));
    result.setCreationErrorCount(5);
    result.setCreationErrors(Arrays.asList(
        new ApiHdfsSnapshotError("/a", "s3", "error1")));
    result.setDeletionErrorCount(6);
    result.setDeletionErrors(Arrays.asList(
        new ApiHdfsSnapshotError("/a", "s4", "error1")));

    // A null suffix makes createTempFile use its default ".tmp" suffix. The finally block deletes
    // the file whether or not the assertions pass.
    File resultFile = File.createTempFile("testSnapshotPolicy", null);
    try {
      FileUtils.write(resultFile, JsonUtil2.valueAsString(result));
      HdfsSnapshotPolicyHandler handler = new HdfsSnapshotPolicyHandler();
      ApiSnapshotCommand cmd = new ApiSnapshotCommand();
      handler.createCmdResult(resultFile, cmd, DataView.FULL);
      assertEquals(result, cmd.getHdfsResult());
      // The same command is reused, so this call replaces the result set by the full view. A
      // summary keeps every count but drops every list, which is why the expected object has its
      // lists nulled before the comparison.
      handler.createCmdResult(resultFile, cmd, DataView.SUMMARY);
      // set fields to nulls.
      result.setProcessedPaths(null);
      result.setUnprocessedPaths(null);
      result.setCreatedSnapshots(null);
      result.setDeletedSnapshots(null);
      result.setCreationErrors(null);
      result.setDeletionErrors(null);
      assertEquals(result, cmd.getHdfsResult());
    } finally {
      resultFile.delete();
    }
  }

  /**
   * Builds a bare policy on an HDFS service named "hdfs1", with a schedule carrying the handler's
   * command name. Callers add retention counts, alerts and entities themselves.
   */
  private static DbSnapshotPolicy createPolicy(String policyId,
                                               String policyName) {
    DbCommandSchedule schedule = new DbCommandSchedule("HdfsScheduledSnapshotsCommand");
    DbService service = new DbService("hdfs1", "HDFS");
    DbSnapshotPolicy policy =
        new DbSnapshotPolicy(policyId, policyName, service, schedule);
    return policy;
  }
}
