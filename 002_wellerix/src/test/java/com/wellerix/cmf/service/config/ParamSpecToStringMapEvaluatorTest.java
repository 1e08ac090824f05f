/*
 * Uses the same one-host ZooKeeper setup as the map evaluator test and checks a
 * ParamSpecToStringMapEvaluator. This evaluator pairs a param's value with a fixed string rather
 * than with another param.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ParamSpecToStringMapEvaluatorTest extends BaseTest {

  /**
   * Keys on the configured read-only user and supplies the constant readonly as its value.
   */
  private static final ParamSpecToStringMapEvaluator USERACCESS_EVALUATOR
    = new ParamSpecToStringMapEvaluator(
        ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READONLY_USER, "readonly");

  @Before
  public void setUp() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost foo foo 1.1.1.1 /default",
        "createservice zk1 ZOOKEEPER cluster1",
        "createrole zks1 zk1 foo SERVER",
        "createconfig enable_jmx_agent true zk1 zks1",
        "createconfig enable_jmx_authentication true zk1 zks1",
        "createconfig jmx_passwd_file_readonly_user monitorRole zk1 zks1",
        "createconfig jmx_passwd_file_readonly_user_password monitorPasswd zk1 zks1"));
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }
  @Test
  public void testUserAccessMapEvaluator()
    throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Expects the user name set in setUp, monitorRole, paired with the fixed string readonly. The
    // password config is set but is not among the expected values.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "zks1", USERACCESS_EVALUATOR,
                         "monitorRole", "readonly");
  }
}
