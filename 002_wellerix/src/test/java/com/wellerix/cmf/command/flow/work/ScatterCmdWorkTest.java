/*
 * Tests ScatterCmdWork, which runs a list of child works in one doWork call and combines their
 * outputs into one result. The expected results are wait if any child waits, success once all
 * children finish, and failure when a child fails unless its step ignores failure. Dummy works
 * cover these outcome rules, optionally after a JSON round trip of both the work and its output.
 * Mockito mocks on a shared mocked context cover onFinish dispatch, config-helper caching and
 * flush-mode switching. JUnit builds a fresh instance for each test, and before() must stub the
 * mock works before any test calls doWork.
 */
package com.wellerix.cmf.command.flow.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.DummyCmdWork;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.Lists;

import javax.persistence.FlushModeType;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ScatterCmdWorkTest {

    /**
     * Built with true, foo and bar are the works the tests expect to leave the scatter in wait,
     * which testAllWait and testSomeWait rely on.
     */
    private final CmdWork work1 = new DummyCmdWork("foo", true);
    private final CmdWork work2 = new DummyCmdWork("bar", true);
    /**
     * Built with false, baz and boo are expected to finish, so a scatter of only these two
     * succeeds in testNoWait.
     */
    private final CmdWork work3 = new DummyCmdWork("baz", false);
    private final CmdWork work4 = new DummyCmdWork("boo", false);
    /**
     * The extra false argument makes this dummy yield a failure, as testFail expects, and it
     * shares the name boo with work4.
     */
    private final CmdWork failWork = new DummyCmdWork("boo", false, false);

    // works used to verify that onFinish is called correctly
    private final CmdWork mockWork1 = Mockito.mock(CmdWork.class);
    private final CmdWork mockWork2 = Mockito.mock(CmdWork.class);
    /**
     * A fixed failure output kept as a field so testOnFinish can verify that onFinish receives
     * this exact instance.
     */
    private final WorkOutput mockFailWorkOut =
            WorkOutputs.failure(null, "fail");
    private final CmdWork mockFailWork = Mockito.mock(CmdWork.class);

    /**
     * The same mocked context goes to every doWork here, and its config helper and entity manager
     * mocks are what the cache and flush-mode tests verify.
     */
    private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();

    @Before
    public void before() {
        // These stubs match only this ctx instance, so doWork with any other context would return
        // the mock default of null.
        WorkOutput out = MockUtil.mockWaitOutput();
        Mockito.when(mockWork1.doWork(ctx)).thenReturn(out);
        Mockito.when(mockWork2.doWork(ctx)).thenReturn(out);
        Mockito.when(mockFailWork.doWork(ctx)).thenReturn(mockFailWorkOut);
    }

    /**
     * Runs the work and checks that each child ran and what the combined result is: outcome null
     * expects a wait output, true expects success and false expects failure. Every child is cast
     * to DummyCmdWork, so only dummy-built works can go through here.
     */
    private void testScatter(ScatterCmdWork work, boolean serialize,
            Boolean outcome) {
        if (serialize) {
            // Round-trips through JSON and carries on with the copy, so the run also checks that a
            // deserialized work keeps its behaviour.
            String json = JsonUtil2.valueAsString(work);
            ScatterCmdWork desWork =
                    JsonUtil2.valueFromString(ScatterCmdWork.class, json);
            assertEquals(work, desWork);
            work = desWork;
        }

        WorkOutput out = work.doWork(ctx);
        for (CmdWork wrk : work.getWorks()) {
            DummyCmdWork dummyWork = (DummyCmdWork) wrk;
            assertTrue(dummyWork.isDone());
        }
        if (outcome == null) {
            assertTrue(out.inWait());
        } else {
            assertEquals(outcome ? WorkOutputType.SUCCESS
                    : WorkOutputType.FAILURE, out.getType());
        }

        // The output must survive JSON as well, including a wait output produced by the
        // round-tripped work.
        if (serialize) {
            String json = JsonUtil2.valueAsString(out);
            WorkOutput desOut = JsonUtil2.valueFromString(WorkOutput.class,
                    json);
            assertEquals(out, desOut);
        }
    }
    @Test
    public void testAllWait() {
        testScatter(ScatterCmdWork.of(work1, work2), false, null);
        testScatter(ScatterCmdWork.of(work1, work2), true, null);
    }

    @Test
    public void testSomeWait() {
        testScatter(ScatterCmdWork.of(work1, work2, work3), false, null);
        testScatter(ScatterCmdWork.of(work1, work2, work3), true, null);
    }

    @Test
    public void testNoWait() {
        testScatter(ScatterCmdWork.of(work3, work4), false, true);
        testScatter(ScatterCmdWork.of(work3, work4), true, true);
    }

    @Test
    public void testFail() {
        testScatter(ScatterCmdWork.of(failWork), false, false);
    }

    @Test
    public void testIgnoreFail() {
        // With the step's second argument true, the same failing work that yields FAILURE in
        // testFail makes the scatter succeed.
        testScatter(ScatterCmdWork
                .ofSteps(Lists.newArrayList(CmdStep.of(failWork, true))), false,
                true);
    }

    @Test
    public void testOnFinish() {
        ScatterCmdWork work = ScatterCmdWork.of(mockWork1, mockFailWork);
        work.doWork(ctx);

        // Job is in wait, so onFinish should not be called
        Mockito.verify(mockWork1, Mockito.never()).onFinish(Mockito
                .any(WorkOutput.class), Mockito.any(CmdWorkCtx.class));

        // Job fails, so onFinish should be called, with the output of the last
        // work
        Mockito.verify(mockFailWork, Mockito.times(1)).onFinish(mockFailWorkOut,
                ctx);
    }

    @Test
    public void testEnableConfigHelperCache() {
        // The third flag is tied to the config helper: true gives exactly one enableCache and one
        // disableCache on the context's entity manager across doWork plus onFinish, and false
        // gives neither.
        ScatterCmdWork work = ScatterCmdWork.of(Lists.newArrayList(
               CmdStep.of(mockWork1), CmdStep.of(mockWork2)), true, true);
        WorkOutput output = work.doWork(ctx);
        work.onFinish(output, ctx);

        Mockito.verify(ctx.getServiceDataProvider().getConfigHelper(),
                Mockito.times(1)).enableCache(ctx.getCmfEM());
        Mockito.verify(ctx.getServiceDataProvider().getConfigHelper(),
                Mockito.times(1)).disableCache(ctx.getCmfEM());

        // Clears the first run's recorded calls so the times(0) checks see only the second work.
        Mockito.reset(ctx.getServiceDataProvider().getConfigHelper());
        work = ScatterCmdWork.of(Lists.newArrayList(
                CmdStep.of(mockWork1), CmdStep.of(mockWork2)), true, false);
        output = work.doWork(ctx);
        work.onFinish(output, ctx);

        Mockito.verify(ctx.getServiceDataProvider().getConfigHelper(),
                Mockito.times(0)).enableCache(ctx.getCmfEM());
        Mockito.verify(ctx.getServiceDataProvider().getConfigHelper(),
                Mockito.times(0)).disableCache(ctx.getCmfEM());
    }

    @Test
    public void testBatchCommit() {
        // The second flag drives flush mode: true sets COMMIT and then AUTO once each across
        // doWork and onFinish, and false leaves flush mode untouched.
        ScatterCmdWork work = ScatterCmdWork.of(Lists.newArrayList(
                CmdStep.of(mockWork1), CmdStep.of(mockWork2)), true, true);
        WorkOutput output = work.doWork(ctx);
        work.onFinish(output, ctx);

        Mockito.verify(ctx.getCmfEM(),
                Mockito.times(1)).setFlushMode(FlushModeType.COMMIT);
        Mockito.verify(ctx.getCmfEM(),
                Mockito.times(1)).setFlushMode(FlushModeType.AUTO);

        // As above, the reset keeps the first run's setFlushMode calls out of the zero-count
        // checks.
        Mockito.reset(ctx.getCmfEM());
        work = ScatterCmdWork.of(Lists.newArrayList(
                CmdStep.of(mockWork1), CmdStep.of(mockWork2)), false, true);
        output = work.doWork(ctx);
        work.onFinish(output, ctx);

        Mockito.verify(ctx.getCmfEM(),
                Mockito.times(0)).setFlushMode(FlushModeType.COMMIT);
        Mockito.verify(ctx.getCmfEM(),
                Mockito.times(0)).setFlushMode(FlushModeType.AUTO);
    }
}
