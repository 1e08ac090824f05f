/*
 * Checks that HostMenuBuilder returns ten top-level items for a plain host. The app context is set
 * up with parameter spec beans and a mock current user manager.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.components.CurrentUserManagerMock;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HostMenuBuilderTest {

  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void before() {
    util.before();
    util.addParamSpecBeans();
    // A mock CurrentUserManager is registered so the builder can look up the current user from the
    // context.
    util.addBean(CurrentUserManager.class, new CurrentUserManagerMock());
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void test() {
    HostMenuBuilder menuBuilder = new HostMenuBuilder();
    DbHost host = new DbHost("hostId", "hostName", "127.0.0.1", "/rackId");
    List<MenuItem> menuItems = menuBuilder.getTopLevelMenuItems(host);
    // The host has no id or cluster set, and the count must still be 10.
    Assert.assertEquals(10, menuItems.size());
  }
}
