/*
 * Exercises the CmView52 upgrader against stored status views. Each view is written as JSON under
 * the key "VIEW_PREFIX" plus its name. The name comes either from the older scheme built by
 * getC5StatusViewName or from the newer one given by CmView52.getStatusViewName. A later
 * transaction runs the upgrader and reads the views back by their expected new names. The tests
 * cover an empty store, old names that must be renamed, and names already in the new scheme that
 * must be left alone.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbGlobalSetting;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.BaseTest;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class CmView52Test extends BaseTest {

  /**
   * Runs after every test so that views saved by one test cannot change the counts asserted in
   * another.
   */
  @After
  public void cleanDb() {
    cleanDatabase();
  }

  @Test
  public void testNoViewsUpgrade() {
    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        // Run the upgrader.
        CmView52 upgrader = new CmView52();
        upgrader.upgrade(cmfEM, sdp);
        // With nothing stored beforehand, the upgrader is expected to create no settings under the
        // view prefix.
        List<DbGlobalSetting> views = cmfEM.findGlobalSettingsByPrefix("VIEW_PREFIX");
        // No CM views, should remain as is.
        Assert.assertTrue(views.isEmpty());
      }
    });
  }

  /**
   * The whole view is serialized, so its name appears both in the key and inside the JSON, and the
   * tests check both after the upgrade.
   */
  private void saveView(DbUserSettingDao dao, ViewVersion1 view) {
    dao.set("VIEW_PREFIX" + view.getName(), JsonUtil.valueAsString(view));
  }

  private ViewVersion1 getView(DbUserSettingDao dao, String viewName) {
    String json = dao.get("VIEW_PREFIX" + viewName);
    // A missing key yields null rather than an exception, which lets
    // testUpgradeOfExistingSubjectTypes assert that a view was not created.
    if (json == null) {
      return null;
    }
    return JsonUtil.valueFromString(ViewVersion1.class, json);
  }

  /**
   * Builds the older name from the entity in upper case, then the version unless it is -1, then
   * STATUS_VIEW. For example "FAILOVERCONTROLLER" with 4 gives "FAILOVERCONTROLLER_4_STATUS_VIEW",
   * and "abc" with -1 gives "ABC_STATUS_VIEW".
   */
  private String getC5StatusViewName(String entity, long cdhVersion) {
    if (cdhVersion == -1) {
      return String.format("%s_%s", entity.toUpperCase(), "STATUS_VIEW");
    }
    return String.format("%s_%d_%s", entity.toUpperCase(), cdhVersion, "STATUS_VIEW");
  }

  @Test
  public void testUpgrade() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The views are written in this first transaction so that the upgrader, which runs in a
        // separate transaction below, finds them already stored.
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        // These view names will be modified by the autoupgrade handler.
        ViewVersion1 view1 = new ViewVersion1();
        view1.setName(getC5StatusViewName(MonitoringTypes.FLUME_SUBJECT_TYPE
            .getAssociatedServiceType(), 4));
        saveView(dao, view1);
        ViewVersion1 view2 = new ViewVersion1();
        view2.setName(getC5StatusViewName(MonitoringTypes.AGENT_SUBJECT_TYPE.getAssociatedRoleType(), 4));
        saveView(dao, view2);
        ViewVersion1 view3 = new ViewVersion1();
        view3.setName(getC5StatusViewName(
            MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.getAssociatedRoleType(), -1));
        saveView(dao, view3);
        ViewVersion1 view4 = new ViewVersion1();
        // This single old view is expected to come back under two new names, one for each
        // failover-controller subject type.
        view4.setName(getC5StatusViewName("FAILOVERCONTROLLER", 4));
        saveView(dao, view4);
      }
    });

    // Run the upgrade and migrate the views.
    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        // Run the upgrader.
        CmView52 upgrader = new CmView52();
        upgrader.upgrade(cmfEM, sdp);
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        Map<String, String> settings = dao.getAllWithPrefix("VIEW_PREFIX");
        // Four views went in and five are expected out, because the FAILOVERCONTROLLER view is
        // split into an HDFS and a MAPREDUCE view.
        Assert.assertEquals(5, settings.size());

        String name =
            CmView52.getStatusViewName(MonitoringTypes.FLUME_SUBJECT_TYPE.toString(), 4);
        ViewVersion1 view = getView(dao, name);
        Assert.assertNotNull(view);
        // Checking the name inside the JSON, not only the key, confirms that the stored view
        // itself carries the new name.
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.AGENT_SUBJECT_TYPE.toString(), 4);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.toString(), -1);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE.toString(), 4);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE.toString(), 4);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());
      }
    });
  }


  @Test
  public void testUpgradeOfExistingSubjectTypes() {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // These views already use the new names, so the upgrader should find nothing to rename.
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        // These view names will NOT be modified by the autoupgrade handler.
        ViewVersion1 view1 = new ViewVersion1();
        view1.setName(CmView52.getStatusViewName(MonitoringTypes.FLUME_SUBJECT_TYPE.toString(), 4));
        saveView(dao, view1);
        ViewVersion1 view2 = new ViewVersion1();
        view2.setName(CmView52.getStatusViewName(
            MonitoringTypes.AGENT_SUBJECT_TYPE.toString(), 4));
        saveView(dao, view2);
        ViewVersion1 view3 = new ViewVersion1();
        view3.setName(CmView52.getStatusViewName(
            MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.toString(), -1));
        saveView(dao, view3);
        ViewVersion1 view4 = new ViewVersion1();
        view4.setName(CmView52.getStatusViewName(
            MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE.toString(), 4));
        saveView(dao, view4);
      }
    });

    // Run the upgrade and migrate the views.
    runInTransaction(true, new RunnableWithUpgradeCmfEM() {
      @Override
      public void run(UpgradeCmfEntityManager cmfEM) {
        // Run the upgrader.
        CmView52 upgrader = new CmView52();
        upgrader.upgrade(cmfEM, sdp);
        DbUserSettingDao dao = cmfEM.getUserSettingDao(null);
        // The count stays at four, so no view is added or removed when every name is already
        // current.
        Assert.assertEquals(4, dao.getAllWithPrefix("VIEW_PREFIX").size());

        String name =
            CmView52.getStatusViewName(MonitoringTypes.FLUME_SUBJECT_TYPE.toString(), 4);
        ViewVersion1 view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.AGENT_SUBJECT_TYPE.toString(), 4);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE.toString(), -1);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.HDFS_FAILOVERCONTROLLER_SUBJECT_TYPE.toString(), 4);
        view = getView(dao, name);
        Assert.assertNotNull(view);
        Assert.assertEquals(name, view.getName());

        name = CmView52.getStatusViewName(MonitoringTypes.MAPREDUCE_FAILOVERCONTROLLER_SUBJECT_TYPE.toString(), 4);
        // There should be no view for this name.
        view = getView(dao, name);
        // Only the HDFS failover-controller view was stored here, so no MAPREDUCE counterpart is
        // expected. The split seen in testUpgrade came from the old FAILOVERCONTROLLER name, which
        // is absent in this test.
        Assert.assertNull(view);
      }
    });
  }
}
