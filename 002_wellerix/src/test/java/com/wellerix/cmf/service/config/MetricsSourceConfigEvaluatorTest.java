/*
 * Exercises MetricsSourceConfigEvaluator against roles from an extended echo CSD bundle, where
 * each role declares a different kind of metrics source: HTTP, HTTPS, JMX, file, unavailable, a
 * bad parameter, or none at all. Class setup loads the bundle through a mocked local repository
 * and initializes monitoring types from it. It then builds per-version service handlers and a map
 * of role descriptors, and mocks a service that supplies type and version. afterClass removes the
 * non-built-in monitoring types that setup registered. Each evaluation test builds a spied
 * evaluator for one role's metrics source, with its variable provider stubbed to fixed values, and
 * compares the resulting config map. The two file tests instead check which config files a role
 * handler generates.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.csd.components.CsdVariableProvider;
import com.wellerix.cmf.service.csd.components.DynamicDaemonRoleHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandlerFactory;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.components.MonitoringTypesInitializer;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.descriptors.MetricsSourceDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.validation.SdlTestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetricsSourceConfigEvaluatorTest extends BaseTest {
  /**
   * These fixtures are built once in beforeClass and only read by the tests afterwards.
   */
  private static StringInterpolator stringInterpolator;
  private static Map<String, RoleDescriptor> rds;
  private static DbService echo_service;
  private static DynamicServiceHandler sh;

  /**
   * This is the service type the mocked service returns, and it is also the prefix of every
   * expected role_entity_type value.
   */
  public static final String ECHO_METRICS_EXTEND_SERVICE = "ECHO_METRICS_EXTEND";
  /**
   * The role type names act as keys both for the descriptor map and for handler lookup, so they
   * must match roles declared in the bundle, or rds.get returns null.
   */
  public static final String HTTP_METRICS_ROLE = "HTTP_METRICS_ROLE";
  public static final String HTTPS_METRICS_ROLE = "HTTPS_METRICS_ROLE";
  public static final String JMX_METRICS_ROLE = "JMX_METRICS_ROLE";
  public static final String FILE_METRICS_ROLE = "FILE_METRICS_ROLE";
  public static final String METRICS_UNAVAILABLE_ROLE = "METRICS_UNAVAILABLE_ROLE";
  public static final String BAD_PARAMETER_ROLE = "BAD_PARAMETER_ROLE";
  public static final String NO_SOURCE_ROLE = "NO_SOURCE_ROLE";
  /**
   * Every evaluation test passes this as the second argument to evaluateConfig.
   */
  public static final String PLACE_HOLDER = "";


  @BeforeClass
  public static void beforeClass() {
    CsdBundle extendEchoBundle = CsdTestUtils.getEchoMetricsExtendBundle();
    CsdLocalRepository csdLocalRepository = mock(CsdLocalRepository.class);
    // The repository mock offers only this bundle, so initializeMonitoringTypes registers only the
    // echo extension's types alongside the built-in ones.
    when(csdLocalRepository.getAvailableBundles()).thenReturn(
        ImmutableList.of(extendEchoBundle));
    CsdRegistry csdRegistry = mock(CsdRegistry.class);
    when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of(extendEchoBundle));
    MonitoringTypesInitializer  initializer = new MonitoringTypesInitializer(csdLocalRepository,
        mdlRegistry);
    // The types registered here stay in place for the whole class, until afterClass removes the
    // non-built-in types again.
    initializer.initializeMonitoringTypes();
    DynamicServiceHandlerFactory factory = CsdTestUtils.createServiceHandlerFactory(sdp);
    Set<DynamicServiceHandler> handlers = factory.createServiceHandlers(extendEchoBundle);
    // The factory returns one handler per supported version; this picks the one for version 5,
    // which getConfigFiles later reads role handlers from.
    sh = CsdTestUtils.getServiceHandlerForVersion(handlers, 5L);
    // Keying descriptors by role name lets each test look up its role's metrics source through the
    // role type constants.
    rds = SdlTestUtils.makeRoleMap(extendEchoBundle.getServiceDescriptor().getRoles());
    stringInterpolator = new StringInterpolator();
    // The mocked service reaches the evaluator through the context; its type makes up the first
    // half of role_entity_type, for example "ECHO_METRICS_EXTEND-HTTP_METRICS_ROLE".
    echo_service = mock(DbService.class);
    when(echo_service.getServiceType()).thenReturn(ECHO_METRICS_EXTEND_SERVICE);
    when(echo_service.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
  }

  @AfterClass
  public static void afterClass() throws Exception {
    // This undoes initializeMonitoringTypes from beforeClass, so the bundle's monitoring types do
    // not outlive this class.
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
  }

  private MetricsSourceConfigEvaluator createEvaluator(MetricsSourceDescriptor sourceDescriptor) {
    // The real evaluator is wrapped in a spy so that getCsdVariableProvider can be replaced;
    // doReturn is used for that stub so the real method does not run while it is being set up.
    MetricsSourceConfigEvaluator evaluator = spy(new MetricsSourceConfigEvaluator(sourceDescriptor,
        stringInterpolator));

    // Set up a mock CsdVariable Provider.
    CsdVariableProvider varProvider = mock(CsdVariableProvider.class);
    // Only getCsdVariableProvider is stubbed; evaluateConfig on the spy still runs the real method.
    doReturn(varProvider).when(evaluator).getCsdVariableProvider(any(ConfigEvaluationContext.class));

    when(varProvider.provide("host")).thenReturn("localhost");
    when(varProvider.provide("port")).thenReturn("5000");
    when(varProvider.provide("path")).thenReturn("/log/metrics");
    // Set ssl_enabled to be true.
    when(varProvider.provide("ssl_enabled")).thenReturn("true");

    return evaluator;
  }

  /**
   * Collects the output file name of every generator in the role handler's config spec; the cast
   * assumes that the handler for the role type is a DynamicDaemonRoleHandler.
   */
  private Set<String> getConfigFiles(String roleType) {
    DynamicDaemonRoleHandler rh = (DynamicDaemonRoleHandler) sh.getRoleHandler(roleType);
    Set<String> configFiles = Sets.newHashSet();
    for (ConfigFileGenerator cfg : rh.getConfigSpec().getAllGenerators()) {
      configFiles.add(cfg.getOutputFileName());
    }
    return configFiles;
  }

  /**
   * Check that if the "metrics_source" directive is specified, the "csd-monitoring.properties" is
   * generated.
   */
  @Test
  public void testCsdMonitoringFileGeneration() {
    Set<String> configFiles = getConfigFiles(HTTP_METRICS_ROLE);
    assertTrue(configFiles.contains("csd-monitoring.properties"));
  }

  /**
   * Check that if the "metrics_source" directive is not specified, the "csd-monitoring.properties"
   * is not generated.
   */
  @Test
  public void testCsdMonitoringFileExemption() {
    Set<String> configFiles = getConfigFiles(NO_SOURCE_ROLE);
    assertFalse(configFiles.contains("csd-monitoring.properties"));
  }

  @Test
  public void testWebMetrics() throws Exception {
    // Every evaluation test sets up the same way: the context mock returns the echo service and a
    // role mock with this test's role type, and the evaluator reads both to build
    // role_entity_type.
    RoleDescriptor roleDescriptor = rds.get(HTTP_METRICS_ROLE);
    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    MetricsSourceConfigEvaluator evaluator = createEvaluator(sourceDescriptor);
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.getService()).thenReturn(echo_service);
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(HTTP_METRICS_ROLE);
    when(context.getRole()).thenReturn(role);

    String roleEntityType = String.format("%s-%s", ECHO_METRICS_EXTEND_SERVICE, HTTP_METRICS_ROLE);

    // The HTTP source yields an availability flag, a URL built from the stubbed host and port, the
    // web flag and the entity type.
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(
        evaluator.evaluateConfig(context, PLACE_HOLDER),
        ImmutableMap.of(
            "metrics_available", "true",
            "http_url", "http://localhost:5000",
            "web_metrics_enabled", "true",
            "role_entity_type", roleEntityType));
  }

  @Test
  public void testWebSSLMetrics() throws Exception {
    RoleDescriptor roleDescriptor = rds.get(HTTPS_METRICS_ROLE);
    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    MetricsSourceConfigEvaluator evaluator = createEvaluator(sourceDescriptor);
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.getService()).thenReturn(echo_service);
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(HTTPS_METRICS_ROLE);
    when(context.getRole()).thenReturn(role);

    String roleEntityType = String.format("%s-%s", ECHO_METRICS_EXTEND_SERVICE, HTTPS_METRICS_ROLE);
    // The HTTPS role uses the same host and port but with the https scheme, under the https_url
    // key, and its ssl_enabled "true" matches the stubbed ssl_enabled variable.
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(
        evaluator.evaluateConfig(context, PLACE_HOLDER),
        ImmutableMap.of(
            "metrics_available", "true",
            "https_url", "https://localhost:5000",
            "web_metrics_enabled", "true",
            "ssl_enabled", "true",
            "role_entity_type", roleEntityType));
  }

  @Test
  public void testFileMetrics() throws Exception {
    RoleDescriptor roleDescriptor = rds.get(FILE_METRICS_ROLE);
    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    MetricsSourceConfigEvaluator evaluator = createEvaluator(sourceDescriptor);
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.getService()).thenReturn(echo_service);
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(FILE_METRICS_ROLE);
    when(context.getRole()).thenReturn(role);

    String roleEntityType = String.format("%s-%s", ECHO_METRICS_EXTEND_SERVICE, FILE_METRICS_ROLE);
    // A file source maps the stubbed path to file_path and sets file_metrics_enabled instead of
    // the web flag; no URL entry is expected.
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(
        evaluator.evaluateConfig(context, PLACE_HOLDER),
        ImmutableMap.of(
            "metrics_available", "true",
            "file_path","/log/metrics",
            "file_metrics_enabled", "true",
            "role_entity_type", roleEntityType));

  }

  @Test
  public void testJMXMetrics() throws Exception {
    RoleDescriptor roleDescriptor = rds.get(JMX_METRICS_ROLE);
    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    MetricsSourceConfigEvaluator evaluator = createEvaluator(sourceDescriptor);
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.getService()).thenReturn(echo_service);
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(JMX_METRICS_ROLE);
    when(context.getRole()).thenReturn(role);

    String roleEntityType = String.format("%s-%s", ECHO_METRICS_EXTEND_SERVICE, JMX_METRICS_ROLE);
    // For JMX the URL gains a "/jmx" suffix on the stubbed host and port, and metrics_format "JMX"
    // is added to the web entries.
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(
        evaluator.evaluateConfig(context, PLACE_HOLDER),
        ImmutableMap.of(
            "metrics_available", "true",
            "http_url", "http://localhost:5000/jmx",
            "web_metrics_enabled", "true",
            "metrics_format", "JMX",
            "role_entity_type", roleEntityType));

  }

  @Test
  public void testMetricsNotAvailable() throws Exception {
    RoleDescriptor roleDescriptor = rds.get(METRICS_UNAVAILABLE_ROLE);
    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    MetricsSourceConfigEvaluator evaluator = createEvaluator(sourceDescriptor);
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.getService()).thenReturn(echo_service);
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(METRICS_UNAVAILABLE_ROLE);
    when(context.getRole()).thenReturn(role);

    String roleEntityType = String.format("%s-%s", ECHO_METRICS_EXTEND_SERVICE, METRICS_UNAVAILABLE_ROLE);
    // When metrics are unavailable, only metrics_available "false" and the entity type are
    // expected, with no URL or source flags.
    ConfigEvaluatorTestHelpers.assertEvaluatedConfigs(
        evaluator.evaluateConfig(context, PLACE_HOLDER),
        ImmutableMap.of(
            "metrics_available", "false",
            "role_entity_type", roleEntityType));

  }

  /**
   * This test passes only if evaluating this role's metrics source throws ConfigGenException; the
   * failure comes from the role's descriptor in the bundle.
   */
  @Test(expected = ConfigGenException.class)
  public void testBooleanParameter() throws Exception {
    RoleDescriptor roleDescriptor = rds.get(BAD_PARAMETER_ROLE);
    MetricsSourceDescriptor sourceDescriptor = roleDescriptor.getMetricsSource();
    MetricsSourceConfigEvaluator evaluator = createEvaluator(sourceDescriptor);
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.getService()).thenReturn(echo_service);
    DbRole role = mock(DbRole.class);
    when(role.getRoleType()).thenReturn(BAD_PARAMETER_ROLE);
    when(context.getRole()).thenReturn(role);

    // The result is ignored because the call is expected to throw before returning.
    evaluator.evaluateConfig(context, PLACE_HOLDER);
  }

}
