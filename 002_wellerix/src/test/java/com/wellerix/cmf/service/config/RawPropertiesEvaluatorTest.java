/*
 * Checks that RawPropertiesEvaluator turns a ZooKeeper server safety-valve text of
 * newline-separated key=value lines into one EvaluatedConfig per line, each flagged as a
 * safety-valve entry. The cluster, host, role and safety-valve value are created once for the
 * class through CLI commands. The test then reads the role back inside a read-only transaction,
 * collects its resolved configs through its role handler, and evaluates them.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class RawPropertiesEvaluatorTest extends AbstractServiceTest {
  /**
   * This is the expected result for the text "p1=v1\np2=v2". The list is compared with equals, so
   * both the order of entries and the safetyValve flag must match.
   */
  private static final List<EvaluatedConfig> SAFETY_CONFIGS = ImmutableList
      .of(EvaluatedConfig.builder("p1", "v1").safetyValve(true).build(),
          EvaluatedConfig.builder("p2", "v2").safetyValve(true).build());

  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice zk1 ZOOKEEPER",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole zk-s1 zk1 host1 SERVER",
        "createconfig " + ZooKeeperParams.ZOOKEEPER_CONFIG_SAFETY_VALVE.getTemplateName() +
        " \"p1=v1\\np2=v2\" zk1 SERVER"
    ));
  }

  @Test
  public void testPropSafetyValveEvaluator()
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    RawPropertiesEvaluator ev = new RawPropertiesEvaluator(ZooKeeperParams.ZOOKEEPER_CONFIG_SAFETY_VALVE);
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is opened for rollback and read-only use, so the lookups leave no changes
      // behind. The finally block closes the manager even when the assertion fails.
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName("zk-s1");
      DbService service = role.getService();
      RoleHandler rh = sdp.getServiceHandlerRegistry().get(service).getRoleHandler(role.getRoleType());
      // This is the role's resolved config map, and the evaluator reads the safety-valve
      // parameter's value from it.
      Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role, rh);
      List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(sdp, service, role, rh, configs);
      Assert.assertEquals(SAFETY_CONFIGS, evaluatedConfigs);
    } finally {
      cmfEM.close();
    }
  }
}
