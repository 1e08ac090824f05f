/*
 * Checks that the service-name evaluator produces exactly one config whose value is the name of
 * the role's service. Before any test runs, the class creates HDFS service hdfs1 and host host1
 * through CLI commands, with NameNode role nn on that host. evaluateService loads the service and
 * role in a read-only transaction that is rolled back, gathers the role's configs, and passes them
 * to the evaluator.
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
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link ServiceNameEvaluator}.
 */
public class ServiceNameEvaluatorTest extends AbstractServiceTest {

  @BeforeClass
  public static void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList("createservice hdfs1 HDFS",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole nn hdfs1 host1 NAMENODE"));
  }

  private List<EvaluatedConfig> evaluateService(String serviceName, String roleName) throws
      ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Each call opens its own entity manager, and the finally block closes it even when the lookup
    // or evaluation throws.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService service = cmfEM.findServiceByName(serviceName);
      DbRole role = cmfEM.findRoleByName(roleName);
      // The role handler is chosen by the role's type from the handler of its own service,
      // matching what getConfigs and the evaluator expect.
      RoleHandler rh = sdp.getServiceHandlerRegistry().get(service)
          .getRoleHandler(role.getRoleType());
      Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service, role, rh);
      ServiceNameEvaluator serviceNameEval = new ServiceNameEvaluator();
      List<EvaluatedConfig> evaluatedConfigs = serviceNameEval.evaluateConfig(sdp, service, role, rh, configs);
      return evaluatedConfigs;
    } finally {
      cmfEM.close();
    }
  }

  @Test
  public void testServiceName() throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    List<EvaluatedConfig> configs = evaluateService("hdfs1", "nn");
    Assert.assertEquals(1, configs.size());
    // For role nn, the single evaluated value must be "hdfs1", the name given in setupCluster.
    Assert.assertEquals("hdfs1", configs.get(0).getValue());
  }
}
