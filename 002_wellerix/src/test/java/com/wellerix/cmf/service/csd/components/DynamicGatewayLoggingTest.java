/*
 * Checks that the gateway role of a CSD-defined ECHOLOG service renders a log4j properties file
 * reflecting its role-level configs. Before each test a service handler is built from the
 * ECHOLOG-1 directory under the CSD root's log4j folder; after each, the database is cleaned and
 * the handler unregistered. The test creates cluster, service and roles through CLI strings, picks
 * the generator that writes gateway-log4j.properties, renders it for the gateway role, and parses
 * the text with ini4j Options to compare expected key-value pairs.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGeneratorTestHelpers;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import org.ini4j.Options;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DynamicGatewayLoggingTest extends BaseTest {
  private ServiceHandler sh;

  @Before
  public void setupService() {
    // Create the ECHOLOG service.
    sh = CsdTestUtils.createCsdServiceHandler(
        new File(new File(CsdTestUtils.CSD_ROOT, "log4j"), "ECHOLOG-1"),
        shr, sdp, 5L);
  }

  @After
  public void clear() {
    cleanDatabase();
    shr.remove(sh);
  }

  @Test
  public void testGatewayLoggingConfig() throws Exception {
    String clusterName = "echoTestCluster2";
    String serviceName = "echoService2";
    String roleName = "webserver1";
    String hostName = "host2";

    String gatewayRoleName = "gateway1";
    String gatewayHostName = "gatewayHost1";

    String logThreshold = "WARN";
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        TestUtils.createClusterString(clusterName, 5L),
        TestUtils.createServiceString(serviceName, "ECHOLOG", clusterName),
        TestUtils.createRoleString(roleName, serviceName, hostName, "ECHOLOG_WEBSERVER"),
        TestUtils.createRoleString(gatewayRoleName, serviceName, gatewayHostName, DynamicServiceHandler.RoleNames.GATEWAY.name()),
        TestUtils.createConfigString("log_threshold", logThreshold, serviceName, gatewayRoleName),
        TestUtils.createConfigString("log4j_safety_valve", "\"p1=v1\\np2=v2\"", serviceName, gatewayRoleName)
        ));

    DynamicGatewayRoleHandler rh = (DynamicGatewayRoleHandler) sh.getRoleHandler(DynamicServiceHandler.RoleNames.GATEWAY.name());
    ConfigFileGenerator log4jGenerator = getLog4JGenerator(rh);
    Assert.assertNotNull(log4jGenerator);

    String generatedConfig = ConfigGeneratorTestHelpers.getGeneratedConfig(
        emf, sdp, log4jGenerator, serviceName, gatewayRoleName, rh);
    Options opts = new Options(new StringReader(generatedConfig));
    // root.logger combines the WARN threshold set above with the console appender; the hardcoded
    // pair is not set by this test.
    Map<String, String> map = ImmutableMap.<String, String>builder()
        .put("root.logger", "WARN,console")
        .put("additional.log.hardcoded.key", "additional.log.hardcoded.value")
        .put("p1", "v1")
        .put("p2", "v2")
        .build();
    assertConfigsPresent(opts, map);
  }

  /**
   * Returns null when no generator writes gateway-log4j.properties; if several do, the last one
   * seen wins.
   */
  private ConfigFileGenerator getLog4JGenerator(DynamicGatewayRoleHandler rh) {
    ConfigFileGenerator log4jGenerator = null;
    Set<ConfigFileGenerator> generators =
        rh.getConfigFileGenerators(ImmutableSet.of());
    for (ConfigFileGenerator gen : generators) {
      if (gen.getOutputFileName().equals("gateway-log4j.properties")) {
        log4jGenerator = gen;
      }
    }
    return log4jGenerator;
  }

  /**
   * Only the expected keys are checked, so extra keys in the generated file do not fail the test.
   */
  private void assertConfigsPresent(Options opts,
      Map<String, String> expectedConfigs) {
    for (String key : expectedConfigs.keySet()) {
      Assert.assertTrue(opts.containsKey(key));
      Assert.assertEquals(expectedConfigs.get(key), opts.get(key));
    }
  }
}
