/*
 * Tests YarnAuxServicesEvaluator, which merges the aux-service extensions offered by connectors
 * into one comma-joined id list. For each id it adds class and optional classpath keys, followed
 * by that extension's extra key/value pairs. The evaluator is a Mockito spy, so most tests stub
 * getConnectors with chosen mock connectors while evaluateConfig runs the real merge. One test
 * instead lets the real connector lookup run against the mocked ch. Results show ids sorted
 * alphabetically rather than in connector order. Identical extensions for one id collapse into
 * one. A differing definition, or a key shared between ids, makes evaluation throw
 * ConfigGenException.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.YarnAuxServiceExtension;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.Spy;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(value=MockitoJUnitRunner.class)
public class YarnAuxServicesEvaluatorTest extends MockBaseTest {

  private static final Release SERVICE_VERSION = CdhReleases.CDH5_3_0;
  /**
   * Key that holds the joined id list. The per-id keys append ".<id>.class" or ".<id>.classpath"
   * to it.
   */
  private static final String AUXID_KEY = "yarn.nodemanager.aux-services";

  private DbService yarn;
  /**
   * getExtensions is stubbed per test to return that test's extensions.
   */
  @Mock private YarnAuxServiceConnector conn1;
  @Mock private YarnAuxServiceConnector conn2;
  private ConfigEvaluationContext context;
  /**
   * A spy around a real instance. getConnectors must be stubbed with doReturn, because
   * Mockito.when on a spy would call the real method while stubbing.
   */
  @Spy private YarnAuxServicesEvaluator evaluator;

  // Setup our context
  @Before
  public void setupContext() {

    // create cluster, host and service
    DbCluster cluster = createCluster(1L, "cluster", SERVICE_VERSION);
    // Kept in a field because every extension and the ch stub refer to this service.
    yarn = createService(2L, "yarn1", "YARN", cluster);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);

    // Create the node manager and add it to our cluster
    DbRole nm = createRole(3L, YarnServiceHandler.RoleNames.NODEMANAGER.name(), h1, yarn);

    // The context is built from the NodeManager role, its service and its role handler, with null
    // as the last argument.
    context = ConfigEvaluationContext.of(
        sdp,
        nm.getService(),
        nm,
        sdp.getServiceHandlerRegistry().getRoleHandler(nm),
        null);
  }

  // simple test to verify functionality (Yarn dependent)
  @Test
  public void testYarnEvaluate() throws Exception {
    // On the service should return yarn only
    Mockito.when(ch.getDependentServices(em, yarn, false, false, true))
        .thenReturn(ImmutableList.of(yarn));

    // getConnectors is not stubbed here, so the real lookup runs. With ch reporting only yarn as a
    // dependent service, the only output is mapreduce_shuffle and its class key.
    List<EvaluatedConfig> ecs = evaluator.evaluateConfig(context);
    // This comes from the hardcoded YARN integration code.
    Assert.assertEquals(
        ImmutableList.of(
            ec(AUXID_KEY, "mapreduce_shuffle"),
            ec(AUXID_KEY + ".mapreduce_shuffle.class",
                "org.apache.hadoop.mapred.ShuffleHandler")),
        ecs);
  }


  @Test
  public void testNoConnectors() throws Exception {
    // With no connectors, the result is entirely empty; not even the id-list key is emitted.
    List<YarnAuxServiceConnector> connectors = Lists.newArrayList();
    // Evaluate an empty list of connections
    Mockito.doReturn(connectors).when(evaluator).
        getConnectors(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(ConfigHelper.class), Mockito.any(DbService.class));
    Assert.assertTrue(evaluator.evaluateConfig(context).isEmpty());
  }

  @Test
  public void testMultipleConnectorsNoConflicts() throws Exception {
    // Extensions come from a hardcoded structure that is cluster independent
    YarnAuxServiceExtension ext1 = new YarnAuxServiceExtension("class1", "id1", yarn);

    // ext2's two extra keys are expected right after its class key, in the map's order.
    YarnAuxServiceExtension ext2 = new YarnAuxServiceExtension(
        "class2", "id2", yarn, ImmutableMap.of("key1", "value1", "key2","value2"));
    YarnAuxServiceExtension ext3 = new YarnAuxServiceExtension("class3", "id3", yarn, ImmutableMap.of("key3", "value3"));

    Mockito.when(conn1.getExtensions()).thenReturn(ImmutableList.of(ext1, ext2));
    Mockito.when(conn2.getExtensions()).thenReturn(ImmutableList.of(ext3));

    // Connectors come from providers of auxids (spark, hbase, etc)
    List<YarnAuxServiceConnector> connectors = ImmutableList.of(conn1, conn2);
    // Count check: one id list, three class keys and three extra keys make 7 entries.
    Mockito.doReturn(connectors).when(evaluator)
        .getConnectors(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(ConfigHelper.class), Mockito.any(DbService.class));
    List<EvaluatedConfig> ecs = evaluator.evaluateConfig(context);

    // No errors
    Assert.assertEquals(7L, ecs.size());

    // Verify final results
    Assert.assertEquals(
        ImmutableList.of(
            ec(AUXID_KEY, "id1,id2,id3"),
            ec(AUXID_KEY + ".id1.class", "class1"),
            ec(AUXID_KEY + ".id2.class", "class2"), ec("key1", "value1"), ec("key2", "value2"),
            ec(AUXID_KEY + ".id3.class", "class3"), ec("key3", "value3")),
             ecs);
  }

  /**
   * id1 arrives from both connectors, but the second copy adds key1, so the definitions differ.
   * key1 is also set by ext2, and evaluation must throw.
   */
  @Test(expected=ConfigGenException.class)
  public void testConfigConflictForSameAuxService() throws Exception {
    // Extensions come from a hardcoded structure that is cluster independent
    YarnAuxServiceExtension ext1 = new YarnAuxServiceExtension("class1", "id1", yarn);
    YarnAuxServiceExtension ext1_diff_config = new YarnAuxServiceExtension(
        "class1", "id1", yarn, ImmutableMap.of("key1", "value1"));

    YarnAuxServiceExtension ext2 = new YarnAuxServiceExtension(
        "class2", "id2", yarn, ImmutableMap.of("key1", "value1", "key2","value2"));

    Mockito.when(conn1.getExtensions()).thenReturn(ImmutableList.of(ext1, ext2));
    Mockito.when(conn2.getExtensions()).thenReturn(ImmutableList.of(ext1_diff_config));

    // Connectors come from providers of auxids (spark, hbase, etc)
    List<YarnAuxServiceConnector> connectors = ImmutableList.of(conn1, conn2);
    Mockito.doReturn(connectors).when(evaluator)
        .getConnectors(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(ConfigHelper.class), Mockito.any(DbService.class));

    evaluator.evaluateConfig(context);
  }

  /**
   * id2 and id3 both set key1 to the same "value1". The expected exception shows a key shared
   * between distinct ids is a conflict even when the values agree.
   */
  @Test(expected=ConfigGenException.class)
  public void testConfigConflictFromDistinctAuxServices() throws Exception {
    // Extensions come from a hardcoded structure that is cluster independent
    YarnAuxServiceExtension ext1 = new YarnAuxServiceExtension("class1", "id1", yarn);

    YarnAuxServiceExtension ext2 = new YarnAuxServiceExtension(
        "class2", "id2", yarn, ImmutableMap.of("key1", "value1", "key2","value2"));

    YarnAuxServiceExtension ext2_sameConf = new YarnAuxServiceExtension(
        "class3", "id3", yarn, ImmutableMap.of("key1", "value1", "key4","value4"));


    Mockito.when(conn1.getExtensions()).thenReturn(ImmutableList.of(ext1, ext2));
    Mockito.when(conn2.getExtensions()).thenReturn(ImmutableList.of(ext2_sameConf));

    // Connectors come from providers of auxids (spark, hbase, etc)
    List<YarnAuxServiceConnector> connectors = ImmutableList.of(conn1, conn2);
    Mockito.doReturn(connectors).when(evaluator)
        .getConnectors(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(ConfigHelper.class), Mockito.any(DbService.class));

    evaluator.evaluateConfig(context);
  }

  /**
   * The two spark_shuffle extensions are identical, so they merge into one. ext3 uses the
   * constructor that takes a classpath, which adds a ".classpath" key after its class key.
   */
  @Test
  public void testDuplicateConfigOk() throws Exception {
    // Extensions come from a hardcoded structure that is cluster independent
    YarnAuxServiceExtension spark1_shuffle = new YarnAuxServiceExtension(
        "org.apache.spark.network.yarn.YarnShuffleService", "spark_shuffle", yarn,
        ImmutableMap.of("spark.shuffle.service.port", "7337", "spark.authenticate", "false"));
    YarnAuxServiceExtension spark2_shuffle = new YarnAuxServiceExtension(
        "org.apache.spark.network.yarn.YarnShuffleService", "spark_shuffle", yarn,
        ImmutableMap.of("spark.shuffle.service.port", "7337", "spark.authenticate", "false"));

    YarnAuxServiceExtension ext3 = new YarnAuxServiceExtension(
        "class3", "id3", yarn, "classpath3", ImmutableMap.of("key3", "value3"));

    Mockito.when(conn1.getExtensions()).thenReturn(ImmutableList.of(spark1_shuffle, ext3));
    Mockito.when(conn2.getExtensions()).thenReturn(ImmutableList.of(spark2_shuffle));

    // Connectors come from providers of auxids (spark, hbase, etc)
    List<YarnAuxServiceConnector> connectors = ImmutableList.of(conn1, conn2);
    Mockito.doReturn(connectors).when(evaluator)
        .getConnectors(Mockito.any(ServiceHandlerRegistry.class), Mockito.any(ConfigHelper.class), Mockito.any(DbService.class));
    // Trace: ids sort to "id3,spark_shuffle" although spark_shuffle came first from conn1. Then
    // come id3's class, classpath and key3, then spark_shuffle's class and two keys: 1 + 3 + 3 =
    // 7.
    List<EvaluatedConfig> ecs = evaluator.evaluateConfig(context);

    // No errors
    Assert.assertEquals(7L, ecs.size());

    // Verify final results
    Assert.assertEquals(
        ImmutableList.of(
            ec(AUXID_KEY, "id3,spark_shuffle"),
            ec(AUXID_KEY + ".id3.class", "class3"),
            ec(AUXID_KEY + ".id3.classpath", "classpath3"), ec("key3", "value3"),
            ec(AUXID_KEY + ".spark_shuffle.class", "org.apache.spark.network.yarn.YarnShuffleService"),
            ec("spark.shuffle.service.port", "7337"),
            ec("spark.authenticate", "false")),
         ecs);
  }

  /**
   * Builds the expected entries with the plain two-argument constructor, so they carry none of the
   * safety-valve or final flags.
   */
  private static EvaluatedConfig ec(String key, String value) {
    return new EvaluatedConfig(key, value);
  }
}
