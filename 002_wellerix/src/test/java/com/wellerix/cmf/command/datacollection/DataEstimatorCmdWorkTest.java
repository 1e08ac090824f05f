/*
 * Checks that GlobalCollectHostStatisticsCommand.constructWork adds a DataEstimatorCmdWork as a
 * third step only when the arguments carry a start time with estimation enabled. With such
 * arguments, the estimator keeps the same argument values and its doWork returns an output that is
 * waiting. setupTests puts a mock DiagnosticsDataUploadHelper into sdp. The mock's
 * createDiagnosticsDataUploadCmdWorkFor wraps its first argument into a SeqCmdWork, so the steps
 * the command builds can be inspected directly. createGlobalCollectHostStatCmdArgs sets the start
 * time and the estimation flag together, and that single switch is what separates the two tests.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.server.cmf.MockBaseTest;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Unit Tests for {@link DataEstimatorCmdWork}
 */
public class DataEstimatorCmdWorkTest extends MockBaseTest {

  /**
   * A new mock is created before each test, so stubs set in one test do not carry over to the
   * next.
   */
  DiagnosticsDataUploadHelper helper;

  @Before
  public void setupTests() {
    helper = Mockito.mock(DiagnosticsDataUploadHelper.class);
    Mockito.when(sdp.getDiagnosticsDataUploadHelper()).thenReturn(helper);
    // The matchers accept any arguments, so this stub answers however the command calls the
    // helper.
    Mockito.when(helper.createDiagnosticsDataUploadCmdWorkFor(Matchers.anyList(),
        Matchers.anyString(), Matchers.any(DiagnosticsDataUploadCmdArgs.class), Matchers.anyList(),
        Matchers.anyBoolean())).thenAnswer(new Answer<CmdWork>() {
      @Override
      public CmdWork answer(InvocationOnMock invocation)
          throws Throwable {
        // The command's own step list is returned inside a SeqCmdWork, so getSteps below shows
        // exactly the steps the command passed to the helper.
        return SeqCmdWork.of((List<CmdStep>)invocation.getArguments()[0]);
      }
    });
  }

  /**
   * Test whether while constructing, the {@link GlobalCollectHostStatisticsCommand}
   * inserts an estimation step {@link DataEstimatorCmdWork}. when necessary fields
   * are set.
   */
  @Test
  public void testConstructionWithEstimationStep() {
    long startTime = System.currentTimeMillis();
    // Instant(long) takes milliseconds, so the window is 60 ms long; the bundle size is 100 bytes.
    GlobalCollectHostStatCmdArgs args = createGlobalCollectHostStatCmdArgs(100L,
        new Instant(startTime), new Instant(startTime + 60L));

    GlobalCollectHostStatisticsCommand command =
        (GlobalCollectHostStatisticsCommand)sdp.getServiceHandlerRegistry()
            .getGlobalCommand("global-collect-host-statistics");
    CmdWork work = command.constructWork(null, args);
    Assert.assertNotNull(work);
    Assert.assertTrue(work instanceof SeqCmdWork);

    SeqCmdWork seqCmdWorks = (SeqCmdWork)work;
    List<CmdStep> steps = seqCmdWorks.getSteps();
    // With estimation enabled there are three steps and the estimator is last, at index 2. Without
    // it, the other test expects two steps.
    Assert.assertEquals(3, steps.size());
    Assert.assertEquals(DataEstimatorCmdWork.class, steps.get(2).getWork().getClass());
    DataEstimatorCmdWork estimatorCmdWork = (DataEstimatorCmdWork)steps.get(2).getWork();
    Assert.assertNotNull(estimatorCmdWork.getArgs());
    Assert.assertTrue(estimatorCmdWork.getArgs() instanceof  GlobalCollectHostStatCmdArgs);
    GlobalCollectHostStatCmdArgs actualArgs = (GlobalCollectHostStatCmdArgs)estimatorCmdWork.getArgs();
    Assert.assertEquals(args.getStartTime(), actualArgs.getStartTime());
    Assert.assertEquals(args.getEndTime(), actualArgs.getEndTime());
    // Comparing start, end and bundle size shows the estimator was given arguments with the same
    // values the test built.
    Assert.assertEquals(args.getBundleSizeBytes(), actualArgs.getBundleSizeBytes());

    // The estimator reaches sdp and the entity manager only through this context, so both are
    // stubbed; em comes from MockBaseTest.
    CmdWorkCtx ctx = Mockito.mock(CmdWorkCtx.class);
    Mockito.when(ctx.getServiceDataProvider()).thenReturn(sdp);
    Mockito.when(ctx.getCmfEM()).thenReturn(em);
    DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState commandState =
        Mockito.mock(DiagnosticsDataUploadHelper.DiagnosticsDataCollectionCommandState.class);
    // ctx.getCommandId is not stubbed, so the mock returns Mockito's default; anyLong makes the
    // helper return the mocked state whatever id is asked for.
    Mockito.when(helper.getCommandState(Matchers.anyLong())).thenReturn(commandState);
    DataEstimatorCmdWork estimateWork = (DataEstimatorCmdWork)steps.get(2).getWork();
    WorkOutput output = estimateWork.doWork(ctx);
    Assert.assertTrue(output.inWait());
  }

  /**
   * Test whether while constructing, the {@link GlobalCollectHostStatisticsCommand}
   * does not insert an estimation step {@link DataEstimatorCmdWork}. when necessary fields
   * are not set.
   */
  @Test
  public void testConstructionWithoutEstimateStep() {
    // A null start time leaves the estimation flag unset, which is the case where the command
    // should not add the estimator step.
    GlobalCollectHostStatCmdArgs args = createGlobalCollectHostStatCmdArgs(
        100L, null, new Instant());

    GlobalCollectHostStatisticsCommand command =
        (GlobalCollectHostStatisticsCommand)sdp.getServiceHandlerRegistry()
            .getGlobalCommand("global-collect-host-statistics");
    CmdWork work = command.constructWork(null, args);
    Assert.assertNotNull(work);
    Assert.assertTrue(work instanceof SeqCmdWork);

    SeqCmdWork seqCmdWorks = (SeqCmdWork)work;
    List<CmdStep> steps = seqCmdWorks.getSteps();
    Assert.assertEquals(2, steps.size());
    // Both remaining steps are checked so the estimator cannot be hiding at either position.
    Assert.assertNotEquals(DataEstimatorCmdWork.class, steps.get(0).getWork().getClass());
    Assert.assertNotEquals(DataEstimatorCmdWork.class, steps.get(1).getWork().getClass());
  }

  /**
   * Creates the {@link GlobalCollectHostStatCmdArgs} for test.
   */
  private GlobalCollectHostStatCmdArgs createGlobalCollectHostStatCmdArgs(
      long bundleSize, Instant startTime, Instant endTime) {
    GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setBundleSizeBytes(bundleSize);
    // The estimation flag is only turned on together with a start time, so a caller cannot get one
    // without the other through this helper.
    if (startTime != null) {
      args.setStartTime(startTime);
      args.setEnableEstimation(true);
    }
    args.setEndTime(endTime);
    return args;
  }
}
