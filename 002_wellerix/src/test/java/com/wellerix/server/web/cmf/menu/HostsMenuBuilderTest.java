/*
 * Checks HostsMenuBuilder's item count for a user with the basic user role.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit tests for {@link HostsMenuBuilder}.
 */
public class HostsMenuBuilderTest extends BaseTest {
  @Before
  public void before() {
    // currentUserMgr comes from BaseTest.
    currentUserMgr.setUserRole(UserRole.ROLE_USER);
  }

  @Test
  public void test() {
    HostsMenuBuilder menuBuilder = new HostsMenuBuilder("Test Menu");
    List<MenuItem> menuItems = menuBuilder.getMenuItems();
    // The expected count is one item per hardware hosts tab plus 3.
    Assert.assertEquals(CmfPath.getTabsForHardwareHosts().size() + 3,
        menuItems.size());
  }
}
