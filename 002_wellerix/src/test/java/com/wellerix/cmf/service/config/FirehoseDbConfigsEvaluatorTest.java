/*
 * Checks that FirehoseDbConfigsEvaluator turns a role's firehose database settings into three
 * hibernate properties. setupCluster uses CLI commands to create a cluster, a host and a
 * management service once for the class. The test adds a role and its database configs, then
 * testEvaluator finds the role and its handler inside a transaction. It prepares the role's
 * configuration, runs the evaluator, and checks the names and values in order. cleanDatabase runs
 * after the class to remove what was created.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.dbutil.MySqlHandler;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FirehoseDbConfigsEvaluatorTest extends BaseTest {

  /**
   * One stateless-looking instance is shared by every test; it is created once, when the class
   * loads.
   */
  private static final FirehoseDbConfigsEvaluator EVALUATOR = new FirehoseDbConfigsEvaluator();

  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cdh4 5",
                                                   "createhost host1 host1 127.0.0.1 /default",
                                                   "createservice mgmt1 MGMT"));
  }

  @AfterClass
  public static void cleanupCluster() {
    cleanDatabase();
  }

  private void testEvaluator(final String roleName, final boolean hasDbConfigs) throws Exception {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager em) {
        // The role must already exist, created by the calling test's CLI commands, and is found by
        // the name passed in.
        DbRole role = em.findRoleByName(roleName);
        RoleHandler rh = sdp.getServiceHandlerRegistry().get(role.getService())
                            .getRoleHandler(role.getRoleType());
        List<EvaluatedConfig> evaluated = null;
        try {
          evaluated = EVALUATOR.evaluateConfig(sdp, role.getService(), role, rh, rh.prepareConfiguration(role));
        } catch (Exception e) {
          // run declares no checked exceptions, so any failure from preparing or evaluating is
          // rethrown unchecked to fail the test.
          throw new RuntimeException(e);
        }
        if (hasDbConfigs) {
          // Exactly three entries are expected, and the order is fixed: dialect, then driver
          // class, then connection URL.
          Assert.assertEquals(3, evaluated.size());

          Assert.assertEquals("db.hibernate.dialect", evaluated.get(0).getName());
          Assert.assertEquals("org.hibernate.dialect.MySQL5InnoDBDialect", evaluated.get(0).getValue());

          Assert.assertEquals("db.hibernate.connection.driver_class", evaluated.get(1).getName());
          Assert.assertEquals("com.mysql.jdbc.Driver", evaluated.get(1).getValue());

          Assert.assertEquals("db.hibernate.connection.url", evaluated.get(2).getName());
          // The expected URL comes from MySqlHandler with host "localhost" and database "cmon",
          // the same values testActivityMonitor stores through createconfig.
          Assert.assertEquals(new MySqlHandler().getJdbcUrl("localhost", "cmon"), evaluated.get(2).getValue());
        } else {
          Assert.assertTrue(evaluated.isEmpty());
        }
      }
    });
  }

  @Test
  public void testActivityMonitor() throws Exception {
    // Creates role amon1 of type ACTIVITYMONITOR on host1 in service mgmt1, then gives it database
    // type mysql, name cmon and host localhost.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createrole amon1 mgmt1 host1 ACTIVITYMONITOR",
                                                   "createconfig firehose_database_type mysql mgmt1 amon1",
                                                   "createconfig firehose_database_name cmon mgmt1 amon1",
                                                   "createconfig firehose_database_host localhost mgmt1 amon1"));
    testEvaluator("amon1", true);
  }
}
