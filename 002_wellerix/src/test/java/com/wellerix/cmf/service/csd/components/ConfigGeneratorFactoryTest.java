/*
 * Tests how ConfigGeneratorFactory turns a descriptor's generator (Hadoop XML, properties, Jinja
 * or gflags) and a ConfigFileCtx into a ConfigFileGenerator, and which evaluators it puts inside.
 * Most tests stub a generator mock's file name and set its include and exclude lists to null. They
 * then fill a fresh ConfigFileCtx with param specs, safety-valve specs and a version, call
 * buildConfigFileGenerator, and check the output type and the evaluators by instanceof, count or
 * position. The shared factory and param-spec fields are rebuilt for every test method by JUnit,
 * so stubbing done in one test does not carry into another. The last test differs: it builds a
 * compute cluster on top of the base cluster's HDFS and checks the Spark history server's process
 * environment.
 */
package com.wellerix.cmf.service.csd.components;

import static com.wellerix.cmf.service.TestUtils.getPrivateFieldValue;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.HMS_RT;
import static com.wellerix.server.cmf.MockTestCluster.HS2_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CommonParamSpecs;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.GflagConfigFileGenerator;
import com.wellerix.cmf.service.config.JinjaConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec.PrefixAndPath;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.RawPropertiesEvaluator;
import com.wellerix.cmf.service.config.TLSCipherConfigEvaluator;
import com.wellerix.cmf.service.config.TLSCipherParamSpec;
import com.wellerix.cmf.service.config.TLSProtocolConfigEvaluator;
import com.wellerix.cmf.service.config.TLSProtocolParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLSafetyValveEvaluator;
import com.wellerix.cmf.service.dataContextConnector.DataContextConnectorServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.BundleData;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.generators.ConfigGenerator.GFlagsGenerator;
import com.wellerix.csd.descriptors.generators.ConfigGenerator.HadoopXMLGenerator;
import com.wellerix.csd.descriptors.generators.ConfigGenerator.JinjaGenerator;
import com.wellerix.csd.descriptors.generators.ConfigGenerator.PropertiesGenerator;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test for ConfigGeneratorFactory.
 */
@RunWith(MockitoJUnitRunner.class)
public class ConfigGeneratorFactoryTest extends MockBaseTest {
  /**
   * Rebuilt before every test by setupBefore; the Spark test reuses its HDFS service as the
   * compute cluster's base service.
   */
  private MockTestCluster baseCluster;
  /**
   * Assigned only in testSparkConfigForEventLogDir.
   */
  private MockTestCluster computeCluster;
  private DbService hdfs;
  private DbService hive;
  /**
   * Built with a null argument; the tests here call only emitParamSpec and
   * buildConfigFileGenerator on it.
   */
  private ConfigGeneratorFactory gf = new ConfigGeneratorFactory(null);
  /**
   * Mock whose template name and CDH7_0_0 property name are both "foo" (see the one-argument
   * mockParamSpec); several tests restub its property name to "blah".
   */
  private ParamSpec<?> ps = mockParamSpec("foo");
  /**
   * Service-level and role-level safety-valve specs for foo.xml and foo.properties; each build
   * test registers some of them in ctx.safetyValveParamSpecs under the generator's file name.
   */
  private ParamSpec<String> psServiceXmlSV = CommonParamSpecs.serviceSafetyValve(
      "fooService", "foo.xml_service_safety_valve", "foo.xml", null);
  private ParamSpec<String> psServicePropsSV = CommonParamSpecs.serviceSafetyValve(
      "fooService", "foo.properties_service_safety_valve", "foo.properties", null);
  private ParamSpec<String> psRoleXmlSV = CommonParamSpecs.roleTypeSafetyValve(
      DynamicServiceHandler.RoleNames.DYNAMIC, "foo.xml_role_safety_valve", "foo.xml");
  private ParamSpec<String> psRolePropsSV = CommonParamSpecs.roleTypeSafetyValve(
      DynamicServiceHandler.RoleNames.DYNAMIC, "foo.properties_role_safety_valve",
      "foo.properties");

