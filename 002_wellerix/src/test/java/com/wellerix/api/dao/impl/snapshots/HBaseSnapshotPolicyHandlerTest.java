/*
 * Tests how the HBase snapshot policy handler moves arguments and results between API objects,
 * stored policy records, command arguments and result files, and how the API version in
 * ApiVersionContext governs the storage field. Under version 7, null and LOCAL storage are
 * accepted but read back as null, and REMOTE_S3 raises IllegalArgumentException. Under version 8,
 * null is read as LOCAL and REMOTE_S3 is kept. Helpers build a DbSnapshotPolicy whose arguments
 * are stored as JSON, round-trip arguments through serializeApiServiceArgs and
 * deserializeApiServiceArgs, and feed a result to createCmdResult through a temporary JSON file.
 * Most versioned blocks unset the version in a finally so a failed assertion doesn't leave it set
 * for later calls.
 */
package com.wellerix.api.dao.impl.snapshots;

import static com.wellerix.api.model.ApiHBaseSnapshot.Storage.LOCAL;
import static com.wellerix.api.model.ApiHBaseSnapshot.Storage.REMOTE_S3;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.model.ApiHBaseSnapshotError;
import com.wellerix.api.model.ApiHBaseSnapshotPolicyArguments;
import com.wellerix.api.model.ApiHBaseSnapshotResult;
import com.wellerix.api.model.ApiSnapshotCommand;
import com.wellerix.api.model.ApiSnapshotPolicy;
import com.wellerix.cmf.command.CmdAlertConfig;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbSnapshotPolicy;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class HBaseSnapshotPolicyHandlerTest {

  /**
   * The expected name matches the command name that createPolicy gives its DbCommandSchedule, so
   * policies built here belong to this handler.
   */
  @Test
  public void testGetCommandName() {
    assertEquals("HBaseScheduledSnapshotsCommand",
        new HBaseSnapshotPolicyHandler().getCommandName());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void testSerDeApiServiceArgs() {
    // Test with v7
    ApiVersionContext.setVersion(7);
    // The table list holds a plain name and a wildcard pattern, and the round trip must return
    // both as given. Storage is left unset for this first comparison.
    ApiHBaseSnapshotPolicyArguments inputArgs = new ApiHBaseSnapshotPolicyArguments(
        Arrays.asList("table1", "table2*"));
    assertEquals(inputArgs, serDeserApiArgs(inputArgs));

    ApiVersionContext.setVersion(7);
    try {
      // null is ok at this version.
      inputArgs.setStorage(null);
      assertNull(serDeserApiArgs(inputArgs).getStorage());

      inputArgs.setStorage(LOCAL);
      // Under version 7, LOCAL is accepted on write but comes back as null, the same as an unset
      // value.
      assertNull(serDeserApiArgs(inputArgs).getStorage());

      try {
        // S3 storage is not allowed at this version.
        inputArgs.setStorage(REMOTE_S3);
        serDeserApiArgs(inputArgs);
        fail("Exception expected");
      } catch (IllegalArgumentException ignored) {
        // this is expected
      }
    } finally {
      ApiVersionContext.unsetVersion();
    }

    // Test with v8
    ApiVersionContext.setVersion(8);
    try {
      // for v8, null storage is interpreted as LOCAL
      inputArgs.setStorage(null);
      assertEquals(LOCAL, serDeserApiArgs(inputArgs).getStorage());

      inputArgs.setStorage(LOCAL);
      assertEquals(LOCAL, serDeserApiArgs(inputArgs).getStorage());

      // REMOTE_S3 is ok in v8
      inputArgs.setStorage(REMOTE_S3);
      assertEquals(REMOTE_S3, serDeserApiArgs(inputArgs).getStorage());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testCreateCommandArgs() {
    HBaseSnapshotPolicyHandler handler = new HBaseSnapshotPolicyHandler();
    DbSnapshotPolicy policy = createPolicy("policyId1", "policyName1", LOCAL,
        "table1", "table2");
    policy.setHourlySnapshots(10L);
    policy.setDailySnapshots(20L);
    policy.setWeeklySnapshots(30L);
    policy.setMonthlySnapshots(40L);
    policy.setYearlySnapshots(50L);
    policy.setAlertOnStart(true);
    policy.setAlertOnFail(true);
    // The handler reads the table list and storage from the JSON that createPolicy stored in
    // entitiesToSnapshot, and reads the retention counts from the policy fields set above.
    ScheduledSnapshotsCmdArgs args = handler.createCmdArgsFromPolicy(policy);

    assertEquals("policyId1", args.getPolicyId());
    // The prefix is "cm-auto-" followed by the policy id, so "policyId1" gives
    // "cm-auto-policyId1".
    assertEquals("cm-auto-policyId1", args.getSnapshotPrefix());
    assertEquals(Arrays.asList("table1", "table2"), args.getEntitiesToSnapshot());
    // LOCAL storage gives a command that is not remote.
    assertFalse(args.isRemote());

    ScheduledSnapshotsCmdArgs.SnapshotSchedule[] expSchedules = {
        new ScheduledSnapshotsCmdArgs.
            SnapshotSchedule(ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.HOURLY, 10L),
        new ScheduledSnapshotsCmdArgs.
            SnapshotSchedule(ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.DAILY, 20L),
        new ScheduledSnapshotsCmdArgs.
            SnapshotSchedule(ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.WEEKLY, 30L),
        new ScheduledSnapshotsCmdArgs.
            SnapshotSchedule(ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.MONTHLY, 40L),
        new ScheduledSnapshotsCmdArgs.
            SnapshotSchedule(ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.YEARLY, 50L)};

    // assertArrayEquals compares by position, so the handler must emit the schedules in the order
    // hourly, daily, weekly, monthly, yearly, each with its count (10 to 50).
    assertArrayEquals(expSchedules, args.getSnapshotSchedules().toArray());
    // Only alertOnStart and alertOnFail are set on the policy, and the expected alert config is
    // (true, false, true, false).
    assertEquals(new CmdAlertConfig(true, false, true, false), args.getAlertConfig());

    // Test pre-v8 behavior
    ApiVersionContext.setVersion(7);
    try {
      // Under version 7, a policy with no storage value still builds a non-remote command.
      args = handler.createCmdArgsFromPolicy(createPolicy("Id1", "name1", null, "table1"));
      assertFalse(args.isRemote());

      args = handler.createCmdArgsFromPolicy(createPolicy("Id1", "name1", LOCAL, "table1"));
      assertFalse(args.isRemote());

      try {
        // A stored REMOTE_S3 value is rejected while version 7 is active, even though it was
        // written as plain JSON outside any version context.
        handler.createCmdArgsFromPolicy(createPolicy("Id1", "name1", REMOTE_S3, "table1"));
        fail("Exception expected");
      } catch (IllegalArgumentException ignored) {
        // this is expected
      }
    } finally {
      ApiVersionContext.unsetVersion();
    }

    // Test v8 behavior
    ApiVersionContext.setVersion(8);
    try {
      args = handler.createCmdArgsFromPolicy(createPolicy("Id1", "name1", null, "table1"));
      assertFalse(args.isRemote());

      args = handler.createCmdArgsFromPolicy(createPolicy("Id1", "name1", LOCAL, "table1"));
      assertFalse(args.isRemote());

      args = handler.createCmdArgsFromPolicy(createPolicy("Id1", "name1", REMOTE_S3, "table1"));
      // Of the three storage values, only REMOTE_S3 produces a remote command.
      assertTrue(args.isRemote());
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testCreateCmdResult() throws IOException {
    // The result is built with null storage and no location, so the version 7 comparisons can
    // expect the fields back unchanged.
    ApiHBaseSnapshotResult result = createResult(null, null);

    // Test with v7
    ApiVersionContext.setVersion(7);
    // Under version 7 with the FULL view, reading the result back from the file must give an
    // object equal to the one written.
    assertEquals(result, createCmdResult(result, DataView.FULL));

    result.setProcessedTables(null);
    result.setUnprocessedTables(null);
    result.setCreatedSnapshots(null);
    result.setDeletedSnapshots(null);
    result.setCreationErrors(null);
    result.setDeletionErrors(null);
    // The lists are nulled in the input as well, so this checks that a SUMMARY read of a result
    // holding only counts returns the same counts.
    assertEquals(result, createCmdResult(result, DataView.SUMMARY));

    ApiVersionContext.setVersion(7);
    try {
      // null is ok at this version.
      checkStorage(createCmdResult(createResult(null, null), DataView.FULL), null);
      // LOCAL is read back as null under version 7 in every created, deleted and error entry, not
      // only in the first one.
      checkStorage(createCmdResult(createResult(LOCAL, null), DataView.FULL), null);

      try {
        // S3 storage is not allowed at this version.
        createCmdResult(createResult(REMOTE_S3, null), DataView.FULL);
        fail("Exception expected");
      } catch (IllegalArgumentException ignored) {
        // this is expected
      }
    } finally {
      ApiVersionContext.unsetVersion();
    }

    // Test with v8
    ApiVersionContext.setVersion(8);
    try {
      // for v8, null storage is interpreted as LOCAL
      checkStorage(createCmdResult(createResult(null, null), DataView.FULL), LOCAL);

      checkStorage(createCmdResult(createResult(LOCAL, null), DataView.FULL), LOCAL);

      // REMOTE_S3 is ok in v8
      checkStorage(createCmdResult(
          createResult(REMOTE_S3, null), DataView.FULL),
          REMOTE_S3);

      // v8 has a storage location field
      String storageLocation = "/foo/bar";
      // Under version 8, the location "/foo/bar" must reach every snapshot and error entry
      // unchanged.
      checkStorageLocation(createCmdResult(
          createResult(REMOTE_S3, storageLocation),
          DataView.FULL),
          storageLocation);
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

  @Test
  public void testCheckPolicyUpdate() {
    HBaseSnapshotPolicyHandler handler = new HBaseSnapshotPolicyHandler();

    ApiVersionContext.setVersion(8);
    try {
      ApiSnapshotPolicy policy = new ApiSnapshotPolicy();
      policy.setHBaseArguments(new ApiHBaseSnapshotPolicyArguments(
          Arrays.asList("table1"), LOCAL));

      // The current arguments are serialized to act as the stored state that later updates are
      // checked against.
      String oldSerializedArgs = handler.serializeApiServiceArgs(policy);

      // Changes to the storage parameter are not allowed in v8.
      policy.getHBaseArguments().setStorage(REMOTE_S3);
      try {
        // checkPolicyUpdate compares the policy's current arguments with the serialized old ones,
        // and a change of storage from LOCAL to REMOTE_S3 must be refused.
        handler.checkPolicyUpdate(policy, oldSerializedArgs);
        fail("Exception expected");
      } catch (IllegalArgumentException ignored) {
        // this is expected
      }

      // Changes to other parameters are allowed.
      policy.setHBaseArguments(new ApiHBaseSnapshotPolicyArguments(
          Arrays.asList("table1"), LOCAL));
      oldSerializedArgs = handler.serializeApiServiceArgs(policy);
      // The table list is set to the same single entry and storage stays LOCAL, so the update
      // matches the stored arguments and must pass without an exception.
      policy.getHBaseArguments().setTableRegExps(Arrays.asList("table1"));
      handler.checkPolicyUpdate(policy, oldSerializedArgs);
    } finally {
      ApiVersionContext.unsetVersion();
    }
  }

@Test
  public void testGetMinimumApiVersion() {
    // No API version is set in this test, so the expected minimum depends only on the storage
    // stored with each policy.
    HBaseSnapshotPolicyHandler handler = new HBaseSnapshotPolicyHandler();

    // older than v8 and no storage setting results in v6
    assertEquals(6L, handler.getMinimumApiVersion(createPolicy("Id1", "name1", null)));

    // older than v8 and LOCAL setting results in v6
    assertEquals(6L, handler.getMinimumApiVersion(createPolicy("Id1", "name1", LOCAL)));

    // v8 and REMOTE_S3 setting results in v8
    assertEquals(8L, handler.getMinimumApiVersion(createPolicy("Id1", "name1", REMOTE_S3)));
  }

  /**
   * Builds a policy around a fresh schedule and service. Passing no tables gives an empty table
   * list.
   */
  private DbSnapshotPolicy createPolicy(String policyId, String policyName,
      ApiHBaseSnapshot.Storage storage, String... tables) {
    DbCommandSchedule schedule = new DbCommandSchedule("HBaseScheduledSnapshotsCommand");
    // The service is a Mockito spy, so it keeps its real behavior except for the config map
    // stubbed below.
    DbService service = spy(new DbService("hbase1", "HBASE"));

    // The stub gives the service a config map containing a value under the S3 snapshot path key.
    when(service.getServiceConfigsMap()).thenReturn(
        ImmutableMap.of(HbaseParams.SNAPSHOT_S3_PATH.getTemplateName(), "testS3Path"));
    DbSnapshotPolicy policy = new DbSnapshotPolicy(policyId, policyName, service, schedule);
    ApiHBaseSnapshotPolicyArguments hbaseArguments =
        new ApiHBaseSnapshotPolicyArguments(Arrays.asList(tables), storage);
    // The arguments are written as JSON into entitiesToSnapshot, which is where the handler reads
    // the tables and storage from.
    policy.setEntitiesToSnapshot(JsonUtil2.valueAsString(hbaseArguments));
    return policy;
  }

  /**
   * Both serializing and deserializing run under whatever version is active, so the returned
   * arguments show that version's storage rules.
   */
  private ApiHBaseSnapshotPolicyArguments serDeserApiArgs(
      ApiHBaseSnapshotPolicyArguments args) {
    HBaseSnapshotPolicyHandler handler = new HBaseSnapshotPolicyHandler();
    ApiSnapshotPolicy inPolicy = new ApiSnapshotPolicy();
    inPolicy.setHBaseArguments(args);
    String serializedArgs = handler.serializeApiServiceArgs(inPolicy);

    ApiSnapshotPolicy outPolicy = new ApiSnapshotPolicy();
    // Deserialization fills a separate empty policy, so the returned arguments come only from the
    // serialized string.
    handler.deserializeApiServiceArgs(serializedArgs, outPolicy);

    return outPolicy.getHBaseArguments();
  }

  /**
   * Each count differs from the size of its list (for example three created against two entries),
   * so a count copied from the wrong field would not match. Every entry carries the same storage
   * and location.
   */
  private ApiHBaseSnapshotResult createResult(ApiHBaseSnapshot.Storage  storage, String storageLocation) {
    ApiHBaseSnapshotResult result = new ApiHBaseSnapshotResult();

    result.setProcessedTableCount(1);
    result.setProcessedTables(Arrays.asList("t1"));
    result.setUnprocessedTableCount(2);
    result.setUnprocessedTables(Arrays.asList("t2", "t3"));
    result.setCreatedSnapshotCount(3);
    result.setCreatedSnapshots(Arrays.asList(
        new ApiHBaseSnapshot("s1", "t1", null /* snapshotTime */, storage, storageLocation),
        new ApiHBaseSnapshot("s2", "t1", null /* snapshotTime */, storage, storageLocation)));
    result.setDeletedSnapshotCount(4);
    result.setDeletedSnapshots(Arrays.asList(
        new ApiHBaseSnapshot("s3", "t1", null /* snapshotTime */, storage, storageLocation)));
    result.setCreationErrorCount(5);
    result.setCreationErrors(Arrays.asList(
        new ApiHBaseSnapshotError("t1", "s4", storage, "error1", storageLocation),
        new ApiHBaseSnapshotError("t1", "s5", storage, "error1", storageLocation)));
    result.setDeletionErrorCount(6);
    result.setDeletionErrors(Arrays.asList(
        new ApiHBaseSnapshotError("t1", "s6", storage, "error1", storageLocation)));

    return result;
  }

  private ApiHBaseSnapshotResult createCmdResult(ApiHBaseSnapshotResult result,
      DataView view) throws IOException {
    // The handler takes its input from a file, so the result is written as JSON to a temporary
    // file first.
    File resultFile = File.createTempFile("testSnapshotPolicyResult", null);
    try {
      FileUtils.write(resultFile, JsonUtil2.valueAsString(result));

      HBaseSnapshotPolicyHandler handler = new HBaseSnapshotPolicyHandler();
      ApiSnapshotCommand cmd = new ApiSnapshotCommand();
      handler.createCmdResult(resultFile, cmd, view);
      return cmd.getHBaseResult();
    } finally {
      // The file is deleted in the finally block, so it is also removed when the handler throws,
      // as in the version 7 REMOTE_S3 case.
      resultFile.delete();
    }
  }

  private void checkStorage(ApiHBaseSnapshotResult result, ApiHBaseSnapshot.Storage storage) {
    // Covers all six entries that createResult builds: two created snapshots, one deleted
    // snapshot, two creation errors and one deletion error.
    assertEquals(storage, result.getCreatedSnapshots().get(0).getStorage());
    assertEquals(storage, result.getCreatedSnapshots().get(1).getStorage());
    assertEquals(storage, result.getDeletedSnapshots().get(0).getStorage());
    assertEquals(storage, result.getCreationErrors().get(0).getStorage());
    assertEquals(storage, result.getCreationErrors().get(1).getStorage());
    assertEquals(storage, result.getDeletionErrors().get(0).getStorage());
  }

  private void checkStorageLocation(ApiHBaseSnapshotResult result, String storageLocation) {
    // Checks the same six entries as checkStorage, this time for the storage location.
    assertEquals(storageLocation, result.getCreatedSnapshots().get(0).getStorageLocation());
    assertEquals(storageLocation, result.getCreatedSnapshots().get(1).getStorageLocation());
    assertEquals(storageLocation, result.getDeletedSnapshots().get(0).getStorageLocation());
    assertEquals(storageLocation, result.getCreationErrors().get(0).getStorageLocation());
    assertEquals(storageLocation, result.getCreationErrors().get(1).getStorageLocation());
    assertEquals(storageLocation, result.getDeletionErrors().get(0).getStorageLocation());
  }
}
