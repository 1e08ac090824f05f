/*
 * Tests how INIConfigFileGenerator turns evaluated configs into INI text, by parsing its output
 * back with ini4j. before() wires the mocks so that the data provider leads to one service
 * handler, every version lookup reports CDH 5.1.0, and the config spec maps to an empty map. The
 * first three tests feed a mocked evaluator through a mocked context. Later ones use evaluators
 * built from fixed maps and the test helpers, with either a role-level or a cluster-level context,
 * to check sections, conditional sections and a headerless root section.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.Profile;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class INIConfigFileGeneratorTest {

  /**
   * Every generator passed to test() or testCluster() must report this as its output file name.
   */
  private static final String FILE_NAME = "test.ini";

  private static enum TestRoleType {
    FOO;
  }

  /**
   * ImmutableMap keeps insertion order, which the exact-text check in testNonTitledRootSection
   * relies on.
   */
  private Map<String, String> fakeConfigsMap1 =
      ImmutableMap.of("name1", "value1", "name2", "value2");

  private Map<String, String> fakeConfigsMap2 =
      ImmutableMap.of("name3", "value3");

  /**
   * Evaluators built from the fixed maps above, shared by the section tests.
   */
  private HardcodedIndependentConfigsEvaluator ce1 =
      new HardcodedIndependentConfigsEvaluator(fakeConfigsMap1);

  private HardcodedIndependentConfigsEvaluator ce2 =
      new HardcodedIndependentConfigsEvaluator(fakeConfigsMap2);

  /**
   * Guard that lets a section through only when the evaluation context has CLUSTER scope. A
   * section using it therefore appears for the cluster context and is dropped for the role
   * context.
   */
  private GenericConfigEvaluationPredicate emitForCluster =
      new GenericConfigEvaluationPredicate() {
        @Override
        public boolean checkCondition(ConfigEvaluationContext context)
            throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
          return Enums.ConfigScope.CLUSTER.equals(context.getScope());
        }
      };

  @Mock
  private ServiceDataProvider sdp;

  @Mock
  private ServiceHandlerRegistry shr;

  @Mock
  private ServiceHandler sh;

  @Mock
  private ConfigSpec cfgSpec;

  @Mock
  private DbService svc;

  @Mock
  private DbRole role;

  @Mock
  private RoleHandler rh;

  @Mock
  private DbCluster cluster;

  /**
   * Mocked context for the first three tests. Only its release and service are stubbed, and the
   * mocked evaluators answer only for this exact instance.
   */
  @Mock
  private ConfigEvaluationContext ctx;

  @Before
  public void before() {
    Release release = CdhReleases.CDH5_1_0;
    Mockito.when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    Mockito.when(shr.get(svc)).thenReturn(sh);
    Mockito.when(svc.getServiceVersion()).thenReturn(release);
    // Any map passed to toMap gives an empty map, so no config spec values reach the generator.
    Mockito.when(cfgSpec.toMap(Mockito.any(Map.class))).thenReturn(Maps.<String, String> newHashMap());
    Mockito.when(sh.getConfigSpec()).thenReturn(cfgSpec);
    Mockito.when(sh.getVersion()).thenReturn(release);
    Mockito.when(rh.getConfigSpec()).thenReturn(cfgSpec);
    Mockito.when(rh.getServiceHandler()).thenReturn(sh);
    Mockito.when(cluster.getCdhVersion()).thenReturn(release);
    Mockito.when(ctx.getRelease()).thenReturn(release);
    Mockito.when(ctx.getService()).thenReturn(svc);
  }

  @Test
  public void testSimple() throws Exception {
    // Mockito returns the stubbed list only for ctx; any other context would get an empty list.
    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    EvaluatedConfig ec = new EvaluatedConfig("boo", "baz");
    Mockito.when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.of(ec));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      // Output goes to an in-memory stream that is parsed back below. Generation is expected not
      // to be skipped, so that exception fails the test.
      new INIConfigFileGenerator(ImmutableList.of(eval), "default_section", "test.ini").generate(ctx,
          os, false);
    } catch (SkippedConfigGenerationException e) {
      Assert.fail(e.toString());
    }

    Ini ini = new Ini(new ByteArrayInputStream(os.toByteArray()));
    Profile.Section section = ini.get("default_section");

    Assert.assertNotNull(section);
    Assert.assertEquals(ec.getValue(), section.get(ec.getName()));
  }

  @Test
  public void testSensitive() throws Exception {
    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    EvaluatedConfig ec = new EvaluatedConfig("boo", "baz");
    // Marked sensitive. With the third generate argument true, the test expects this entry to be
    // left out while boo remains.
    EvaluatedConfig ignored = EvaluatedConfig.builder("foo", "bar").sensitive(true).build();
    Mockito.when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.<EvaluatedConfig>of(ec, ignored));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      new INIConfigFileGenerator(ImmutableList.of(eval), "default_section", "test.ini").generate(ctx,
          os, true);
    } catch (SkippedConfigGenerationException e) {
      Assert.fail(e.toString());
    }

    Ini ini = new Ini(new ByteArrayInputStream(os.toByteArray()));
    Profile.Section section = ini.get("default_section");

    Assert.assertNotNull(section);
    Assert.assertEquals(ec.getValue(), section.get(ec.getName()));
    Assert.assertNull(section.get(ignored.getName()));
  }

  @Test
  public void testConcealed() throws Exception {
    GenericConfigEvaluator eval = Mockito.mock(GenericConfigEvaluator.class);
    EvaluatedConfig ec = new EvaluatedConfig("boo", "baz");
    // Same as the sensitive case but with the concealed flag: foo must be absent and boo present.
    EvaluatedConfig concealed = EvaluatedConfig.builder("foo", "bar").concealed(true).build();
    Mockito.when(eval.evaluateConfig(ctx)).thenReturn(ImmutableList.<EvaluatedConfig>of(ec, concealed));
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      new INIConfigFileGenerator(ImmutableList.of(eval), "default_section", "test.ini").generate(ctx,
          os, true);
    } catch (SkippedConfigGenerationException e) {
      Assert.fail(e.toString());
    }

    Ini ini = new Ini(new ByteArrayInputStream(os.toByteArray()));
    Profile.Section section = ini.get("default_section");

    Assert.assertNotNull(section);
    Assert.assertEquals(ec.getValue(), section.get(ec.getName()));
    Assert.assertNull(section.get(concealed.getName()));
  }

  @Test
  public void testExplicitSection() throws Exception {
      // With the constructor that takes evaluators and a default section name, entries from both
      // evaluators land in default_section.
      Ini ini = test(new INIConfigFileGenerator(ImmutableList.of(ce1, ce2),
        "default_section", FILE_NAME));
      Profile.Section section = ini.get("default_section");
      Assert.assertEquals(fakeConfigsMap1.get("name1"), section.get("name1"));
      Assert.assertEquals(fakeConfigsMap1.get("name2"), section.get("name2"));
      Assert.assertEquals(fakeConfigsMap2.get("name3"), section.get("name3"));
  }

  @Test
  public void testMultipleSectionsWithConditions() throws Exception {
      // sec2 is guarded by emitForCluster. test() uses a role-level context, so only sec1 must be
      // written.
      Ini ini = test(new INIConfigFileGenerator(FILE_NAME, ImmutableList.of(
          ConfigSectionEvaluatorImpl.of("sec1", ImmutableList.<ConfigEvaluator>of(ce1)),
          ConfigSectionEvaluatorImpl.of("sec2", emitForCluster,
              ImmutableList.<ConfigEvaluator>of(ce2)))));
      Profile.Section section = ini.get("sec1");
      Assert.assertNotNull(section);
      Assert.assertEquals(fakeConfigsMap1.get("name1"), section.get("name1"));
      Assert.assertEquals(fakeConfigsMap1.get("name2"), section.get("name2"));
      Assert.assertNull(ini.get("sec2"));
  }

  @Test
  public void testNonTitledRootSection() throws Exception {
      // The section name __root_marker__ yields entries with no section header, as the exact text
      // check shows.
      INIConfigFileGenerator gen = new INIConfigFileGenerator(FILE_NAME,
          ImmutableList.of(
            ConfigSectionEvaluatorImpl.of("__root_marker__",
                ImmutableList.<ConfigEvaluator>of(ce1))));
      String content = new String(ConfigGeneratorTestHelpers.getBytesFromGenerator(sdp,
          svc, role, rh, gen));
      // Each line is key=value with no spaces around the equals sign, ends in a newline, and
      // follows map order.
      Assert.assertEquals("name1=value1\nname2=value2\n", content);
  }

  @Test
  public void testMultipleSectionsClusterEvaluation() throws Exception {
      // Same sections as the conditional test, but with a cluster context both sec1 and sec2 must
      // be written.
      Ini ini = testCluster(new INIConfigFileGenerator(
          FILE_NAME, ImmutableList.of(
              ConfigSectionEvaluatorImpl.of("sec1", ImmutableList.<ConfigEvaluator>of(ce1)),
              ConfigSectionEvaluatorImpl.of("sec2", emitForCluster,
                  ImmutableList.<ConfigEvaluator>of(ce2)))));
      Profile.Section section = ini.get("sec1");
      Assert.assertNotNull(section);
      Assert.assertEquals(fakeConfigsMap1.get("name1"), section.get("name1"));
      Assert.assertEquals(fakeConfigsMap1.get("name2"), section.get("name2"));

      section = ini.get("sec2");
      Assert.assertNotNull(section);
      Assert.assertEquals(fakeConfigsMap2.get("name3"), section.get("name3"));
  }

  private Ini test(INIConfigFileGenerator generator) throws Exception {
    Assert.assertEquals(FILE_NAME, generator.getOutputFileName());
    // Builds the output for the mocked service, role and role handler.
    return new Ini(new ByteArrayInputStream(ConfigGeneratorTestHelpers.getBytesFromGenerator(sdp,
        svc, role, rh, generator)));
  }

  private Ini testCluster(INIConfigFileGenerator generator) throws Exception {
    Assert.assertEquals(FILE_NAME, generator.getOutputFileName());
    // Builds a cluster-level context from the mocked cluster, passing null as its third argument.
    // The test expects this context to have CLUSTER scope, so emitForCluster lets sec2 through.
    return new Ini(new ByteArrayInputStream(
        ConfigGeneratorTestHelpers.getBytesFromGenerator(ConfigEvaluationContext.of(
            sdp, cluster, null), generator)));
  }
}
