/*
 * Checks that the Azure credentials evaluator maps one account to six sensitive configs. They are
 * the client id and secret under both the fs.adl and fs.azure.account prefixes, plus a token
 * endpoint for each prefix.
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

public class ObjectStoreAzureCredentialsEvaluatorTest extends MockBaseTest {

  @Test
  public void testBuildSecretConfig() throws ConfigGenException {
    // Traced from the expected values: the first argument becomes the client id, the third the
    // secret, and the second is placed in the token URL path.
    DbExternalAccount account =
        AbstractObjectStoreCredentialsEvaluatorTest
            .makeAzureAccount("access123", "test123", "secret123");

    List<EvaluatedConfig> configs =
        new ObjectStoreAzureCredentialsEvaluator().generateConfigsForAccount(account);

    // With "test123" as the middle argument, the same ".../test123/oauth2/token" URL is expected
    // under both refresh.url and client.endpoint.
    Assert.assertThat(
        configs,
        ContainsConfigs.of(
            EvaluatedConfig.builder("fs.adl.oauth2.client.id", "access123")
                .sensitive(true).build(),
            EvaluatedConfig.builder("fs.adl.oauth2.credential", "secret123")
                .sensitive(true).build(),
            EvaluatedConfig
                .builder("fs.adl.oauth2.refresh.url",
                    "https://login.microsoftonline.com/test123/oauth2/token")
                .sensitive(true).build(),
            EvaluatedConfig.builder("fs.azure.account.oauth2.client.id", "access123")
                .sensitive(true).build(),
            EvaluatedConfig.builder("fs.azure.account.oauth2.client.secret", "secret123")
                .sensitive(true).build(),
            EvaluatedConfig
                .builder("fs.azure.account.oauth2.client.endpoint",
                    "https://login.microsoftonline.com/test123/oauth2/token")
                .sensitive(true).build()));
  }
}
