/*
 * Tests the CmView51 upgrade step, which rewrites views stored as user settings under the
 * "VIEW_PREFIX" key prefix. One test runs the upgrader on an empty database and expects no views.
 * The other stores a ViewVersion1 named LANDING_PAGE_VIEW in one transaction, runs the upgrader in
 * a second transaction, and checks the result. The database is cleaned after each test.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class CmView51Test extends BaseTest {
  @After
  public void cleanDb() {
    cleanDatabase();
  }

  @Test
  public void testNoViewsUpgrade() {
    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        CmView51 upgrader = new CmView51();

        upgrader.upgrade(cmfEM, sdp);

        List<DbGlobalSetting> views = cmfEM.findGlobalSettingsByPrefix("VIEW_PREFIX");
        // With no stored views, the upgrade must not create any.
        assertTrue(views.isEmpty());
      }
    });
  }

  @Test
  public void testUpgrade() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        ViewVersion1 view = new ViewVersion1();
        view.setName("LANDING_PAGE_VIEW");
        // The key is the prefix followed by the view name, and the value is the view serialized as
        // JSON.
        dao.set("VIEW_PREFIX" + "LANDING_PAGE_VIEW", JsonUtil.valueAsString(view));
      }
    });

    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        CmView51 upgrader = new CmView51();

        upgrader.upgrade(cmfEM, sdp);

        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        Map<String, String> views = dao.getAllWithPrefix("VIEW_PREFIX");
        // Exactly one entry remains, so the LANDING_PAGE_VIEW key is no longer present after the
        // upgrade.
        assertEquals(1, views.size());
        // The remaining view is stored under the CLUSTER_STATUS_PAGE_VIEW key, and its JSON must
        // carry that same name.
        String viewJson = views.get("VIEW_PREFIXCLUSTER_STATUS_PAGE_VIEW");
        Preconditions.checkNotNull(viewJson);
        ViewVersion1 view = JsonUtil.valueFromString(ViewVersion1.class, viewJson);
        assertNotNull(view);
        assertEquals("CLUSTER_STATUS_PAGE_VIEW", view.getName());
      }
    });
  }
}
