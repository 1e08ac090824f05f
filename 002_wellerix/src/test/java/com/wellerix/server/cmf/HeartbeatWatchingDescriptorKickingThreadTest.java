/*
 * Drives HeartbeatWatchingDescriptorKickingThread through anonymous subclasses. The first test
 * overrides doWork to throw, and checks that the running thread keeps calling it. The second test
 * calls doWork directly, without starting the thread, and counts clearDescriptor calls while host
 * heartbeats are added, aged and removed. Each doWork return value is checked as the sleep in
 * milliseconds before the next pass.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit tests for the logic of the heartbeat monitoring thread.
 */
public class HeartbeatWatchingDescriptorKickingThreadTest extends BaseTest {

  @Test
  public void testExceptionHandling() throws InterruptedException {

    // A count of 3 requires doWork to be reached three times, so the loop must survive at least
    // two thrown exceptions; the 1 ms duration keeps the passes fast.
    final CountDownLatch latch = new CountDownLatch(3);
    HeartbeatWatchingDescriptorKickingThread thread =
    new HeartbeatWatchingDescriptorKickingThread(shr, emf, new Duration(1),
        scmParamTrackerStore, descriptorFactory) {
      @Override
      protected long doWork() {
        latch.countDown();
        throw new RuntimeException("BOOM!");
      }
    };

    thread.start();
    Assert.assertTrue(latch.await(30, TimeUnit.SECONDS));
    // Stops the thread and waits up to 30 seconds for it to end, so it does not outlive the test.
    thread.stopThread();
    thread.join(30000);
  }

  @Test
  public void testThreadLogic() {

    final long sleepDuration = 3000L;
    final AtomicInteger clearCount = new AtomicInteger(0);

    HeartbeatWatchingDescriptorKickingThread thread =
    new HeartbeatWatchingDescriptorKickingThread(shr, emf,
        new Duration(sleepDuration), scmParamTrackerStore, descriptorFactory) {
      // Counts clear requests instead of clearing, so each doWork pass can be checked by how much
      // the count rose.
      @Override
      protected void clearDescriptor() {
        clearCount.incrementAndGet();
      }
    };

    // clearDescriptor should not be called if there aren't any hosts where the
    // heartbeat is bad
    Assert.assertEquals(sleepDuration, thread.doWork());
    Assert.assertEquals(0L, clearCount.get());

    TestUtils.createHost(emf, sdp, "host1", "host1", "1.2.3.4");
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
        long hbInterval = ScmHandler.getScmConfigValue(
            ScmParams.HEARTBEAT_INTERVAL, provider);
        long hbBad = ScmHandler.getScmConfigValue(
            ScmParams.MISSED_HB_BAD, provider);
        // Sets the last-seen time hbInterval times hbBad seconds in the past, converted to
        // milliseconds.
        Instant lastSeen =
            new Instant().minus(TimeUnit.SECONDS.toMillis(hbInterval * hbBad));
        DbHost host = cmfEM.findHostByHostId("host1");
        host.setHeartbeat(DbTestUtils.makeHostHeartbeat(lastSeen, host.getId()));
        // host1's heartbeat is now at the bad threshold
      }
    });

    Assert.assertEquals(sleepDuration, thread.doWork());
    Assert.assertEquals(1L, clearCount.get());

    // Give host1 a recent heartbeat
    DbHost host1 = getHost("host1");
    DbHostHeartbeat heartbeat1 = Mockito.spy(DbTestUtils.makeHostHeartbeat(new Instant()));
    heartbeat1.setHostId(host1.getId());
    // The spy fixes the age at 5 seconds, so the expected waits do not depend on the wall clock.
    Mockito.when(heartbeat1.getSecondsSinceLastSeen()).thenReturn(5L);
    host1.setHeartbeat(heartbeat1);

    // The expected waits follow one pattern: an age of 5 gives 70 seconds, 74 gives 1 and 17 gives
    // 58, each summing to 75.
    Assert.assertEquals(70 * 1000L, thread.doWork());
    Assert.assertEquals(2L, clearCount.get());

    // A second pass with an unchanged heartbeat must not clear again.
    Assert.assertEquals(70 * 1000L, thread.doWork());
    Assert.assertEquals(2L, clearCount.get());

    // The label only groups this case; nothing breaks out of it.
    when74:
    {
      Mockito.when(heartbeat1.getSecondsSinceLastSeen()).thenReturn(74L);
      Assert.assertEquals(1000L, thread.doWork());
      Assert.assertEquals(2L, clearCount.get());
    }

    // After crossing the threshold, the descriptor gets cleared.
    Mockito.when(heartbeat1.getSecondsSinceLastSeen()).thenReturn(78L);
    // An age of 78 seconds gives 72 seconds, a sum of 150, and this pass clears again.
    Assert.assertEquals(72 * 1000L, thread.doWork());
    Assert.assertEquals(3L, clearCount.get());

    // Add a second host
    TestUtils.createHost(emf, sdp, "host2", "host2", "1.2.3.4");
    DbHost host2 = getHost("host2");
    DbHostHeartbeat heartbeat2 = Mockito.spy(DbTestUtils.makeHostHeartbeat(new Instant()));
    heartbeat2.setHostId(host2.getId());
    Mockito.when(heartbeat2.getSecondsSinceLastSeen()).thenReturn(17L);
    host2.setHeartbeat(heartbeat2);
    // With two hosts the wait is the smaller one: host1 gives 72 and host2 gives 58, so 58 wins,
    // and adding the host clears once.
    Assert.assertEquals(58 * 1000L, thread.doWork());
    Assert.assertEquals(4L, clearCount.get());

    // Remove hosts' heartbeats to go back to defaults
    host1.setHeartbeat(null);
    Assert.assertEquals(58 * 1000L, thread.doWork());
    Assert.assertEquals(5L, clearCount.get());
    host2.setHeartbeat(null);
    // With no heartbeats left, doWork falls back to the configured 3000 ms.
    Assert.assertEquals(sleepDuration, thread.doWork());
    Assert.assertEquals(6L, clearCount.get());
  }

  /**
   * Re-fetch the named host.
   *
   * @param name The host's name
   */
  private DbHost getHost(String name) {
    // Reads in a read-only transaction that is rolled back, and closes the manager in finally even
    // if the lookup throws.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      return cmfEM.findHostByHostName(name);
    } finally {
      cmfEM.close();
    }
  }

}
