/*
 * Checks that FlumeConfigFileEvaluator splits a Flume agent's config-file parameter into ordered
 * key/value pairs and fills in the $KERBEROS_KEYTAB and $KERBEROS_PRINCIPAL placeholders.
 * setupCluster runs CLI commands once for the class to create a cluster, a Flume service, a host
 * and an agent role, and stores the config file for the AGENT role type. The test then loads the
 * role inside a read-only transaction, has its role handler prepare the configuration map, and
 * compares the evaluator's output with the expected list.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.flume.FlumeParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlumeConfigFileEvaluatorTest extends BaseTest {

  /**
   * The value is wrapped in quotes and written with backslash-n escapes instead of real newlines,
   * because it is spliced into a single createconfig command line.
   */
  private static final String CONF_FILE_STRING = "" +
      "\"tier1.foo.bar=baz\\n" +
      "tier1.sinks.sink1.hdfs.kerberosKeytab=$KERBEROS_KEYTAB\\n" +
      "tier1.sinks.sink1.hdfs.kerberosPrincipal=$KERBEROS_PRINCIPAL\"";

  /**
   * List equality depends on order, so the pairs must follow the file's line order. The keytab
   * becomes flume.keytab, and the principal becomes flume/_HOST@ plus the default security realm.
   */
  private static final List<EvaluatedConfig> EXPECTED_CONFIGS = ImmutableList.of(
      new EvaluatedConfig("tier1.foo.bar", "baz"),
      new EvaluatedConfig("tier1.sinks.sink1.hdfs.kerberosKeytab",
          "flume.keytab"),
      new EvaluatedConfig("tier1.sinks.sink1.hdfs.kerberosPrincipal",
          "flume/_HOST@" + ScmParams.SECURITY_REALM.getDefaultValueNoVersion()));

  @BeforeClass
  public static void setupCluster() {
    // The commands run in order, because the role needs its service and host to exist already.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster 5",
        "createservice flume1 FLUME testcluster",
        "createhost host1 host1 127.0.0.1 /default",
        "createrole agent1 flume1 host1 AGENT",
        String.format("createconfig %s %s flume1 AGENT",
            FlumeParams.AGENT_CONFIG_FILE.getTemplateName(),
            CONF_FILE_STRING)
    ));
  }


  @Test
  public void testFlumeConfigFileEvaluator() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    FlumeConfigFileEvaluator ev = new FlumeConfigFileEvaluator();
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is opened for rollback, and the finally block closes the manager even when
      // an assertion fails.
      cmfEM.beginForRollbackAndReadonly();
      DbRole role = cmfEM.findRoleByName("agent1");
      DbService service = role.getService();
      RoleHandler rh = sdp.getServiceHandlerRegistry().get(service).getRoleHandler(role.getRoleType());
      // The evaluator takes this prepared map together with the service, role and handler.
      Map<String, Object> configs = rh.prepareConfiguration(role);
      List<EvaluatedConfig> evaluatedConfigs = ev.evaluateConfig(
          sdp, service, role, rh, configs);
      Assert.assertEquals(EXPECTED_CONFIGS, evaluatedConfigs);
    } finally {
      cmfEM.close();
    }
  }
}
