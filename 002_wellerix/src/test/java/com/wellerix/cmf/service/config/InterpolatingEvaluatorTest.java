/*
 * Tests that InterpolatingEvaluator returns literal entries unchanged and replaces ${templateName}
 * placeholders, in both keys and values, with the configured service or role parameter values.
 * Before each test, setupRole builds a mock cluster holding one HDFS NameNode role and its
 * handler. Gateway variants call setupGateway to switch the role parameter, group, role and
 * handler to a gateway. Client-config variants also set role to null before reusing the base test.
 * runTest wraps each pair in a mocked ConfigEntry, evaluates it, and compares the results in
 * order.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.generators.ConfigEntry;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests {@link InterpolatingEvaluator}
 */
public class InterpolatingEvaluatorTest extends MockBaseTest {

  /**
   * Role-level parameter used in placeholders; setupGateway replaces it with a gateway parameter,
   * so the same test body checks both role types.
   */
  private ParamSpec<String> roleParam = HdfsParams.NAMENODE_LOG_DIR;
  private ParamSpec<String> serviceParam = HdfsParams.HDFS_PROCESS_USER_NAME;

  private DbHost host;
  private DbService service;
  private DbRoleConfigGroup group;
  private DbRole role;
  private RoleHandler rh;
  /**
   * Next mock entity id. It is reset to 1 per test and bumped after each creation, so the gateway
   * group and role continue after the NameNode entities (ids 6 and 7).
   */
  private long id;

  @Before
  public void setupRole() {
    id = 1;
    DbCluster cluster = createCluster(id++, "cluster1", CdhReleases.CDH5_1_0);
    this.host = createHost(id++, "host1", "host1", cluster);
    this.service = createService(id++, "hdfs", "HDFS", cluster);
    this.group = createGroup(id++,
        HdfsServiceHandler.RoleNames.NAMENODE.name(), service, true);
    this.role = createRole(id++, group, host, service);

    this.rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
  }

  private void setupGateway() {
    roleParam = HdfsParams.HDFS_CLIENT_CONFIG_JAVA_OPTS;
    this.group = createGroup(id++, HdfsServiceHandler.RoleNames.GATEWAY.name(), service, true);
    this.role = createRole(id++, group, host, service);

    // The handler is looked up by service and role type rather than by a role, so it stays usable
    // when the client-config variants set role to null.
    this.rh = sdp.getServiceHandlerRegistry().getRoleHandler(service,
        HdfsServiceHandler.RoleNames.GATEWAY.name());
  }

  @Test
  public void testHardcodedEvaluation() throws Exception {
    // Neither value contains a ${...} placeholder, so the expected map equals the input map entry
    // for entry.
    runTest(ImmutableMap.of(
        "hardcoded.key", "hardcoded.value",
        "template.key", "{{REPLACE_ME_IN_SCRIPT}}"),
        ImmutableMap.of(
        "hardcoded.key", "hardcoded.value",
        "template.key", "{{REPLACE_ME_IN_SCRIPT}}"));
  }

  @Test
  public void testGatewayHardcodedEvaluation() throws Exception {
    setupGateway();
    testHardcodedEvaluation();
  }

  @Test
  public void testClientConfigHardcodedEvaluation() throws Exception {
    setupGateway();
    // Without a role, the client configuration is evaluated.
    this.role = null;
    testHardcodedEvaluation();
  }

  @Test
  public void testInterpolation() throws Exception {
    createConfig(service, serviceParam, "custom_svc_val");
    // The role value is stored on the config group, not the role, and the same expectation holds
    // in the client-config variant where role is null.
    createConfig(group, roleParam, "/custom/role/val");
    // For example, "prefix.${<service template>}.suffix" with the service set to custom_svc_val
    // must become "prefix.custom_svc_val.suffix". The role placeholder must be replaced in the key
    // ("role.param./custom/role/val.key") as well as in the value.
    runTest(
        ImmutableMap.of(
            "svc.param.key", "prefix.custom_svc_val.suffix",
            "role.param./custom/role/val.key", "/custom/role/val"),
        ImmutableMap.of(
            "svc.param.key", "prefix.${" + serviceParam.getTemplateName() + "}.suffix",
            "role.param.${" + roleParam.getTemplateName() + "}.key", "${" + roleParam.getTemplateName() + "}"));
  }

  @Test
  public void testGatewayInterpolation() throws Exception {
    setupGateway();
    testInterpolation();
  }

  @Test
  public void testClientConfigInterpolation() throws Exception {
    setupGateway();
    // Without a role, the client configuration is evaluated.
    this.role = null;
    testInterpolation();
  }

  private void runTest(
      ImmutableMap<String, String> expected,
      ImmutableMap<String, String> configs)
      throws Exception {
    List<ConfigEntry> entries = Lists.newArrayList();
    for (Map.Entry<String, String> config : configs.entrySet()) {
      // Only getKey and getValue are stubbed; any other call on the mock returns Mockito's
      // default.
      ConfigEntry entry = Mockito.mock(ConfigEntry.class);
      Mockito.when(entry.getKey()).thenReturn(config.getKey());
      Mockito.when(entry.getValue()).thenReturn(config.getValue());
      entries.add(entry);
    }

    InterpolatingEvaluator eval =
        new InterpolatingEvaluator(entries, CsdTestUtils.STRING_INTERPOLATOR);
    List<EvaluatedConfig> results =
        eval.evaluateConfig(ConfigEvaluationContext.of(sdp, service, role, rh, null));

    // Guava's builder throws on duplicate keys at build time, so two results with the same name
    // would fail the test here.
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    for (EvaluatedConfig ec : results) {
      builder.put(ec.getName(), ec.getValue());
    }

    // Comparing entry lists rather than maps also checks order: results must come back in the
    // insertion order of the input map.
    Assert.assertEquals(
        ImmutableList.copyOf(expected.entrySet()),
        ImmutableList.copyOf(builder.build().entrySet()));
  }
}
