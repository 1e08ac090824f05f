/*
 * Checks how the log-aggregation rolling-interval enforcer works out its minimum recommended
 * value. A one-host mock cluster with HDFS and YARN is built before each test, and the minimum is
 * then set on a NodeManager role, set on an added NodeManager role group, or left unset.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestLogAggregationRollingIntervalMinEnforcer extends MockBaseTest {

  private DbService yarn;
  private DbRoleConfigGroup nmGroup;
  private DbRole nm;

  @Before
  public void setupMocks() {
    // One host holds the NameNode and the ResourceManager, NodeManager and JobHistory roles, which
    // is enough for a validation context for a NodeManager.
    MockTestCluster cluster =
        MockTestCluster.builder(this)
            .cdhVersion(CdhReleases.CDH7_0_0)
            .services("HDFS", "YARN")
            .hostCount(1)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT)
            .roles("yarn1", "host1", MockTestCluster.RM_RT,
                                     MockTestCluster.NM_RT,
                                     MockTestCluster.JHS_RT).build();
    this.yarn = cluster.getService("yarn1");
    // A separate NodeManager config group is added, so the group test does not depend on settings
    // made on the role itself.
    this.nmGroup = cluster.addGroup(MockTestCluster.NM_RT, yarn);
    this.nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);
  }

  @Test
  public void testRoleDefault() throws ParamParseException {
    // Only the interval is set, to 1200 seconds; the minimum is left unset, so the enforcer falls
    // back to its default.
    createConfig(nm, YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS, 1200L);

    LogAggregationRollingIntervalMinEnforcer enforcer = new LogAggregationRollingIntervalMinEnforcer();
    ValidationContext context = ValidationContext.of(nm);

    Assert.assertNotNull(enforcer.getMinRecommendedValue(context));
    // With no configured minimum the result is 3600 seconds (one hour), which is higher than the
    // 1200 that was configured.
    Assert.assertEquals(60L * 60L, enforcer.getMinRecommendedValue(context)
        .longValue());
  }

  @Test
  public void testRoleConfigured() throws ParamParseException {
    createConfig(nm, YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS, 1200L);
    // A minimum configured on the role itself (1800) takes the place of the 3600 default.
    createConfig(nm, YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN, 1800L);

    LogAggregationRollingIntervalMinEnforcer enforcer = new LogAggregationRollingIntervalMinEnforcer();
    ValidationContext context = ValidationContext.of(nm);

    Assert.assertNotNull(enforcer.getMinRecommendedValue(context));
    Assert.assertEquals(1800L, enforcer.getMinRecommendedValue(context)
        .longValue());
  }

  @Test
  public void testRoleGroup() throws ParamParseException {
    createConfig(nmGroup, YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS, 1200L);
    // The group minimum of 900 is below the 3600 default, which shows that a configured value is
    // used even when it is smaller than the default.
    createConfig(nmGroup, YarnParams.NM_LOG_AGGREGATION_ROLL_MONITOR_SECS_MIN, 900L);

    LogAggregationRollingIntervalMinEnforcer enforcer = new LogAggregationRollingIntervalMinEnforcer();
    // The context is built from the service and the group, not from a role, so the minimum has to
    // be read from the group's config.
    ValidationContext context = ValidationContext.of(yarn, nmGroup);

    Assert.assertNotNull(enforcer.getMinRecommendedValue(context));
    Assert.assertEquals(900L, enforcer.getMinRecommendedValue(context)
        .longValue());
  }
}
