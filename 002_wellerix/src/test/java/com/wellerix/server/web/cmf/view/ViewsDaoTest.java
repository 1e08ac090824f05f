/*
 * Exercises ViewsDao against the database fixture that BaseTest provides. One DAO is built for the
 * whole class. Each test creates views through it, and an after-test hook deletes every
 * user-customized view, so each test starts with none. The tests check that bulk creation stores
 * each dashboard under its name and throws on a repeat, and that views created one at a time come
 * back from getUserCustomizedViews.
 */
package com.wellerix.server.web.cmf.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.api.model.ApiDashboard;
import com.wellerix.api.model.ApiDashboardList;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.components.UserSettingTransactionManagerImpl;
import com.wellerix.server.web.cmf.view.components.ViewsDao;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewsDaoTest extends BaseTest {

  private static ViewsDao viewsDao;
  
  @BeforeClass
  public static void setDao() {
    // The DAO writes through a transaction manager built on the operations manager that
    // getOperationsManagerWithPersistedUser returns, and it is static because all tests share it.
    OperationsManager spy = getOperationsManagerWithPersistedUser(om);
    viewsDao = new ViewsDao(currentUserMgr, new UserSettingTransactionManagerImpl(emf, spy));
  }
  
  @After
  public void cleanup() {
    // The DAO outlives each test, so leftover views must be removed by name here; otherwise the
    // exact count checked in testGetUserCustomizedViews would include views from other tests.
    for (View view : viewsDao.getUserCustomizedViews()) {
      viewsDao.removeView(view.getName());
    }
  }
  
  @Test
  public void testCreateViews() {
    ApiDashboard dashboard = new ApiDashboard("name", "{}");
    ApiDashboard dashboard2 = new ApiDashboard("name2", "{}");
    ApiDashboardList list = new ApiDashboardList(ImmutableList.of(dashboard, dashboard2));
    viewsDao.createViews(list);
    assertNotNull(viewsDao.getView("name"));
    assertNotNull(viewsDao.getView("name2"));
    
    // re-create shouldn't work
    try {
      // Both names already exist after the first call, so a second createViews with the same list
      // is expected to throw, and any exception passes.
      viewsDao.createViews(list);
      fail();
    } catch (Exception ex) {
      // expected
    }
  }

  @Test
  public void testGetUserCustomizedViews() {
    View view = View.create();
    String viewJson = JsonUtil.valueAsString(view);
    for (int i = 0; i < 10; i++) {
      viewsDao.createView("View " + i, viewJson, new MutableBoolean(), new MutableBoolean());
    }
    Set<String> names = Sets.newHashSet();
    for (View userCustomizedView : viewsDao.getUserCustomizedViews()) {
      names.add(userCustomizedView.getName());
    }
    // The count is exactly 10 only because cleanup left no earlier views and the names "View 0"
    // through "View 9" are distinct.
    assertEquals(10, names.size());
    for (int i = 0; i < 10; i++) {
      assertTrue(names.contains("View " + i));
    }
  }
}
