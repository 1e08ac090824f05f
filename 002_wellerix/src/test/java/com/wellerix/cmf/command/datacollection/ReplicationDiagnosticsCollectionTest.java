/*
 * Tests the replication diagnostics collection command in three areas: building its work from
 * collection args, running each per-command collection step against the mocked entity manager, and
 * writing listing and status reports into a temporary directory. The inherited sdp and em mocks
 * are shared by all tests. setupTests makes the upload helper return its input steps wrapped in a
 * SeqCmdWork. getCommand pins the storage directory, the results directory and the replication
 * handler. getArgs stubs the schedule lookup before building args, so the step lists seen by the
 * tests contain only what the command itself builds.
 */
package com.wellerix.cmf.command.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.cmf.command.CmdNoopPropagateException;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.yarn.YarnApplicationDiagnosticsCollectionCmdWork;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.common.ReplicationReportGenerator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Unit tests for the {@link ReplicationDiagnosticsCollectionCommand} related
 * classes.
 */
public class ReplicationDiagnosticsCollectionTest extends MockBaseTest {

  /**
   * Returned by the overridden fetchStorageDir, so no real storage directory is resolved.
   */
  private static final String STORAGE_DIR = "test1";

  /**
   * Returned by the overridden fetchResultsDir; every collection and zip step is expected to
   * report it as its results location.
   */
  private static final String RESULTS_DIR = "test2";

  /**
   * Schedule id passed to ReplicationDiagnosticsCollectionArgs.from in getArgs; each collection
   * step must carry it back unchanged.
   */
  private static final long REPLICATION_SCHEDULE_ID = 99L;

  @Before
  public void setupTests() {
    // Replaces the upload helper so that constructWork needs no real upload machinery.
    DiagnosticsDataUploadHelper helper = mock(DiagnosticsDataUploadHelper.class);
    when(sdp.getDiagnosticsDataUploadHelper()).thenReturn(helper);
    // Whatever upload wrapping the command requests, the answer is just a SeqCmdWork over the
    // first argument, the step list. As a result, step counts asserted below equal the steps the
    // command handed to the helper.
    when(helper.createDiagnosticsDataUploadCmdWorkFor(any(List.class), anyString(),
        any(DiagnosticsDataUploadCmdArgs.class), any(List.class), anyBoolean()))
        .thenAnswer(new Answer<CmdWork>() {
          @Override
          public CmdWork answer(InvocationOnMock invocation) throws Throwable {
            return SeqCmdWork.of((List<CmdStep>) invocation.getArguments()[0]);
          }});
  }

