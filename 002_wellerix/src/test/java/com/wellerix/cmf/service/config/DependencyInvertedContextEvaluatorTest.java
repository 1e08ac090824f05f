/*
 * Tests DependencyInvertedContextEvaluator, which is handed an HDFS NameNode or HDFS service
 * context and is expected to evaluate its wrapped evaluators against a Sentry service linked to
 * that HDFS. setupContext builds a fresh cluster for each test: two hosts, HDFS with a NameNode on
 * h1, and Sentry with a server on h2. It can also add a second Sentry server on h1, link Sentry to
 * HDFS, and return a service-level context instead of a role-level one. Expected results are
 * prebuilt EvaluatedConfigs holding the property names for CDH5_3_0 and the stored values as
 * strings. Assertions compare whole lists, so they also check that results follow the order of the
 * evaluators.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link DependencyInvertedContextEvaluator}.
 */
public class DependencyInvertedContextEvaluatorTest extends MockBaseTest {
  private static final String HDFS_ST = "HDFS";
  private static final String SENTRY_ST = "SENTRY";
  private static final String NN_RT = HdfsServiceHandler.RoleNames.NAMENODE.name();
  private static final String SENTRY_SERVER_RT =
      SentryServiceHandler.RoleNames.SENTRY_SERVER.name();
  /**
   * The colocated case reuses SENTRY_SERVER_ID for its second Sentry server.
   */
  private static final Long HDFS_ID = 1L;
  private static final Long SENTRY_ID = 2L;
  private static final Long NN_ID = 3L;
  private static final Long SENTRY_SERVER_ID = 4L;
  private static final Release SERVICE_VERSION = CdhReleases.CDH5_3_0;

  private static final PortNumberParamSpec ROLE_PS = SentryParams.SENTRY_SERVER_RPC_PORT;
  private static final long ROLE_PS_VAL = 12345L;

  private static final StringListParamSpec SERVICE_PS = SentryParams.SENTRY_ALLOW_CONNECT;
  private static final ImmutableList<String> SERVICE_PS_VAL =
      ImmutableList.of("foo", "bar");

  /**
   * The long value is expected as its decimal string, "12345".
   */
  private static final EvaluatedConfig ROLE_PS_EC =
      new EvaluatedConfig(ROLE_PS.getPropertyName(SERVICE_VERSION),
          Long.toString(ROLE_PS_VAL));

  /**
   * The list value is expected comma-joined, "foo,bar".
   */
  private static final EvaluatedConfig SERVICE_PS_EC =
      new EvaluatedConfig(SERVICE_PS.getPropertyName(SERVICE_VERSION),
          Joiner.on(",").join(SERVICE_PS_VAL));

  private static final String H1_HOSTNAME = "h1.host.test";
  private static final String H2_HOSTNAME = "h2.host.test";

  /**
   * Tests that evaluation fails when Sentry does not depend on HDFS.
   */
  @Test
  public void testDependentSentryAbsent() throws Exception {
    // Without the DFS_CONNECTOR link, evaluation must throw ConfigGenException. Returning normally
    // fails the test, and any other exception propagates.
    ConfigEvaluationContext context = setupContext(false, false, false);

    DependencyInvertedContextEvaluator eval =
        new DependencyInvertedContextEvaluator(SENTRY_ST, SENTRY_SERVER_RT,
            new ParamSpecEvaluator(ROLE_PS));

    try {
      eval.evaluateConfig(context);
      Assert.fail("ConfigGenException expected");
    } catch (ConfigGenException e) {
      // ignored
    }
  }

  @Test
  public void testDependentSentryPresent() throws Exception {
    ConfigEvaluationContext context = setupContext(true, false, false);

    DependencyInvertedContextEvaluator eval =
        new DependencyInvertedContextEvaluator(SENTRY_ST, SENTRY_SERVER_RT,
            new ParamSpecEvaluator(SERVICE_PS),
            new ParamSpecEvaluator(ROLE_PS),
            new HostNameEvaluator(SENTRY_ST,
                SentryServiceHandler.RoleNames.SENTRY_SERVER, "hostname"));

    // The only Sentry server is on h2, so the hostname evaluator is expected to yield H2_HOSTNAME.
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    EvaluatedConfig hostnameEc = new EvaluatedConfig("hostname", H2_HOSTNAME);
    Assert.assertEquals(ImmutableList.of(SERVICE_PS_EC, ROLE_PS_EC, hostnameEc), ecs);
  }

