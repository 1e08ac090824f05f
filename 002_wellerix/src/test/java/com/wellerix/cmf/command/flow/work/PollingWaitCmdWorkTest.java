/*
 * Unit tests for PollingWaitCmdWork wrapping a mocked CmdWork that first returns a waiting output
 * and then success. Calling update on the waiting output does not re-run the wrapped work; only a
 * further doWork on the poller does, and it then yields SUCCESS. Aborting the poller's output
 * forwards onAbort to the wrapped waiting output.
 */
package com.wellerix.cmf.command.flow.work;

import static com.wellerix.cmf.command.flow.MockUtil.mockWaitOutput;
import static com.wellerix.cmf.command.flow.MockUtil.mockWorkOutput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;

import org.junit.Before;
import org.junit.Test;

public class PollingWaitCmdWorkTest {

    private final CmdWork work = mock(CmdWork.class);
    private final CmdWorkCtx ctx = MockUtil.mockCmdWorkCtx();
    private final WorkOutput waitOut = mockWaitOutput();
    private final WorkOutput successOut = mockWorkOutput(WorkOutputType.SUCCESS);

    @Before
    public void before() {
        // Consecutive stubbing: the first doWork returns the wait output and every later call
        // returns success.
        when(work.doWork(ctx)).thenReturn(waitOut).thenReturn(successOut);
    }

    @Test
    public void testPoll() {
        PollingWaitCmdWork poll = PollingWaitCmdWork.of(work);
        WorkOutput out = poll.doWork(ctx);
        verify(work, times(1)).doWork(ctx);
        assertTrue(out.inWait());
        out = out.update(ctx);
        // The count stays at one, showing update does not poll the wrapped work.
        verify(work, times(1)).doWork(ctx);
        out = poll.doWork(ctx);
        verify(work, times(2)).doWork(ctx);
        assertFalse(out.inWait());
        assertEquals(WorkOutputType.SUCCESS, out.getType());
    }

    @Test
    public void testAbort() {
        PollingWaitCmdWork poll = PollingWaitCmdWork.of(work);
        WorkOutput out = poll.doWork(ctx);
        verify(work, times(1)).doWork(ctx);
        assertTrue(out.inWait());
        out.onAbort(ctx);

        // The abort must reach the wrapped work's own waiting output, not just the poller's.
        verify(waitOut).onAbort(ctx);
    }
}
