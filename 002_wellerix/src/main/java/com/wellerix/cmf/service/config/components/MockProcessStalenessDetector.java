/*
 * Stands in for ProcessStalenessDetector: any command id, null included, gets an already-completed
 * Future holding one shared result whose status is SUCCESS.
 */
package com.wellerix.cmf.service.config.components;

import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Future;

/**
 * A ProcessStalenessDetector that always reports a successful staleness check.
 */
public class MockProcessStalenessDetector extends ProcessStalenessDetector {
  private final StalenessCheckResult RESULT = new StalenessCheckResult();

  public MockProcessStalenessDetector() {
    super(null, null, null, null);
    RESULT.status = StalenessCheckResult.Status.SUCCESS;
  }

  @Override
  public Future<StalenessCheckResult> getStalenessCheckResult(Long cmdId) {
    // Every call returns the same instance, so any change a caller makes to it shows up in later
    // results.
    return Futures.immediateFuture(RESULT);
  }
}
