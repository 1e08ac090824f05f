/*
 * Runs a caller's callback inside a fresh CmfEntityManager transaction and hands it a
 * DbUserSettingDao scoped either to the logged-in user or to no user (null).
 * runInRollbackTransaction opens a read-only transaction that is never committed, and every
 * exception passes through unchanged. runInTransaction commits after the callback succeeds. When a
 * PersistenceException occurs, it rolls back and passes the exception to handleException.
 * handleException swallows stale-state, constraint-violation and lock-acquisition causes, in which
 * case runInTransaction returns null. In both methods the entity manager is closed in a finally
 * block.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.sql.SQLIntegrityConstraintViolationException;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.hibernate.StaleStateException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.LockAcquisitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An implementation of {@link UserSettingTransactionManager} which manages
 * transactions around {@link com.wellerix.cmf.model.DbUserSetting}
 * related Dao accesses.
 */
@Component
public class UserSettingTransactionManagerImpl implements UserSettingTransactionManager {
  protected static final Logger LOG =
      LoggerFactory.getLogger(UserSettingTransactionManagerImpl.class);

  private final EntityManagerFactory emf;
  private final OperationsManager om;

  @Autowired
  public UserSettingTransactionManagerImpl(EntityManagerFactory emf, OperationsManager om) {
    this.emf = emf;
    this.om = om;
  }

  @Override
  public <T> T runInRollbackTransaction(boolean loggedInUser, CallableWithDao<T> callable) {
    Preconditions.checkNotNull(callable);

    // Each call builds its own entity manager, so nothing is shared between concurrent callers.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      // The logged-in user is resolved through the same entity manager, so it belongs to the
      // transaction the DAO uses.
      DbUser user = loggedInUser
          ? om.getLoggedInUser(cmfEM)
          : null;
      DbUserSettingDao dao = cmfEM.getUserSettingDao(user);
      // The DAO comes from cmfEM, which is closed as soon as this returns, so the callback must
      // finish its database work before returning.
      return callable.call(dao);
    } finally {
      cmfEM.close();
    }
  }

  @Override
  public <T> T runInTransaction(boolean loggedInUser, CallableWithDao<T> callable) {
    Preconditions.checkNotNull(callable);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbUser user = loggedInUser
          ? om.getLoggedInUser(cmfEM)
          : null;
      DbUserSettingDao dao = cmfEM.getUserSettingDao(user);
      T t = callable.call(dao);
      // Commit runs only after the callback succeeds; a PersistenceException raised by the commit
      // itself is caught below as well.
      cmfEM.commit();
      return t;
    } catch (PersistenceException e) {
      cmfEM.rollback();
      handleException(e);
      // Reached only when handleException swallowed the cause, so callers get null instead of T.
      return null;
    } catch (RuntimeException e) {
      // rollback without squelching
      cmfEM.rollback();
      LOG.warn("Not squelching exception", e);
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private void handleException(PersistenceException e) {
    // The causal chain starts with e itself and walks inward; the first matching cause decides,
    // and the remaining causes are not examined.
    for (Throwable cause : Throwables.getCausalChain(e)) {
      if (cause instanceof StaleStateException) {
        // Explicitly swallow the exception.
        squelchException(cause);
        return;
      }
      if (cause instanceof ConstraintViolationException) {
        // explicitly swallow the exception.
        squelchException(cause);
        return;
      }
      if (cause instanceof SQLIntegrityConstraintViolationException) {
        // explicitly swallow the exception.
        squelchException(cause);
        return;
      }
      if (cause instanceof LockAcquisitionException) {
        // explicitly swallow the exception.
        squelchException(cause);
        return;
      }
    }
    // otherwise raise PersistenceException up the ladder.
    LOG.warn("Not squelching exception", e);
    // The original PersistenceException is rethrown, not the inner cause.
    throw e;
  }

  @VisibleForTesting
  public void squelchException(Throwable cause) {
    LOG.info("Squelching exception: ", cause);
  }
}
