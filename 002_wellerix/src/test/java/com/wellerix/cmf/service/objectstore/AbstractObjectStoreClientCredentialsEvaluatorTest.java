/*
 * Tests a credentials evaluator built from a two-entry map of S3A properties to output names, run
 * against the Impala service. Each test sets an account on the cluster, then sets or clears the
 * HDFS object-store connector to the S3 service, then evaluates. With no connector the test
 * expects nothing emitted. With the connector it expects both mapped names, access first and then
 * secret.
 */
package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.objectstore.s3.configgeneration.BaseS3ConfigTest;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class AbstractObjectStoreClientCredentialsEvaluatorTest extends BaseS3ConfigTest {
  public AbstractObjectStoreClientCredentialsEvaluatorTest() {
    super(CdhReleases.CDH5_13_0);
  }

  /**
   * Maps each S3A credential property to the name an emitted config should carry;
   * testEmitCredentialsForFoo checks both values as config names, in this order.
   */
  private static final ImmutableMap<String, String> MAPPING =
      ImmutableMap.<String, String>of(
          "fs.s3a.access.key", "foo_access",
          "fs.s3a.secret.key", "foo_secret");

  class FooEval extends AbstractObjectStoreClientCredentialsEvaluator {
    public FooEval() {
      super(MAPPING, DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    }

    @Override
    protected EvaluatedConfig transformConfig(EvaluatedConfig cfg) {
      // Returns the revealed form of each evaluated config rather than the config as passed in.
      return cfg.reveal();
    }
  }

  private void configS3Dependency(boolean enableS3) {
    DbService hdfs = cluster.getService("hdfs1");
    DbService s3 = cluster.getService("aws_s31");
    // Passing null clears the connector; testNoObjectStore relies on this to get zero configs.
    createConfig(hdfs, HdfsParams.OBJECT_STORE_CONNECTOR, enableS3 ? s3 : null);
  }

  @Test
  public void testNoObjectStore() throws ConfigGenException {
    setKeysAccount(cluster);
    configS3Dependency(false);

    List<EvaluatedConfig> configs = evaluateFoo(cluster, "impala1");
    Assert.assertEquals(0, configs.size());
  }

  @Test
  public void testEmitCredentialsForFoo() throws ConfigGenException {
    setKeysAccount(cluster);
    configS3Dependency(true);

    List<EvaluatedConfig> configs = evaluateFoo(cluster, "impala1");
    Assert.assertEquals(2, configs.size());
    Assert.assertEquals("foo_access", configs.get(0).getName());
    Assert.assertEquals("foo_secret", configs.get(1).getName());
  }

  private List<EvaluatedConfig> evaluateFoo(
      MockTestCluster cluster, String serviceKey) throws ConfigGenException {
    // The local named hue holds whichever service serviceKey names; both tests pass the Impala
    // service.
    DbService hue = cluster.getService(serviceKey);

    FooEval eval = new FooEval();
    // The third context argument is left null.
    return eval.evaluateConfig(ConfigEvaluationContext.of(sdp, hue, null));
  }
}