  @Test
  public void testI8nKeys() {
    // Walks every key in the command's I18nKeys enum so that each one goes through the test
    // helper.
    for (I18nKey key : ReplicationDiagnosticsCollectionCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testConstruction() {
    ReplicationDiagnosticsCollectionCommand cmd =
        getCommand(mock(ReplicationHandler.class));

    // Check basic properties
    assertEquals("Replication Diagnostics Collection",
        cmd.getName());

    // Check construction
    ApiReplicationDiagnosticsCollectionArgs args =
        new ApiReplicationDiagnosticsCollectionArgs();
    // Starts with an empty command list; the two calls below expect different failures for null
    // args and for no commands.
    args.setCommands(new ApiCommandList());
    try {
      // Null collection args must be rejected with IllegalArgumentException before any work is
      // built.
      cmd.constructWork(null, null);
      fail();
    } catch (IllegalArgumentException e) {
      // ignore
    }

    try {
      // With args present but zero commands, construction is required to fail with
      // IndexOutOfBoundsException rather than produce an empty sequence.
      cmd.constructWork(null,
          ReplicationDiagnosticsCollectionArgs.from(
              1L, true, "11-22-33", args));
      fail();
    } catch (IndexOutOfBoundsException e) {
      // ignore
    }

    ApiCommand apiCmd = new ApiCommand();
    apiCmd.setId(1L);
    ApiCommand apiCmd2 = new ApiCommand();
    apiCmd2.setId(2L);
    args.getCommands().add(apiCmd);
    args.getCommands().add(apiCmd2);
    // The handler mock is unstubbed here, so getMapreduceJobInfo returns Mockito's default and no
    // YARN steps are expected. Two commands give 2 collection steps plus 1 zip step, which is 3.
    CmdWork work = cmd.constructWork(null, getArgs(args));
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork works = (SeqCmdWork) work;
    assertEquals(3, works.getSteps().size());
    List<CmdStep> steps = works.getSteps();
    assertEquals(ReplicationDiagnosticsCollectionCmdWork.class,
        steps.get(0).getWork().getClass());
    ReplicationDiagnosticsCollectionCmdWork repWork =
        (ReplicationDiagnosticsCollectionCmdWork) steps.get(0).getWork();
    // Steps follow the input command order: step 0 holds command id 1 and step 1 holds command id
    // 2.
    assertEquals(repWork.getCommandId(),
        args.getCommands().get(0).getId().longValue());
    assertEquals(repWork.getScheduleId().longValue(),
        REPLICATION_SCHEDULE_ID);
    assertEquals(repWork.getResultsLocation(), RESULTS_DIR);

    assertEquals(ReplicationDiagnosticsCollectionCmdWork.class,
        steps.get(1).getWork().getClass());
    repWork =
        (ReplicationDiagnosticsCollectionCmdWork) steps.get(1).getWork();
    assertEquals(repWork.getCommandId(),
        args.getCommands().get(1).getId().longValue());
    assertEquals(repWork.getScheduleId().longValue(),
        REPLICATION_SCHEDULE_ID);
    assertEquals(repWork.getResultsLocation(), RESULTS_DIR);
    // The final step moves the collected results into a zip and must point at the same results
    // directory as the collection steps.
    assertEquals(ReplicationDiagnosticsCollectionCommand.MoveResultsToZipCmdWork.class,
        steps.get(2).getWork().getClass());
    ReplicationDiagnosticsCollectionCommand.MoveResultsToZipCmdWork zipWork =
        (ReplicationDiagnosticsCollectionCommand.MoveResultsToZipCmdWork)
        steps.get(2).getWork();

    assertEquals(zipWork.getResultsLocation(), RESULTS_DIR);
  }

  @Test
  public void testCmdWork() {
    ReplicationHandler handler = mock(ReplicationHandler.class);
    ReplicationDiagnosticsCollectionCommand cmd = getCommand(handler);
    ApiReplicationDiagnosticsCollectionArgs args =
        new ApiReplicationDiagnosticsCollectionArgs();
    args.setCommands(new ApiCommandList());
    ApiCommand apiCmd = new ApiCommand();
    apiCmd.setId(1L);
    args.getCommands().add(apiCmd);

    // One command yields one collection step followed by the zip step, 2 in total.
    CmdWork work = cmd.constructWork(null, getArgs(args));
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    SeqCmdWork works = (SeqCmdWork) work;
    assertEquals(2, works.getSteps().size());
    List<CmdStep> steps = works.getSteps();

    ReplicationDiagnosticsCollectionCmdWork repWork =
        (ReplicationDiagnosticsCollectionCmdWork) steps.get(0).getWork();

    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    DbCommand dbCmd = CommandUtils.createCommand("test");
    DbCommandSchedule dbCmdSchedule = new DbCommandSchedule("test");
    // doWork reads the schedule and the command through the context's entity manager, so routing
    // it to em makes the stubs below take effect.
    when(ctx.getCmfEM()).thenReturn(em);

    // invalid schedule id
    when(em.findCommandSchedule(REPLICATION_SCHEDULE_ID)).thenReturn(null);
    // This null stub replaces the mock schedule that getArgs registered for the same id. The
    // lookup must then fail with a CmdNoopPropagateException carrying COLLECT_BAD_SCHEDULE_ID.
    try {
      // will fail on the schedule id lookup
      repWork.doWork(ctx);
      fail();
    } catch (CmdNoopPropagateException e) {
      assertEquals(e.getMsg().messageId,
          ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_SCHEDULE_ID
          .getKey());
    }

    // unknown command id
    when(em.findCommandSchedule(REPLICATION_SCHEDULE_ID)).thenReturn(dbCmdSchedule);
    // The schedule now resolves, but findCommand(1L) is still unstubbed and returns null, so the
    // work must fail with COLLECT_BAD_COMMAND_ID.
    try {
      // will fail on the command id lookup
      repWork.doWork(ctx);
      fail();
    } catch (CmdNoopPropagateException e) {
      assertEquals(e.getMsg().messageId,
          ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_BAD_COMMAND_ID
          .getKey());
    }

    when(em.findCommand(1L)).thenReturn(dbCmd);
    // With both lookups resolving, the output waits instead of failing. It has no message and
    // carries command id 1, schedule 99 and the results directory.
    WorkOutput output = repWork.doWork(ctx);
    assertEquals(ReplicationDiagnosticsCollectionCmdWork.CollectionWorkOutput.class,
        output.getClass());
    ReplicationDiagnosticsCollectionCmdWork.CollectionWorkOutput workOutput =
        (ReplicationDiagnosticsCollectionCmdWork.CollectionWorkOutput)output;
    assertTrue(workOutput.inWait());
    assertEquals(1L, workOutput.getCommandId().longValue());
    assertEquals(REPLICATION_SCHEDULE_ID, workOutput.getScheduleId().longValue());
    assertNull(workOutput.getMessage());
    assertEquals(RESULTS_DIR, workOutput.getResultsStorageLocation());

    String jobId = "job-j1";
    String mrServiceName = "mr1";
    ReplicationHandler.JobInfo ji = new ReplicationHandler.JobInfo();
    ji.setJobId(jobId);
    ji.setMapreduceServiceName(mrServiceName);
    // Links dbCmd to job job-j1 on service mr1; em.findServiceByName resolves that name to the
    // mocked service.
    when(handler.getMapreduceJobInfo(eq(dbCmd))).thenReturn(ji);
    DbService mrService = mock(DbService.class);
    when(em.findServiceByName(mrServiceName)).thenReturn(mrService);
    when(mrService.getServiceType()).thenReturn("MAPREDUCE");
    dbCmd.setService(mrService);
    // Service type MAPREDUCE adds no extra step, so the count stays at collection plus zip, 2.
    work = cmd.constructWork(null, getArgs(args));
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    works = (SeqCmdWork) work;
    assertEquals(2, works.getSteps().size());

    // The same service mock now reports YARN and has one RESOURCEMANAGER role, which is running.
    // Rebuilding the work should insert a YARN application collection step for that role.
    when(mrService.getServiceType()).thenReturn("YARN");
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(50001L);
    when(role.getName()).thenReturn("mockRole");
    when(role.getService()).thenReturn(mrService);
    when(role.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(mrService.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()))
      .thenReturn(ImmutableSet.of(role));

    work = cmd.constructWork(null, getArgs(args));
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    works = (SeqCmdWork) work;
    // Three steps come out in this order: collection for command 1, YARN collection at index 1,
    // then zip.
    assertEquals(3, works.getSteps().size());

    YarnApplicationDiagnosticsCollectionCmdWork yarnCmdWork
    = (YarnApplicationDiagnosticsCollectionCmdWork) works.getSteps().get(1).getWork();
    // The YARN step targets the resource manager role, 50001, and lists only the job id gathered
    // from command 1.
    assertEquals(role.getId(), yarnCmdWork.getRoleId());
    assertEquals(ImmutableList.of(jobId), yarnCmdWork.getApplicationIds());

    // doing the same thing with a second command
    apiCmd = new ApiCommand();
    apiCmd.setId(2L);
    // Command 2 runs on the same service mr1 with job job-j2, so its job should join role 50001's
    // YARN step instead of getting its own.
    DbCommand dbCmd2 = CommandUtils.createCommand("test2");
    when(em.findCommand(2L)).thenReturn(dbCmd2);
    args.getCommands().add(apiCmd);
    String jobId2= "job-j2";
    ji = new ReplicationHandler.JobInfo();
    ji.setJobId(jobId2);
    ji.setMapreduceServiceName(mrServiceName);
    when(handler.getMapreduceJobInfo(eq(dbCmd2))).thenReturn(ji);
    dbCmd2.setService(mrService);

    // And with a 3rd command
    apiCmd = new ApiCommand();
    apiCmd.setId(3L);
    // Command 3 runs on a separate YARN service mr2 whose resource manager role has id 50002, so
    // it should produce a second YARN step.
    DbCommand dbCmd3 = CommandUtils.createCommand("test3 ");
    when(em.findCommand(3L)).thenReturn(dbCmd3);
    args.getCommands().add(apiCmd);
    String jobId3= "job-j3";
    String mr2ServiceName = "mr2";
    ji = new ReplicationHandler.JobInfo();
    ji.setJobId(jobId3);
    ji.setMapreduceServiceName(mr2ServiceName);
    when(handler.getMapreduceJobInfo(eq(dbCmd3))).thenReturn(ji);
    DbService mr2Service = mock(DbService.class);
    when(em.findServiceByName(mr2ServiceName)).thenReturn(mr2Service);
    when(mr2Service.getServiceType()).thenReturn("YARN");
    DbRole role2 = mock(DbRole.class);
    when(role2.getId()).thenReturn(50002L);
    when(role2.getName()).thenReturn("mockRole2");
    when(role2.getService()).thenReturn(mrService);
    when(role2.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
    when(mr2Service.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name()))
      .thenReturn(ImmutableSet.of(role2));

    dbCmd3.setService(mr2Service);

    // refresh work
    work = cmd.constructWork(null, getArgs(args));
    assertNotNull(work);
    assertTrue(work instanceof SeqCmdWork);
    works = (SeqCmdWork) work;
    assertEquals(6, works.getSteps().size());

    // test we got the right ids and states for everything
    Map<Long, List<String>> appIds = Maps.newHashMap();
    // The test fixes steps 3 and 4 as the YARN steps but not which role comes first, so the
    // results are keyed by role id instead of by position.
    yarnCmdWork
      = (YarnApplicationDiagnosticsCollectionCmdWork) works.getSteps().get(3).getWork();
    appIds.put(yarnCmdWork.getRoleId(), yarnCmdWork.getApplicationIds());

    yarnCmdWork
      = (YarnApplicationDiagnosticsCollectionCmdWork) works.getSteps().get(4).getWork();
    appIds.put(yarnCmdWork.getRoleId(), yarnCmdWork.getApplicationIds());

    assertTrue(appIds.containsKey(role.getId()));
    assertTrue(appIds.containsKey(role2.getId()));

    // Jobs sharing a service are grouped under its role in command order, giving [job-j1, job-j2]
    // for 50001 and [job-j3] for 50002.
    assertEquals(ImmutableList.of(jobId, jobId2), appIds.get(role.getId()));
    assertEquals(ImmutableList.of(jobId3), appIds.get(role2.getId()));
  }

  /**
   * Registers a fresh schedule mock for REPLICATION_SCHEDULE_ID on every call, which overrides any
   * earlier stub for that id, and then builds the args around it.
   */
  private ReplicationDiagnosticsCollectionArgs getArgs(
      ApiReplicationDiagnosticsCollectionArgs args) {
    DbCommandSchedule commandSchedule = mock(DbCommandSchedule.class);
    when(em.findCommandSchedule(REPLICATION_SCHEDULE_ID)).thenReturn(commandSchedule);
    return ReplicationDiagnosticsCollectionArgs.from(
        REPLICATION_SCHEDULE_ID, true, "11-22-33", args);
  }

  /**
   * Test the storeListingAndStatus method, both when the reports are
   * generated successfully and when report generation fails.
   *
   * @throws IOException
   */
  @Test
  public void testStoreListingStatus() throws IOException {
    // The output is built directly, without running doWork, so storeListingAndStatus can be
    // exercised in isolation against a mocked report generator.
    ReplicationDiagnosticsCollectionCmdWork.CollectionWorkOutput workOutput =
        new ReplicationDiagnosticsCollectionCmdWork.CollectionWorkOutput(-1L, -1L, "foo");
    ReplicationReportGenerator rrg = mock(ReplicationReportGenerator.class);

    final String hdfsListingContent = "hdfsListingContent";
    final String hdfsStatusContent = "hdfsStatusContent";
    final String hiveStatusContent = "hiveStatusContent";

    // For HDFS reports, the writer at argument 1 receives distinct text depending on the handler
    // type. Listing handlers get the listing content and all others get the status content, so
    // each output file can be identified by what it contains.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Writer w = (Writer)invocation.getArguments()[1];
        ReplicationReportGenerator.CsvWriter<?> handler =
            (ReplicationReportGenerator.CsvWriter<?>)invocation.getArguments()[2];
        if (handler instanceof ReplicationReportGenerator.HdfsListingCsvHandler) {
          w.write(hdfsListingContent);
        } else {
          w.write(hdfsStatusContent);
        }
        return null;
      }}).
      when(rrg).generateReplicationReportCSV(anyLong(), any(Writer.class),
          any(ReplicationReportGenerator.CsvWriter.class), anyLong());
    // The Hive report stub writes its own marker text, so hive-status.csv can be checked
    // separately.
    doAnswer(new Answer<Void>() {
      @Override
      public Void answer(InvocationOnMock invocation) throws Throwable {
        Writer w = (Writer)invocation.getArguments()[1];
        w.write(hiveStatusContent);
        return null;
      }}).
      when(rrg).generateHiveReportCSV(any(ApiReplicationCommand.class), any(Writer.class));

