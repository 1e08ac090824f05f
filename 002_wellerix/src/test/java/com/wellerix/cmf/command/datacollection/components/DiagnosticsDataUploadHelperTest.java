/*
 * Checks how DiagnosticsDataUploadHelper assembles and runs diagnostics collection work, using
 * mocked command contexts and entity managers. The first test walks the step list returned by
 * createDiagnosticsDataUploadCmdWorkFor and checks the order: caller steps, then pre-archiving
 * setup, then archivers, then archive creation, then upload. The archiver and estimator tests
 * first fill the per-command state for command id 1 with arguments, then check how many futures
 * come back. The blocking test swaps in a one-minute expiry and a never-finishing archiver, and
 * expects runArchivers to return at once and the future to be cancelled later by interruption.
 */
package com.wellerix.cmf.command.datacollection.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.datacollection.DataArchiver;
import com.wellerix.cmf.command.datacollection.DataArchiverCategory;
import com.wellerix.cmf.command.datacollection.DataArchiverCmdWork;
import com.wellerix.cmf.command.datacollection.DataArchiverFactory;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundleArchiveCreatorCmdWork;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundlePreArchivingSetupCmdWork;
import com.wellerix.cmf.command.datacollection.DiagnosticsBundleUploaderCmdWork;
import com.wellerix.cmf.command.datacollection.DiagnosticsDataUploadCmdArgs;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatCmdArgs;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper.ArchiveType;
import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Unit tests for DiagnosticsDataUploadHelper
 */
public class DiagnosticsDataUploadHelperTest extends BaseTest {

  @Test
  public void testCreateDiagnosticsDataUploadCmdWorkFor() {
    // Two distinct mocks, so the equality checks below can tell the caller's steps apart by
    // identity and position.
    List<CmdStep> dataCollectionSteps = Lists.newArrayList(
      mock(CmdStep.class), mock(CmdStep.class));
    DiagnosticsDataUploadCmdArgs args =
      new DiagnosticsDataUploadCmdArgs(ArchiveType.GLOBAL_HOST_STATISTICS_SUPPORT_BUNDLE);
    args.setPhoneHome(true);

    List<DataArchiverCategory> dataArchiverCategories = Lists.newArrayList(
      DataArchiverCategory.COLLECT_BASIC_METADATA,
      DataArchiverCategory.COLLECT_EVENTS,
      DataArchiverCategory.COLLECT_MGMT_DEBUG_PAGES);
    DiagnosticsDataUploadHelper dduh = new DiagnosticsDataUploadHelper();
    SeqCmdWork work = dduh.createDiagnosticsDataUploadCmdWorkFor(
      dataCollectionSteps, "testKey", args, dataArchiverCategories, false);
    List<CmdStep> generatedSteps = work.getSteps();
    // The count is the caller's 2 steps plus the 3 archiver categories plus 3 fixed steps
    // (pre-archiving setup, archive creator, uploader), so 2 + 3 + 3 = 8.
    assertEquals(
      dataCollectionSteps.size() + dataArchiverCategories.size() + 3,
      generatedSteps.size());

    // Verify the passed in steps are at the start.
    int verifiedIndex = -1;
    // verifiedIndex starts at -1 and is incremented before each check, so after this loop it
    // points at the last caller step.
    for (CmdStep expectedStep : dataCollectionSteps) {
      verifiedIndex++;
      assertEquals(expectedStep, generatedSteps.get(verifiedIndex));
    }

    // Verify the prep work step.
    verifiedIndex++;
    // The setup step must come straight after the caller's steps and before any archiver.
    CmdWork genWork = generatedSteps.get(verifiedIndex).getWork();
    assertTrue(genWork instanceof DiagnosticsBundlePreArchivingSetupCmdWork);

    // Verify generated archivers.
    for (DataArchiverCategory cat : dataArchiverCategories) {
      verifiedIndex++;
      // One archiver step is expected per category, in the same order as the category list.
      DataArchiverCmdWork generatedWork = (DataArchiverCmdWork) generatedSteps.get(verifiedIndex).getWork();
      assertEquals(cat, generatedWork.getArchiverCategory());
    }

    // Verify the rest of the workflow.
    verifiedIndex++;
    // The archive creator follows the last archiver, and the uploader is the final step.
    genWork = generatedSteps.get(verifiedIndex).getWork();
    assertTrue(genWork instanceof DiagnosticsBundleArchiveCreatorCmdWork);

    verifiedIndex++;
    genWork = generatedSteps.get(verifiedIndex).getWork();
    assertTrue(genWork instanceof DiagnosticsBundleUploaderCmdWork);
  }

  @Test
  public void testRunArchivers() throws InterruptedException {
    // The mocked context reports command id 1 and the service data provider inherited from
    // BaseTest.
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    when(ctx.getCommandId()).thenReturn(1L);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);

    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(ctx.getCmfEM()).thenReturn(cmfEM);
    // findCommand is stubbed for any id, so lookups during the run get a mock command instead of
    // null.
    when(cmfEM.findCommand(anyLong())).thenReturn(mock(DbCommand.class));

