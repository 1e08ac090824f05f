package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.wellerix.cmf.service.hive.ontez.HiveOnTezServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exercises the Hive70 upgrader against a real test cluster holding both a legacy HIVE service and
 * a HIVE_ON_TEZ service, so configs can be seen moving from one to the other.
 */
public class Hive70Test extends BaseTest {

  private static Hive70 upgrader;

  @BeforeClass
  public static void setupTest() throws Exception {
    CsdBundle tezCsdBundle = CsdTestUtils.getTezC70Bundle();
    CsdBundle rangerCsdBundle = CsdTestUtils.getRangerC70Bundle();

    // The Tez and Ranger bundles must be loaded here, because the TEZ and RANGER services created
    // below depend on their types.
    AbstractBaseTest.setup(true, true, true, true, ImmutableList.of(tezCsdBundle, rangerCsdBundle));
    // Create a hive service with a full set of roles
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cdh7 7",
        "createservice zoo1 ZOOKEEPER cdh7",
        "createservice hdfs1 HDFS cdh7",
        "createservice yarn1 YARN cdh7",
        "createconfig hdfs_service hdfs1 yarn1",
        "createservice tez1 TEZ cdh7",
        "createconfig yarn_service yarn1 tez1",
        "createservice hive1 HIVE cdh7",
        "createconfig hdfs_service hdfs1 hive1",
        "createconfig mapreduce_yarn_service yarn1 hive1",
        "createrole legacyhs21 hive1 foo HIVESERVER2",
        "createrole legacyhs22 hive1 bar HIVESERVER2",
        "createrole hms1 hive1 foo HIVEMETASTORE",
        "createservice hiveontez1 HIVE_ON_TEZ cdh7",
        "createconfig hdfs_service hdfs1 hiveontez1",
        "createconfig mapreduce_yarn_service yarn1 hiveontez1",
        "createconfig tez_service tez1 hiveontez1",
        "createconfig hms_connector hive1 hiveontez1",
        "createrole hs21 hiveontez1 foo HIVESERVER2",
        "createrole hs22 hiveontez1 bar HIVESERVER2",
        "createservice solr1 SOLR cdh7",
        "createservice ranger1 RANGER cdh7",
        "createconfig hdfs_service hdfs1 ranger1",
        "createconfig hdfs_service hdfs1 solr1",
        "createconfig solr_service solr1 ranger1",
        "createconfig zookeeper_service zoo1 solr1")
    );

    // The upgrader is built inside a transaction because its constructor takes the shared sdp
    // while an entity manager is open.
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        upgrader = new Hive70(sdp);
      }
    });
  }

  @Test
  public void testConvertConfigs() throws Exception {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hive_service_env_safety_valve svc=1 hive1",
        "createconfig hive_hs2_env_safety_valve rl=2 hive1 legacyhs21",
        "createconfig hive_hs2_env_safety_valve rl=3 hive1 legacyhs22"));
    // Of these four entries only hive.ptf.rangecache.size should survive conversion. The other
    // three keys are expected to be dropped from every copied safety valve.
    String configWithInvalidEntries = "<property><name>hive.metastore.uri.selection</name><value>disregardvalue</value></property>" +
        "<property><name>hive.cbo.enable</name><value>disregardvalue2</value></property>" +
        "<property><name>hive.execution.engine</name><value>disregardvalue3</value></property>" +
        "<property><name>hive.ptf.rangecache.size</name><value>keepvalue</value></property>";

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig " + HiveParams.HIVE_SAFETY_VALVE.getTemplateName() + " " + configWithInvalidEntries + " hive1",
        "createconfig " + HiveParams.HS2_SAFETY_VALVE.getTemplateName() + " " + configWithInvalidEntries + " hive1 legacyhs21",
        "createconfig " + HiveParams.HIVE_METASTORE_SAFETY_VALVE.getTemplateName() + " " + configWithInvalidEntries + " hive1 hms1"));

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig " + HiveParams.HS2_KEYSTORE_PASSWORD.getTemplateName() + " 1997 hive1",
        "createconfig " + HiveParams.HIVE_SET_UGI.getTemplateName() + " false hive1",
        "createconfig " + HiveParams.HS2_MIN_THREADS.getTemplateName() + " 20 hive1 legacyhs21"));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        try {
          // Initialize upgrade state
          UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
          // The upgrader keeps state in session 0, such as the old warehouse path, so the session
          // has to exist before convertConfigs runs. It is destroyed at the end.
          uhr.getUpgradeStateFactory().createSession(0L);

          DbService hive = em.findServiceByName("hive1");
          // Removing the DFS connector sets up the check further down that convertConfigs reads
          // and restores it. The assertions expect it non-null afterwards.
          hive.removeConfig(hive.getServiceConfig(HiveParams.DFS_CONNECTOR.getTemplateName()));
          // The load balancer is set on the base HIVESERVER2 group rather than on a role, so it
          // should reach both new HS2 roles, hs21 and hs22.
          om.setConfig(em, (ParamSpec) HiveParams.HS2_LOAD_BALANCER, "host.com:123", hive, null, hive.getBaseRoleConfigGroup("HIVESERVER2"), null, null);

          // Call upgrader
          upgrader.convertConfigs(em, hive);

          DbService hiveOnTez = em.findServiceByName("hiveontez1");

          // Validate
          ServiceHandler hiveOnTezSvcHandler = sdp.getServiceHandlerRegistry().get(hiveOnTez);
          HiveServer2RoleHandler hiveOnTezHS2RoleHandler = (HiveServer2RoleHandler) hiveOnTezSvcHandler.getRoleHandler(HiveOnTezServiceHandler.RoleNames.HIVESERVER2.name());

          // HiveOnTez service config for 700 should have come from 500 HIVE_SERVER service config
          Assert.assertEquals("1", ((Map) hiveOnTezSvcHandler.getEnvironmentSafetyValveForService().extract(hiveOnTez)).get("svc"));

          // HiveOnTez HS2 role configs should have come from 500 HS2 roles respectively
          Assert.assertEquals("2", ((Map) hiveOnTezHS2RoleHandler.getEnvironmentSafetyValveForRole().extract(em.findRoleByName("hs21"))).get("rl"));
          // Each new role takes its value from its matching legacy role: legacyhs21 maps to hs21
          // and legacyhs22 maps to hs22.
          Assert.assertEquals("3", ((Map) hiveOnTezHS2RoleHandler.getEnvironmentSafetyValveForRole().extract(em.findRoleByName("hs22"))).get("rl"));

          // Hive on mr entries have been replaced with valid entries from the map
          String expectedSV = "<property><name>hive.ptf.rangecache.size</name><value>keepvalue</value></property>";
          Assert.assertEquals(expectedSV, HiveParams.HIVE_SAFETY_VALVE.extract(hiveOnTez));
          Assert.assertEquals(expectedSV, HiveParams.HS2_SAFETY_VALVE.extract(em.findRoleByName("hs21")));
          // hs22 gets no HS2 safety valve because only legacyhs21 had one.
          Assert.assertNull(HiveParams.HS2_SAFETY_VALVE.extract(em.findRoleByName("hs22")));
          Assert.assertEquals(expectedSV, HiveParams.HIVE_METASTORE_SAFETY_VALVE.extract(em.findRoleByName("hms1")));

          // Three configs were only moved and should exist for the new service
          Assert.assertEquals("1997", HiveParams.HS2_KEYSTORE_PASSWORD.extract(hiveOnTez));
          Assert.assertEquals(Boolean.valueOf(false), HiveParams.HIVE_SET_UGI.extract(hiveOnTez));
          // HS2_MIN_THREADS was set only on legacyhs21, so only hs21 is checked.
          Assert.assertEquals(20L, HiveParams.HS2_MIN_THREADS.extract(em.findRoleByName("hs21")).longValue());

          // A few HS2 related properties are copied over from one of the existing roles to the new roles
          Assert.assertEquals("host.com:123", HiveParams.HS2_LOAD_BALANCER.extract(em.findRoleByName("hs21")));
          Assert.assertEquals("host.com:123", HiveParams.HS2_LOAD_BALANCER.extract(em.findRoleByName("hs22")));

          // Validate some newly added configuration is properly set
          Assert.assertEquals(HiveParams.HS2_IDLE_SESSION_TIMEOUT.getDefaultValue(CdhReleases.CDH7_0_0).longValue(), HiveParams.HS2_IDLE_SESSION_TIMEOUT.extract(em.findRoleByName("hs21")).longValue());

          // hive-dfs connector will only exist in 6.0 when hive on mapreduce existed
          // Ensure that the field was read and persisted to the session
          Assert.assertNotNull(uhr.getUpgradeStateManager().getSession().getValue("hive70.old_wh_path"));
          // The connector removed earlier has been restored on the legacy service.
          Assert.assertNotNull(HiveParams.DFS_CONNECTOR.extract(hive));

          // Validate convertPostVersionChanges works on the non-hive on tez service
          // Choose to add ranger dependency on hive1 and verify it gets set
          // Lack of ranger support will fail at least validation if dependency can't be set to anything
          uhr.getUpgradeStateManager().getSession().putValue("SENTRY_PRESENT", "true");
          // With SENTRY_PROCESS_GROUP_NAME unused here, the session flag SENTRY_PRESENT is what
          // drives the Ranger dependency. The assertions below expect it on both services.
          upgrader.convertPostVersionChange(em, hive);

          Assert.assertNotNull(HiveParams.RANGER.extract(hive));
          Assert.assertNotNull(HiveParams.RANGER.extract(hiveOnTez));

          // Verify convertPostVersionChange removes values matching the default (5.x) value for hs2 load balancer and translation where default is null (no inheritance from base)
          Assert.assertNull(hive.getBaseRoleConfigGroup("HIVESERVER2").getConfig(HiveParams.HS2_LOAD_BALANCER.getTemplateName()));
          // The keystore password has moved to the Tez service, so the legacy copy is cleared.
          // HIVE_SET_UGI, by contrast, stays on hive1.
          Assert.assertNull(HiveParams.HS2_KEYSTORE_PASSWORD.extract(hive));

          Assert.assertEquals(Boolean.valueOf(false), HiveParams.HIVE_SET_UGI.extract(hive));

          // Cleanup the upgrade stage
          uhr.getUpgradeStateFactory().destroySession(0L);
        } catch (ParamParseException t) {
          Assert.fail(t.getMessage());
        }
      }
    });
  }
}