    // Test all args successful
    File storageDir = null;
    try {
      storageDir = createWritableTempDir();
      // With every generator succeeding, the method returns true and stays waiting. It writes
      // three files, each holding its generator's text.
      assertTrue(workOutput.storeListingAndStatus(storageDir, null, true, rrg));
      assertTrue(workOutput.inWait());
      validateFileAndContents(storageDir,
          "hive-status.csv",
          hiveStatusContent);
      validateFileAndContents(storageDir,
          "source-listing.csv",
          hdfsListingContent);
      validateFileAndContents(storageDir,
          "copy-status.csv",
          hdfsStatusContent);

      // Test getting a failure
      FileUtils.deleteDirectory(storageDir);
      storageDir = createWritableTempDir();
      final String errorTestMessage = "testMessage";
      // An IOException from the Hive report must not abort the whole operation. The HDFS files are
      // still written, and the exception message goes to status-error.log.
      doThrow(new IOException(errorTestMessage)).
        when(rrg).generateHiveReportCSV(any(ApiReplicationCommand.class), any(Writer.class));
      assertTrue(workOutput.storeListingAndStatus(storageDir, null, true, rrg));
      assertTrue(workOutput.inWait());
      validateFileAndContents(storageDir,
          "source-listing.csv",
          hdfsListingContent);
      validateFileAndContents(storageDir,
          "copy-status.csv",
          hdfsStatusContent);
      validateFileAndContents(storageDir,
          "status-error.log",
          errorTestMessage);

      // Test with other failures
      FileUtils.deleteDirectory(storageDir);
      storageDir = createWritableTempDir();
      // The HDFS report generation now also throws IOException. The method still returns true and
      // keeps waiting, and the message is again logged.
      doThrow(new IOException(errorTestMessage)).
        when(rrg).generateReplicationReportCSV(anyLong(), any(Writer.class),
            any(ReplicationReportGenerator.CsvHandler.class), anyLong());
      assertTrue(workOutput.storeListingAndStatus(storageDir, null, true, rrg));
      assertTrue(workOutput.inWait());
      validateFileAndContents(storageDir,
          "status-error.log",
          errorTestMessage);

      // Test with immediate failure
      FileUtils.deleteDirectory(storageDir);
      storageDir = createWritableTempDir();
      // A RuntimeException is handled differently from an IOException: the method returns false,
      // leaves the wait state and sets the COLLECT_LISTING_STATUS_ERROR message.
      doThrow(new RuntimeException(errorTestMessage)).
        when(rrg).generateReplicationReportCSV(anyLong(), any(Writer.class),
            any(ReplicationReportGenerator.CsvHandler.class), anyLong());
      assertFalse(workOutput.storeListingAndStatus(storageDir, null, true, rrg));
      assertFalse(workOutput.inWait());
      assertEquals(
          ReplicationDiagnosticsCollectionCommand.I18nKeys.COLLECT_LISTING_STATUS_ERROR
            .getKey(),
          workOutput.getMessage().messageId);
    } finally {
      // Clear the temp files
      if (storageDir != null) {
        try {
          // Cleanup errors are swallowed so they cannot replace an assertion failure raised in the
          // try block.
          FileUtils.deleteDirectory(storageDir);
        } catch (IOException ex) {
          // ignore
        }
      }
    }
  }

  /**
   * Test that the given content is part of the given file which exists in the
   * given directory.
   *
   * @param storageDir Directory the file should be located in.
   * @param fileName Name of the file.
   * @param content String expected to be in the file.
   * @throws IOException On read errors
   */
  private void validateFileAndContents(File storageDir, String fileName,
      String content) throws IOException {
    // The check uses contains instead of equality, so files that hold more than the expected text
    // still pass.
    File file = new File(storageDir, fileName);
    assertTrue(file.exists());
    assertTrue(file.isFile());
    String fileContent = FileUtils.readFileToString(file);
    assertTrue("content: " + content + " not found in file: " + fileName
        + " found: "
        + fileContent, fileContent.contains(content));
  }

  /**
   * Create a temp directory in the os temp directory that is writable
   * and returns it.
   *
   * @return A writable directory in the os temp directory.
   */
  private File createWritableTempDir() {
    File tempDir = FileUtils.getTempDirectory();
    assertNotNull(tempDir);
    assertTrue(tempDir.isDirectory());
    assertTrue(tempDir.canWrite());
    // The random suffix keeps runs from reusing a directory. mkdirs returns false if the directory
    // already exists, which would fail the assertion below.
    File storageDir = new File(tempDir, "storeTest" + Math.random());
    assertTrue(storageDir.mkdirs());
    assertNotNull(storageDir);
    assertTrue(storageDir.isDirectory());
    assertTrue(storageDir.canWrite());
    return storageDir;
  }

  /**
   * The anonymous subclass overrides the package-private hooks. It returns the fixed storage and
   * results directories, ignoring the temp storage argument, and returns the given handler for any
   * schedule, so constructWork touches neither the filesystem nor real handler lookup.
   */
  private ReplicationDiagnosticsCollectionCommand getCommand(
      final ReplicationHandler mock) {
    return new ReplicationDiagnosticsCollectionCommand(sdp) {
          @Override
          String fetchStorageDir() throws IOException {
            return STORAGE_DIR;
          }

          @Override
          String fetchResultsDir(String tempStorageDir) throws IOException {
            return RESULTS_DIR;
          }

          @Override
          ReplicationHandler getHandler(DbCommandSchedule commandSchedule) {
            return mock;
          }
      };
  }

}
