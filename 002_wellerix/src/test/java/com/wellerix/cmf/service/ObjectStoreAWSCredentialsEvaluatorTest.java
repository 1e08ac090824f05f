/*
 * Checks that the AWS credentials evaluator turns an access key and secret into the fs.s3a access
 * and secret key configs, both marked sensitive.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.test.matchers.ContainsConfigs;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class ObjectStoreAWSCredentialsEvaluatorTest extends MockBaseTest {

  @Test
  public void testBuildSecretConfig() throws ConfigGenException {
    DbExternalAccount account =
        AbstractObjectStoreCredentialsEvaluatorTest.makeAwsAccount("access123", "secret123");

    // Called directly on the account, so no cluster or evaluation context is needed.
    List<EvaluatedConfig> configs =
        new ObjectStoreAWSCredentialsEvaluator().generateConfigsForAccount(account);

    Assert.assertThat(
        configs,
        ContainsConfigs.of(
            EvaluatedConfig.builder("fs.s3a.access.key", "access123").sensitive(true).build(),
            EvaluatedConfig.builder("fs.s3a.secret.key", "secret123").sensitive(true).build()));
  }
}
