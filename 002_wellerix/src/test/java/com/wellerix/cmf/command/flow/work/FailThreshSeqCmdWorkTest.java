/*
 * Unit tests for FailThreshSeqCmdWork, which runs a list of CmdWork steps in order and decides the
 * overall result from how many failed against a threshold. With a threshold of 2, one failure
 * still gives SUCCESS and three give FAILURE. In the failing case all five steps still run, as the
 * call counts show. The description test drives waiting steps one doWork call at a time and checks
 * the progress counters.
 */
package com.wellerix.cmf.command.flow.work;

import static com.wellerix.cmf.command.flow.MockUtil.mockCmdWorkCtx;
import static com.wellerix.cmf.command.flow.WorkOutputs.failure;
import static com.wellerix.cmf.command.flow.WorkOutputs.success;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import org.junit.Before;
import org.junit.Test;

public class FailThreshSeqCmdWorkTest {

    private CmdWorkCtx ctx = mockCmdWorkCtx();
    private CmdWork successWork;
    private CmdWork failureWork;
    /**
     * Shared by all tests. One failure stays below it, three exceed it.
     */
    private static final int FAIL_THRESH = 2;

    @Before
    public void before() {
        successWork = mock(CmdWork.class);
        // The same mock fills several list positions, so times(...) counts add up over every
        // position it occupies.
        when(successWork.doWork(ctx)).thenReturn(success("yay"));

        failureWork = mock(CmdWork.class);
        when(failureWork.doWork(ctx)).thenReturn(failure(null, "boo"));
    }

    @Test
    public void testAllSuccess() {
        FailThreshSeqCmdWork ftSeq =
                FailThreshSeqCmdWork.of(ImmutableList.of(successWork, successWork, successWork), FAIL_THRESH);
        assertEquals(WorkOutputType.SUCCESS, ftSeq.doWork(ctx).getType());
        verify(successWork, times(3)).doWork(ctx);
    }

    @Test
    public void testSuccessWithBelowThreshFails() {
        FailThreshSeqCmdWork ftSeq =
                FailThreshSeqCmdWork.of(ImmutableList.of(successWork, failureWork, successWork), FAIL_THRESH);
        assertEquals(WorkOutputType.SUCCESS, ftSeq.doWork(ctx).getType());
        verify(successWork, times(2)).doWork(ctx);
        verify(failureWork, times(1)).doWork(ctx);
    }

    @Test
    public void testFailure() {
        FailThreshSeqCmdWork ftSeq =
                FailThreshSeqCmdWork.of(ImmutableList.of(successWork, failureWork, failureWork, successWork, failureWork),
                        FAIL_THRESH);
        assertEquals(WorkOutputType.FAILURE, ftSeq.doWork(ctx).getType());
        verify(successWork, times(2)).doWork(ctx);
        verify(failureWork, times(3)).doWork(ctx);
    }

    @Test
    public void testDescriptions() {
        FailThreshSeqCmdWork ftSeq =
                FailThreshSeqCmdWork.of(ImmutableList.of(mockOnceWaitOutput(true, "Work1"),
                        mockOnceWaitOutput(false, "Work2"),
                        mockOnceWaitOutput(true, "Work3")),
                        FAIL_THRESH);
        ftSeq.doWork(ctx);
        // Trace: the first call starts Work1 (0 attempts, 0 successes). The second finishes Work1
        // as success and starts Work2 (1, 1). The third finishes Work2 as failure (2, 1). The
        // fourth finishes Work3 (3, 2) with no current step, so the suffix is empty.
        assertEquals(getDesc(3, 0, 0, "Work1"), ftSeq.getDescription(ctx));
        ftSeq.doWork(ctx);
        assertEquals(getDesc(3, 1, 1, "Work2"), ftSeq.getDescription(ctx));
        ftSeq.doWork(ctx);
        assertEquals(getDesc(3, 2, 1, "Work3"), ftSeq.getDescription(ctx));
        ftSeq.doWork(ctx);
        assertEquals(getDesc(3, 3, 2, null), ftSeq.getDescription(ctx));
    }

    /**
     * Builds the expected message. A null step description becomes an empty suffix; otherwise it
     * is wrapped as " (desc)".
     */
    private MessageWithArgs getDesc(int stepCount, int attempts, int success, String desc) {
        return MessageWithArgs.of(
                "message.command.flow.work.failThreshSeq.desc",
                String.valueOf(stepCount),
                String.valueOf(attempts),
                String.valueOf(success),
                desc == null ? "" : " (" + desc + ")");
    }

    /**
     * Mock a nested CmdWork instance that returns a wait output that is reported as done after the first call of
     * update().
     */
    private CmdWork mockOnceWaitOutput(boolean success, String desc) {
        WorkOutput waitOutput = mock(WorkOutput.class);
        when(waitOutput.inWait()).thenReturn(true);
        when(waitOutput.getMessage()).thenReturn(MessageWithArgs.of("someMsg"));
        CmdWork waitOnceWork = mock(CmdWork.class);
        when(waitOnceWork.doWork(ctx)).thenReturn(waitOutput);
        when(waitOnceWork.getDescription(ctx)).thenReturn(MessageWithArgs.of(desc));

        // The waiting output itself keeps reporting inWait as true. Only the object returned from
        // update is done, with its type chosen by the success flag.
        WorkOutput doneOutput = mock(WorkOutput.class);
        when(doneOutput.inWait()).thenReturn(false);
        when(doneOutput.getMessage()).thenReturn(MessageWithArgs.of("someMsg"));
        when(doneOutput.getType()).thenReturn(success ? WorkOutputType.SUCCESS : WorkOutputType.FAILURE);
        when(waitOutput.update(ctx)).thenReturn(doneOutput);
        return waitOnceWork;
    }
}
