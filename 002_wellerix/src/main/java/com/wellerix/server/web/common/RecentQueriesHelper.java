package com.wellerix.server.web.common;

import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for updating a list of recent queries in a user setting DB column.
 */
public class RecentQueriesHelper {
  private final UserSettingTransactionManager txnManager;

  public RecentQueriesHelper(UserSettingTransactionManager txnManager) {
    this.txnManager = txnManager;
  }

  /**
   * Returns the list of recent queries, from newest to oldest.
   */
  public List<String> get(final String key) {
    // Runs in a rollback transaction, so reading never writes anything back to the settings table.
    List<String> value = txnManager.runInRollbackTransaction(true,
        new UserSettingTransactionManager.CallableWithDao<List<String>>() {
      @Override
      public List<String> call(DbUserSettingDao dao) {
        String value = dao.get(key);
        List<String> result = JsonUtil.safeListFromString(value);
        // A missing value or unparsable JSON both yield an empty immutable list, so callers must
        // not modify the result.
        if (result == null) {
          // No existing settings stored or json parse failed.
          result = ImmutableList.of();
        }
        return result;
      }
    });
    return value;
  }

  /**
   * Updates the list of recent queries for the given user.
   */
  public void update(final String key, final String query, final int maxSize) {
    // Rejects a null query and a non-positive maxSize before any transaction is opened.
    Preconditions.checkNotNull(query);
    Preconditions.checkArgument(maxSize > 0);

    txnManager.runInTransaction(true, new UserSettingTransactionManager.CallableWithDao<Void>() {
      @Override
      public Void call(DbUserSettingDao dao) {
        String value = dao.get(key);
        List<String> list = JsonUtil.safeListFromString(value);
        final LinkedList<String> recentQueries;
        if (list != null) {
          recentQueries = Lists.newLinkedList(list);
          // Removing an existing copy first moves a repeated query to the front instead of storing
          // it twice.
          recentQueries.remove(query);
          // Trims to maxSize - 1 so the list holds at most maxSize after the new query is
          // prepended; with maxSize 3 and [a,b,c], adding d gives [d,a,b].
          while (recentQueries.size() >= maxSize) {
            recentQueries.removeLast();
          }
        } else {
          // Stored data that is absent or unparsable is replaced by a list holding only the new
          // query.
          recentQueries = Lists.newLinkedList();
        }
        // Index 0 is the newest entry, matching the newest-to-oldest order that get returns.
        recentQueries.add(0, query);
        value = JsonUtil.safeStringFromList(recentQueries);
        dao.set(key, value);
        return null;
      }
    });
  }
}
