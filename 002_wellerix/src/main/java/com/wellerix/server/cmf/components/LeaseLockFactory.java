/*
 * Declares how named lease locks are acquired, released and cleaned up, plus an unchecked
 * exception for expired leases.
 */
package com.wellerix.server.cmf.components;

import java.util.Optional;

import javax.annotation.Nullable;
import javax.persistence.PersistenceException;

public interface LeaseLockFactory {

  interface LeaseLock {
    void flushAndRelease();
    void releaseIfPossible();
    boolean isReleased();
  }

  /**
   * The result is an Optional, so callers must handle the case where no lock comes back.
   */
  Optional<? extends LeaseLock> acquire(String lockName, @Nullable String initialVal);
  // A cleanup method that should be called when done with the lock.
  void cleanup(String lockName);

  /**
   * This extends PersistenceException, so it is unchecked.
   */
  class LeaseExpiredException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public LeaseExpiredException(String message, Throwable cause) {
      super(message, cause);
    }

    public LeaseExpiredException(String message) {
      super(message);
    }

    public LeaseExpiredException(Throwable cause) {
      super(cause);
    }
  }
}
