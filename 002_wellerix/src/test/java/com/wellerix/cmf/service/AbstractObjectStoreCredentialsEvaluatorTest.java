/*
 * Checks how the object-store credentials evaluator turns external-account config values into
 * output configs. Each test subclasses the evaluator anonymously: getAccount returns a fixed
 * account and buildSecretConfig decides the shape of each output entry. The test then calls
 * evaluateConfig with a mocked context and an empty string. The constructor's mapping goes from
 * output property name to account template name, and the tests cover an empty mapping, a custom
 * two-key mapping and flags set by buildSecretConfig.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.test.matchers.ContainsConfigs;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AbstractObjectStoreCredentialsEvaluatorTest {

  /**
   * Never stubbed; the anonymous getAccount overrides ignore it, so it only has to be passed
   * through to evaluateConfig.
   */
  @Mock
  private ConfigEvaluationContext context;

  /**
   * Builds an unsaved account of AWS access-key type whose two keys are stored under their
   * template names, which are the names the mappings point at.
   */
  static DbExternalAccount makeAwsAccount(String accessKey, String secretKey) {
    DbExternalAccount account = new DbExternalAccount();
    account.setType(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    account.setName("test_account");
    account.addConfig(new DbConfig(account,
      ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName(), accessKey));
    account.addConfig(new DbConfig(account,
      ExternalAccountParams.AWS_SECRET_KEY.getTemplateName(), secretKey));
    return account;
  }

  /**
   * Azure service-principal variant holding client id, tenant id and client key under their
   * template names.
   */
  static DbExternalAccount makeAzureAccount(String clientId, String tenantId, String clientKey) {
    DbExternalAccount account = new DbExternalAccount();
    account.setType(DbExternalAccountType.ADLS_AD_SVC_PRINC_AUTH);
    account.setName("test_account");
    account.addConfig(new DbConfig(account,
      ExternalAccountParams.ADLS_CLIENT_ID.getTemplateName(), clientId));
    account.addConfig(new DbConfig(account,
      ExternalAccountParams.ADLS_TENANT_ID.getTemplateName(), tenantId));
    account.addConfig(new DbConfig(account,
      ExternalAccountParams.ADLS_CLIENT_KEY.getTemplateName(), clientKey));
    return account;
  }

  @Test
  public void testEmptyMapping() throws Exception {
    final DbExternalAccount account = makeAwsAccount("access123", "secret123");
    AbstractObjectStoreCredentialsEvaluator eval =
        new AbstractObjectStoreCredentialsEvaluator(
            ImmutableMap.<String, String>of(),
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH) {
      @Override
      @Nullable
      protected DbExternalAccount getAccount(ConfigEvaluationContext context) {
        return account;
      }

      @Override
      protected EvaluatedConfig buildSecretConfig(DbExternalAccount account,
                                                  String name,
                                                  String value) {
        return new EvaluatedConfig(name, value);
      }
    };

    // With an empty mapping there is nothing to look up, so the result is empty even though the
    // account holds both keys.
    List<EvaluatedConfig> configs  = eval.evaluateConfig(context, "");
    Assert.assertTrue(configs.isEmpty());
  }

  @Test
  public void testAWS2CustomMapping() throws Exception {
    final DbExternalAccount account = makeAwsAccount("access123", "secret123");
    // Keys are the custom output names and values are the template names read from the account,
    // for example test.access.foo picks up the access key value "access123".
    ImmutableMap<String, String> mapping = ImmutableMap
        .<String, String>builder()
        .put("test.access.foo", ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName())
        .put("test.secret.bar", ExternalAccountParams.AWS_SECRET_KEY.getTemplateName())
        .build();
    AbstractObjectStoreCredentialsEvaluator eval =
        new AbstractObjectStoreCredentialsEvaluator(mapping,
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH) {
          @Override
          @Nullable
          protected DbExternalAccount getAccount(ConfigEvaluationContext context) {
            return account;
          }

          @Override
          protected EvaluatedConfig buildSecretConfig(DbExternalAccount account,
                                                      String name,
                                                      String value) {
            // Plain name/value config, so the expected entries below are built with the builder's
            // defaults.
            return new EvaluatedConfig(name, value);
          }
        };
    List<EvaluatedConfig> configs  = eval.evaluateConfig(context, "");
    // The output names come from the mapping keys and the values from the account: access123 and
    // secret123.
    Assert.assertThat(configs, ContainsConfigs.of(
        EvaluatedConfig.builder("test.access.foo", "access123").build(),
        EvaluatedConfig.builder("test.secret.bar", "secret123").build()));
  }

  @Test
  public void testBuildSecretConfig() throws Exception {
    final DbExternalAccount account = makeAwsAccount("access123", "secret123");
    ImmutableMap<String, String> mapping = ImmutableMap
        .<String, String>builder()
        .put("test.access.1", ExternalAccountParams.AWS_ACCESS_KEY.getTemplateName())
        .build();
    AbstractObjectStoreCredentialsEvaluator eval =
        new AbstractObjectStoreCredentialsEvaluator(mapping,
            DbExternalAccountType.AWS_ACCESS_KEY_AUTH) {
          @Override
          @Nullable
          protected DbExternalAccount getAccount(ConfigEvaluationContext context) {
            return account;
          }

          @Override
          protected EvaluatedConfig buildSecretConfig(DbExternalAccount account,
                                                      String name,
                                                      String value) {
            // The flags set here must reach the output unchanged, which shows evaluateConfig
            // returns what buildSecretConfig builds for each mapped entry.
            return EvaluatedConfig.builder(name, value)
                .usesCredProv(false).sensitive(true).finalConfig(true).build();
          }
        };
    List<EvaluatedConfig> configs  = eval.evaluateConfig(context, "");
    Assert.assertThat(configs, ContainsConfigs.of(
        EvaluatedConfig.builder("test.access.1", "access123")
            .usesCredProv(false).sensitive(true).finalConfig(true).build()));
  }
}
