/*
 * Runs a FuturesWaitOutput that is also its own CmdWork inside a one-step SeqCmdWork and expects
 * SUCCESS. Its futures are ten tasks on a ten-thread pool, each sleeping three seconds and
 * returning its thread name. The run uses a mocked context and happens inside an HaModeEnforcer
 * that try-with-resources closes.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.HaModeEnforcer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class FutureWaitOutputTest extends BaseTest {


  class MockArchiver extends FuturesWaitOutput<String> implements CmdWork {

    /**
     * Ten threads for ten tasks, so all the sleeps overlap and the wait takes about three seconds
     * instead of thirty.
     */
    ExecutorService executor = Executors.newFixedThreadPool(10);

    class SubThread implements Callable<String> {

      @Override
      public String call() throws Exception {
        Thread.sleep(3000);
        return Thread.currentThread().getName();
      }
    }

    @Override
    public MockArchiver doWork(CmdWorkCtx ctx) {
      // Polls once through tryGetResult and returns itself as the output, so the object acts as
      // both the step and its own wait output.
      tryGetResult(ctx);
      return this;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("MockArchiver");
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
      // Do nothing
    }

    @Override
    protected List<Future<String>> getFutures(CmdWorkCtx ctx) {
      List<Future<String>> futures = new ArrayList<Future<String>>();
      for (int i = 0; i < 10; i++) {
        Future<String> future = executor.submit(new SubThread());
        futures.add(future);
      }
      return futures;
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      throw new UnsupportedOperationException();
    }
  }

  @Test
  public void testDoWork() {
    try (HaModeEnforcer enforcer = new HaModeEnforcer()) {
      CmdWorkCtx ctx = mock(CmdWorkCtx.class);
      WorkOutput output = SeqCmdWork.of(CmdStep.of(new MockArchiver())).doWork(ctx);
      assertEquals(WorkOutputType.SUCCESS, output.getType());
    }
  }
}
