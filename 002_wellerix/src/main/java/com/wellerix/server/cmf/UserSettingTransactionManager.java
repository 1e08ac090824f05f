/*
 * Runs a caller-supplied callback against the user-setting DAO inside a transaction and returns
 * the callback's result, with readOnly chosen per call.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.persist.DbUserSettingDao;

/**
 * Thin layer for managing transactions involving user settings.
 *
 */
public interface UserSettingTransactionManager {
  public static interface CallableWithDao<T> {
    public T call(DbUserSettingDao dao);
  }
  
  public <T> T runInRollbackTransaction(boolean readOnly, CallableWithDao<T> callable);
  
  public <T> T runInTransaction(boolean readOnly, CallableWithDao<T> callable);
}
