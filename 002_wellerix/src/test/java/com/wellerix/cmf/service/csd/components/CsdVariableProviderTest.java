/*
 * Tests CsdVariableProvider, which resolves named variables (parameter template names, "user",
 * "group", "host", dependency names and the Cloudera Manager URLs) for a mocked HDFS service and
 * role. setup connects a mocked ServiceDataProvider to a real HdfsServiceHandler and its NameNode
 * and gateway role handlers, then installs a mocked CmfEntityManager as the current one. cleanup
 * puts the earlier manager back and tears down the application context, so the two must run as a
 * pair. Each test stubs only the config maps it needs, builds a provider through one of its
 * factory methods, and compares provide results either with stubbed values or with parameter
 * defaults for VERSION.
 */
package com.wellerix.cmf.service.csd.components;

import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.GATEWAY;
import static com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.NAMENODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.validation.references.naming.DependencyNameMapping;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Map.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CsdVariableProviderTest {

  @Mock
  private DbRole role;

  @Mock
  private DbService service;

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private ScmParamTrackerStore store;

  @Mock
  private OperationsManager op;

  @Mock
  private DbHost host;

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private DbConfigContainerConfigProvider scmProvider;

  @Mock
  private CmfEntityManager em;

  @Mock
  private DbConfigContainer configContainer;

  /**
   * The same release builds the handler and supplies the expected defaults in assertParamValue, so
   * both sides of a default comparison use one version.
   */
  private Release VERSION = Constants.SERVICE_CDH_LATEST_VERSION;
  private String hostname = "hostname1";

  private ServiceHandler sh;
  private DaemonRoleHandler rh;
  private AbstractGatewayRoleHandler grh;
  private AppContextTestUtil util;
  /**
   * Holds the CmfEntityManager that was current before setup replaced it, so cleanup can restore
   * it and later tests see no leftover mock.
   */
  private CmfEntityManager prev;

  @Before
  public void setup() {
    util = new AppContextTestUtil();
    // The context must be started and the FeatureManager added before the bean lookup below, or
    // there is no FeatureManager bean to fetch.
    util.before();
    util.addFeatureManager();
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);

    when(sdp.getFeatureManager()).thenReturn(fm);
    when(sdp.getOperationsManager()).thenReturn(op);
    when(sdp.getScmParamTrackerStore()).thenReturn(store);
    sh = new HdfsServiceHandler(sdp, VERSION);
    // Both handlers come from the real HDFS handler: rh (NameNode) serves the role-based tests and
    // grh (gateway) serves the gateway tests.
    rh = (DaemonRoleHandler) sh.getRoleHandler(NAMENODE.name());
    grh = (AbstractGatewayRoleHandler) sh.getRoleHandler(GATEWAY.name());

    when(role.getHost()).thenReturn(host);
    when(host.getName()).thenReturn(hostname);
    when(service.getServiceVersion()).thenReturn(VERSION);
    when(service.getServiceType()).thenReturn("HDFS");
    when(role.getService()).thenReturn(service);

    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    // The registry maps the mocked service back to the real handler, and the ConfigHelper uses
    // that same registry, so every handler lookup through sdp ends at sh.
    when(shr.get(service)).thenReturn(sh);
    when(sdp.getConfigHelper()).thenReturn(new ConfigHelper(shr, new ParamResolver(shr)));

    // The chain em → scmProvider → configContainer, typed SCM, is what the CM URL tests rely on
    // when they stub scmProvider's config map.
    when(scmProvider.getConfigContainer()).thenReturn(configContainer);
    when(configContainer.getConfigTypeEnum()).thenReturn(Enums.ConfigContainerType.SCM);
    when(em.getScmConfigProvider()).thenReturn(scmProvider);
    // The previous manager is captured before the mock replaces it; swapping the two lines would
    // save the mock and lose the original.
    prev = CmfEntityManager.currentCmfEntityManager();
    CmfEntityManager.setCurrentCmfEntityManager(em);
  }

  @After
  public void cleanup() {
    CmfEntityManager.setCurrentCmfEntityManager(prev);
    util.after();
  }

  @Test
  public void testProviderRole() {

    ParamSpec<?> serviceParamDefault = HdfsParams.HDFS_BLOCK_SIZE;
    ParamSpec<?> serviceParamOverriden = HdfsParams.DFS_REPLICATION_MAX;
    ParamSpec<?> roleParamDefault = HdfsParams.NAMENODE_HDFS_PORT;
    ParamSpec<?> roleParamOverriden = HdfsParams.NAMENODE_HEAPSIZE;

    // Only the heap size is set on the role ("123") and only the replication maximum on the
    // service ("1981"); every other parameter must come back as its default for VERSION.
    when(role.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of(
        roleParamOverriden.getTemplateName(), "123"));
    when(service.getServiceConfigsMap()).thenReturn(ImmutableMap.<String, String>of(
        serviceParamOverriden.getTemplateName(), "1981"));

    CsdVariableProvider provider = CsdVariableProvider.of(
        ConfigEvaluationContext.of(sdp, service, role, rh));

    assertParamValue(provider, serviceParamDefault);
    assertParamValue(provider, serviceParamOverriden, "1981");
    assertParamValue(provider, roleParamDefault);
    assertParamValue(provider, roleParamOverriden, "123");
    // With no process-user override, both user and group resolve to "hdfs"; host follows role →
    // host → name from setup, giving "hostname1".
    assertEquals(provider.provide("user"), "hdfs");
    assertEquals(provider.provide("group"), "hdfs");
    assertEquals(provider.provide("host"), hostname);
  }

  @Test
  public void testProviderWithVariableOverrides() {

    ParamSpec<?> overriddenParam = HdfsParams.DFS_NAME_DIR_LIST;
    ParamSpec<?> normalParam = HdfsParams.DFS_REPLICATION_MAX;

    // An empty role map means any value that is not a default must come from the overrides map.
    when(role.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of());

    // The override keys mix the built-in names "host" and "group" with a parameter template name;
    // each must take precedence over normal resolution.
    Map<String, String> overrides = ImmutableMap.<String, String>of(
        "host", "hostVariableOverride",
        "group", "groupVariableOverride",
        overriddenParam.getTemplateName(), "namdeDirVariableOverride"
    );

    CsdVariableProvider provider = CsdVariableProvider.of(sdp, role, rh, overrides);

    for (Entry<String, String> override : overrides.entrySet()) {
      assertEquals(override.getValue(), provider.provide(override.getKey()));
    }

    // make sure the other defaults are defaulted still
    assertEquals(provider.provide("user"), "hdfs");
    assertParamValue(provider, normalParam);

  }

  @Test
  public void testProviderRoleOverrideUser() {

    // Setting the process user name on the role changes "user" to "foobar" while "group" stays
    // "hdfs", so the two are resolved independently.
    Map<String, String> configData = ImmutableMap.<String, String>of(
        HdfsParams.HDFS_PROCESS_USER_NAME.getTemplateName(), "foobar");
    when(role.getConfigsMap()).thenReturn(configData);

    CsdVariableProvider provider = CsdVariableProvider.of(
        ConfigEvaluationContext.of(sdp, service, role, rh));

    assertEquals(provider.provide("user"), "foobar");
    assertEquals(provider.provide("group"), "hdfs");

  }

  @Test
  public void testProviderGatewayRealRole() {
    ParamSpec<?> serviceParam = HdfsParams.HDFS_BLOCK_SIZE;
    ParamSpec<?> gatewayParam = HdfsParams.HDFS_CLIENT_USE_TRASH;

    Map<String, String> configData = ImmutableMap.<String, String>of(
        gatewayParam.getTemplateName(), "true");

    when(role.getConfigsMap()).thenReturn(configData);

    // With a real gateway role, gateway parameters are read from the role's own config map.
    CsdVariableProvider provider = CsdVariableProvider.of(
        sdp, service, role, grh);

    assertParamValue(provider, serviceParam);
    assertParamValue(provider, gatewayParam, "true");
  }

  @Test
  public void testProviderGatewayNullRole() {
    ParamSpec<?> serviceParam = HdfsParams.HDFS_BLOCK_SIZE;
    ParamSpec<?> gatewayParam = HdfsParams.HDFS_CLIENT_USE_TRASH;
    ParamSpec<?> gatewayParamDefault = HdfsParams.HDFS_CLIENT_DFS_CLIENT_READ_SHORTCIRCUIT;

    Map<String, String> groupConfigData = ImmutableMap.<String, String>of(
        gatewayParam.getTemplateName(), "true");
    // With no role, gateway values have to come from the service's base "GATEWAY" role config
    // group, so the group is stubbed through both the service lookup and its own config map, with
    // the same data.
    DbRoleConfigGroup group = mock(DbRoleConfigGroup.class);
    when(service.getServiceConfigsMap()).thenReturn(ImmutableMap.<String, String>of(
        serviceParam.getTemplateName(), "1111"));
    when(service.getServiceConfigsMap(group)).thenReturn(groupConfigData);
    when(service.getBaseRoleConfigGroup("GATEWAY")).thenReturn(group);

    when(group.getConfigsMap()).thenReturn(groupConfigData);

    CsdVariableProvider provider = CsdVariableProvider.of(
        ConfigEvaluationContext.of(sdp, service, null, grh));

    // Short-circuit read is absent from the group map, so it must fall back to its default.
    assertParamValue(provider, gatewayParamDefault);
    assertParamValue(provider, gatewayParam, "true");
    assertParamValue(provider, serviceParam, "1111");
  }

  @Test
  public void testProviderService() {
    ParamSpec<?> serviceParamDefault = HdfsParams.HDFS_BLOCK_SIZE;
    ParamSpec<?> serviceParamOverriden = HdfsParams.DFS_REPLICATION_MAX;

    Map<String, String> configData = ImmutableMap.<String, String>of(
        serviceParamOverriden.getTemplateName(), "1981");
    when(service.getServiceConfigsMap()).thenReturn(configData);

    // A context with no role has no host, which is why "host" is expected to be null below.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);
    CsdVariableProvider provider = CsdVariableProvider.of(ctx);
    assertParamValue(provider, serviceParamDefault);
    assertParamValue(provider, serviceParamOverriden, "1981");
    assertEquals("hdfs", provider.provide("user"));
    assertEquals("hdfs", provider.provide("group"));
    assertEquals(null, provider.provide("host"));

    // Case where we want basically only the parameters on the variable provider
    provider = CsdVariableProvider.ofParams(ctx);
    assertParamValue(provider, serviceParamDefault);
    assertParamValue(provider, serviceParamOverriden, "1981");
    // Unlike of(ctx), ofParams supplies no user or group variables, so both resolve to null even
    // though parameters still resolve.
    assertEquals(null, provider.provide("user"));
    assertEquals(null, provider.provide("group"));
    assertEquals(null, provider.provide("host"));
  }

  @Test
  public void testProviderServiceNoValue() {
    // An unknown variable name yields null rather than an exception.
    CsdVariableProvider provider = CsdVariableProvider.of(sdp, service, sh);
    assertNull(provider.provide("foobar"));
  }

  @Test
  public void testDependencyServiceVariable() {
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);
    CsdVariableProvider provider = CsdVariableProvider.of(ctx);
    // The variable is the dependency namespace plus ":ZOOKEEPER"; with no zookeeper_service config
    // yet, the provider returns an empty string, not null.
    String variableName = DependencyNameMapping.NAMESPACE + ":ZOOKEEPER";
    assertTrue(provider.provide(variableName).isEmpty());
    // This local manager shadows the field; the finally block reinstalls the manager from setup,
    // so cleanup still restores the original.
    CmfEntityManager em = mock(CmfEntityManager.class);
    DbService zk1 = mock(DbService.class);
    when(em.findServiceByName("zookeeper1")).thenReturn(zk1);
    when(zk1.getName()).thenReturn("zookeeper1");
    CmfEntityManager prev = CmfEntityManager.currentCmfEntityManager();
    try {
      CmfEntityManager.setCurrentCmfEntityManager(em);
      Map<String, String> configData = ImmutableMap.<String, String>of(
          "zookeeper_service", "zookeeper1");
      // The provider was built before this stub, yet it returns "zookeeper1", so the service
      // config is read when provide is called, not when the provider is created.
      when(service.getServiceConfigsMap()).thenReturn(configData);
      assertEquals("zookeeper1", provider.provide(variableName));

    } finally {
      CmfEntityManager.setCurrentCmfEntityManager(prev);
    }
  }

  @Test
  public void testAutoTlsParams() {
    ParamSpec<?> normalParam = HdfsParams.HDFS_BLOCK_SIZE;
    ParamSpec<?> autoTlsPathParam = HadoopSSLParams.CORE_SSL_SERVER_KEYSTORE_LOCATION;

    Map<String, String> configData = ImmutableMap.<String, String>of(
        normalParam.getTemplateName(), "1981",
        autoTlsPathParam.getTemplateName(), "foo");

    when(service.getServiceConfigsMap()).thenReturn(configData);

    ConfigEvaluationContext context =
        ConfigEvaluationContext.of(sdp, service, null);
    CsdVariableProvider provider = CsdVariableProvider.of(context);

    assertParamValue(provider, normalParam, "1981");
    assertParamValue(provider, autoTlsPathParam, "foo");

    // A plain keystore path ("foo") passes through unchanged, but the placeholder
    // "{{CM_AUTO_TLS}}" is replaced with "{{CMF_CONF_DIR}}/cm-auto-host_keystore.jks"; the
    // unrelated block size stays "1981".
    configData = ImmutableMap.<String, String>of(
        normalParam.getTemplateName(), "1981",
        autoTlsPathParam.getTemplateName(), "{{CM_AUTO_TLS}}");
    when(service.getServiceConfigsMap()).thenReturn(configData);
    // The provider is rebuilt so it picks up the restubbed service map.
    provider = CsdVariableProvider.of(context);
    assertParamValue(provider, normalParam, "1981");
    assertParamValue(provider, autoTlsPathParam,
        "{{CMF_CONF_DIR}}/cm-auto-host_keystore.jks");
  }

  @Test
  public void testCmUrlVariable() {
    // "cm_url" is taken as-is from the SCM front-end URL, read through the scmProvider that setup
    // wires to em.
    Map<String, String> configMap = ImmutableMap.<String, String>of(
        ScmParams.FRONTEND_URL.getTemplateName(), "http://host:7180");
    when(scmProvider.getConfigContainerConfigsMap()).thenReturn(configMap);
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);
    CsdVariableProvider provider = CsdVariableProvider.of(ctx);
    assertEquals("http://host:7180", provider.provide("cm_url"));
  }

  @Test
  public void testCmInternalUrlVariable() {
    Map<String, String> configMap = ImmutableMap.<String, String>of(
        ScmParams.FRONTEND_URL.getTemplateName(), "http://host:7180",
        ScmParams.CM_HOST_NAME.getTemplateName(), "mocktestcluster1");
    when(scmProvider.getConfigContainerConfigsMap()).thenReturn(configMap);
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);
    CsdVariableProvider provider = CsdVariableProvider.of(ctx);
    assertEquals("http://mocktestcluster1:7180", provider.provide("cm_internal_url"));
  }

  /**
   * Checks for an exact expected string, used for values a test has stubbed.
   */
  private void assertParamValue(CsdVariableProvider provider,
      ParamSpec<?> param, String expectedValue) {

    assertEquals(expectedValue,
        provider.provide(param.getTemplateName()));
  }

  /**
   * Checks the provided value against the parameter's default for VERSION in string form, used for
   * parameters no test stubs.
   */
  private void assertParamValue(CsdVariableProvider provider,
      ParamSpec<?> param) {

    assertEquals(provider.provide(param.getTemplateName()),
        param.getDefaultValue(VERSION).toString());
  }

}
