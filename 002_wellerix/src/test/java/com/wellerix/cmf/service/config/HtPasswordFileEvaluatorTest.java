/*
 * Builds a small Impala cluster once for the whole class, then checks what a shared password-file
 * evaluator produces for two Impala roles. The evaluator is always built from the IMPALAD user and
 * password parameters. Each test finds the role, resolves its effective configs through the
 * service and role handlers, and feeds those configs to the evaluator. It then expects exactly one
 * config back and compares its value with a fixed string.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.impala.ImpaladRoleHandler;
import com.wellerix.cmf.service.impala.StateStoreRoleHandler;
import com.wellerix.server.cmf.CmfEm;
import com.wellerix.server.cmf.CmfEmBaseTest;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit tests for {@link HtPasswordFileEvaluator}.
 */
public class HtPasswordFileEvaluatorTest extends CmfEmBaseTest {

  /**
   * Set once in setupCluster and reused by both tests; it holds no per-role state, so the tests do
   * not depend on their order.
   */
  private static HtPasswordFileEvaluator eval;

  @BeforeClass
  public static void setupCluster() {
    // The createconfig lines chain the services hdfs1, mapreduce1, hive1 and impala1 as
    // dependencies, and every role sits on host1. The user name is set for both STATESTORE and
    // IMPALAD, but a password is set only for IMPALAD.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createcluster impalaTestCluster 5",
            "createservice hdfs1 HDFS impalaTestCluster",
            "createservice mapreduce1 MAPREDUCE impalaTestCluster",
            "createconfig hdfs_service hdfs1 mapreduce1",
            "createservice hive1 HIVE impalaTestCluster",
            "createconfig mapreduce_yarn_service mapreduce1 hive1",
            "createservice impala1 IMPALA impalaTestCluster",
            "createconfig hive_service hive1 impala1",
            "createhost host_id host1 1.1.1.1 /default",
            "createrole nn1 hdfs1 host_id NAMENODE",
            "createrole dn1 hdfs1 host_id DATANODE",
            "createrole jt1 mapreduce1 host_id JOBTRACKER",
            "createrole tt1 mapreduce1 host_id TASKTRACKER",
            "createrole ss1 impala1 host_id STATESTORE",
            "createrole impalad1 impala1 host_id IMPALAD",
            //Set the username/password
            "createconfig webserver_htpassword_user admin_user impala1 STATESTORE",
            "createconfig webserver_htpassword_user admin_user impala1 IMPALAD",
            "createconfig webserver_htpassword_password admin_passwd impala1 IMPALAD"
        )
    );

    // Both tests use the IMPALAD parameter pair, even the one that evaluates the STATESTORE role.
    eval = new HtPasswordFileEvaluator(
        ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_USER,
        ImpalaParams.IMPALAD_WEBSERVER_HTPASSWORD_PASSWD);

    // A read-only rollback transaction is begun on a fresh entity manager; the finally block
    // closes the manager even if begin throws.
    final CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.beginForRollbackAndReadonly();
    } finally {
      em.close();
    }
  }

  @Test
  @CmfEm(readOnly = true)
  public void testUserPassword() throws Exception {
    DbService service = getEm().findServiceByName("impala1");
    DbRole role = service.getRoleWithName("impalad1");
    ImpalaServiceHandler sh =
        (ImpalaServiceHandler) sdp.getServiceHandlerRegistry().get(service);
    final String impaladRoleName = ImpalaServiceHandler.RoleNames.IMPALAD.name();
    ImpaladRoleHandler rh = (ImpaladRoleHandler) sdp.getServiceHandlerRegistry()
        .get(service).getRoleHandler(impaladRoleName);
    // The configs are resolved for this exact role, so role-type settings such as the IMPALAD
    // password are included.
    Map<String, Object> configs = HandlerUtil.getConfigs(sh, service, role, rh);
    List<EvaluatedConfig> evaluatedConfigs =
        eval.evaluateConfig(sdp, service, role, rh, configs);
    // getOnlyElement fails the test if the evaluator returns no config or more than one.
    EvaluatedConfig evaluatedConfig =
        Iterables.getOnlyElement(evaluatedConfigs);
    // Fixed expected value: the configured user, then a fixed middle part containing the role's
    // host name, then a digest that this test does not recompute.
    String expectedDigest = "admin_user:impala@host1:130096c6f64bbd6ede5421c89451bedc";
    Assert.assertEquals(expectedDigest, evaluatedConfig.getValue());
  }

  @Test
  @CmfEm(readOnly = true)
  public void testUserEmptyPassword() throws Exception {
    DbService service = getEm().findServiceByName("impala1");
    DbRole role = service.getRoleWithName("ss1");
    ImpalaServiceHandler sh =
        (ImpalaServiceHandler) sdp.getServiceHandlerRegistry().get(service);
    final String ssRoleName = ImpalaServiceHandler.RoleNames.STATESTORE.name();
    StateStoreRoleHandler rh = (StateStoreRoleHandler) sdp.getServiceHandlerRegistry()
        .get(service).getRoleHandler(ssRoleName);
    Map<String, Object> configs = HandlerUtil.getConfigs(sh, service, role, rh);
    // Only IMPALAD has a password configured, so for the STATESTORE role the evaluator sees a user
    // with no password. The expected value keeps the same user and host prefix but ends in a
    // different digest.
    List<EvaluatedConfig> evaluatedConfigs =
        eval.evaluateConfig(sdp, service, role, rh, configs);
    EvaluatedConfig evaluatedConfig =
        Iterables.getOnlyElement(evaluatedConfigs);
    String expectedDigest = "admin_user:impala@host1:9e2336bdff56ff2d7a01ef523087f427";
    Assert.assertEquals(expectedDigest, evaluatedConfig.getValue());
  }
}
