/*
 * Tests ColocatedRoleContextEvaluator, which evaluates a parameter as seen by a role of another
 * service on the same host. Each test builds a four-host cluster with HDFS, HBASE and ZOOKEEPER
 * services. host1 has an RS_RT role but no DN_RT role, while hosts 2 to 4 have one of each. The
 * evaluator finds the DN_RT role through a ConfigLocator and wraps a ParamSpecEvaluator for DN_PS.
 * Evaluating from an RS_RT role must return the value that the DN_RT role on the same host sees,
 * where a role-level value overrides the config group value. If the located service or the
 * colocated role does not exist, evaluation throws ConfigGenException.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for {@link ColocatedRoleContextEvaluator}.
 */
public class ColocatedRoleContextEvaluatorTest extends MockBaseTest {

  // The shared parameter definition that needs to be retrieved.
  private static final Release VERSION = CdhReleases.CDH5_8_0;
  private static final ParamSpec<String> DN_PS = HdfsParams.DFS_DATANODE_DATA_DIR_PERM;
  /**
   * Property name for VERSION; every successful evaluation must return a config with exactly this
   * name.
   */
  private static final String DN_PS_PROP_NAME =
      DN_PS.getPropertyName(VERSION);

  @Test
  public void testRcgValue() throws Exception {
    // Test that the value retrieved is the one from the DN RCG
    MockTestCluster cluster = setupCluster();

    DbService hdfs = cluster.getService("hdfs1");
    DbRoleConfigGroup dnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.DN_RT);
    // Setting the value on the base config group of DN_RT applies it to all three DN_RT roles, so
    // the RS_RT roles on hosts 2 to 4 all see "RCG-value".
    createConfig(dnRcg, DN_PS, "RCG-value");

    verifyEvaluation(cluster.getRole("hbase1", "host2", MockTestCluster.RS_RT),
        "RCG-value");
    verifyEvaluation(cluster.getRole("hbase1", "host3", MockTestCluster.RS_RT),
        "RCG-value");
    verifyEvaluation(cluster.getRole("hbase1", "host4", MockTestCluster.RS_RT),
        "RCG-value");
  }

  @Test
  public void testColocRoleOverride() throws Exception {
    // Test that the DN role override is retrieved for the role on the given host
    MockTestCluster cluster = setupCluster();

    DbService hdfs = cluster.getService("hdfs1");
    DbRoleConfigGroup dnRcg = hdfs.getBaseRoleConfigGroup(MockTestCluster.DN_RT);
    createConfig(dnRcg, DN_PS, "RCG-value");

    // Override the value on some of the DN roles; host3 keeps the RCG value.
    createConfig(cluster.getRole("hdfs1", "host2", MockTestCluster.DN_RT),
        DN_PS,
        "host2-value");
    createConfig(cluster.getRole("hdfs1", "host4", MockTestCluster.DN_RT),
        DN_PS,
        "host4-value");

    // host2 and host4 get their role overrides, while host3 has none and falls back to the group
    // value. This shows that the lookup reads the colocated role's own configs, not only those of
    // its group.
    verifyEvaluation(cluster.getRole("hbase1", "host2", MockTestCluster.RS_RT),
        "host2-value");
    verifyEvaluation(cluster.getRole("hbase1", "host3", MockTestCluster.RS_RT),
        "RCG-value");
    verifyEvaluation(cluster.getRole("hbase1", "host4", MockTestCluster.RS_RT),
        "host4-value");
  }

  @Test
  public void testMissingColocService() {
    // Test missing colocated service (e.g. missing YARN).
    MockTestCluster cluster = setupCluster();
    DbRole rs2 = cluster.getRole("hbase1", "host2", MockTestCluster.RS_RT);

    ConfigEvaluationContext context = createContext(rs2);

    // The cluster has no service of type "YARN", so there is nothing to locate. The empty catch
    // block is the passing path, and reaching Assert.fail means no exception was thrown.
    ColocatedRoleContextEvaluator eval =
        new ColocatedRoleContextEvaluator(
            ConfigLocator.getConfigLocator("YARN",
                MockTestCluster.NM_RT), new ParamSpecEvaluator(DN_PS));

    try {
      eval.evaluateConfig(context, null);
      Assert.fail("Expected ConfigGenException, but received none");
    } catch (ConfigGenException e) {
    }
  }

  @Test
  public void testMissingColocRole() {
    // Test missing colocated role (e.g HBase on a host that contains no DN).
    MockTestCluster cluster = setupCluster();
    DbRole rs1 = cluster.getRole("hbase1", "host1", MockTestCluster.RS_RT);

    ConfigEvaluationContext context = createContext(rs1);

    // host1 has an RS_RT role but no DN_RT role, so the HDFS locator finds no colocated role, and
    // a ConfigGenException is expected.
    ColocatedRoleContextEvaluator eval =
        new ColocatedRoleContextEvaluator(
            ConfigLocator.getConfigLocator("HDFS",
                MockTestCluster.DN_RT), new ParamSpecEvaluator(DN_PS));

    try {
      eval.evaluateConfig(context, null);
      Assert.fail("Expected ConfigGenException, but received none");
    } catch (ConfigGenException e) {
    }
  }

  /**
   * Builds a new evaluator for the given role and asserts that it returns exactly one config,
   * carrying DN_PS's property name and the expected value.
   */
  private void verifyEvaluation(DbRole role,
      String expectedValue) throws ConfigGenException {
    ConfigEvaluationContext context = createContext(role);

    ColocatedRoleContextEvaluator eval =
        new ColocatedRoleContextEvaluator(
            ConfigLocator.getConfigLocator("HDFS",
                MockTestCluster.DN_RT), new ParamSpecEvaluator(DN_PS));

    // The property name passed in is null; the name in the result comes from DN_PS, as the
    // assertion below shows.
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context, null);
    Assert.assertEquals(1L, ecs.size());

    EvaluatedConfig ec = Iterables.getOnlyElement(ecs);
    Assert.assertEquals(DN_PS_PROP_NAME, ec.getName());
    Assert.assertEquals(expectedValue, ec.getValue());
  }

  /**
   * The context holds the role's service, the role, its handler from the registry and the role's
   * configs as collected by HandlerUtil.
   */
  private ConfigEvaluationContext createContext(DbRole role) {
    RoleHandler rh = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    Map<String, Object> configs = HandlerUtil.getConfigs(sdp, role.getService(), role, rh);

    return ConfigEvaluationContext.of(sdp,
        role.getService(),
        role,
        rh,
        configs);
  }

  /**
   * host1 gets only an RS_RT role, and hosts 2 to 4 each get one DN_RT and one RS_RT role.
   * ZOOKEEPER is listed with no explicit roles.
   */
  private MockTestCluster setupCluster() {
    return MockTestCluster.builder(this)
        .hostCount(4)
        .services("HDFS", "HBASE", "ZOOKEEPER")
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .roles("hbase1", "host1", MockTestCluster.RS_RT)
        .roles("hbase1", "host2", MockTestCluster.RS_RT)
        .roles("hbase1", "host3", MockTestCluster.RS_RT)
        .roles("hbase1", "host4", MockTestCluster.RS_RT)
        .build();
  }
}
