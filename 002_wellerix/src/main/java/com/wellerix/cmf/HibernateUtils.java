package com.wellerix.cmf;

import java.sql.SQLTransactionRollbackException;
import java.sql.SQLTransientException;

import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;
import javax.persistence.PessimisticLockException;

import org.hibernate.StaleStateException;
import org.hibernate.exception.LockAcquisitionException;

/**
 * Helpers for errors of the persistence layer.
 */
public final class HibernateUtils {
  private HibernateUtils() {
  }

  /**
   * Whether the exception, or one of its causes, comes from a conflict with a concurrent
   * transaction (a deadlock, a lock that could not be had, a row changed meanwhile, a
   * transient database error), so that running the transaction again may succeed.
   */
  public static boolean retriableException(Throwable e) {
    for (Throwable t = e; t != null; t = t.getCause()) {
      if (t instanceof LockAcquisitionException
          || t instanceof org.hibernate.exception.LockTimeoutException
          || t instanceof StaleStateException
          || t instanceof OptimisticLockException
          || t instanceof PessimisticLockException
          || t instanceof LockTimeoutException
          || t instanceof SQLTransactionRollbackException
          || t instanceof SQLTransientException) {
        return true;
      }
      if (t.getCause() == t) {
        break;
      }
    }
    return false;
  }
}
