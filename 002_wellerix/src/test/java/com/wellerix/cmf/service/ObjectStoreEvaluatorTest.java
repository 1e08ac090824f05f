/*
 * Tests ObjectStoreEvaluator from an HDFS service's context. With no object store service in the
 * cluster it returns an empty list without throwing. With an AWS_S3 service attached to an
 * external account, it returns exactly what that service's connector generates. The second test
 * swaps the S3 service handler for a Mockito spy and its connector for a mock, so the result comes
 * from stubs rather than real config generation.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.service.objectstore.s3.S3ServiceHandler;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ObjectStoreEvaluatorTest extends MockBaseTest {

  @Test
  public void shouldReturnEmptyWhenNoConnector() throws ConfigGenException {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(S3ServiceHandler.SINCE)
        .services("HDFS")
        .build();

    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, cluster.getService("hdfs1"), null);

    // Without an object store service nothing is generated, and no exception is thrown either.

    List<EvaluatedConfig> configs = new ObjectStoreEvaluator().evaluateConfig(ctx, "ignored");
    // List equality ignores the implementation, so any empty list returned passes.
    Assert.assertEquals(ImmutableList.of(), configs);
  }

  @Test
  public void shouldCallGenerateOnConnector() throws ConfigGenException {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(S3ServiceHandler.SINCE)
        .services("HDFS", "AWS_S3")
        .build();

    // Account id 1 named "s3_account"; the service config below refers to it by name, not id.
    DbExternalAccount acct = createExternalAccount(1L, "s3_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);

    DbService s3 = cluster.getService("aws_s31");

    // Attach the account to the AWS_S3 service
    createConfig(s3, (ParamSpec) S3Params.ACCOUNT, acct.getName());

    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, cluster.getService("hdfs1"), null);

    ObjectStoreConnector conn = Mockito.mock(ObjectStoreConnector.class);
    // The spy wraps the real handler, and stubbing shr.get only takes effect because shr is a
    // Mockito mock.
    ServiceHandler sh = Mockito.spy(shr.get(s3));
    Mockito.when(shr.get(s3)).thenReturn(sh);
    // Only this exact pair of arguments is stubbed; other createConnector calls fall through to
    // the real method on the spy.
    Mockito.when(sh.createConnector(ObjectStoreConnector.CONNECTOR_TYPE, s3))
        .thenReturn(conn);

    ImmutableList<EvaluatedConfig> genConfigs = ImmutableList.of(new EvaluatedConfig("some_s3_config", "foo"));

    // Mockito matches ctx by equals, so the evaluator must pass this same context for the stub to
    // answer.
    Mockito.when(conn.generateConfigs(ctx)).thenReturn(genConfigs);

    List<EvaluatedConfig> configs = new ObjectStoreEvaluator().evaluateConfig(ctx, "ignored");
    // Equality shows the list came through from the connector rather than being rebuilt.
    Assert.assertEquals(genConfigs, configs);

    // Default verification mode, so generateConfigs must have been called exactly once with ctx.
    Mockito.verify(conn).generateConfigs(ctx);
  }
}
