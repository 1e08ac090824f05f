/*
 * Runs the same sequence of setting writes, removals and reads through the transaction manager
 * twice: testCurrentUser passes true and testGlobalSettings passes false. Each step opens its own
 * transaction on the shared database. Committed transactions change keys, and rollback
 * transactions read them back to check what earlier steps committed. The database is cleaned after
 * each test, so every run starts with no settings.
 */
package com.wellerix.server.cmf.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.google.common.collect.ImmutableMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserSettingTransactionManagerImplTest extends BaseTest {
  /**
   * Operations manager with a persisted user, built once for the class and shared by both tests.
   */
  private static OperationsManager spy;

  @BeforeClass
  public static void setupTest() {
    // om and emf come from BaseTest.
    spy = getOperationsManagerWithPersistedUser(om);
  }

  @After
  public void cleanupDB() {
    cleanDatabase();
  }

  /**
   * Every transaction in this run gets the same loggedInUser flag.
   */
  public void runTest(boolean loggedInUser) throws InterruptedException {
    UserSettingTransactionManager manager =
        new UserSettingTransactionManagerImpl(emf, spy);
    manager.runInTransaction(
        loggedInUser,
        new UserSettingTransactionManager.CallableWithDao<Void>() {
          @Override
          public Void call(DbUserSettingDao dao) {
            assertTrue(dao.getAll().isEmpty());
            // set returns the previous value: null for a new key, and "v1" when k1 is then
            // overwritten with "v4".
            assertNull(dao.set("k1", "v1"));
            assertNull(dao.set("k2", "v2"));
            assertNull(dao.set("k3", "v3"));
            assertNull(dao.set("g1", "v1"));
            assertEquals("v1", dao.set("k1", "v4"));
            return null;
          }
        });
    // These checks run in a rollback transaction, so nothing they change is kept; the values they
    // see were committed by the previous step.
    manager.runInRollbackTransaction(
        loggedInUser,
        new UserSettingTransactionManager.CallableWithDao<Void>() {
          @Override
          public Void call(DbUserSettingDao dao) {
            assertEquals(ImmutableMap.<String, String>of(
                    "k1", "v4", "k2", "v2", "k3", "v3", "g1", "v1"),
                dao.getAll());
            assertEquals(ImmutableMap.<String, String>of(
                    "k1", "v4", "k2", "v2", "k3", "v3"),
                dao.getAllWithPrefix("k"));
            return null;
          }
        });
    manager.runInTransaction(
        loggedInUser,
        new UserSettingTransactionManager.CallableWithDao<Void>() {
          @Override
          public Void call(DbUserSettingDao dao) {
            // remove returns the value it deleted: k2 and k3 go, leaving k1 and g1.
            assertEquals("v2", dao.remove("k2"));
            assertEquals("v3", dao.remove("k3"));
            return null;
          }
        });
    String result = manager.runInRollbackTransaction(
        loggedInUser,
        new UserSettingTransactionManager.CallableWithDao<String>() {
          @Override
          public String call(DbUserSettingDao dao) {
            assertEquals(ImmutableMap.<String, String>of(
                    "k1", "v4", "g1", "v1"),
                dao.getAll());
            assertEquals(ImmutableMap.<String, String>of(
                    "k1", "v4"),
                dao.getAllWithPrefix("k"));
            // The value returned from call becomes the result of runInRollbackTransaction, checked
            // below.
            return dao.get("k1");
          }
        });
    assertEquals("v4", result);
  }

  @Test
  public void testCurrentUser() throws InterruptedException {
    runTest(true);
  }

  @Test
  public void testGlobalSettings() throws InterruptedException {
    runTest(false);
  }
}
