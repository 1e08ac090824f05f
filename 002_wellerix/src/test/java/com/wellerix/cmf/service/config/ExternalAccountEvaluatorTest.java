/*
 * Tests ExternalAccountEvaluator, which follows the TELEMETRY_ALTUS_ACCOUNT setting to a named
 * external account and emits that account's params under output names supplied in a map. Setup
 * creates a cluster, a management service with a telemetry publisher role on one host, the
 * evaluation context for that role, and account "foo" holding an access key id and a private key.
 * The tests cover the plain mapping and marking one param for an alternate script. They also check
 * that a setting naming an absent account gives an empty list. A map that leaves out one of the
 * account's params is expected to throw ConfigGenException.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExternalAccountEvaluatorTest extends MockBaseTest {
  private DbService mgmt;
  private DbExternalAccount acct;
  private ConfigEvaluationContext context;

  @Before
  public void before() {
    DbCluster cluster = createCluster(1L, "cluster", CdhReleases.CDH5_12_0);
    mgmt = createService(2L, "mgmt", "MGMT", null);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbRole role = createRole(3L, MgmtServiceHandler.RoleNames.TELEMETRYPUBLISHER.toString(), h1, mgmt);

    // Each test evaluates in this role's context; the account setting itself is stored with
    // createScmConfig.
    this.context = ConfigEvaluationContext.of(sdp, role.getService(), role,
        sdp.getServiceHandlerRegistry().getRoleHandler(role), null);

    // Account "foo" stores "key_id" and "private_key", the values the tests expect to see emitted.
    acct = createExternalAccount(1L, "foo", DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH);
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "key_id");
    createExternalAccountConfig(acct, ExternalAccountParams.ALTUS_PRIVATE_KEY, "private_key");
  }

  @Test
  public void testHappy() throws ConfigGenException {
    // Points the account setting at "foo", the account created in before().
    createScmConfig((ParamSpec) ScmParams.TELEMETRY_ALTUS_ACCOUNT, "foo");
    ExternalAccountEvaluator eval = new ExternalAccountEvaluator(ScmParams.TELEMETRY_ALTUS_ACCOUNT,
        new ImmutableMap.Builder<ParamSpec<?>, String>()
            .put(ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "emit_key_id")
            .put(ExternalAccountParams.ALTUS_PRIVATE_KEY, "emit_private_key")
            .build());
    // Expect exactly two configs, each account param's stored value under its mapped name; for
    // example ALTUS_ACCESS_KEY_ID's "key_id" is emitted as "emit_key_id".
    List<EvaluatedConfig> configs = eval.evaluateConfig(context);
    Assert.assertEquals(2, configs.size());
    Assert.assertTrue(configs.contains(new EvaluatedConfig("emit_key_id", "key_id")));
    Assert.assertTrue(configs.contains(new EvaluatedConfig("emit_private_key", "private_key")));
  }

  @Test
  public void testAlternateScript() throws ConfigGenException {
    createScmConfig((ParamSpec) ScmParams.TELEMETRY_ALTUS_ACCOUNT, "foo");
    // The extra set names the params whose output should use an alternate script; only
    // ALTUS_PRIVATE_KEY is listed.
    ExternalAccountEvaluator eval = new ExternalAccountEvaluator(ScmParams.TELEMETRY_ALTUS_ACCOUNT,
        new ImmutableMap.Builder<ParamSpec<?>, String>()
            .put(ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "emit_key_id")
            .put(ExternalAccountParams.ALTUS_PRIVATE_KEY, "emit_private_key_script")
            .build(),
        ImmutableSet.<ParamSpec<String>>of(ExternalAccountParams.ALTUS_PRIVATE_KEY));
    List<EvaluatedConfig> configs = eval.evaluateConfig(context);
    Assert.assertEquals(2, configs.size());
    Assert.assertTrue(configs.contains(new EvaluatedConfig("emit_key_id", "key_id")));
    // For the listed param the expected config carries alternateScriptName equal to its mapped
    // output name. The access key id still equals a plain EvaluatedConfig with no alternate
    // script.
    Assert.assertTrue(configs.contains(EvaluatedConfig.builder("emit_private_key_script", "private_key")
        .alternateScriptName("emit_private_key_script")
        .build()));
  }

  @Test
  public void testNoAccount() throws ConfigGenException {
    // "bar" names no account created in before(), so evaluation is expected to return an empty
    // list rather than throw.
    createScmConfig((ParamSpec) ScmParams.TELEMETRY_ALTUS_ACCOUNT, "bar");
    ExternalAccountEvaluator eval = new ExternalAccountEvaluator(ScmParams.TELEMETRY_ALTUS_ACCOUNT,
        new ImmutableMap.Builder<ParamSpec<?>, String>()
            .put(ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "emit_key_id")
            .put(ExternalAccountParams.ALTUS_PRIVATE_KEY, "emit_private_key")
            .build());
    Assert.assertTrue(eval.evaluateConfig(context).isEmpty());
  }

  // If you declare a property with one name for one param spec name, but do not
  // declare all params and their names, then you're doing something wrong.
  @Test(expected = ConfigGenException.class)
  public void testInsufficientNames() throws ConfigGenException {
    createScmConfig((ParamSpec) ScmParams.TELEMETRY_ALTUS_ACCOUNT, "foo");
    // Only ALTUS_ACCESS_KEY_ID is mapped although the account also stores ALTUS_PRIVATE_KEY. Since
    // expected covers the whole method, the test also passes if the constructor throws instead of
    // evaluateConfig.
    ExternalAccountEvaluator eval = new ExternalAccountEvaluator(ScmParams.TELEMETRY_ALTUS_ACCOUNT,
        new ImmutableMap.Builder<ParamSpec<?>, String>()
            .put(ExternalAccountParams.ALTUS_ACCESS_KEY_ID, "emit_key_id")
            .build());
    eval.evaluateConfig(context);
  }
}
