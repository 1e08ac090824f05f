package com.wellerix.server.cmf.node;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

/**
 * Mock NodeScannerService (and NodeScanner) to use for testing. It allows
 * someone other than the ThreadPoolExecutor to control the order in which
 * mock requests are executed.
 * <p/>
 * When tests run, each ID that's passed into triggerScan is assumed to
 * refer to a mock host (e.g., "host_1.example"). During the course
 * of a test run, before a request is scanned, the semaphore array at
 * index (id % the length of the array) is acquired. After the scan is
 * triggered, the next semaphore in line ((id + 1) % array.length) is
 * released.
 * <p/>
 * When the test cases want to bypass the sem array, they can choose one of
 * the constructors that doesn't take it.
 */

public class MockNodeScannerService extends NodeScannerService {


  /**
   * Semaphore array that contains a list of semaphore to pick from; before a
   * request is scanned, the one at index id is acquired; after that, the next
   * in the array (id + 1) is released. It is initially null and most of the
   * time, its value will be unset and therefore unused.
   */
  private Semaphore[] sems = null;

  /**
   * Latch that signals when all requests have been submitted.
   */
  private CountDownLatch allSubmitted = null;

  /**
   * A scanner semaphore that passing to be used by the mock scanner
   */
  private Semaphore scanSem = null;

  /**
   * Constructor, please refer to NodeScannerService
   */
  public MockNodeScannerService() {
    // Without sems, latch or scanSem, scans run in the executor's own order.
    super();
  }

  /**
   * Constructor, please refer to NodeScannerService
   *
   * @param maxThreads
   */
  public MockNodeScannerService(int maxThreads) {
    super(maxThreads);
  }

  /**
   * Constructor, please refer to NodeScannerService
   *
   * @param maxThreads
   */
  public MockNodeScannerService(int maxThreads, int ttl) {
    super(maxThreads, ttl);
  }

  /**
   * Constructor taking the sems array, the submission latch and the scanSem;
   * any of them may be null, in which case it is not used.
   */
  public MockNodeScannerService(Semaphore[] sems,
      CountDownLatch allSubmitted, Semaphore scanSem) {
    // This constructor uses the superclass default settings.
    this.sems = sems;
    this.allSubmitted = allSubmitted;
    this.scanSem = scanSem;
  }

  /**
   * Override the given method in the super class, to wait to acquire the sem
   * at index ID % total # of sems, and release the next one in line by
   * incrementing the ID by 1.
   */
  @Override
  protected void triggerScan(NodeScannerService.Request req,
      String node, int port) {

    // The acquireNum is set to non-negative only if sems is set.
    int acquireNum = -1;
    if (sems != null) {
      // Request ids map onto sems in a ring, e.g. with 3 sems id 4 waits on sems[1] and then
      // releases sems[2].
      acquireNum = req.getId() % sems.length;

      try {
        // Releasing only the first semaphore in the test starts the chain; each scan then unblocks
        // the next id.
        sems[acquireNum].acquire();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // On interrupt the scan is skipped and neither the next semaphore nor the latch is
        // signalled.
        return;
      }
    }

    super.triggerScan(req, node, port);

    // Wake up the waiter (the next request id is always scheduled after this
    // one)
    if (sems != null) {
      int releaseNum = (acquireNum + 1) % sems.length;
      sems[releaseNum].release();
    }

    // Tell test caller that a request has been scheduled
    if (allSubmitted != null) {
      // Counts down after the scan is scheduled, so a latch of n opens only after n requests are
      // handed over.
      allSubmitted.countDown();
    }
  }

  /**
   * Override method in super class to instantiate a MockNodeScanner that
   * passes in the scanSem the MockNodeScannerService may have.
   */
  @Override
  protected NodeScanner nodeScannerFactory(String node, int port) {
    // Each scanner gets the shared scanSem as waiter, so one permit lets one network stage run; no
    // notifier is passed.
    return new MockNodeScanner(node, port, scanSem);
  }

}
