/*
 * Checks which coprocessor classes the master and regionserver coprocessor evaluators emit on a
 * 7.1.0 cluster as Ranger and Atlas are linked and unlinked. A Ranger dependency adds the Ranger
 * authorization coprocessor to both roles. The Atlas coprocessor appears only on the master, once
 * the hook is enabled or an atlas_service dependency is set. Before the class runs, a spy of the
 * DAO factory singleton is installed and the original is restored afterwards. Each test also
 * builds the cluster from loaded service bundles and wipes it when done.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.cdhclient.AbstractCdhContextTest;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit tests for HBase coprocessor related config evaluators on CDH 7.1
 */
public class HbaseCoprocessorEvaluatorsCDH71Test
  extends AbstractServiceTest {

  /**
   * This sentinel marks "nothing saved yet", kept apart from a saved singleton that might itself
   * be null.
   */
  private static final Object NOT_SET = new Object();
  private static Object savedScmDaoFactory = NOT_SET;

  // Install a spied ScmDAOFactory as the singleton for the tests.
  @BeforeClass
  public static void setupHbaseCoprocessorEvaluatorsCDH71Test() {
    // The original singleton is kept so @AfterClass can put it back for later test classes.
    savedScmDaoFactory = ScmDAOFactory.getSingleton();
    // create mock version of ScmDAOFactory
    ScmDAOFactory daoFactory = Mockito.spy((ScmDAOFactory)savedScmDaoFactory);
    daoFactory.initialize(sdp);
    ScmDAOFactory.setSingletonForTesting(daoFactory);
  }

  @AfterClass
  public static void tearDownHbaseCoprocessorEvaluatorsCDH71Test() {
    // The guard skips the restore when setup never saved anything. Resetting to the sentinel makes
    // a second teardown do nothing.
    if (savedScmDaoFactory != NOT_SET) {
      ScmDAOFactory.setSingletonForTesting((ScmDAOFactory)savedScmDaoFactory);
      savedScmDaoFactory = NOT_SET;
    }
  }

  @Before
  public void setupCluster() throws Exception {
    ParcelHelpers.setCaching(false);
    // The bundle list carries two Ranger bundles and one Atlas bundle, which provide the RANGER
    // and ATLAS services created below.
    AbstractBaseTest.setup(true, false, false, false,
        ImmutableList.of(
            // Ranger C70
            CsdTestUtils.getRangerC70Bundle(),
            // C710
            CsdTestUtils.getRangerC710Bundle(),
            // Atlas
            CsdTestUtils.getAtlasC71Bundle()));

    // Create C710 HBase, C710 Ranger and Atlas
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo1 foo1 203.0.113.120 /default",
        "createcluster cluster-cdh7-1-0 7.1.0",
        "createservice hbase1 HBASE cluster-cdh7-1-0",
        "createrole m1 hbase1 foo1 MASTER",
        "createrole rs1 hbase1 foo1 REGIONSERVER",
        "createservice ranger1 RANGER cluster-cdh7-1-0",
        "createservice atlas1 ATLAS cluster-cdh7-1-0"
    ));
  }

  @After
  public void cleanupCluster() {
    cleanDatabase();
    // Undoes the context mocking from AbstractCdhContextTest after the database is cleared.
    AbstractCdhContextTest.unmockContext();
  }

  private void checkCoProcessorClasses(final String roleName,
      final String coprocClass, final boolean expected) {
    // The role lookup and config preparation go through the entity manager handed to this
    // transaction callback.
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        ServiceHandler sh = sdp.getServiceHandlerRegistry()
            .get("HBASE", CdhReleases.CDH7_1_0);
        DbRole role = cmfEM.findRoleByName(roleName);
        RoleHandler rh = sh.getRoleHandler(role.getRoleType());
        Object o;
        // MASTER roles get the master evaluator. Any other role type, here only REGIONSERVER, gets
        // the regionserver evaluator.
        if (role.getRoleType()
            .equals(HbaseServiceHandler.RoleNames.MASTER.name())) {
          o = new HbaseCoprocessorEvaluators.MasterCoprocessorEvaluator();
        } else {
          o = new HbaseCoprocessorEvaluators.RegionServerCoprocessorEvaluator();
        }
        // The evaluator reads its inputs from this prepared map, which reflects the configs stored
        // at the time of the call.
        Map<String, Object> configs = rh.prepareConfiguration(role);
        List<EvaluatedConfig> evaluated;
        try {
          evaluated =
              ((ConfigEvaluator) o).evaluateConfig(
                  sdp, role.getService(), role, rh, configs);
        } catch (Exception e) {
          // run cannot throw checked exceptions, so evaluator failures are wrapped and still fail
          // the test.
          throw new RuntimeException(e);
        }
        // Only the first evaluated entry is read. An empty list is treated as "no coprocessors"
        // and becomes null.
        String coprocs = evaluated.size() > 0 ? evaluated.get(0).getValue() : null;
        if (expected) {
          Assert.assertNotNull(coprocs);
          // The Java assert only runs with -ea, but assertNotNull above is always checked.
          assert coprocs.contains(coprocClass);
        } else if (coprocs != null) {
          Assert.assertEquals(-1, coprocs.indexOf(coprocClass));
        }
      }
    });
  }

  @Test
  public void testRangerCoprocessors() throws Exception {

    String coprocClass =
        "org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor";

    // Test no ranger dependency initially
    checkCoProcessorClasses("m1", coprocClass, false);
    checkCoProcessorClasses("rs1", coprocClass, false);

    // Test adding coprocessors after adding ranger
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig ranger_service ranger1 hbase1"));

    // Once ranger_service links ranger1 to hbase1, both roles list the Ranger class.
    checkCoProcessorClasses("m1", coprocClass, true);
    checkCoProcessorClasses("rs1", coprocClass, true);

    // test that they are removed after deleting ranger service
    TestUtils.interpretCli(sdp, ImmutableList.of("deleteconfig ranger_service hbase1"));
    // Deleting the dependency removes the class again, so the evaluators keep no state between
    // calls.
    checkCoProcessorClasses("m1", coprocClass, false);
    checkCoProcessorClasses("rs1", coprocClass, false);
  }

  @Test
  public void testAtlasCoprocessors() throws Exception {

    String coprocClass =
        "org.apache.atlas.hbase.hook.HBaseAtlasCoprocessor";

    // Test that hbase-atlas coprocessor is not present with no Atlas dependency
    checkCoProcessorClasses("m1", coprocClass, false);
    checkCoProcessorClasses("rs1", coprocClass, false);

    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole as1 atlas1 foo1 ATLAS_SERVER"));

    try {
      // Still not set
      checkCoProcessorClasses("m1", coprocClass, false);
      // Having an Atlas server role alone is not enough to add the coprocessor to either role.
      checkCoProcessorClasses("rs1", coprocClass, false);

      // Enable the Atlas hook and confirm the coprocessor is set for the
      // Hbase master but not Hbase regionserver
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig " + HbaseParams.HBASE_ATLAS_HOOK_ENABLE.getTemplateName() +
          " true hbase1"));

      // Enabling the hook adds the class on the master only, and the regionserver still lacks it.
      checkCoProcessorClasses("m1", coprocClass, true);
      checkCoProcessorClasses("rs1", coprocClass, false);

      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig " + HbaseParams.HBASE_ATLAS_HOOK_ENABLE.getTemplateName() +
          " false hbase1"));

      // Setting the hook back to false removes it from the master as well.
      checkCoProcessorClasses("m1", coprocClass, false);
      checkCoProcessorClasses("rs1", coprocClass, false);

      // Add Atlas dependency
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createconfig atlas_service atlas1 hbase1"));

      // Even with the hook last set to false, the atlas_service dependency alone adds the class to
      // the master.
      checkCoProcessorClasses("m1", coprocClass, true);
      checkCoProcessorClasses("rs1", coprocClass, false);

      // test that they are removed after deleting Atlas service
      TestUtils.interpretCli(sdp, ImmutableList.of("deleteconfig atlas_service hbase1"));
      checkCoProcessorClasses("m1", coprocClass, false);
      checkCoProcessorClasses("rs1", coprocClass, false);
    } finally {
      // The finally block removes as1 even when an assertion above fails.
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "deleterole as1"));
    }
  }
}
