/*
 * Runs test classes through one JUnitCore instance, printing each failure as it happens, then a
 * summary line and every failure's header and stack trace.
 */
package com.wellerix.server.cmf;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Test runner that can be used to run multiple tests from a single JVM.
 */
public class ManualMultiTestRunner {
  public static void main(String[] args) {
    JUnitCore c = new JUnitCore();
    c.addListener(new RunListener() {
      @Override
      public void testFailure(Failure failure) throws Exception {
        System.out.println("Failure! " + failure);
      }
    });

    Result r = c.run(new Class[0]);

    /* Custom formatted output. */
    System.out.println("--------------------");
    System.out.println(String.format("Tests run: %d, Failures: %d, Ignored: %d, Time Elapsed: %dms.",
        r.getRunCount(), r.getFailureCount(), r.getIgnoreCount(), r.getRunTime()));
    for (Failure f : r.getFailures()) {
      System.out.println("--------------------");
      System.out.println(f.getTestHeader());
      System.out.println(f.getTrace());
    }
    // The exit status equals the failure count, so 0 means no failures and two failures give
    // status 2.
    System.exit(r.getFailureCount());
  }
}
