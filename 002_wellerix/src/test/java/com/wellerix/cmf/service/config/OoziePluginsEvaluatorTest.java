/*
 * Checks the comma-joined Oozie plugin list that OoziePluginsEvaluator builds from the user
 * plugins plus services chosen by feature flags in a config map. The Oozie service is a mock that
 * reports CDH5_1_0 unless a test re-stubs it, and every other evaluateConfig argument is null.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class OoziePluginsEvaluatorTest {
  private static final OoziePluginsEvaluator EVAL = new OoziePluginsEvaluator();

  private DbService oozie;
  private Map<String, Object> configs;

  /**
   * All three flags start false and HIVE is absent, so the baseline result is only "foobar"; each
   * test then changes a single input.
   */
  @Before public void setup() {
    oozie = Mockito.mock(DbService.class);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_1_0);
    
    configs = Maps.newHashMap();
    configs.put(OozieParams.OOZIE_PLUGINS.getTemplateName(),
        ImmutableList.of("foobar"));
    configs.put(OozieParams.OOZIE_USE_JMS.getTemplateName(), false);
    configs.put(OozieParams.OOZIE_USE_SLA.getTemplateName(), false);
    configs.put(OozieParams.OOZIE_USE_METRIC_INSTRUMENTATION.getTemplateName(),
        false);
  }
  
  @Test public void testSimple() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    Assert.assertEquals(
        "foobar",
        Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null,
            configs, "fooproperty")).getValue());
  }
  
  @Test public void testWithHCat() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The presence of any DbService under the HIVE key, even a bare mock, adds the two
    // HCat-related services after the user plugin.
    configs.put(OozieParams.HIVE.getTemplateName(), Mockito.mock(DbService.class));
    Assert.assertEquals(
        "foobar,org.apache.oozie.service.PartitionDependencyManagerService,org.apache.oozie.service.HCatAccessorService",
        Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null,
            configs, "fooproperty")).getValue());
  }
  
  @Test public void testWithJMS() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // JMS adds three services, ending with EventHandlerService.
    configs.put(OozieParams.OOZIE_USE_JMS.getTemplateName(), true);
    Assert.assertEquals(
        "foobar,org.apache.oozie.service.JMSAccessorService,org.apache.oozie.service.JMSTopicService,org.apache.oozie.service.EventHandlerService",
        Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null,
            configs, "fooproperty")).getValue());
  }
  
  @Test public void testWithSLA() 
  throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // SLA also adds EventHandlerService, followed by SLAService, so JMS and SLA both produce that
    // service name.
    configs.put(OozieParams.OOZIE_USE_SLA.getTemplateName(), true);
    Assert.assertEquals(
        "foobar,org.apache.oozie.service.EventHandlerService,org.apache.oozie.sla.service.SLAService",
        Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null,
            configs, "fooproperty")).getValue());
  }
  
  @Test public void testWithMetricsInstrumentation()
  throws DaemonRoleHandler.ProcessSupplierException, ConfigGenException {
    // Besides turning the metrics flag on, this test re-stubs the service version to CDH5_2_0; the
    // later stub replaces the CDH5_1_0 answer from setup for this mock.
    configs.put(OozieParams.OOZIE_USE_METRIC_INSTRUMENTATION.getTemplateName(),
        true);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_2_0);
    Assert.assertEquals(
        "foobar,org.apache.oozie.service.MetricsInstrumentationService",
        Iterables.getOnlyElement(EVAL.evaluateConfig(null, oozie, null, null,
            configs, "fooproperty")).getValue());
  }
}
