/*
 * Tests the navigator-role credentials evaluator, built from a param spec that accepts AWS
 * access-key accounts under the template "test_external_account". One test shows that evaluating a
 * context reads the account name configured on the role and looks it up by name through em.
 * Another shows that generateConfigsForAccount writes the account type, access key and secret key
 * under keys starting with the template name. The last checks that escapePropertyName
 * backslash-escapes ':', '=' and space.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ExternalAccountParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ContainsConfigs;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ObjectStoreNavCredentialsEvaluatorTest extends MockBaseTest {

  /**
   * Shared by all tests; templateName becomes the first key segment, as in
   * "test_external_account.test_account.type", while the "test_account" segment is not set here.
   */
  private ExternalAccountParamSpec paramSpec = ExternalAccountParamSpec.builder()
      .accountTypes(ImmutableList.of(DbExternalAccountType.AWS_ACCESS_KEY_AUTH))
      .i18nKeyPrefix("testi18n")
      .templateName("test_external_account")
      .build();

  @Test
  public void testGetAccount() throws Exception {
    Release RELEASE = CdhReleases.CDH5_10_0;
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(RELEASE)
        .hostCount(1)
        .services("MGMT")
        .roles("mgmt1", "host1", MockTestCluster.NAV_RT)
        .build();

    // Looks the role up by its generated name rather than by service, host and role type.
    DbRole navRole = cluster.getRole("mgmt1-host1-navigator");
    RoleHandler navHandler = sdp.getServiceHandlerRegistry().getRoleHandler(navRole);

    // Set the account.
    createConfig(navRole, (ParamSpec) paramSpec, "myaccount1");

    // Verify the config evaluator calls into the EM to get the account.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, cluster.getService("mgmt1"), navRole, navHandler, null);
    // The returned configs are not checked; only the lookup through em matters here.
    new ObjectStoreNavCredentialsEvaluator(paramSpec).evaluateConfig(ctx);
    // Passes only if em received exactly one lookup for the configured name.
    Mockito.verify(em).findExternalAccountByName("myaccount1");
  }

  @Test
  public void testConfigGenerationWithAWS() {
    DbExternalAccount account = AbstractObjectStoreCredentialsEvaluatorTest.makeAwsAccount("access123", "secret123");

    List<EvaluatedConfig> configs =
        new ObjectStoreNavCredentialsEvaluator(paramSpec).generateConfigsForAccount(account);

    // The type is written as the enum constant's name, followed by the two key values.
    Assert.assertThat(configs, ContainsConfigs.of(
        new EvaluatedConfig("test_external_account.test_account.type", "AWS_ACCESS_KEY_AUTH"),
        new EvaluatedConfig("test_external_account.test_account.aws_access_key", "access123"),
        new EvaluatedConfig("test_external_account.test_account.aws_secret_key", "secret123")));
  }

  @Test
  public void testEscapePropertyName() {
    // "foo:bar.ackey" must become "foo\:bar.ackey" (the doubled backslash in source is one
    // character), while dots stay unescaped.
    Assert.assertEquals("foo\\:bar.ackey", ObjectStoreNavCredentialsEvaluator.escapePropertyName("foo:bar.ackey"));
    Assert.assertEquals("foo\\=bar.ackey", ObjectStoreNavCredentialsEvaluator.escapePropertyName("foo=bar.ackey"));
    Assert.assertEquals("foo\\ bar.ackey", ObjectStoreNavCredentialsEvaluator.escapePropertyName("foo bar.ackey"));
  }
}
