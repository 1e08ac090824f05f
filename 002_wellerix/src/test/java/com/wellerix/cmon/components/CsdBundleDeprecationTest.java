/*
 * Checks how deprecating CSD services changes the metric schema built from the echo service
 * bundle. Class setup mocks the CSD registry and local repository to return that bundle, runs the
 * monitoring type initializer, loads the schema resource and saves the resulting schema. Class
 * teardown removes the non-built-in types and restores that saved schema. Each test gets a fresh
 * schema manager subclass, fills its deprecated-service set before calling initialize(), then has
 * validateEchoMetrics check the per-service metrics and cross-entity aggregates in the current
 * schema. After each test the manager is shut down and the database cleared.
 */
package com.wellerix.cmon.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.CsdBasedMonitoringTypeInitializer;
import com.wellerix.cmf.service.csd.components.CompatibilityFactory;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.components.CsdLocalRepository;
import com.wellerix.csd.components.MdlRegistry;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the handling of Echo CSDs, and how the presence of those CSDs plays into the metric schema.
 */
public class CsdBundleDeprecationTest extends BaseTest {
  /**
   * Static because they are built once in class setup and reused by every per-test schema manager.
   */
  private static CsdRegistry csdRegistry;
  private static MdlRegistry mdlRegistry;
  private static MetricSchema initialSchema;

  /**
   * Recreated before each test so a deprecated-service set filled by one test never reaches
   * another.
   */
  private MetricSchemaManagerWithBehavior schemaManager;

  @BeforeClass
  public static void beforeCsdBundleDeprecationTestClass() throws Exception {
    // read the CSDs, and the descriptors generated from them (exercising the CSD processing loop)
    CsdBundle echoBundle = CsdTestUtils.getEchoServiceBundle();
    csdRegistry = mock(CsdRegistry.class);
    // Reports the echo bundle as installed; this mock is the registry each schema manager
    // receives.
    when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of(echoBundle));

    CsdLocalRepository csdLocalRepository = mock(CsdLocalRepository.class);
    // Offers the echo bundle as available so the monitoring type initializer processes it.
    when(csdLocalRepository.getAvailableBundles()).thenReturn(ImmutableList.of(echoBundle));

    mdlRegistry = new MdlRegistry();
    mdlRegistry.initialize();

    MonitoringTypesInitializer initializer =
        new MonitoringTypesInitializer(csdLocalRepository, mdlRegistry);
    initializer.initializeMonitoringTypes();

    // initialize the schema so it is ready for the test cases
    MetricSchema.createFromSchemaResource("com/wellerix/cmon/schema.json");
    // Saved so class teardown can put this schema back, since the schema is global state read
    // through getCurrentSchema.
    initialSchema = MetricSchema.getCurrentSchema();
  }

  @AfterClass
  public static void afterCsdBundleDeprecationTestClass() throws Exception {
    // Undoes the class setup so later test classes do not see the echo types or the schema the
    // managers produced.
    CsdBasedMonitoringTypeInitializer.removeNonBuiltInTypes();
    MetricSchema.updateSchema(initialSchema);
  }

  private static class MetricSchemaManagerWithBehavior extends MetricSchemaManager {

    /**
     * Public and mutable so each test can add service names before initialize(); left empty, the
     * override returns an empty set.
     */
    public Set<String> deprecatedCsdServices = Sets.newHashSet();

    public MetricSchemaManagerWithBehavior(EntityManagerFactory emf,
        CsdRegistry csdRegistry,
        MdlRegistry mdlRegistry, CompatibilityFactory compatibilityFactory,
        MetricSchemaGeneration metricSchemaGeneration) {
      super(emf, csdRegistry, mdlRegistry, compatibilityFactory, metricSchemaGeneration);
    }

    @Override
    protected ImmutableSet<String> getDeprecatedCSDServices() {
      // Returns an immutable copy, so later changes to the public set do not alter a value already
      // handed out.
      return ImmutableSet.copyOf(this.deprecatedCsdServices);
    }
  }

  @Before
  public void init() throws Exception {
    schemaManager =
        new MetricSchemaManagerWithBehavior(emf, csdRegistry, mdlRegistry,
            compatibilityFactory, metricSchemaGeneration);
  }

  @After
  public void cleanup() throws Exception {
    schemaManager.shutdown();
    cleanDatabase();
  }

  @Test
  public void testEmptyCsdToDeprecateHandling() throws Exception {
    // No deprecated services, so every echo aggregate is expected.
    schemaManager.initialize();
    validateEchoMetrics(true);
  }

  @Test
  public void testBogusCsdToDeprecateHandling() throws Exception {
    // A name matching no installed service must change nothing: the aggregates still appear.
    schemaManager.deprecatedCsdServices.add("FOOBAR");
    schemaManager.initialize();
    validateEchoMetrics(true);
  }

  @Test
  public void testDeprecatedCsdAggregates() throws Exception {
    // Deprecating the echo service removes its aggregates, while its plain metrics keep the same
    // source counts.
    schemaManager.deprecatedCsdServices.add("ECHO");
    schemaManager.initialize();
    validateEchoMetrics(false);
  }

  /**
   * Per-service metrics are checked the same way in every case; only the aggregate checks depend
   * on the flag.
   */
  private void validateEchoMetrics(boolean expectAggregateToExist) {
    MetricSchema currentSchema;
    MetricInfo metricInfo;
    // check metric sources and aggregates for common metric
    currentSchema = MetricSchema.getCurrentSchema();
    metricInfo = currentSchema.getMetricInfoByName("echo_common_metric");
    assertNotNull(metricInfo);
    // getVersionedMetricSources is keyed by entity type, so 5 means the common metric applies to
    // five entity types.
    assertEquals(5, metricInfo.getVersionedMetricSources().size());

    // metrics which shouldn't be aggregated since they are unique
    // to one service
    for (String metricName : ImmutableList.of(
        "echo_service_metric_one",
        "echo_service_metric_two",
        "echo_master_server_metric_one",
        "echo_master_server_metric_two",
        "echo_web_server_metric_one",
        "echo_web_server_metric_two",
        "echo_entity_type_one_metric_one",
        "echo_entity_type_one_metric_two",
        "echo_entity_type_two_metric_one",
        "echo_entity_type_two_metric_two")) {
      metricInfo = currentSchema.getMetricInfoByName(metricName);
      assertNotNull(metricName, metricInfo);
      // Each of these metrics belongs to exactly one entity type.
      assertEquals(1, metricInfo.getVersionedMetricSources().size());
    }

    // Expected number of source entity types per aggregate; for example
    // fd_open_across_echo_webservers must have 3 keys.
    ImmutableMap<String, Integer> metricNamesToSourceCount = ImmutableMap.of(
        "fd_open_across_echo_webservers", 3,
        "echo_entity_type_one_metric_two_rate_across_echo_entity_type_ones", 2,
        "echo_service_metric_one_across_echos", 1,
        "echo_common_metric_across_echo_master_servers", 3,
        "echo_master_server_metric_one_across_echo_master_servers", 3
    );
    for (Map.Entry<String, Integer> aggregates : metricNamesToSourceCount.entrySet()) {
      String metricName = aggregates.getKey();
      int sourceCount = aggregates.getValue();
      metricInfo = currentSchema.getMetricInfoByName(metricName);
      if (expectAggregateToExist) {
        assertNotNull(metricName, metricInfo);
        assertEquals(metricName, sourceCount,
            metricInfo.getVersionedMetricSources().size());
      } else {
        // With the service deprecated, the lookup of each aggregate name must return null.
        assertNull(metricInfo);
      }
    }
  }
}