  /**
   * Runs once per class: turns parcel caching off, then hands the Spark2 bundle to the base setup,
   * which the SPARK2_ON_YARN service in the last test relies on.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractMockBaseTest.setup(ImmutableList.of(
        CsdTestUtils.getSpark2Bundle()
    ));
  }

  /**
   * Declares dependencies in a chain, hive1 on yarn1 and yarn1 on hdfs1, and starts every role so
   * that each test gets a running cluster.
   */
  @Before
  public void setupBefore() {
    baseCluster = MockTestCluster.builder(this).hostCount(4)
        .cdhVersion(CdhReleases.CDH5_16_0)
        .services("HDFS", "HIVE", "YARN")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("hive1", "host1", HS2_RT, HMS_RT)
        .satisfyDependency("hive1", "yarn1")
        .satisfyDependency("yarn1", "hdfs1")
        .hostCount(2)
        .startAllRoles(true)
        .build();
    hdfs = baseCluster.getService("hdfs1");
    hive = baseCluster.getService("hive1");
    // The data-dir list takes PrefixAndPath entries (an empty prefix here), while the name-dir
    // list below takes plain path strings.
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
            ImmutableList.of(new PrefixAndPath("", "/dfs/data/dir")));
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/dfs/nn"));

  }

  @Test
  public void testEmitParamSpec() {
    // supportsVersion is stubbed true so the result depends only on the property name and on the
    // include and exclude sets.
    when(ps.supportsVersion(CdhReleases.CDH7_0_0)).thenReturn(true);
    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn("");
    // An empty property name means the spec is not emitted, even when no include or exclude set is
    // given.
    assertFalse(gf.emitParamSpec(ps, CdhReleases.CDH7_0_0, null, null));

    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn("blah");
    assertTrue(gf.emitParamSpec(ps, CdhReleases.CDH7_0_0, null, null));

    Set<String> include = ImmutableSet.of("foo","bar");
    Set<String> exclude = ImmutableSet.of("bar","baz");
    // Template "foo" is in include {foo,bar} and not in exclude {bar,baz}, so it is emitted.
    assertTrue(gf.emitParamSpec(ps, CdhReleases.CDH7_0_0, include, exclude));

    when(ps.getTemplateName()).thenReturn("baz");
    // Template "baz" is in the exclude set, so the spec is rejected with an empty include set.
    assertFalse(gf.emitParamSpec(ps, CdhReleases.CDH7_0_0, ImmutableSet.of(), exclude));

    when(ps.getTemplateName()).thenReturn("bar");
    // Template "bar" is in both sets, so exclusion wins over inclusion.
    assertFalse(gf.emitParamSpec(ps, CdhReleases.CDH7_0_0, include, exclude));
  }

  @Test
  public void testBuildConfigFileGeneratorXML() {
    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn("blah");

    HadoopXMLGenerator gen = mock(HadoopXMLGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    when(gen.getFilename()).thenReturn("foo.xml");

    ConfigFileCtx ctx = new ConfigFileCtx();
    // The safety-valve specs also sit in serviceParams and roleParams, yet the test still expects
    // only one ParamSpecEvaluator, which comes from ps.
    ctx.serviceParams = ImmutableSet.of(ps, psServiceXmlSV, psServicePropsSV);
    ctx.roleParams = ImmutableSet.of(psRoleXmlSV, psRolePropsSV);
    ctx.serviceVersion = CdhReleases.CDH7_0_0;
    // The multimap is keyed by output file name; both XML safety valves go under "foo.xml", which
    // gives the two XMLSafetyValveEvaluators expected below.
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psServiceXmlSV);
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psRoleXmlSV);
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    ctx.roleType = "NAMENODE";

    ConfigFileGenerator cfg = gf.buildConfigFileGenerator(gen, ctx);
    assertEquals(gen.getFilename(), cfg.getOutputFileName());
    assertTrue(cfg instanceof XMLConfigFileGenerator);
    XMLConfigFileGenerator xcfg = (XMLConfigFileGenerator) cfg;
    List<? extends GenericConfigEvaluator> evs = xcfg.getEvaluators();
    int foundXMLSVEvals = 0;
    int foundParamSpecEvals = 0;
    // The XMLSafetyValveEvaluator check comes first, so an evaluator of that type is never counted
    // in the ParamSpecEvaluator bucket. Evaluators of other types are not counted at all.
    for (GenericConfigEvaluator ev: evs) {
      if (ev instanceof XMLSafetyValveEvaluator){
        foundXMLSVEvals++;
      } else if (ev instanceof ParamSpecEvaluator) {
        foundParamSpecEvals++;
      }
    }
    assertEquals(2, foundXMLSVEvals);
    assertEquals(1, foundParamSpecEvals);
  }

  @Test
  public void testBuildConfigFileGeneratorProps() {
    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn("blah");

    PropertiesGenerator gen = mock(PropertiesGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    when(gen.getFilename()).thenReturn("foo.properties");

    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = ImmutableSet.of(ps, psServiceXmlSV, psServicePropsSV);
    ctx.roleParams = ImmutableSet.of(psRoleXmlSV, psRolePropsSV);
    ctx.serviceVersion = CdhReleases.CDH7_0_0;
    // Two specs are registered under "foo.properties": the properties safety valve and
    // psRoleXmlSV, whose own file argument is "foo.xml". Two RawPropertiesEvaluators are still
    // expected, one per registered spec.
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psServicePropsSV);
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psRoleXmlSV);
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    ctx.roleType = "NAMENODE";

    ConfigFileGenerator cfg = gf.buildConfigFileGenerator(gen, ctx);
    assertEquals(gen.getFilename(), cfg.getOutputFileName());
    assertTrue(cfg instanceof PropertiesConfigFileGenerator);
    PropertiesConfigFileGenerator pcfg = (PropertiesConfigFileGenerator) cfg;
    List<? extends GenericConfigEvaluator> evs = pcfg.getEvaluators();
    int foundRawPropEvals = 0;
    int foundParamSpecEvals = 0;
    for (GenericConfigEvaluator ev: evs) {
      if (ev instanceof RawPropertiesEvaluator){
        foundRawPropEvals++;
      } else if (ev instanceof ParamSpecEvaluator) {
        foundParamSpecEvals++;
      }
    }
    assertEquals(2, foundRawPropEvals);
    assertEquals(1, foundParamSpecEvals);
  }

  @Test
  public void testBuildConfigFileGeneratorJinja() {
    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn("blah");

    JinjaGenerator gen = mock(JinjaGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    // The template path is only a key: the same string must appear in the bundle's aux data files
    // stubbed below, where it maps to an empty byte array.
    when(gen.getTemplate()).thenReturn("aux/templates/foo.json.j2");
    // The output file name comes from getFilename ("foo.json"), not from the template path.
    when(gen.getFilename()).thenReturn("foo.json");
    BundleData bundleData = mock(BundleData.class);
    when(bundleData.getAuxDataFiles())
        .thenReturn(ImmutableMap.of("aux/templates/foo.json.j2", new byte[0]));

    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = ImmutableSet.of(ps, psServiceXmlSV, psServicePropsSV);
    ctx.bundleData = bundleData;
    ctx.roleParams = ImmutableSet.of(psRoleXmlSV, psRolePropsSV);
    ctx.serviceVersion = CdhReleases.CDH7_0_0;
    // The safety-valve handling matches the properties case: two registered specs are expected to
    // give two RawPropertiesEvaluators.
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psServicePropsSV);
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psRoleXmlSV);
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    ctx.roleType = "NAMENODE";

    ConfigFileGenerator cfg = gf.buildConfigFileGenerator(gen, ctx);
    assertEquals(gen.getFilename(), cfg.getOutputFileName());
    assertTrue(cfg instanceof JinjaConfigFileGenerator);
    JinjaConfigFileGenerator jcfg = (JinjaConfigFileGenerator) cfg;
    List<? extends GenericConfigEvaluator> evs = jcfg.getEvaluators();
    int foundRawPropEvals = 0;
    int foundParamSpecEvals = 0;
    for (GenericConfigEvaluator ev : evs) {
      if (ev instanceof RawPropertiesEvaluator) {
        foundRawPropEvals++;
      } else if (ev instanceof ParamSpecEvaluator) {
        foundParamSpecEvals++;
      }
    }
    assertEquals(2, foundRawPropEvals);
    assertEquals(1, foundParamSpecEvals);
  }

  @Test
  public void testBuildConfigFileGeneratorGflags() {
    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn("blah");

    GFlagsGenerator gen = mock(GFlagsGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    when(gen.getFilename()).thenReturn("fooflags");

    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = ImmutableSet.of(ps, psServiceXmlSV, psServicePropsSV);
    ctx.roleParams = ImmutableSet.of(psRoleXmlSV, psRolePropsSV);
    ctx.serviceVersion = CdhReleases.CDH7_0_0;
    // Gflags output also gets one RawPropertiesEvaluator for each safety-valve spec registered
    // under its file name ("fooflags").
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psServicePropsSV);
    ctx.safetyValveParamSpecs.put(gen.getFilename(), psRoleXmlSV);
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    ctx.roleType = "NAMENODE";

    ConfigFileGenerator cfg = gf.buildConfigFileGenerator(gen, ctx);
    assertEquals(gen.getFilename(), cfg.getOutputFileName());
    assertTrue(cfg instanceof GflagConfigFileGenerator);
    GflagConfigFileGenerator gcfg = (GflagConfigFileGenerator) cfg;
    List<? extends GenericConfigEvaluator> evs = gcfg.getEvaluators();
    int foundRawPropEvals = 0;
    int foundParamSpecEvals = 0;
    for (GenericConfigEvaluator ev : evs) {
      if (ev instanceof RawPropertiesEvaluator) {
        foundRawPropEvals++;
      } else if (ev instanceof ParamSpecEvaluator) {
        foundParamSpecEvals++;
      }
    }
    assertEquals(2, foundRawPropEvals);
    assertEquals(1, foundParamSpecEvals);
  }

  @Test
  public void testBuildConfigFileGeneratorOrdered() throws Exception {
    ParamSpec<?> aaa = mockParamSpec("aaa");
    ParamSpec<?> bbb = mockParamSpec("bbb");
    ParamSpec<?> ccc = mockParamSpec("ccc");
    // ddd and eee have an empty CDH7_0_0 property name. As testEmitParamSpec shows, that keeps
    // them from being emitted as plain params, so they show up only as raw safety-valve
    // evaluators.
    ParamSpec<String> ddd = (ParamSpec<String>) mockParamSpec("ddd", "ddd", "");
    ParamSpec<String> eee = (ParamSpec<String>) mockParamSpec("eee", "eee", "");

    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = ImmutableSet.of(bbb, ccc, eee);
    // bbb is in both the role set and the service set, but the assertions below expect a single
    // bbb evaluator: index 1 is bbb and index 2 is already ccc.
    ctx.roleParams = ImmutableSet.of(bbb, aaa, ddd); // test uniqueness
    // The default multimap is replaced with a fresh HashMultimap. HashMultimap has no fixed
    // iteration order, yet indices 3 and 4 still expect ddd and then eee.
    ctx.safetyValveParamSpecs = HashMultimap.create();
    ctx.safetyValveParamSpecs.put("foo.properties", ddd);
    ctx.safetyValveParamSpecs.put("foo.properties", eee);
    ctx.serviceVersion = CdhReleases.CDH7_0_0;
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    ctx.roleType = "NAMENODE";

    PropertiesGenerator gen = mock(PropertiesGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    when(gen.getFilename()).thenReturn("foo.properties");

    PropertiesConfigFileGenerator actual =
        (PropertiesConfigFileGenerator) gf.buildConfigFileGenerator(gen, ctx);
    // The private "evaluators" field of PropertiesConfigFileGenerator is read through the
    // reflection helper. Only indices 0 to 4 are checked; the list size is not.
    List<ConfigEvaluator> actualEvals = (List)getPrivateFieldValue("evaluators", actual,
        PropertiesConfigFileGenerator.class);
    // Expected order: plain param evaluators aaa, bbb, ccc first, then the raw safety-valve
    // evaluators ddd, eee, whichever of the two sets each spec came from.
    assertEquals(aaa, ((ParamSpecEvaluator)actualEvals.get(0)).getParamSpec());
    assertEquals(bbb, ((ParamSpecEvaluator)actualEvals.get(1)).getParamSpec());
    assertEquals(ccc, ((ParamSpecEvaluator)actualEvals.get(2)).getParamSpec());
    assertEquals(ddd, ((RawPropertiesEvaluator)actualEvals.get(3)).getParamSpec());
    assertEquals(eee, ((RawPropertiesEvaluator)actualEvals.get(4)).getParamSpec());
  }

  @Test
  public void testBuildAutoTlsEvaluators() {
    // Each auto-TLS spec carries TLS_AUTO plus one role label: TLS_ENABLED, TLS_KS_PASSWORD or
    // TLS_KEYSTORE.
    ParamSpec<?> enableParam = mockParamSpec("autoTlsEnable");
    when(enableParam.getLabels()).thenReturn(ImmutableSet.of(ParamSpecLabel.TLS_ENABLED,
        ParamSpecLabel.TLS_AUTO));

    ParamSpec<?> passwordParam = mockParamSpec("autoTlsPassword");
    when(passwordParam.getLabels()).thenReturn(ImmutableSet.of(ParamSpecLabel.TLS_KS_PASSWORD,
        ParamSpecLabel.TLS_AUTO));

    ParamSpec<?> pathParam = mockParamSpec("autoTlsPath");
    when(pathParam.getLabels()).thenReturn(ImmutableSet.of(ParamSpecLabel.TLS_KEYSTORE,
        ParamSpecLabel.TLS_AUTO));;

    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = ImmutableSet.of();
    // All three are role params with no safety valves, so the three evaluators at indices 0 to 2
    // all come from these specs.
    ctx.roleParams = ImmutableSet.of(enableParam, passwordParam, pathParam);
    ctx.safetyValveParamSpecs = HashMultimap.create();
    ctx.serviceVersion = CdhReleases.CDH7_0_0;
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    ctx.roleType = "NAMENODE";

    PropertiesGenerator gen = mock(PropertiesGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    when(gen.getFilename()).thenReturn("foo.properties");

    ConfigFileGenerator cfg = gf.buildConfigFileGenerator(gen, ctx);
    PropertiesConfigFileGenerator pcfg = (PropertiesConfigFileGenerator) cfg;
    List<? extends GenericConfigEvaluator> evs = pcfg.getEvaluators();
    // The enable spec gets a plain ParamSpecEvaluator. The password-labelled and keystore-labelled
    // specs get the auto-TLS password and path evaluators, at indices 1 and 2.
    assertTrue(evs.get(0) instanceof ParamSpecEvaluator);
    assertTrue(evs.get(1) instanceof AutoTLSPasswordParamSpecEvaluator);
    assertTrue(evs.get(2) instanceof AutoTLSPathParamSpecEvaluator);
  }

  @Test
  public void testSpecialTLSEvaluators() {
    // These mocks are concrete TLS spec subclasses labelled TLS_PROTOCOL and TLS_CIPHER_SUITE, so
    // the factory builds the dedicated TLS evaluators for them.
    TLSProtocolParamSpec tpps = mock(TLSProtocolParamSpec.class);
    TLSCipherParamSpec tcps = mock(TLSCipherParamSpec.class);
    when(tpps.getLabels()).thenReturn(ImmutableSet.of(ParamSpecLabel.TLS_PROTOCOL));
    when(tcps.getLabels()).thenReturn(ImmutableSet.of(ParamSpecLabel.TLS_CIPHER_SUITE));
    when(tpps.getTemplateName()).thenReturn("tpps");
    when(tcps.getTemplateName()).thenReturn("tcps");
    // Property names are stubbed for CDH6_1_0 because ctx.serviceVersion below is CDH6_1_0; the
    // mockParamSpec helpers stub only CDH7_0_0.
    when(tpps.getPropertyName(CdhReleases.CDH6_1_0)).thenReturn("prop1");
    when(tcps.getPropertyName(CdhReleases.CDH6_1_0)).thenReturn("prop2");

    ConfigFileCtx ctx = new ConfigFileCtx();
    ctx.serviceParams = ImmutableSet.of();
    ctx.roleParams = ImmutableSet.of(tpps, tcps);
    ctx.safetyValveParamSpecs = HashMultimap.create();
    ctx.serviceVersion = CdhReleases.CDH6_1_0;
    ctx.serviceDescriptor = mock(ServiceDescriptor.class);
    // The flavors set on the context are expected to reach the evaluators unchanged: JAVA on the
    // protocol evaluator and OPENSSL on the cipher evaluator.
    ctx.tlsProtocolFlavor = TLSProtocolConfigEvaluator.Flavor.JAVA;
    ctx.tlsCipherSuiteFlavor = TLSCipherConfigEvaluator.Flavor.OPENSSL;
    ctx.roleType = "NAMENODE";

    PropertiesGenerator gen = mock(PropertiesGenerator.class);
    when(gen.getIncludedParams()).thenReturn(null);
    when(gen.getExcludedParams()).thenReturn(null);
    when(gen.getFilename()).thenReturn("foo.properties");


    ConfigFileGenerator cfg = gf.buildConfigFileGenerator(gen, ctx);
    PropertiesConfigFileGenerator pcfg = (PropertiesConfigFileGenerator) cfg;
    List<? extends GenericConfigEvaluator> evs = pcfg.getEvaluators();
    // The protocol evaluator is expected at index 0 and the cipher evaluator at index 1.
    GenericConfigEvaluator gce1 = evs.get(0);
    GenericConfigEvaluator gce2 = evs.get(1);

    assertTrue(gce1 instanceof TLSProtocolConfigEvaluator);
    assertTrue(gce2 instanceof TLSCipherConfigEvaluator);
    TLSProtocolConfigEvaluator tpce = (TLSProtocolConfigEvaluator) gce1;
    TLSCipherConfigEvaluator tcce = (TLSCipherConfigEvaluator) gce2;

    assertEquals(TLSProtocolConfigEvaluator.Flavor.JAVA, tpce.getFlavor());
    assertEquals(TLSCipherConfigEvaluator.Flavor.OPENSSL, tcce.getFlavor());
  }

  /**
   * Uses the template name as the mock name and as the CDH7_0_0 property name.
   */
  private static ParamSpec<?> mockParamSpec(String templateName) {
    return mockParamSpec(templateName, templateName);
  }

  private static ParamSpec<?> mockParamSpec(String templateName, String mockName) {
    return mockParamSpec(templateName, mockName, templateName);
  }

  /**
   * Only getPropertyName for CDH7_0_0 is stubbed. For any other version the mock returns Mockito's
   * default, null. mockName labels the mock in Mockito failure messages.
   */
  private static ParamSpec<?> mockParamSpec(String templateName, String mockName, String propertyName) {
    ParamSpec<?> ps = mock(ParamSpec.class, mockName);
    when(ps.getTemplateName()).thenReturn(templateName);
    when(ps.getPropertyName(CdhReleases.CDH7_0_0)).thenReturn(propertyName);
    return ps;
  }

  @Test
  public void testSparkConfigForEventLogDir() {
    // Uses the same builder shape as setupBefore, but passes the base cluster's hdfs as a base
    // service.
    computeCluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_16_0)
        .hostCount(2)
        .services("HDFS", "YARN", "SPARK2_ON_YARN")
        .baseServices(hdfs)
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", JHS_RT, RM_RT)
        .roles("spark2_on_yarn1", "host1", "SPARK2_YARN_HISTORY_SERVER")
        .satisfyDependency("yarn1", "hdfs1")
        .satisfyDependency("spark2_on_yarn1", "yarn1")
        .startAllRoles(true)
        .build();

    // The compute cluster's NameNode role config group gets its own data-dir and name-dir configs.
    createConfig(computeCluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
        HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixAndPath("", "/dfs/data/dir")));
    createConfig(computeCluster.getRole("hdfs1-host1-NAMENODE").getRoleConfigGroup(),
            HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/nn1"));
    // YARN's DFS connector points at the compute cluster's own hdfs1 service.
    createConfig(computeCluster.getService("yarn1"),
        YarnParams.DFS_CONNECTOR, computeCluster.getService("hdfs1")
    );
    DbService sparkService = computeCluster.getService("spark2_on_yarn1");
    DbRole sparkRole = computeCluster.getRole("spark2_on_yarn1", "host1", "SPARK2_YARN_HISTORY_SERVER");
    // shr comes from the base test class. The handler is cast to DynamicDaemonRoleHandler and
    // wrapped in a Mockito spy before makeProcess is called with an empty list.
    RoleHandler rh = shr.getRoleHandler(sparkService, "SPARK2_YARN_HISTORY_SERVER");
    try {
      DynamicDaemonRoleHandler drh = spy((DynamicDaemonRoleHandler) rh);
      DbProcess process = drh.makeProcess(sparkRole, ImmutableList.of());

      // The history log directory is expected under the cluster path returned by
      // DataContextConnectorServiceHandler with "/fs" appended, so only the prefix is asserted.
      String path = DataContextConnectorServiceHandler.getClusterPath(computeCluster.getCluster()) + "/fs";
      String env = process.getEnvironment().get("HISTORY_LOG_DIR");

      assertTrue(env.startsWith(path));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
