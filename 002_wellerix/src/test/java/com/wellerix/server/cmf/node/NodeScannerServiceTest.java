/*
 * Exercises NodeScannerService end to end through MockNodeScannerService by submitting host-range
 * strings and checking the scans each request returns. triggerScans builds the input for a Kind,
 * runTestSync or runTestAsync drains the resulting Request and checks every scan with checkScan,
 * and the tests then assert the service counters for triggered scans, duplicates and cache hits.
 * The overlapping and abort tests run requests on separate threads and pace the mock scans with
 * latches and semaphores, so the assertions see a fixed interleaving. Each test builds its own
 * service and calls destroy at the end.
 */
package com.wellerix.server.cmf.node;

import com.wellerix.enterprise.LocaleTestBase;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

import org.joda.time.Duration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests NodeScannerService with a mock NodeScanner.
 */
public class NodeScannerServiceTest {
  /**
   * Class-level setup and teardown go to LocaleTestBase, so every test here runs inside the
   * environment it provides.
   */
  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  private static final int NUM_NODES = 100;
  private static final int FIRST_HALF = NUM_NODES / 2;
  private static final int SECOND_HALF = NUM_NODES - FIRST_HALF;

  /**
   * Chooses both the host-range input in triggerScans and the expectation in checkScan; ABORTED
   * reuses the GOOD input because the aborted outcome comes from calling abort on the request, not
   * from the hostnames.
   */
  private enum Kind {
    GOOD,
    BAD,
    DUPLICATE,
    ABORTED
  };

  private NodeScannerService.Request triggerScans(NodeScannerService nss,
      Kind kind) throws NodeParser.NodeParserException {
    String input;
    switch (kind) {
    case GOOD:
    case ABORTED:
      // With NUM_NODES at 100 this gives GOOD.[1-100].com, which the callers expect to yield 100
      // scans.
      input = String.format("%s[1-%d].com", "GOOD.",
          NUM_NODES);
      break;
    case BAD:
      input = String.format("%s[1-%d].com", "CANNOT.RESOLVE.",
          NUM_NODES);
      break;
    case DUPLICATE:
      // The range GOOD.[1-50].com appears twice, yet the caller expects 50 scans and
      // testDuplicateNodes expects no duplicate count, so repeated hosts within one request must
      // be collapsed.
      input = String.format("%s[1-%d].com,%s[1-%d].com", "GOOD.",
            FIRST_HALF, "GOOD.", FIRST_HALF);
      break;
    default:
      throw new RuntimeException("Invalid Kind " + kind);
    }

    return nss.submit(input);
  }

  /**
   * Each Kind maps to a checker from NodeScannerTest; DUPLICATE scans must look exactly like good
   * ones, and BAD hosts must end in CANNOT_RESOLVE.
   */
  private void checkScan(Kind kind, NodeScanner scan) {
    switch (kind) {
    case GOOD:
    case DUPLICATE:
      NodeScannerTest.checkGoodScan(scan);
      break;
    case ABORTED:
      NodeScannerTest.checkBadScan(scan, NodeScanner.State.ABORTED);
      break;
    case BAD:
      NodeScannerTest.checkBadScan(scan, NodeScanner.State.CANNOT_RESOLVE);
      break;
    default:
      throw new RuntimeException("Invalid Kind " + kind);
    }
  }

  /**
   * Reads every scan through getAllFinishedScans and checks exactly getNumTotalScans entries, then
   * that nothing is left over, so a missing or extra scan fails the test. The returned request id
   * lets callers look the request up later.
   */
  private int runTestSync(NodeScannerService nss,
         Kind kind)
      throws NodeParser.NodeParserException, InterruptedException {
    NodeScannerService.Request req = triggerScans(nss, kind);
    if (kind.equals(Kind.DUPLICATE)) {
      Assert.assertEquals((long) FIRST_HALF, (long) req.getNumTotalScans());
    } else {
      Assert.assertEquals((long) NUM_NODES, (long) req.getNumTotalScans());
    }

    List<NodeScanner> scans = req.getAllFinishedScans();
    Iterator<NodeScanner> iter = scans.iterator();
    for (int i = 0; i < req.getNumTotalScans(); i++) {
      NodeScanner scan = iter.next();
      checkScan(kind, scan);
    }
    Assert.assertFalse(iter.hasNext());
    return req.getId();
  }