  @Test
  public void testDependentSentryColocated() throws Exception {
    ConfigEvaluationContext context = setupContext(true, true, false);

    DependencyInvertedContextEvaluator eval =
        new DependencyInvertedContextEvaluator(SENTRY_ST, SENTRY_SERVER_RT,
            new HostNameEvaluator(SENTRY_ST,
                SentryServiceHandler.RoleNames.SENTRY_SERVER, "hostname"));

    // With a second Sentry server on h1, the NameNode's host, h1 is expected, so the test requires
    // the server on the context role's host to be picked.
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    EvaluatedConfig hostnameEc = new EvaluatedConfig("hostname", H1_HOSTNAME);
    Assert.assertEquals(ImmutableList.of( hostnameEc), ecs);
  }

  @Test
  public void testDependentServiceOnlySentryPresent() throws Exception {
    ConfigEvaluationContext context = setupContext(true, false, false);

    // The constructor without a role type is given only a service-level parameter, and only that
    // value is expected.
    DependencyInvertedContextEvaluator eval =
        new DependencyInvertedContextEvaluator(SENTRY_ST,
            new ParamSpecEvaluator(SERVICE_PS));

    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    Assert.assertEquals(ImmutableList.of(SERVICE_PS_EC), ecs);
  }

  @Test
  public void testEvalInServiceLevelContext() throws Exception {
    ConfigEvaluationContext context = setupContext(true, false, true);

    DependencyInvertedContextEvaluator eval =
        new DependencyInvertedContextEvaluator(SENTRY_ST, SENTRY_SERVER_RT,
            new ParamSpecEvaluator(ROLE_PS));

    // Even with no role in the context, the role parameter resolves through the Sentry server role
    // type.
    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    Assert.assertEquals(ImmutableList.of(ROLE_PS_EC), ecs);
  }

  @Test
  public void testNestedEvaluation() throws Exception {
    ConfigEvaluationContext context = setupContext(true, false, false);

    // The condition expects ROLE_PS to equal 12345, which matches the value stored on
    // sentryServer, so both inner evaluators are expected to run and return in order.
    DependencyInvertedContextEvaluator eval =
        new DependencyInvertedContextEvaluator(SENTRY_ST, SENTRY_SERVER_RT,
            ConditionalEvaluator.builder()
                .expectedValue(ROLE_PS, ROLE_PS_VAL)
                .evaluators(new GenericConfigEvaluator[] {
                    new ParamSpecEvaluator(SERVICE_PS),
                    new ParamSpecEvaluator(ROLE_PS)})
                .build());

    List<EvaluatedConfig> ecs = eval.evaluateConfig(context);
    Assert.assertEquals(ImmutableList.of(SERVICE_PS_EC, ROLE_PS_EC), ecs);
  }

  private ConfigEvaluationContext setupContext(boolean setSentryHdfsDependency,
      boolean addColocated, boolean serviceLevel) {
    DbCluster cluster = createCluster(1L, "cluster", SERVICE_VERSION);
    DbHost h1 = createHost(1L, "h1", H1_HOSTNAME, cluster);
    DbHost h2 = createHost(2L, "h2", H2_HOSTNAME, cluster);
    DbService hdfs = createService(HDFS_ID, "hdfs1", HDFS_ST, cluster);
    DbService sentry = createService(SENTRY_ID, "sentry1", SENTRY_ST, cluster);
    DbRole nn = createRole(NN_ID, NN_RT, h1, hdfs);
    DbRole sentryServer = createRole(SENTRY_SERVER_ID, SENTRY_SERVER_RT, h2, sentry);

    if (addColocated) {
      // The returned role is not kept; it only has to exist on h1 for the colocated case.
      createRole(SENTRY_SERVER_ID, SENTRY_SERVER_RT, h1, sentry);
    }

    createConfig(sentry, SERVICE_PS, SERVICE_PS_VAL);
    createConfig(sentryServer, ROLE_PS, ROLE_PS_VAL);

    if (setSentryHdfsDependency) {
      // Sentry's DFS_CONNECTOR pointing at hdfs is the dependency that the evaluator follows back
      // from the HDFS side.
      createConfig(sentry, SentryParams.DFS_CONNECTOR, hdfs);
    }

    if (serviceLevel) {
      // The null role makes this a service-level context, without a role or role handler.
      return ConfigEvaluationContext.of(sdp, nn.getService(), null);
    } else {
      return ConfigEvaluationContext.of(sdp, nn.getService(), nn,
          sdp.getServiceHandlerRegistry().getRoleHandler(nn), null);
    }
  }
}