    DiagnosticsDataUploadHelper dduh = new DiagnosticsDataUploadHelper();
    // The state is fetched for the same id the context reports, so the arguments set next are the
    // ones tied to this command.
    DiagnosticsDataCollectionCommandState commandState =
      dduh.getCommandState(ctx.getCommandId());
    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    commandState.setArguments(args);

    List<Future<Void>> futures = dduh.runArchivers(
      DataArchiverCategory.COLLECT_REPLICATION_HISTORY, ctx);
    // With default arguments, the replication history category is expected to produce exactly one
    // future.
    assertEquals(1, futures.size());
  }

  @Test
  public void testRunEstimators() throws InterruptedException {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    when(ctx.getCommandId()).thenReturn(1L);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);

    CmfEntityManager em = mock(CmfEntityManager.class);
    when(ctx.getCmfEM()).thenReturn(em);
    when(em.findCommand(anyLong())).thenReturn(mock(DbCommand.class));

    DiagnosticsDataUploadHelper dduh = new DiagnosticsDataUploadHelper();
    DiagnosticsDataCollectionCommandState commandState =
      dduh.getCommandState(ctx.getCommandId());
    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setStartTime(new Instant());
    args.setEndTime(new Instant());
    args.setBundleSizeBytes(100L);
    commandState.setArguments(args);

    // Estimators take the arguments directly; with a start, end and a 100-byte bundle size, one
    // future is expected.
    List<Future<Long>> futures = dduh.runEstimators(args, ctx);
    assertEquals(1, futures.size());
  }

  @Test
  public void testRunArchiversWithBlockingCall() throws Exception {
    CmdWorkCtx ctx = mock(CmdWorkCtx.class);
    when(ctx.getCommandId()).thenReturn(1L);
    when(ctx.getServiceDataProvider()).thenReturn(sdp);

    CmfEntityManager cmfEM = mock(CmfEntityManager.class);
    when(ctx.getCmfEM()).thenReturn(cmfEM);
    when(cmfEM.findCommand(anyLong())).thenReturn(mock(DbCommand.class));

    final int expiryMinutes = 1;
    final CountDownLatch latch = new CountDownLatch(1);
    final AtomicBoolean cancelledSuccessfully = new AtomicBoolean(false);
    // blockedFor is 1 minute in milliseconds, 60,000 ms, and serves both as the limit for
    // runArchivers to return and as the base wait for the latch.
    final long blockedFor = TimeUnit.MINUTES.toMillis(expiryMinutes);

    DiagnosticsDataUploadHelper dduh = new DiagnosticsDataUploadHelper() {
      @Override
      protected long getArchiveExpiryMinutes() {
        // Shortens the archive expiry to 1 minute so the cancel happens within the test's wait.
        return 1;
      }

      @Override
      protected DataArchiverFactory getDataArchiverFactory() {
        DataArchiverFactory result = mock(DataArchiverFactory.class);
        DataArchiver blocking = mock(DataArchiver.class);
        try {
          doAnswer(new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock invocation) throws Throwable {
              try {
                // Sleeps 10 minutes, far past the 1-minute expiry, so only an interrupt ends it
                // early; the catch records that it was interrupted.
                Thread.sleep(TimeUnit.MINUTES.toMillis(10));
              } catch (InterruptedException e) {
                cancelledSuccessfully.set(true);
              }
              // Counted down whether interrupted or not, so the test thread can wait for the
              // archiver to finish.
              latch.countDown();
              return null;
            }
          }).when(blocking).call();
        } catch (Exception e) {
          throw new IllegalStateException("This should never happen");
        }

        // Any category, arguments, state and context yield the single blocking archiver, so
        // runArchivers gets exactly one task.
        when(result.createArchivers(any(DataArchiverCategory.class),
                                    any(DiagnosticsDataUploadCmdArgs.class),
                                    any(DiagnosticsDataCollectionCommandState.class),
                                    any(CmdWorkCtx.class))).thenReturn(
          Collections.singletonList(blocking));
        return result;
      }
    };
    DiagnosticsDataCollectionCommandState commandState =
      dduh.getCommandState(ctx.getCommandId());
    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    commandState.setArguments(args);
    long starttime = System.currentTimeMillis();
    List<Future<Void>> futures = dduh.runArchivers(
      DataArchiverCategory.COLLECT_REPLICATION_HISTORY, ctx);
    long timetaken = System.currentTimeMillis() - starttime;
    // runArchivers must return before the expiry elapses, so it does not block on the archiver
    // finishing.
    assertTrue(timetaken < blockedFor);
    Future<Void> future = Iterables.getOnlyElement(futures, null);
    assertNotNull(future);
    // Right after return the archiver is still sleeping, so its future is not done yet.
    assertFalse(future.isDone());
    // Waits at most 60,000 + 10,000 = 70,000 ms, leaving 10 seconds past the expiry for the cancel
    // to happen.
    latch.await(blockedFor + 10000, TimeUnit.MILLISECONDS);
    assertTrue(future.isDone());
    // A cancelled future plus a recorded interrupt show the running task was cancelled with
    // interruption after expiry.
    assertTrue(future.isCancelled());
    assertTrue(cancelledSuccessfully.get());
  }
}
