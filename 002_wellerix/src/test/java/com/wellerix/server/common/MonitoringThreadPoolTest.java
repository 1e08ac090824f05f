/*
 * Pushes 1000 tasks through a MonitoringThreadPool that wraps a Jetty QueuedThreadPool limited to
 * two threads, and checks that every task runs before the pool is stopped.
 */
package com.wellerix.server.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.junit.Assert;
import org.junit.Test;

public class MonitoringThreadPoolTest {

  @Test
  public void testRunnableInvocation() throws Exception {
    int totalRequests = 1000;
    QueuedThreadPool threadPool = BoundedQueuedThreadPool.create(totalRequests);
    // Daemon threads do not keep the JVM alive if stop is never reached.
    threadPool.setDaemon(true);
    threadPool.setName("test");
    threadPool.setMaxThreads(2);

    MonitoringThreadPool target = MonitoringThreadPool.of("test", threadPool);

    try {
      target.start();
      final CountDownLatch latch = new CountDownLatch(totalRequests);
      for (int i = 0; i < totalRequests; i++) {
        target.execute(new Runnable() {
          @Override
          public void run() {
            latch.countDown();
          }
        });
      }

      // await returns false if any task has not counted down within 15 minutes.
      Assert.assertTrue(latch.await(15, TimeUnit.MINUTES));
    } finally {
      target.stop();
    }
  }

}
