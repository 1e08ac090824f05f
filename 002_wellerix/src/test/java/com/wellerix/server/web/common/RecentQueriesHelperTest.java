/*
 * Checks that the recent-queries helper keeps a bounded, most-recent-first list per key, stored
 * through a user-setting transaction manager built from BaseTest's entity manager factory and an
 * operations manager that has a persisted user.
 */
package com.wellerix.server.web.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecentQueriesHelperTest extends BaseTest {

  @BeforeClass
  public static void setupTest() {
    // Runs once per class and replaces the shared operations manager with one that has a persisted
    // user; the transaction manager in the test is built from it.
    om = getOperationsManagerWithPersistedUser(om);
  }

  @Test
  public void test() {
    UserSettingTransactionManager txnManager = new UserSettingTransactionManagerImpl(emf, om);
    String key = "RecentQueriesHelperTest";
    final int MAX_SIZE = 5;
    RecentQueriesHelper recent = new RecentQueriesHelper(txnManager);

    // Seven updates into a five-entry list: "Query 0" and "Query 1" are dropped, and "Query 6",
    // added last, is at index 0.
    for (int i = 0; i < MAX_SIZE + 2; i++) {
      recent.update(key, "Query " + i, MAX_SIZE);
    }

    List<String> recentQueries = recent.get(key);
    assertFalse(recentQueries.contains("Query 0"));
    assertFalse(recentQueries.contains("Query 1"));
    assertEquals("Query 6", recentQueries.get(0));

    // Re-adding an existing query moves it to the front
    recent.update(key, "Query 4", MAX_SIZE);

    recentQueries = recent.get(key);
    assertEquals("Query 4", recentQueries.get(0));
  }

}