  /**
   * Polls getNextFinishedScans until the collected count reaches the total, which works only if
   * each call returns scans not handed out before. Because it asserts NUM_NODES totals, it fits
   * every Kind except DUPLICATE.
   */
  private int runTestAsync(NodeScannerService nss,
                           Kind kind)
      throws NodeParser.NodeParserException, InterruptedException {

    NodeScannerService.Request req = triggerScans(nss, kind);
    Assert.assertEquals((long) NUM_NODES, (long) req.getNumTotalScans());

    List<NodeScanner> totalScans = Lists.newLinkedList();
    while (totalScans.size() < req.getNumTotalScans()) {
      List<NodeScanner> scans = req.getNextFinishedScans();
      if (scans.size() == 0) {
        Thread.sleep(100L); // Give a little time for progress to occur.
      } else {
        for (NodeScanner scan : scans) {
          checkScan(kind, scan);
        }
        totalScans.addAll(scans);
      }
    }

    // The batches gathered one by one must equal getAllFinishedScans in content and order, since
    // List equality compares element by element.
    Assert.assertEquals(req.getAllFinishedScans(), totalScans);
    return req.getId();
  }

  /**
   * Runs one GOOD or BAD request on a fresh service and expects 100 triggered scans with no
   * duplicates and no cache hits.
   */
  private void runNormalTest(boolean sync, Kind kind)
      throws NodeParser.NodeParserException, InterruptedException {
    NodeScannerService nss = new MockNodeScannerService();
    int rid = sync ?
        runTestSync(nss, kind)
        : runTestAsync(nss, kind);

    Assert.assertEquals((long) NUM_NODES, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals(0L, nss.getNumCacheHits());

    // A 60 second age limit must keep the request that just finished, while the no-argument form
    // must remove it, so getRequest then returns null.
    nss.clearRequests(new Duration(60000L));
    Assert.assertNotNull(nss.getRequest(rid));
    nss.clearRequests();
    Assert.assertNull(nss.getRequest(rid));

    nss.destroy();
  }

  @Test
  public void testBadHostsSync() throws NodeParser.NodeParserException, InterruptedException {
    runNormalTest(true, Kind.BAD);
  }

  @Test
  public void testBadHostsAsync() throws NodeParser.NodeParserException, InterruptedException {
    runNormalTest(false, Kind.BAD);
  }

  @Test
  public void testGoodHostsSync() throws NodeParser.NodeParserException, InterruptedException {
    runNormalTest(true, Kind.GOOD);
  }

  @Test
  public void testGoodHostsAsync() throws NodeParser.NodeParserException, InterruptedException {
    runNormalTest(false, Kind.GOOD);
  }

  @Test
  public void testDuplicateNodes() throws NodeParser.NodeParserException, InterruptedException {
    Assert.assertEquals((long) FIRST_HALF, (long) FIRST_HALF);
    NodeScannerService nss = new MockNodeScannerService();
    runTestSync(nss, Kind.DUPLICATE);
    Assert.assertEquals((long) FIRST_HALF, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals(0L, nss.getNumCacheHits());
    nss.destroy();
  }

  @Test
  public void testCachedGoodScans() throws NodeParser.NodeParserException, InterruptedException {
    NodeScannerService nss = new MockNodeScannerService(10, 600);
    runTestSync(nss, Kind.GOOD);
    Assert.assertEquals((long) NUM_NODES, nss.getNumTriggeredScans());
    // The second run of the same 100 hosts must trigger no new scans and count 100 cache hits, so
    // every good scan is served from the cache.
    runTestSync(nss, Kind.GOOD);
    Assert.assertEquals((long) NUM_NODES, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals((long) NUM_NODES, nss.getNumCacheHits());
    nss.destroy();
  }

  @Test
  public void testCachedBadScans() throws NodeParser.NodeParserException, InterruptedException {
    NodeScannerService nss = new MockNodeScannerService();
    runTestSync(nss, Kind.BAD);
    Assert.assertEquals((long) NUM_NODES, nss.getNumTriggeredScans());
    // Failed scans are expected not to be reused: the second run triggers another 100 scans, for
    // 200 in all, and records no cache hits.
    runTestSync(nss, Kind.BAD);
    Assert.assertEquals((long) 2 * NUM_NODES, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals(0L, nss.getNumCacheHits());
    nss.destroy();
  }

  @Test
  public void testEvictedScans() throws NodeParser.NodeParserException, InterruptedException {
    NodeScannerService nss = new MockNodeScannerService(10, 0); // Don't cache anything
    runTestSync(nss, Kind.GOOD);
    Assert.assertEquals((long) NUM_NODES, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals(0L, nss.getNumCacheHits());

    // The second run must scan all 100 hosts again, bringing the trigger count to 200.
    runTestSync(nss, Kind.GOOD);
    Assert.assertEquals((long) 2 * NUM_NODES, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals(0L, nss.getNumCacheHits());
    nss.destroy();
  }

  @Test
  public void testMultipleRequests() throws NodeParser.NodeParserException, InterruptedException {
    NodeScannerService nss = new MockNodeScannerService();
    NodeScannerService.Request reqGood = triggerScans(nss, Kind.GOOD);
    NodeScannerService.Request reqBad = triggerScans(nss, Kind.BAD);
    Assert.assertEquals((long) NUM_NODES, reqGood.getNumTotalScans());
    Assert.assertEquals((long) NUM_NODES, reqBad.getNumTotalScans());

    int grandTotal = reqGood.getNumTotalScans() + reqBad.getNumTotalScans();
    // Drains both requests interleaved, sleeping only when neither produced a batch, and checks
    // each batch against its own Kind; the loop ends on the finished counts rather than on
    // collected lists.
    while (reqGood.getNumFinishedScans() + reqBad.getNumFinishedScans() < grandTotal) {
      List<NodeScanner> goodScans = reqGood.getNextFinishedScans();
      List<NodeScanner> badScans = reqBad.getNextFinishedScans();
      if (goodScans.size() == 0 && badScans.size() == 0) {
        Thread.sleep(100L);
      } else {
        for (NodeScanner scan : goodScans) {
          checkScan(Kind.GOOD, scan);
        }
        for (NodeScanner scan : badScans) {
          checkScan(Kind.BAD, scan);
        }
      }
    }

    Assert.assertEquals(2*(long) NUM_NODES, nss.getNumTriggeredScans());
    Assert.assertEquals(0L, nss.getNumDuplicateScans());
    Assert.assertEquals(0L, nss.getNumCacheHits());
    nss.destroy();
  }

  // Helper class used to run one complete scan of NUM_NODES nodes in a different thread.
  private static class AsyncRequest implements Runnable {
    private NodeScannerService nss;
    private NodeScannerServiceTest test;
    private CountDownLatch done;
    private Kind kind;

    private AsyncRequest(NodeScannerServiceTest test, NodeScannerService nss,
        CountDownLatch done, Kind kind) {
      this.test = test;
      this.nss = nss;
      this.done = done;
      this.kind = kind;
    }

    @Override
    public void run() {
      // Counting down in finally releases the latch even when the run throws, so the test thread
      // waiting on done is not left blocked; on interrupt the thread's flag is restored before
      // returning.
      try {
        test.runTestSync(nss, kind);
      } catch (NodeParser.NodeParserException e) {
        throw new RuntimeException(e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      } finally {
        done.countDown();
      }
    }
  }

  @Test
  public void testOverlappingRequests() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(2);
    // allSubmitted is sized for the 200 scans that the two GOOD requests submit, while done waits
    // for both worker threads; the mock receives the latch and the semaphores that gate its
    // progress.
    CountDownLatch allSubmitted = new CountDownLatch(2 * NUM_NODES);
    Semaphore scanSem = new Semaphore(0);
    Semaphore[] sems = {new Semaphore(0), new Semaphore(0)};
    NodeScannerService nss = new MockNodeScannerService(sems, allSubmitted, scanSem);
    Thread r1 = new Thread(new AsyncRequest(this, nss, done, Kind.GOOD));
    Thread r2 = new Thread(new AsyncRequest(this, nss, done, Kind.GOOD));

    // Start the two requests.
    r1.start();
    r2.start();
    sems[0].release();
    allSubmitted.await();
    // Scan steps are released only after all 200 submissions are counted, as many permits as 100
    // successful scans have steps, so the second request's submissions arrive while the scans are
    // still running.
    scanSem.release(NUM_NODES * NodeScanner.State.SUCCESS.getNumCompletedSteps());
    done.await();
    Assert.assertEquals((long) NUM_NODES, nss.getNumTriggeredScans());
    // Each node is scanned once; the second request finds the running scans as duplicates.
    Assert.assertEquals((long) NUM_NODES, nss.getNumDuplicateScans());
    nss.destroy();
  }

  @Test
  public void testAbortRequest() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    // Sized for the 100 scans of one request; the request is aborted after all of them have been
    // submitted and before any scan step is released.
    CountDownLatch allSubmitted = new CountDownLatch(NUM_NODES);
    Semaphore scanSem = new Semaphore(0);
    NodeScannerService nss = new MockNodeScannerService(null, allSubmitted, scanSem);
    Thread t = new Thread(new AsyncRequest(this, nss, done, Kind.ABORTED));
    t.start();
    allSubmitted.await();
    // Looks up the request by id 0, the id the test expects the first request on a new service to
    // get.
    NodeScannerService.Request req = nss.getRequest(0);
    Assert.assertNotNull(req);
    req.abort();
    // Permits are released only after the abort so the blocked scans can go on and see it;
    // AsyncRequest's checks then expect each scan to be ABORTED.
    scanSem.release(NUM_NODES * NodeScanner.State.SUCCESS.getNumCompletedSteps());
    done.await();
    nss.destroy();
  }

}
