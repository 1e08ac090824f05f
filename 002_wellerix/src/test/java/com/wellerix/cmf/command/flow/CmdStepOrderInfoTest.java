/*
 * Checks the exact toString text of a step locator and of the order info that pairs an evaluation
 * context, a locator and its dependency locators. It also checks the constructor's rule that a
 * locator's level must match its context. The consistency test builds a one-service mock cluster
 * with a single NameNode role, which gives it real service-level and role-level contexts.
 */
package com.wellerix.cmf.command.flow;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link CmdStepOrderInfo}.
 */
public class CmdStepOrderInfoTest extends MockBaseTest {

  @Test
  public void testLocatorToString() {
    // A locator built from both a service type and a role type prints both fields inside its
    // ConfigLocator text.
    CmdStepOrderInfo.CmdStepLocator loc = new CmdStepOrderInfo.CmdStepLocator(
        ConfigLocator.getConfigLocator("HDFS", MockTestCluster.NN_RT), "NN_CMD");
    Assert.assertEquals("CmdStepLocator{typeLocator=ConfigLocator [serviceType=HDFS, "
        + "roleType=NAMENODE], cmdIdentifier=NN_CMD}", loc.toString());
  }

  @Test
  public void testLocatorToStringWithNullTypeLocator() {
    // A null type locator is printed as the word null instead of failing.
    CmdStepOrderInfo.CmdStepLocator loc = new CmdStepOrderInfo.CmdStepLocator(null, "FOO_CMD");
    Assert.assertEquals("CmdStepLocator{typeLocator=null, "
        + "cmdIdentifier=FOO_CMD}", loc.toString());
  }

  @Test
  public void testOrderInfoToString() {
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    // Stubbing toString fixes the context's text to CONTEXT, so the expected string below does not
    // depend on the mock's default name.
    when(context.toString()).thenReturn("CONTEXT");

    CmdStepOrderInfo orderInfo = new CmdStepOrderInfo(
        context,
        new CmdStepOrderInfo.CmdStepLocator(
            ConfigLocator.getConfigLocator("HDFS"), "HDFS_CMD"),
        ImmutableSet.of(
            new CmdStepOrderInfo.CmdStepLocator(
                ConfigLocator.getConfigLocator("ZOOKEEPER"),
                "ZK_CMD")));

    // A locator built from a service type only prints roleType=null, and the dependency set is
    // rendered as a bracketed list.
    Assert.assertEquals("CmdStepOrderInfo{context=CONTEXT, "
        + "locator=CmdStepLocator{typeLocator=ConfigLocator "
        + "[serviceType=HDFS, roleType=null], cmdIdentifier=HDFS_CMD}, "
        + "dependencies=[CmdStepLocator{typeLocator=ConfigLocator "
        + "[serviceType=ZOOKEEPER, roleType=null], "
        + "cmdIdentifier=ZK_CMD}]}", orderInfo.toString());
  }

  @Test
  public void testOrderInfoToStringNullDependencies() {
    ConfigEvaluationContext context = mock(ConfigEvaluationContext.class);
    when(context.toString()).thenReturn("CONTEXT");

    CmdStepOrderInfo orderInfo = new CmdStepOrderInfo(
        context,
        new CmdStepOrderInfo.CmdStepLocator(
            ConfigLocator.getConfigLocator("HDFS"), "HDFS_CMD"),
        null);
    // Null dependencies are shown as an empty list, so null is treated the same as no
    // dependencies.
    Assert.assertEquals("CmdStepOrderInfo{context=CONTEXT, "
        + "locator=CmdStepLocator{typeLocator=ConfigLocator "
        + "[serviceType=HDFS, roleType=null], cmdIdentifier=HDFS_CMD}, "
        + "dependencies=[]}", orderInfo.toString());

  }

  @Test
  public void testLocatorContextConsistency() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();

    DbService hdfs = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    CmdStepOrderInfo.CmdStepLocator svcLoc = new CmdStepOrderInfo.CmdStepLocator(
        ConfigLocator.getConfigLocator("HDFS"), "HDFS_CMD");
    CmdStepOrderInfo.CmdStepLocator roleLoc = new CmdStepOrderInfo.CmdStepLocator(
        ConfigLocator.getConfigLocator("HDFS", MockTestCluster.NN_RT), "NN_CMD");

    // The three-argument form with a null role yields a service-level context, and the
    // four-argument form adds the NameNode role and its handler to give a role-level context; sdp
    // and shr come from the MockBaseTest base class.
    ConfigEvaluationContext svcCtx = ConfigEvaluationContext.of(sdp, hdfs, null);
    ConfigEvaluationContext roleCtx =
        ConfigEvaluationContext.of(sdp, hdfs, nn, shr.getRoleHandler(nn));

    // Valid contexts.
    new CmdStepOrderInfo(svcCtx, svcLoc, null);
    new CmdStepOrderInfo(roleCtx , roleLoc, null);

    // Role locator inconsistent with service context.
    try {
      // A locator carrying a role type is rejected with IllegalArgumentException when the context
      // has no role.
      new CmdStepOrderInfo(svcCtx, roleLoc, null);
      fail("Expected IllegalArgumentException, but none thrown.");
    } catch (IllegalArgumentException e) {}

    // Service locator inconsistent with role context.
    try {
      // The reverse also fails: a service-only locator cannot be paired with a role context.
      new CmdStepOrderInfo(roleCtx, svcLoc, null);
      fail("Expected IllegalArgumentException, but none thrown.");
    } catch (IllegalArgumentException e) {}

    // Null locator consistent with role and service contexts.
    new CmdStepOrderInfo(svcCtx, new CmdStepOrderInfo.CmdStepLocator(null, "FOO_CMD"), null);
    new CmdStepOrderInfo(roleCtx, new CmdStepOrderInfo.CmdStepLocator(null, "FOO_CMD"), null);
  }
}
