/*
 * Checks how many general menu items ClusterMenuBuilder returns for one cluster as its CDH version
 * changes. The app context is set up before each test with feature and user managers and torn down
 * after it.
 */
package com.wellerix.server.web.cmf.menu;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.wellerix.server.web.common.menu.MenuItem;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClusterMenuBuilderTest {

  /**
   * Owns the test application context; before and after must be paired so each test starts fresh.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  @Before
  public void before() {
    util.before();
    util.addFeatureManager();
    util.addUserManager();
  }

  @After
  public void after() {
    util.after();
  }

  @Test
  public void testGeneralMenuItems() {

    // build with defaults
    DbCluster cluster = new DbCluster("Test Cluster", CdhReleases.CDH5_5_2);
    cluster.setId(1L);
    ClusterMenuBuilder menuBuilder = new ClusterMenuBuilder("Test Cluster Menu");
    List<MenuItem> items = menuBuilder.getGeneralMenuItems(cluster);
    // Six items at CDH 5.5.2.
    Assert.assertEquals(6, items.size());

    // build with CDH 5.7.0
    cluster.setCdhVersion(CdhReleases.CDH5_7_0);
    items = menuBuilder.getGeneralMenuItems(cluster);
    // Changing the same cluster object to CDH 5.7.0 adds one item, giving 7. CDH 6.0.0 below keeps
    // that count.
    Assert.assertEquals(7, items.size());

    // dummy check to verify current version
    cluster.setCdhVersion(CdhReleases.CDH6_0_0);
    items = menuBuilder.getGeneralMenuItems(cluster);
    Assert.assertEquals(7, items.size());
  }

}
