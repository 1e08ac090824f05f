/*
 * Runs single NodeScanner instances built on MockNodeScanner, where the name passed in decides the
 * outcome, and checks the final state, completed step count, observer notifications and abort
 * behaviour. checkGoodScan and checkBadScan are shared with the service test, and the abort tests
 * use two semaphores to stop a scan thread after a chosen number of steps.
 */
package com.wellerix.server.cmf.node;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Semaphore;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests NodeScanner with a mock operation.
 */
public class NodeScannerTest {
  private static final int NUM_OBSERVERS = 3;
  /**
   * Incremented by each observer made here; JUnit 4 builds a new test instance per test method, so
   * the count starts at zero in every test.
   */
  private int timesObserved = 0;

  // Public so that it can be reused in the service test.
  public static void checkBadScan(NodeScanner scan, NodeScanner.State expected) {
    Assert.assertNotNull(scan);
    // A state whose getNumCompletedSteps is -1 skips the step comparison and is checked only by
    // state and display text.
    if (expected.getNumCompletedSteps() != -1) {
      Assert.assertEquals(expected.getNumCompletedSteps(), scan.getNumCompletedSteps());
    }
    Assert.assertEquals(expected, scan.getState());
    Assert.assertFalse(scan.getDisplayState()
        .startsWith("message.node.scanner."));
  }

  // Public so that it can be reused in the service test.
  public static void checkGoodScan(NodeScanner scan) {
    // A successful scan must carry its node, address, hostname, latency and finish time and have
    // completed as many steps as SUCCESS counts.
    Assert.assertNotNull(scan);
    Assert.assertNotNull(scan.getNode());
    Assert.assertNotNull(scan.getAddress());
    Assert.assertNotNull(scan.getHostname());
    Assert.assertNotNull(scan.getLatency());
    Assert.assertNotNull(scan.getFinishedTime());
    Assert.assertEquals(NodeScanner.State.SUCCESS.getNumCompletedSteps(),
        scan.getNumCompletedSteps());
    Assert.assertNotSame(Integer.valueOf(0), scan.getLatency());
    Assert.assertEquals(NodeScanner.State.SUCCESS, scan.getState());
    Assert.assertFalse(scan.getDisplayState().startsWith("message.node.scanner."));
  }

  private NodeScanner startScan(String name) {
    NodeScanner scanner = new MockNodeScanner(name);
    scanner.scan();
    return scanner;
  }

  private void badScan(String name, NodeScanner.State expected) {
    NodeScanner scanner = startScan(name);
    checkBadScan(scanner, expected);
  }

  private NodeScanner goodScan(String name) {
    NodeScanner scanner = startScan(name);
    checkGoodScan(scanner);
    return scanner;
  }

  @Test
  public void testCannotResolve() {
    badScan("CANNOT.RESOLVE.", NodeScanner.State.CANNOT_RESOLVE);
  }

  @Test
  public void testCannotConnect() {
    badScan("CANNOT.CONNECT.", NodeScanner.State.CANNOT_CONNECT);
  }

  @Test
  public void testCannotDisconnect() {
    badScan("CANNOT.DISCONNECT.", NodeScanner.State.CANNOT_DISCONNECT);
  }

  @Test
  public void testCannotConnectSSH() {
    badScan("CANNOT.CONNECTSSH.", NodeScanner.State.CANNOT_CONNECT_SSH);
  }

  @Test
  public void testCannotDisconnectSSH() {
    badScan("CANNOT.DISCONNECTSSH.",
        NodeScanner.State.CANNOT_DISCONNECT_SSH);
  }

  @Test
  public void testGood() {
    goodScan("GOOD.");
  }

  @Test
  public void testGoodButNotFqdn() {
    NodeScanner scanner = goodScan("NOT.FQDN.");
    // A name that is not fully qualified must still succeed, with the scanner reporting GOOD. as
    // its hostname.
    Assert.assertEquals("GOOD.", scanner.getHostname());
  }

  private Observer createObserver() {
    return new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        Assert.assertNotNull(o);
        Assert.assertNull(arg);
        Assert.assertTrue(o instanceof NodeScanner);
        timesObserved++;
      }
    };
  }

  @Test
  public void testObservers() {
    NodeScanner scanner = new MockNodeScanner("GOOD.");

    // Successfully add a bunch of observers.
    for (int i=0; i<NUM_OBSERVERS; i++) {
      Assert.assertTrue(scanner.tryAddObserver(createObserver()));
    }

    // Scan and check that the correct number of observations were made.
    scanner.scan();
    checkGoodScan(scanner);
    // Once the scan has finished, tryAddObserver must return false, and each of the three
    // observers must have fired exactly once, for a total of 3.
    Assert.assertFalse(scanner.tryAddObserver(createObserver()));
    Assert.assertEquals(NUM_OBSERVERS, timesObserved);
  }

  @Test
  public void testRuntimeException() {
    // An unrecognized name makes scan throw; the scanner must still record RUNTIME_EXCEPTION and
    // notify its single observer once.
    NodeScanner scanner = new MockNodeScanner("unrecognized name");
    Assert.assertTrue(scanner.tryAddObserver(createObserver()));
    try {
      scanner.scan();
      Assert.fail();
    } catch (RuntimeException e) {
      // Expected. Ignore.
    }
    checkBadScan(scanner, NodeScanner.State.RUNTIME_EXCEPTION);
    Assert.assertEquals(1, timesObserved);
  }

  private void runAbortTest(int steps) throws InterruptedException {
    // waiter starts with steps permits, so the scan thread can run that many steps, and the test
    // waits on notifier for steps signals. Aborting and then releasing one more permit lets the
    // scanner try the next step, and the completed count must stay at steps; runAbortTest(2), for
    // example, stops after the reverse lookup.
    Semaphore waiter = new Semaphore(steps); // Steps to execute immediately
    Semaphore notifier = new Semaphore(0);
    NodeScanner scanner = new MockNodeScanner("GOOD.",
        waiter, notifier);
    Thread scanThread = new Thread(scanner);
    scanThread.start();
    notifier.acquire(steps); // Wait for all steps to be completed.
    scanner.abort(); // Abort the scan
    waiter.release(); // Allow the next step to be executed.

    Assert.assertEquals(steps, scanner.getNumCompletedSteps());
  }

  @Test
  public void testAbort() throws InterruptedException {
    // With zero permits the abort arrives before the resolve step runs.
    runAbortTest(0);
  }

  @Test
  public void testAbortAfterResolve() throws InterruptedException {
    runAbortTest(1);
  }

  @Test
  public void testAbortAfterReverseLookup() throws InterruptedException {
    runAbortTest(2);
  }

  @Test
  public void testAbortAfterConnect() throws InterruptedException {
    runAbortTest(3);
  }

  @Test
  public void testAbortAfterDisconnect() throws InterruptedException {
    runAbortTest(4);
  }

  @Test
  public void testAbortAfterConnectSSH() throws InterruptedException {
    runAbortTest(5);
  }

  @Test
  public void testAbortAfterDisconnectSSH() throws InterruptedException {
    runAbortTest(6);
  }

  @Test
  public void testAbortTooLate() {
    NodeScanner scanner = new MockNodeScanner("GOOD.");
    scanner.scan();
    // Aborting after scan has returned must leave the successful result unchanged.
    scanner.abort();
    checkGoodScan(scanner);
  }
}
