/*
 * Exercises the Solr71 upgrade handler against a small cluster built once from a CLI script: one
 * Solr service with one SOLR_SERVER role, plus an HDFS service. Two tests check which Solr
 * handlers the registry returns for a 5.15 source release, depending on whether the target is
 * 7.1.1 or 7.0.0. The other two tests drive one shared Solr71 instance through the log4j safety
 * valve at role level and at role config group level. They check the confirmation the handler asks
 * for and the commented-out value it writes. Both begin by clearing the valve at both levels, so
 * neither relies on what the other left behind.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class Solr71Test extends BaseTest {
  /**
   * Holds the enum constant's name as a plain string, which is the form the role handler lookup in
   * getLog4jSafetyValve takes.
   */
  private static final String SOLR_SERVER = SolrServiceHandler.RoleNames.SOLR_SERVER.name();
  /**
   * Static because it is built once in setupTest and then shared by testConfirmation and
   * testConversion.
   */
  private static Solr71 upgrader;

  @BeforeClass
  public static void setupTest() {
    // The script's commands run in order: the cluster must exist before the services are created,
    // and each service must exist before its roles, since later commands name objects made by
    // earlier ones.
    TestUtils
        .interpretCli(sdp,
            Lists.newArrayList("createhost host1 host1 1.1.1.1 /default", //
                "createhost host2 host2 2.2.2.2 /default", //
                "createcluster cdh5 5.15", //
                "createservice solr1 SOLR cdh5", //
                "createrole solr1 solr1 host1 SOLR_SERVER", //
                "createservice hdfs1 HDFS cdh5", //
                "createrole nn1 hdfs1 server1 NAMENODE", //
                "createrole dn1 hdfs1 server1 DATANODE", //
                "createrole dn2 hdfs1 server2 DATANODE" //
            ));
    // Create the handler
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Built inside a transaction that starts after the script has run, so the cluster,
        // services and roles already exist when it is constructed.
        upgrader = new Solr71(sdp);
      }
    });
  }

  @Test
  public void testRegistration5to71() {
    // Going from 5.15 to 7.1.1, the registry must include Solr71 and leave out Solr60.
    runInRollbackTransaction((em) -> {
      CmfEntityManager.setCurrentCmfEntityManager(em);
      List<UpgradeHandler> upgradeHandlers = uhr.getUpgradeHandlers(
          TestUtils.getUpgradeContextForTest(sdp, CdhReleases.CDH5_15_0, CdhReleases.CDH7_1_1, "SOLR")
      );

      // Flags are set by instanceof, so a subclass of either handler would also count as found.
      boolean foundSolr71 = false, foundSolr60 = false;
      for (UpgradeHandler handler : upgradeHandlers) {
        if (handler instanceof Solr71) {
          foundSolr71 = true;
        }
        if (handler instanceof Solr60) {
          foundSolr60 = true;
        }
      }
      assertTrue(foundSolr71);
      assertFalse(foundSolr60);
    });
  }

  @Test
  public void testRegistration5to70() {
    // Same source release but a 7.0.0 target: Solr60 and Solr70 must both be returned and Solr71
    // must not. Since the source is unchanged, the different handler set comes from the target
    // release alone.
    runInRollbackTransaction((em) -> {
      CmfEntityManager.setCurrentCmfEntityManager(em);
      List<UpgradeHandler> upgradeHandlers = uhr.getUpgradeHandlers(
          TestUtils.getUpgradeContextForTest(sdp, CdhReleases.CDH5_15_0, CdhReleases.CDH7_0_0, "SOLR")
      );

      boolean foundSolr60 = false, foundSolr70 = false, foundSolr71 = false;
      for (UpgradeHandler handler : upgradeHandlers) {
        if (handler instanceof Solr60) {
          foundSolr60 = true;
        }
        if (handler instanceof Solr70) {
          foundSolr70 = true;
        }
        if (handler instanceof Solr71) {
          foundSolr71 = true;
        }
      }

      assertTrue(foundSolr60);
      assertTrue(foundSolr70);
      assertFalse(foundSolr71);
    });
  }

  /**
   * Walks from the given service to its service handler, then to the SOLR_SERVER role handler, and
   * returns that handler's log4j_safety_valve spec. The same spec is used for role-level and
   * group-level reads and writes in both config tests.
   */
  private ParamSpec getLog4jSafetyValve(DbService hive) {
    ServiceHandler serviceHandler = sdp.getServiceHandlerRegistry().get(hive);
    RoleHandler roleHandler = serviceHandler.getRoleHandler(SOLR_SERVER);
    return roleHandler.getConfigSpec().getParam("log4j_safety_valve");
  }

  @Test
  public void testConfirmation() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager entityManager) {
        DbService solrService = entityManager.findServiceByName("solr1");
        DbRole solrRole = entityManager.findRoleByName("solr1");
        DbRoleConfigGroup solrRoleRoleConfigGroup = solrRole.getRoleConfigGroup();

        ParamSpec log4jSafetyValveParamSpec = getLog4jSafetyValve(solrService);
        // Delete the log4j safety valve from everywhere
        om.deleteConfigIfFound(entityManager, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null);
        // This call differs from the one above only in passing the role config group instead of
        // the role, so the two calls together clear both scopes.
        om.deleteConfigIfFound(entityManager, log4jSafetyValveParamSpec, solrService, null, solrRoleRoleConfigGroup, null, null);
        // With no value at either scope, the upgrader must ask for nothing, so the list is empty.
        List<ConfirmInfo> confirmations = upgrader.getConfirmations(solrService);
        assertEquals(0, confirmations.size());

        // Config at the role level
        om.setConfig(entityManager, log4jSafetyValveParamSpec, "a=b", solrService, solrRole, null, null, null);
        // A value at role level alone is enough to produce exactly one confirmation.
        confirmations = upgrader.getConfirmations(solrService);
        assertEquals(1, confirmations.size());

        ConfirmInfo confirmInfo = confirmations.get(0);
        // Both the main text and the checkbox text are translations of Solr71's own I18n keys, so
        // changing those keys changes what this test expects.
        assertEquals(I18n.t(Solr71.I18nKeys.SOLR_LOG4J_SAFETY_VALVE), confirmInfo.getMainText());
        assertEquals(I18n.t(Solr71.I18nKeys.SOLR_LOG4J_SAFETY_VALVE_CONFIRMATION),
            confirmInfo.getCheckboxText());

        // Delete for role and add it back in the RCG
        om.deleteConfigIfFound(entityManager, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null);
        om.setConfig(entityManager, log4jSafetyValveParamSpec, "a=b", solrService, null, solrRoleRoleConfigGroup, null, null);

        // The same value at the role config group level still yields exactly one confirmation with
        // the same texts, so both scopes are covered.
        confirmations = upgrader.getConfirmations(solrService);
        assertEquals(1, confirmations.size());
        confirmInfo = confirmations.get(0);
        assertEquals(I18n.t(Solr71.I18nKeys.SOLR_LOG4J_SAFETY_VALVE), confirmInfo.getMainText());
        assertEquals(I18n.t(Solr71.I18nKeys.SOLR_LOG4J_SAFETY_VALVE_CONFIRMATION),
            confirmInfo.getCheckboxText());
      }
    });
  }

  @Test
  public void testConversion() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService solrService = em.findServiceByName("solr1");
        DbRole solrRole = em.findRoleByName("solr1");
        DbRoleConfigGroup solrRoleRoleConfigGroup = solrRole.getRoleConfigGroup();

        ParamSpec log4jSafetyValveParamSpec = getLog4jSafetyValve(solrService);
        // Delete the log4j safety valve from everywhere
        om.deleteConfigIfFound(em, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null);
        om.deleteConfigIfFound(em, log4jSafetyValveParamSpec, solrService, null, solrRoleRoleConfigGroup, null, null);
        // Converting when no value exists must not create one at either scope.
        upgrader.convertConfigs(em, solrService);
        assertNull(om.getConfig(em, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null));
        assertNull(om.getConfig(em, log4jSafetyValveParamSpec, solrService, null, solrRoleRoleConfigGroup, null, null));

        // Config at the role level
        om.setConfig(em, log4jSafetyValveParamSpec, "a=b\nc=d", solrService, solrRole, null, null, null);
        // Expected result of converting "a=b\nc=d": a fixed header line, then each original line
        // prefixed with "# ", all joined by newlines. This gives the header followed by "\n#
        // a=b\n# c=d".
        String expectVal = "# COMMENTED OUT BY CLOUDERA MANAGER DURING UPGRADE to CDH 7.1.1 OR HIGHER, PLEASE UPDATE THE CONTENT TO LOG4J2 COMPATIBLE VALUE\n# a=b\n# c=d";
        upgrader.convertConfigs(em, solrService);
        assertEquals(expectVal, om.getConfig(em, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null).getValue());
        // Converting a role-level value leaves the role config group untouched, so it stays unset.
        assertNull(om.getConfig(em, log4jSafetyValveParamSpec, solrService, null, solrRoleRoleConfigGroup, null, null));

        // Delete for role and add it back in the RCG
        om.deleteConfigIfFound(em, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null);
        om.setConfig(em, log4jSafetyValveParamSpec, "a=b\nc=d", solrService, null, solrRoleRoleConfigGroup, null, null);
        // The group value is converted the same way, while the role value, deleted just before,
        // stays unset.
        upgrader.convertConfigs(em, solrService);
        assertEquals(expectVal, om.getConfig(em, log4jSafetyValveParamSpec, solrService,
            null, solrRoleRoleConfigGroup, null, null).getValue());
        assertNull(om.getConfig(em, log4jSafetyValveParamSpec, solrService, solrRole, null, null, null));

        // Config at both the role and RCG level
        om.setConfig(em, log4jSafetyValveParamSpec, "a=b\nc=d", solrService, solrRole, null, null, null);
        om.setConfig(em, log4jSafetyValveParamSpec, "a=b\nc=d", solrService, null, solrRoleRoleConfigGroup, null, null);

        upgrader.convertConfigs(em, solrService);
        assertEquals(expectVal, om.getConfig(em, log4jSafetyValveParamSpec, solrService,
            null, solrRoleRoleConfigGroup, null, null).getValue());
        assertEquals(expectVal, om.getConfig(em, log4jSafetyValveParamSpec, solrService,
            solrRole, null, null, null).getValue());
      }
    });
  }
}
