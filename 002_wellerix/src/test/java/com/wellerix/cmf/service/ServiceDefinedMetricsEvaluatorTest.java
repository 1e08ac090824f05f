/*
 * Runs ServiceDefinedMetricsEvaluator for a CSD-defined ECHO service and compares its single
 * evaluated value, character for character, with JSON resource files. beforeClass makes the echo
 * bundle visible as available through a mocked local repository and as installed through a mocked
 * registry. It then initializes monitoring types with an empty MDL registry, records the current
 * metric schema and starts a MetricSchemaManager. afterClass shuts the manager down, removes the
 * non-built-in types and puts the recorded schema back. Each test mocks a service, and optionally
 * a role, inside a ConfigEvaluationContext; the stubbed role type decides which expected file the
 * output must match.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.components.MetricSchemaManager;
import com.wellerix.cmon.components.MonitoringTypesInitializer;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ServiceDefinedMetricsEvaluatorTest extends BaseTest {
  /**
   * Recorded after monitoring types are initialized but before the schema manager starts;
   * afterClass restores it so the shared static schema is reset once this class finishes.
   */
  private static MetricSchema initialSchema;
  private static MetricSchemaManager schemaManager;

  @BeforeClass
  public static void beforeClass() throws Exception {
    CsdBundle echoBundle = CsdTestUtils.getEchoServiceBundle();

    // MonitoringTypesInitializer reads this repository mock, and MetricSchemaManager reads the
    // registry mock below; both return a list holding only the echo bundle.
    CsdLocalRepository csdLocalRepository = Mockito.mock(CsdLocalRepository.class);
    Mockito.when(csdLocalRepository.getAvailableBundles()).thenReturn(
        ImmutableList.of(echoBundle));
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(
        ImmutableList.of(echoBundle));
    MdlRegistry mdlRegistry = new MdlRegistry();
    // Initialized with NO_MDLS, so the monitoring types and the schema come only from the echo
    // bundle.
    mdlRegistry.initialize(MdlRegistry.NO_MDLS);

    MonitoringTypesInitializer initializer =
        new MonitoringTypesInitializer(csdLocalRepository, mdlRegistry);
    initializer.initializeMonitoringTypes();
    // Read after initializeMonitoringTypes, so the snapshot includes any types that call
    // registered.
    initialSchema = MetricSchema.getCurrentSchema();

    schemaManager = new MetricSchemaManager(emf, csdRegistry, mdlRegistry,
        compatibilityFactory, metricSchemaGeneration);
    schemaManager.initialize();
  }

  @AfterClass
  public static void afterClass() throws Exception {
    // The manager is shut down before the types are removed and the schema is restored, in reverse
    // of the setup order.
    schemaManager.shutdown();
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
    MetricSchema.updateSchema(initialSchema);
  }

  @Test
  public void testEvaluatorWithoutRole() throws Exception {
    ServiceDefinedMetricsEvaluator evaluator =
        new ServiceDefinedMetricsEvaluator();
    DbService service = Mockito.mock(DbService.class);
    // The evaluator is given only the service type and version. getRole is not stubbed, so the
    // Mockito mock returns null for it, and this case yields the output for the service with no
    // role.
    Mockito.when(service.getServiceType()).thenReturn("ECHO");
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    ConfigEvaluationContext context = Mockito.mock(ConfigEvaluationContext.class);
    Mockito.when(context.getService()).thenReturn(service);
    // getOnlyElement fails the test unless evaluateConfig returns exactly one evaluated config.
    String metrics =
        Iterables.getOnlyElement(evaluator.evaluateConfig(context))
            .getValue();

    InputStream stream =
        getClass().getResourceAsStream("service-defined-metrics.json");
    try {
      Assert.assertEquals(IOUtils.toString(stream), metrics);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  @Test
  public void testEvaluatorForEntitiesForSingleRole() throws Exception {
    ServiceDefinedMetricsEvaluator evaluator =
        new ServiceDefinedMetricsEvaluator();
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceType()).thenReturn("ECHO");
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    ConfigEvaluationContext context = Mockito.mock(ConfigEvaluationContext.class);
    Mockito.when(context.getService()).thenReturn(service);
    DbRole role1 = Mockito.mock(DbRole.class);
    // With the ECHO_MASTER_SERVER role type the output must equal service-defined-metrics1.json.
    Mockito.when(role1.getRoleType()).thenReturn("ECHO_MASTER_SERVER");
    Mockito.when(context.getRole()).thenReturn(role1);
    String metrics =
        Iterables.getOnlyElement(evaluator.evaluateConfig(context))
            .getValue();

    InputStream stream =
        getClass().getResourceAsStream("service-defined-metrics1.json");
    try {
      Assert.assertEquals(IOUtils.toString(stream), metrics);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  @Test
  public void testEvaluatorForEntitiesForAllRoles() throws Exception {
    ServiceDefinedMetricsEvaluator evaluator =
        new ServiceDefinedMetricsEvaluator();
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceType()).thenReturn("ECHO");
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    ConfigEvaluationContext context = Mockito.mock(ConfigEvaluationContext.class);
    Mockito.when(context.getService()).thenReturn(service);
    DbRole role2 = Mockito.mock(DbRole.class);
    // With the ECHO_WEBSERVER role type the expected output is service-defined-metrics2.json
    // instead.
    Mockito.when(role2.getRoleType()).thenReturn("ECHO_WEBSERVER");
    Mockito.when(context.getRole()).thenReturn(role2);

    String metrics =
        Iterables.getOnlyElement(evaluator.evaluateConfig(context))
            .getValue();

    InputStream stream =
        getClass().getResourceAsStream("service-defined-metrics2.json");
    try {
      Assert.assertEquals(IOUtils.toString(stream), metrics);
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }
}
