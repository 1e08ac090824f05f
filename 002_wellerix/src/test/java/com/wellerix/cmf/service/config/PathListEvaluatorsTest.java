/*
 * Evaluates path-list configuration values for one role and compares the rendered string.
 * setupCluster registers a test service whose config spec holds a plain and a prefixed path-list
 * spec, then builds a one-host cluster with one role. Each test stores a list on that role and
 * hands an evaluator to verifyEvaluation. That method gathers the role's configs into an
 * evaluation context and expects exactly one evaluated config with the given value. Lists are
 * rendered either as file URIs or as bare paths.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.PathListEvaluators.AbstractPathListEvaluator;
import com.wellerix.cmf.service.config.PathListEvaluators.PathListFileURIEvaluator;
import com.wellerix.cmf.service.config.PathListEvaluators.PrefixedPathListFileURIEvaluator;
import com.wellerix.cmf.service.config.PathListEvaluators.PrefixedPathListPathOnlyEvaluator;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec.PrefixAndPath;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the evaluators for PathListParamSpec and PrefixedPathListParamSpec
 */
public class PathListEvaluatorsTest extends MockBaseTest {

  /**
   * Type names of the test service and role; the service instance is named TEST_ST followed by
   * "1".
   */
  private static final String TEST_ST = "PATH_LIST_EVALUATORS_TEST_SERVICE";
  private static final String TEST_RT = "PATH_LIST_EVALUATORS_TEST_ROLE";

  private static final PathListParamSpec PATH_LIST_PS =
      PathListParamSpec.builder()
          .i18nKeyPrefix("path.list")
          .templateName("path_list")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .build();

  /**
   * Each prefix must match one of four bracketed storage tags, for the whole version range given
   * by the constant.
   */
  private static final PrefixedPathListParamSpec PREFIXED_PATH_LIST_PS =
      PrefixedPathListParamSpec.builder()
          .i18nKeyPrefix("prefixed.path.list")
          .templateName("prefixed_path_list")
          .pathType(PathParamSpec.PathType.LOCAL_DATA_DIR)
          .prefixRegex("\\[(DISK|SSD|RAM_DISK|ARCHIVE)\\]", Constants.SERVICE_ALL_VERSIONS_RANGE)
          .build();


  @Test
  public void testPathListFileURIEval() throws Exception {
    MockTestCluster cluster = setupCluster(CdhReleases.CDH4_7_0);
    DbRole testRole = cluster.getRole(TEST_ST + 1, "host1", TEST_RT);
    // Plain absolute paths; the evaluator below turns each into a file URI.
    createConfig(testRole, PATH_LIST_PS,
        ImmutableList.of("/dfs/nn", "/foo/bar"));
    verifyEvaluation(testRole,
        new PathListFileURIEvaluator(PATH_LIST_PS),
        "file:///dfs/nn,file:///foo/bar");
  }


  @Test
  public void testPrefixedPathListFileURIEval() throws Exception {
    MockTestCluster cluster = setupCluster(CdhReleases.CDH5_7_0);
    DbRole testRole = cluster.getRole(TEST_ST + 1, "host1", TEST_RT);
    // The third entry has an empty prefix, to check that nothing is emitted in front of its path.
    createConfig(testRole, PREFIXED_PATH_LIST_PS,
        ImmutableList.of(new PrefixAndPath("[SSD]", "/dfs/dn1"),
            new PrefixAndPath("[DISK]", "/dfs/dn2"),
            new PrefixAndPath("", "/dfs/dn3")));
    verifyEvaluation(testRole,
        new PrefixedPathListFileURIEvaluator(PREFIXED_PATH_LIST_PS),
        "[SSD]file:///dfs/dn1,[DISK]file:///dfs/dn2,file:///dfs/dn3");
  }

  @Test
  public void testPrefixedPathListPathOnlyEval() throws Exception {
    MockTestCluster cluster = setupCluster(CdhReleases.CDH5_7_0);
    DbRole testRole = cluster.getRole(TEST_ST + 1, "host1", TEST_RT);
    createConfig(testRole, PREFIXED_PATH_LIST_PS,
        ImmutableList.of(new PrefixAndPath("[SSD]", "/dfs/dn1"),
            new PrefixAndPath("[DISK]", "/dfs/dn2"),
            new PrefixAndPath("", "/dfs/dn3")));
    // Same stored list, but this evaluator drops the prefixes and keeps only the paths.
    verifyEvaluation(testRole,
        new PrefixedPathListPathOnlyEvaluator(PREFIXED_PATH_LIST_PS),
        "/dfs/dn1,/dfs/dn2,/dfs/dn3");
  }


  /**
   * Builds the context from the role's own handler and merged configs, so the evaluator reads the
   * value stored by createConfig.
   */
  private void verifyEvaluation(DbRole role,
                                        AbstractPathListEvaluator<?> eval, String expectedValue)
      throws ConfigGenException {
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    Map<String, Object> configs = HandlerUtil.getConfigs(sdp, role.getService(), role, rh);
    ConfigEvaluationContext context = ConfigEvaluationContext.of(sdp, role.getService(), role, rh, configs);
    // The second argument is passed as null; the assertions below require exactly one evaluated
    // entry.
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context, null);
    Assert.assertEquals(1, ecs.size());
    EvaluatedConfig ec = Iterables.getOnlyElement(ecs);
    Assert.assertEquals(expectedValue, ec.getValue());
  }

  /**
   * Registers the service and role handlers for the given release, then builds the cluster at that
   * same release. The config spec carries both param specs, so either kind of list can be stored
   * on the role.
   */
  private MockTestCluster setupCluster(Release version) {
    ServiceHandler testSh = createServiceHandler(TEST_ST, version, null);
    ConfigSpec cs = new ConfigSpecImpl(ImmutableSet.of(PATH_LIST_PS, PREFIXED_PATH_LIST_PS),
        ImmutableSet.of(), version);
    createRoleHandler(testSh, TEST_RT, cs);
    // The service name TEST_ST + 1 must match the name the tests pass to getRole, or the role
    // lookup finds nothing.
    return MockTestCluster.builder(this)
        .cdhVersion(version)
        .services(TEST_ST)
        .roles(TEST_ST + 1, "host1", TEST_RT)
        .build();
  }
}
