/*
 * Checks that ExternalAccountConfigEvaluator emits, for an Impala daemon, one EvaluatedConfig
 * holding a value stored on the external account that the S3 service's ACCOUNT setting names. Each
 * test builds a one-off param spec of one type (string, numeric or boolean) and passes it with a
 * value to the shared helper. The helper stores the value on a new account, points the S3 service
 * at that account by name, evaluates, and compares against what the spec itself produces.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExternalAccountConfigEvaluatorTest extends MockBaseTest {
  private MockTestCluster cluster;
  private DbService s3service;

  @Before
  public void initTest() {
    cluster = MockTestCluster.builder(this)
      .services("HDFS", "IMPALA", "AWS_S3")
      .roles("impala1", "host1", MockTestCluster.IMPALAD_RT)
      .cdhVersion(CdhReleases.CDH5_11_0)
      .build();
    s3service = cluster.getService("aws_s31");
  }

  @SuppressWarnings("unchecked")
  private <S> void performConfigEmitTestCase(ParamSpec<S> paramSpec, S value) throws Exception {
    // The value must be stored on the account before S3Params.ACCOUNT refers to it, so that
    // evaluation can find it.
    DbExternalAccount account = createExternalAccount(2L, "s3_account", DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createExternalAccountConfig(account, paramSpec, value);

    createConfig(s3service, (ParamSpec)S3Params.ACCOUNT, account.getName());

    DbService impala = cluster.getService("impala1");
    DbRole daemon = cluster.getRole("impala1", "host1", MockTestCluster.IMPALAD_RT);

    // The context is built for the Impala daemon, not the S3 service, so the value has to be
    // reached through the S3 service's account setting.
    ConfigEvaluationContext context =
        ConfigEvaluationContext.of(sdp, impala, daemon, shr.getRoleHandler(daemon));

    ExternalAccountConfigEvaluator<S> eval =
        new ExternalAccountConfigEvaluator<S>(paramSpec);
    List<EvaluatedConfig> configs = eval.evaluateConfig(context);

    // Expected name and value come from the spec (its property name for Release.NULL and
    // toConfigFileString), so one check works for every type; getOnlyElement also fails if zero or
    // several configs are emitted.
    EvaluatedConfig expected =
        new EvaluatedConfig(paramSpec.getPropertyName(Release.NULL), paramSpec.toConfigFileString(value));
    Assert.assertEquals(expected, Iterables.getOnlyElement(configs));
  }

  @Test
  public void shouldEmitStringConfigs() throws Exception {
    StringParamSpec stringParamSpec = StringParamSpec.builder()
        .i18nKeyPrefix("")
        .templateName("test_config_string")
        .supportedVersions("test.config.string")
        .build();

    performConfigEmitTestCase(stringParamSpec, "value321");
  }

  @Test
  public void shouldEmitNumericConfigs() throws Exception {
    NumericParamSpec numericParamSpec = NumericParamSpec.builder()
        .i18nKeyPrefix("")
        .templateName("test_config_numeric")
        .supportedVersions("test.config.numeric")
        .build();

    // 1023l is a long literal, matching the type parameter this numeric spec is used with.
    performConfigEmitTestCase(numericParamSpec, 1023l);
  }

  @Test
  public void shouldEmitBooleanConfigs() throws Exception {
    BooleanParamSpec booleanParamSpec = BooleanParamSpec.builder()
        .i18nKeyPrefix("")
        .templateName("test_config_bool")
        .supportedVersions("test.config.bool")
        .build();

    performConfigEmitTestCase(booleanParamSpec, true);
  }
}
