/*
 * Checks that AbstractGenericConfigEvaluator takes role type aliases into account when deciding
 * whether to evaluate. A test evaluator targets only DATANODE and always returns one fixed config,
 * while the fixture role is a NAMENODE. The public evaluateConfig(context) is expected to return
 * nothing unless the context maps DATANODE to NAMENODE as an alias.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AbstractGenericConfigEvaluatorTest extends MockBaseTest {

  /**
   * Restricted to DATANODE, with one release range that covers every release, so only the role
   * type can filter it out.
   */
  private static class RoleTypeAliasEvaluator extends
      AbstractGenericConfigEvaluator {

    protected RoleTypeAliasEvaluator() {
      super(Sets.newHashSet(HdfsServiceHandler.RoleNames.DATANODE),
          ReleaseRangeMap.of(Range.all(), "foo"));
    }

    @Override
    protected List<EvaluatedConfig> evaluateConfig(
        ConfigEvaluationContext context, String propertyName)
        throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
      // Always returns FOOBAR, so a non-empty result shows that the base class let this role
      // through.
      return ImmutableList.of(FOOBAR);
    }

  }

  private static final EvaluatedConfig FOOBAR = new EvaluatedConfig("foo",
      "bar");

  private DbCluster c;
  private DbService s;
  private DbHost h;
  private DbRole r;

  @Before
  public void before() {
    // Builds a fresh HDFS cluster, service, host and NAMENODE role before every test.
    c = createCluster(1L, "c", CdhReleases.CDH5_0_0);
    s = createService(1L, "s", "HDFS", c);
    h = createHost(1L, "hostId", "hostName", c);
    r = createRole(1L, "r", HdfsServiceHandler.RoleNames.NAMENODE.name(), h, s);
  }

  @Test
  public void testWithoutAlias() throws Exception {
    final RoleTypeAliasEvaluator eval = new RoleTypeAliasEvaluator();
    final ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, s, r,
        sdp.getServiceHandlerRegistry().getRoleHandler(r), null);
    final List<EvaluatedConfig> cfgs = eval.evaluateConfig(ctx);
    // NAMENODE is not in the evaluator's DATANODE set and no alias is given, so nothing is
    // evaluated.
    Assert.assertTrue(cfgs.isEmpty());
  }

  @Test
  public void testWithAlias() throws Exception {
    final RoleTypeAliasEvaluator eval = new RoleTypeAliasEvaluator();
    final HashMultimap<Enum<?>, Enum<?>> roleType2alias = HashMultimap.create();
    // Maps DATANODE to NAMENODE, which lets the NAMENODE role count as a match and yields exactly
    // FOOBAR.
    roleType2alias.put(HdfsServiceHandler.RoleNames.DATANODE,
        HdfsServiceHandler.RoleNames.NAMENODE);
    final ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, s, r,
        sdp.getServiceHandlerRegistry().getRoleHandler(r), null,
        roleType2alias);
    final List<EvaluatedConfig> cfgs = eval.evaluateConfig(ctx);
    Assert.assertEquals(1, cfgs.size());
    Assert.assertEquals(FOOBAR, cfgs.get(0));
  }

}
