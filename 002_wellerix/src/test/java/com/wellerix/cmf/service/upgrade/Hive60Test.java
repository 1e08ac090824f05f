/*
 * Tests the Hive60 upgrader against a store built from CLI commands: two hosts, a version 6
 * cluster, a Hive service and one metastore role on host foo. The upgrader is built once in
 * @BeforeClass and shared by all tests through a static field. The tests cover the confirmations
 * listed before upgrade, lookup of every Hive60 i18n key, registration for 5.10 to 6.0 but not for
 * 5.10 to 5.12, and convertConfigs commenting out the metastore log4j safety valve. The
 * confirmation and conversion tests first delete the safety valve at role and group level, so they
 * start from the same state whatever another test left behind.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class Hive60Test extends BaseTest {
  private static Hive60 upgrader;
  /**
   * Role type name as a string, used to fetch the metastore role handler from the service handler.
   */
  private static final String HIVEMETASTORE = HiveServiceHandler.RoleNames.HIVEMETASTORE.name();

  @BeforeClass
  public static void setupTest() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(new String[] {
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cdh6 6",
        "createservice hive1 HIVE cdh6",
        "createrole hms1 hive1 foo HIVEMETASTORE",
    }));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        upgrader = new Hive60(sdp);
      }
    });
  }

  /**
   * Resolves the log4j_safety_valve ParamSpec from the metastore role handler registered for this
   * service, so reads and writes use the same spec as the upgrader.
   */
  private ParamSpec getLog4jSV(DbService hive) {
    ServiceHandler svcHandler = sdp.getServiceHandlerRegistry().get(hive);
    RoleHandler roleHandler = svcHandler.getRoleHandler(HIVEMETASTORE);

    return roleHandler.getConfigSpec().getParam("log4j_safety_valve");
  }

  @Test
  public void testConfirmation() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hive = em.findServiceByName("hive1");
        DbRole hms = em.findRoleByName("hms1");
        DbRoleConfigGroup hmsRcg = hms.getRoleConfigGroup();
        ParamSpec log4jSvPs = getLog4jSV(hive);
        om.deleteConfigIfFound(em, log4jSvPs, hive, hms, null, null, null);
        om.deleteConfigIfFound(em, log4jSvPs, hive, null, hmsRcg, null, null);
        List<ConfirmInfo> cis = upgrader.getConfirmations(hive);
        // With no safety valve at either level only one confirmation is expected, the union
        // semantics notice checked later at index 0.
        Assert.assertEquals(1L, cis.size());
        om.setConfig(em, log4jSvPs, "a=b", hive, hms, null, null, null);
        cis = upgrader.getConfirmations(hive);
        // A role-level value adds a second confirmation, so index 1 must be the log4j one.
        ConfirmInfo ci = cis.get(1);
        Assert.assertEquals(I18n.t(Hive60.I18nKeys.HIVE_LOG4J_SAFETY_VALVE), ci.getMainText());
        Assert.assertEquals(I18n.t(Hive60.I18nKeys.HIVE_LOG4J_SAFETY_VALVE_CONFIRMATION), ci.getCheckboxText());

        om.deleteConfigIfFound(em, log4jSvPs, hive, hms, null, null, null);
        // Moving the value from the role to its group must still give two confirmations, so a
        // group-level value triggers the notice too.
        om.setConfig(em, log4jSvPs, "a=b", hive, null, hmsRcg, null, null);
        cis = upgrader.getConfirmations(hive);
        Assert.assertEquals(2L, cis.size());
        ci = cis.get(0);
        Assert.assertEquals(I18n.t(Hive60.I18nKeys.HIVE_CHANGE_UNION_SEMANTICS), ci.getMainText());
        Assert.assertEquals(I18n.t(Hive60.I18nKeys.HIVE_CHANGE_UNION_SEMANTICS_CONFIRMATION), ci.getCheckboxText());
        ci = cis.get(1);
        Assert.assertEquals(I18n.t(Hive60.I18nKeys.HIVE_LOG4J_SAFETY_VALVE), ci.getMainText());
        Assert.assertEquals(I18n.t(Hive60.I18nKeys.HIVE_LOG4J_SAFETY_VALVE_CONFIRMATION), ci.getCheckboxText());
      }
    });
  }

  @Test
  public void testI8nKeys() {
    // Runs each Hive60 key through the test helper, covering every constant in the enum.
    Hive60.I18nKeys[] keyss = Hive60.I18nKeys.values();
    for (I18nKey key : keyss) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testRegistration() {
    runInRollbackTransaction(em -> {
      // The current entity manager is set to this rollback transaction's manager before the
      // registry is queried.
      CmfEntityManager.setCurrentCmfEntityManager(em);
      // An upgrade from 5.10.0 to 6.0.0 for HIVE must include a Hive60 handler.
      List<UpgradeHandler> upgradeHandlers = uhr
          .getUpgradeHandlers(TestUtils.getUpgradeContextForTest(sdp,
              CdhReleases.CDH5_10_0,
              CdhReleases.CDH6_0_0,
              "HIVE"));
      boolean found = false;
      for (UpgradeHandler handler : upgradeHandlers) {
        if (handler instanceof Hive60) {
          found = true;
          break;
        }
      }
      Assert.assertTrue(found);
      // An upgrade from 5.10.0 to 5.12.0 must not include it, so the handler is only picked when
      // the target reaches 6.
      upgradeHandlers = uhr
          .getUpgradeHandlers(TestUtils.getUpgradeContextForTest(sdp,
              CdhReleases.CDH5_10_0,
              CdhReleases.CDH5_12_0,
              "HIVE"));
      found = false;
      for (UpgradeHandler handler : upgradeHandlers) {
        if (handler instanceof Hive60) {
          found = true;
          break;
        }
      }
      Assert.assertFalse(found);
    });
  }

  @Test
  public void testConversion() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService hive = em.findServiceByName("hive1");
        DbRole hms = em.findRoleByName("hms1");
        DbRoleConfigGroup hmsRcg = hms.getRoleConfigGroup();
        ParamSpec log4jSvPs = getLog4jSV(hive);
        om.deleteConfigIfFound(em, log4jSvPs, hive, hms, null, null, null);
        om.deleteConfigIfFound(em, log4jSvPs, hive, null, hmsRcg, null, null);

        // With nothing set, conversion must not create a value at either level.
        upgrader.convertConfigs(em, hive);
        Assert.assertNull(om.getConfig(em, log4jSvPs, hive, hms, null, null, null));
        Assert.assertNull(om.getConfig(em, log4jSvPs, hive, null, hmsRcg, null, null));

        om.setConfig(em, log4jSvPs, "a=b\nc=d", hive, hms, null, null, null);
        // One header line followed by each original line prefixed with "# ": "a=b\nc=d" becomes
        // the header, "\n# a=b", then "\n# c=d".
        String expectVal = "# COMMENTED OUT BY CLOUDERA MANAGER DURING UPGRADE to CDH 6 OR HIGHER, "
            + "PLEASE UPDATE THE CONTENT TO LOG4J2 COMPATIBLE VALUE\n# a=b\n# c=d";
        upgrader.convertConfigs(em, hive);
        Assert.assertEquals(expectVal,
            om.getConfig(em, log4jSvPs, hive, hms, null, null, null).getValue()
        );
        // Converting the role-level value must not create one on the group.
        Assert.assertNull(om.getConfig(em, log4jSvPs, hive, null, hmsRcg, null, null));

        om.deleteConfigIfFound(em, log4jSvPs, hive, hms, null, null, null);
        om.setConfig(em, log4jSvPs, "a=b\nc=d", hive, null, hmsRcg, null, null);
        upgrader.convertConfigs(em, hive);
        Assert.assertEquals(expectVal,
            om.getConfig(em, log4jSvPs, hive, null, hmsRcg, null, null).getValue()
        );
        Assert.assertNull(om.getConfig(em, log4jSvPs, hive, hms, null, null, null));

        // With both levels set, each must be converted on its own and come out the same.
        om.setConfig(em, log4jSvPs, "a=b\nc=d", hive, hms, null, null, null);
        om.setConfig(em, log4jSvPs, "a=b\nc=d", hive, null, hmsRcg, null, null);

        upgrader.convertConfigs(em, hive);

        Assert.assertEquals(expectVal,
            om.getConfig(em, log4jSvPs, hive, null, hmsRcg, null, null).getValue()
        );
        Assert.assertEquals(expectVal,
            om.getConfig(em, log4jSvPs, hive, hms, null, null, null).getValue()
        );
      }
    });
  }
}
