/*
 * Builds a one-host cluster with a ZooKeeper server role whose JMX settings name a read-only user
 * and that user's password. It then checks what a ParamSpecMapEvaluator produces for that role,
 * where the evaluator's map pairs a key param with a value param.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ParamSpecMapEvaluatorTest extends BaseTest {

  /**
   * The single entry maps the read-only user param to its password param, so evaluation should
   * pair the configured user name with the configured password.
   */
  private static final ParamSpecMapEvaluator USERPASSWORD_EVALUATOR = new ParamSpecMapEvaluator(
      ImmutableMap.<ParamSpec<?>, ParamSpec<?>>builder()
      .put(ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READONLY_USER,
           ZooKeeperParams.JMX_PASSWD_FILE_AUTH_READONLY_USER_PASSWORD).build());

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
  public void testUserPasswordMapEvaluator()
    throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    // Expects monitorRole and monitorPasswd, the two values set in setUp for role zks1.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "zks1", USERPASSWORD_EVALUATOR,
        "monitorRole", "monitorPasswd");
  }
}
