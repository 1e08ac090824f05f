/*
 * Tests the Spark 1 to Spark 2 migration that runs when a cluster carrying SPARK_ON_YARN moves
 * from CDH5_10_0 to CDH6_0_0, focusing on the history server's event log cleaner enabled setting.
 * setup loads three Spark bundles once. Before each test, setupClusterWithSpark1 builds one
 * cluster, service, base role config group, host and role, and after cleans the database, so every
 * test starts from that same layout. Each value test passes runTestCase a Configuration that
 * writes values under the old release's spec and a Verification that reads them under the new one.
 * runTestCase fixes the order: configure, fetch handlers, convert, move the cluster's release,
 * then verify.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for spark1 -> spark2 migration in CDH6.
 */
public class Spark1Migration60Test extends AbstractBaseTest {


  /**
   * The cluster is created on oldRelease, and runTestCase uses both releases to pick the Spark
   * handlers before and after the move.
   */
  Release oldRelease = CdhReleases.CDH5_10_0;
  Release newRelease = CdhReleases.CDH6_0_0;


  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true,
        false,
        false,
        false,
        ImmutableList.of(
            CsdTestUtils.getSparkOnYarn510Bundle(),
            CsdTestUtils.getSparkOnYarn511Bundle(),
            CsdTestUtils.getSparkBundle()));
  }


  @Before
  public void setupClusterWithSpark1()
  {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbCluster cluster = new DbCluster("cluster1", oldRelease);
        em.persistCluster(cluster);

        DbService spark = new DbService(cluster, "spark_on_yarn-1", "SPARK_ON_YARN");
        em.persistService(spark);

        DbRoleConfigGroup cfgGrp = new DbRoleConfigGroup("SPARK_YARN_HISTORY_SERVER", "cfgGrp1");
        cfgGrp.setService(spark);
        // Marked as the base group and linked to the service; role1 is assigned to it below.
        cfgGrp.setBase(true);
        em.persistRoleConfigGroup(cfgGrp);
        spark.addRoleConfigGroup(cfgGrp);

        DbHost host1 = new DbHost("1", "host1", "1.1.1.1", "/rack1");
        em.persistHost(host1);

        DbRole role1 = new DbRole("role1", "SPARK_YARN_HISTORY_SERVER");
        role1.setHost(host1);
        role1.setService(spark);
        role1.setRoleConfigGroup(cfgGrp);
        em.persistRole(role1);

        // Adds the back-references on the group, host and service so the in-memory objects match
        // the persisted role within this transaction.
        cfgGrp.addRole(role1);
        role1.setRoleConfigGroup(cfgGrp);
        host1.addRole(role1);
        spark.addRole(role1);
      }
    });
  }


  @After
  public void after () {
    cleanDatabase();
  }


  @Test
  public void testPreserveOldDefaults() {
    // Writes no explicit values, so this case checks what happens to defaults.
    Configuration c = (em, svc, rcg, role, ps)-> {};
    Verification v = (cfgGrp, role, oldPs, newPs) -> {
      // After migration, both role and group read false, matching the old default, while the new
      // default differs from false. The migration must therefore have written the old default
      // explicitly onto the group, or the group would now show the new default.
      assertEquals(false, newPs.extract(role));
      assertEquals(false, newPs.extract(cfgGrp));

      assertEquals(oldPs.getDefaultValueNoVersion(), newPs.extract(cfgGrp));
      assertNotEquals(newPs.getDefaultValueNoVersion(), oldPs.getDefaultValueNoVersion());
      assertNotEquals(newPs.getDefaultValueNoVersion(), newPs.extract(cfgGrp));
    };
    runTestCase(c, v);
  }


  @Test
  public void testPreserveRCGValue() {
    Configuration c = (em, svc, rcg, role, ps) -> {
      // Sets explicit true on the role config group only. The role has no value of its own, so
      // reading true from it shows that it inherits the migrated group value.
      om.setConfig(em, ps, true, svc, null, rcg, null, null);
    };
    Verification v = (cfgGrp, role, oldPs, newPs) -> {
      assertEquals(true, newPs.extract(cfgGrp));
      assertEquals(true, newPs.extract(role));
    };
    runTestCase(c, v);
  }


  @Test
  public void testPreserveRoleValue() {
    Configuration c = (em, svc, rcg, role, ps) -> {
      // Sets explicit true on the role only. The group reads false, the old default carried over
      // as in testPreserveOldDefaults.
      om.setConfig(em, ps, true, svc, role, null, null, null);
    };
    Verification v = (cfgGrp, role, oldPs, newPs) -> {
      assertEquals(true, newPs.extract(role));
      assertEquals(false, newPs.extract(cfgGrp));
    };
    runTestCase(c, v);
  }


  @Test
  public void testSpark1toSpark2PreUpgradeWarning()
  {
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        DbService spark = em.findServiceByName("spark_on_yarn-1");
        // Built directly rather than fetched from the registry; exactly one confirmation, the
        // Spark 1 to Spark 2 warning, is expected.
        Spark1Migration60 spark1Migration60 = new Spark1Migration60(sdp);

        List<ConfirmInfo> confirmations = spark1Migration60.getConfirmations(spark);
        assertEquals(1, confirmations.size());

        ConfirmInfo confirmation = confirmations.get(0);
        assertEquals(I18n.t("message.upgrade.spark1UpgradeToSpark2.warning"),
            confirmation.getMainText());

      }
    });
  }


  // ================================ HELPERS ==========================================
  private void runTestCase(Configuration config, Verification ver) {

    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {

        UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();

        DbCluster cluster = em.findClusterByName("cluster1");

        DbService spark = em.findServiceByName("spark_on_yarn-1");
        DbRole role1 = em.findRoleByName("role1");
        DbRoleConfigGroup cfgGrp = role1.getRoleConfigGroup();

        // The same service type resolves to a different handler for each release. The spark1
        // handler supplies the spec used for configuring, and the spark2 handler supplies the one
        // used for verifying.
        ServiceHandler spark1Handler =
            sdp.getServiceHandlerRegistry().get("SPARK_ON_YARN", oldRelease);
        ServiceHandler spark2Handler =
            sdp.getServiceHandlerRegistry().get("SPARK_ON_YARN", newRelease);

        BooleanParamSpec evtLogCleanerPS1 =
            spark1Handler.getRoleHandler(role1.getRoleType()).
                getConfigSpec().getParam(FirstPartyCsdServiceTypes.RoleTypes.SPARK_EVTLOG_CLEANER_ENABLED);


        // Values are written before any handler is fetched or run, so convertConfigs sees the
        // state under the old release.
        config.configure(em, spark, cfgGrp, role1, evtLogCleanerPS1);


        // spark1 => spark2 migration code kicks around while transitioning service versions
        List<UpgradeHandler> handlers = uhr.getUpgradeHandlers(
                TestUtils.getUpgradeContextForTest(
                    sdp, cluster.getCdhVersion(), newRelease, "SPARK_ON_YARN"));

        // Verify spark1 => spark2 migration is the only upgrade handler
        assertEquals(1, handlers.size());
        // Index 0 is the migration handler, given the size check above.
        UpgradeHandler handler = handlers.get(0);

        try {
          // Firing the migration
          handler.convertConfigs(em, spark);
          // The release moves only after conversion, so conversion runs while the cluster still
          // carries oldRelease; the new spec is fetched afterwards.
          om.updateRelease(em, cluster, newRelease, "test");

          BooleanParamSpec evtLogCleanerPS2 =
              spark2Handler.getRoleHandler(role1.getRoleType()).
                  getConfigSpec().getParam(FirstPartyCsdServiceTypes.RoleTypes.SPARK_EVTLOG_CLEANER_ENABLED);
          ver.verify(cfgGrp, role1, evtLogCleanerPS1, evtLogCleanerPS2);

        } catch (ParamParseException | VersionChangeException e) {
          // Checked exceptions from verification or the release change are wrapped as unchecked,
          // so they surface as a test failure.
          throw new RuntimeException(e);
        }
      }
    });
  }


  // Carries out configuring spark1
  interface Configuration {
    /**
     * Receives the old-release spec, so any value it writes is stored under the spark1 handler's
     * definition.
     */
    void configure(CmfEntityManager em,
                   DbService svc,
                   DbRoleConfigGroup rcg,
                   DbRole role,
                   BooleanParamSpec ps);
  }


  // Verifies if spark1 config is properly ported to spark2
  interface Verification {
    /**
     * Declares ParamParseException so verification lambdas can call extract directly; runTestCase
     * wraps it.
     */
    void verify(
        DbRoleConfigGroup cfgGrp,
        DbRole role,
        BooleanParamSpec oldPs,
        BooleanParamSpec newPs) throws ParamParseException;
  }

}
