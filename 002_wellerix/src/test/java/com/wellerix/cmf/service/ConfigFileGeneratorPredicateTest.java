/*
 * Checks that a TextConfigFileGenerator honours its inclusion predicate. Five generators are built
 * over one map-backed evaluator: two with an always-true predicate, two with its negation and one
 * with no predicate. Each is then run against the same evaluation context, made from mock handlers
 * and DB objects. A generator that yields a file must use a name starting "should-be-included". A
 * generator that throws SkippedConfigGenerationException must carry a message starting
 * "should-not-be-included".
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluationPredicate;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ConfigSpecImpl;
import com.wellerix.cmf.service.config.HardcodedIndependentConfigsEvaluator;
import com.wellerix.cmf.service.config.SkippedConfigGenerationException;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ConfigFileGeneratorPredicateTest extends MockBaseTest {
  @Test
  public void testTextConfigFilePredicates() throws IOException {
    // A HashSet gives no fixed iteration order, so each assertion in the loop must hold for any
    // single generator, whatever order they run in.
    Set<ConfigFileGenerator> generators = Sets.newHashSet();
    // HardcodedIndependentConfigsEvaluator is a simple Map-backed implementation.
    ConfigEvaluator ce = new HardcodedIndependentConfigsEvaluator(ImmutableMap.of("dummy", "dummy"));
    // Ignores every argument and returns true, so the outcome depends only on how the generator
    // treats its predicate.
    ConfigEvaluationPredicate truePredicate = new ConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(
          ServiceDataProvider sdp,
          DbService service,
          DbRole role,
          RoleHandler rh,
          Map<String, Object> configs)
          throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

        return true;
      }
    };

    // Negating the true predicate gives one that is false for any context, so generators built
    // with it are expected to skip.
    ConfigEvaluationPredicate falsePredicate = ConditionalEvaluator.not(truePredicate);

    generators.add(
      new TextConfigFileGenerator(ImmutableList.of(ce), "should-be-included.txt", truePredicate));
    generators.add(
      new TextConfigFileGenerator(ImmutableList.of(ce), "should-not-be-included.txt", falsePredicate));
    generators.add(
      new TextConfigFileGenerator(ImmutableList.of(ce), "should-be-included2.txt", truePredicate));
    generators.add(
      new TextConfigFileGenerator(ImmutableList.of(ce), "should-not-be-included2.txt", falsePredicate));
    // No predicate is passed; the loop expects this generator to produce its file like the
    // true-predicate ones.
    generators.add(
      new TextConfigFileGenerator(ImmutableList.of(ce), "should-be-included3.txt"));

    Release release = CdhReleases.CDH5_11_0;
    final String DUMMY_ST = "DUMMY_ST";
    final String DUMMY_RT = "DUMMY_RT";

    ServiceHandler sh = createServiceHandler(DUMMY_ST, release, null);
    // A single string parameter makes the role's config spec non-empty.
    final StringParamSpec DUMMY_PS = StringParamSpec.builder().i18nKeyPrefix("dummy").templateName("dummy").build();

    ConfigSpec cs = new ConfigSpecImpl(ImmutableSet.of(DUMMY_PS), ImmutableSet.of(), release);

    RoleHandler rh = createRoleHandler(sh, DUMMY_RT, cs);

    MockTestCluster.builder(this)
      .cdhVersion(release)
      .services(DUMMY_ST)
      .roles(DUMMY_ST+"1", "host1", DUMMY_RT)
      .build();

    DbCluster cluster1 = createCluster(1L, "cluster1", release);
    DbHost host = createHost(2L, "host1", "host1", cluster1);

    DbService service = createService(3L, "service1", DUMMY_ST, cluster1);
    DbRole role = createRole(4L, DUMMY_RT, host, service);

    // sdp is not declared here and comes from the base test class; the context bundles it with the
    // service, role and role handler.
    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, service, role, rh);

    for (ConfigFileGenerator generator : generators) {
      try {
        ConfigFile cf = generator.generateConfigFile(context);
        // If an included generator threw instead, its message would not start with
        // "should-not-be-included" and the catch below would fail the test.
        Assert.assertTrue("File should be included", cf.getFilename().startsWith("should-be-included"));
      } catch (SkippedConfigGenerationException cnge) {
        Assert.assertTrue("File should be excluded", cnge.getMessage().startsWith("should-not-be-included"));
      } catch (ConfigGenException e) {
        // Any other generation failure fails the test outright rather than counting as a skip.
        Assert.fail(e.toString());
      }
    }
  }
}
