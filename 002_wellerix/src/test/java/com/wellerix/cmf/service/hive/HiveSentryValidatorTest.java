/*
 * Checks HiveSentryValidator's configuration-category results for a Hive service. The cases
 * combine Sentry policy-file authorization, the Sentry service, HiveServer2 impersonation, cluster
 * security and Impala's Sentry flag. Each test builds a cluster through a HiveServiceTest helper,
 * applies settings as CLI config lines through TestUtils.interpretCli, then calls
 * testServiceValidations inside runInRollbackTransaction with the expected errors, warnings and
 * checks. Four private helpers each fix one kind of setup and take the flags and expectations as
 * arguments. Cluster creation must come before the config lines, because those lines name the hive
 * service and the hs21 role it creates; cleanup empties the database after each test so the next
 * can build its own cluster.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class HiveSentryValidatorTest extends AbstractServiceTest {
  /**
   * Shared immutable empty list, passed wherever a test expects no errors, warnings or checks.
   */
  private static final List<MessageWithArgs> EMPTY_LIST =
    Collections.emptyList();
  private static final String HIVE_SVC_NAME = "hive";
  private static final String HIVE_SERVER2_ROLE_NAME = "hs21";
  /**
   * Display name expected for the hs21 role; the impersonation message is built from it, so it
   * must match the name the validator produces for that role.
   */
  private static final String HIVE_SERVER2_ROLE_DISPLAY_NAME =
    "HiveServer2 (host1)";
  private static final String HDFS_SVC_NAME = "hdfs";

  /**
   * ParamSpec<?> views of the Hive params, used as the ps argument that tells
   * testServiceValidations which param's results to compare.
   */
  private static final ParamSpec<?> SENTRY_ENABLED =
    (ParamSpec<?>) HiveParams.SENTRY_ENABLED;
  private static final ParamSpec<?> HS2_IMPERSONATE_USER =
    (ParamSpec<?>) HiveParams.HS2_IMPERSONATE_USER;
  private static final ParamSpec<?> SENTRY_SERVER =
    (ParamSpec<?>) HiveParams.SENTRY_SERVER;
  private static final ParamSpec<?> SENTRY_PROVIDER_RESOURCE =
    (ParamSpec<?>) HiveParams.SENTRY_PROVIDER_RESOURCE;
  /**
   * One validator instance, created with the class and reused by every test.
   */
  private static final HiveSentryValidator V = new HiveSentryValidator();

  /**
   * Every test creates hosts, services and roles, so the database is emptied afterwards to keep
   * tests independent.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Builds a CDH 5.1.0 cluster with Hive, the Sentry service on or off per sentryServiceEnabled,
   * then sets the policy-file flag and hs21 impersonation. Impersonation cases pass
   * HS2_IMPERSONATE_USER as ps and the rest SENTRY_ENABLED. Parameters read by the anonymous
   * runnable are final.
   */
  private void testHiveAuthEnabled(boolean policyFileEnabled, final boolean sentryServiceEnabled,
    boolean impersonationEnabled, final List<MessageWithArgs> errors, final List<MessageWithArgs> warnings,
    final List<MessageWithArgs> checks, final ParamSpec<?> ps) {
    HiveServiceTest.createClusterWithHive(5L, CdhReleases.CDH5_1_0.getVersion().toString(), false, false, false,
                                          sentryServiceEnabled, false, true, false);

    // The null role argument makes the policy-file flag a service-level setting.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.SENTRY_ENABLED.getTemplateName(),
                                     Boolean.toString(policyFileEnabled), HIVE_SVC_NAME, null)));
    // Impersonation is set on the hs21 role itself rather than on the service.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.HS2_IMPERSONATE_USER.getTemplateName(),
                                     Boolean.toString(impersonationEnabled), HIVE_SVC_NAME, HIVE_SERVER2_ROLE_NAME)));
    // Validation runs in a transaction that is rolled back, so it sees the configs already written
    // but commits nothing of its own.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, ps, V, ValidationContext.Category.CONFIGURATION, errors, warnings,
                               checks);
      }
    });
  }

  @Test
  public void testSentryFileEnabledAndImpersonationEnabled() {
    // With only the policy file on, impersonation yields the message as a warning; the Db case
    // below expects the same message as an error.
    List<MessageWithArgs> expectedWarnings = ImmutableList.of(HiveSentryValidator.buildImpersonateValidationMessage(
      HIVE_SERVER2_ROLE_DISPLAY_NAME));
    testHiveAuthEnabled(true /* policy file */, false /* sentry service */, true /* impersonate */,
                        EMPTY_LIST /* errors */, expectedWarnings /* warnings */, EMPTY_LIST /* checks */,
                        HS2_IMPERSONATE_USER /* ps */);
  }

  @Test
  public void testSentryFileEnabledAndImpersonationDisabled() {
    testHiveAuthEnabled(true /* policy file */, false /* sentry service */, false /* impersonate */,
                        EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */,
                        SENTRY_ENABLED /* ps */);
  }

  @Test
  public void testSentryDisabledAndImpersonationEnabled() {
    // Impersonation with neither Sentry mode on produces no messages.
    testHiveAuthEnabled(false /* policy file */, false /* sentry service */, true /* impersonate */,
                        EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */,
                        SENTRY_ENABLED /* ps */);
  }

  @Test
  public void testSentryDisabledAndImpersonationDisabled() {
    testHiveAuthEnabled(false /* policy file */, false /* sentry service */, false /* impersonate */,
                        EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */,
                        SENTRY_ENABLED /* ps */);
  }

  @Test
  public void testSentryDbEnabledAndImpersonationEnabled() {
    // With the Sentry service on, the same impersonation message is expected as an error instead
    // of a warning.
    List<MessageWithArgs> expectedErrors =
      ImmutableList.of(HiveSentryValidator.buildImpersonateValidationMessage(HIVE_SERVER2_ROLE_DISPLAY_NAME));
    testHiveAuthEnabled(false /* policy file */, true /* sentry service */, true /* impersonate */,
                        expectedErrors /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */,
                        HS2_IMPERSONATE_USER /* ps */);
  }

  @Test
  public void testSentryDbEnabledAndImpersonationDisabled() {
    // Sentry service on with impersonation off produces nothing.
    testHiveAuthEnabled(false /* policy file */, true /* sentry service */, false /* impersonate */,
                        EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */,
                        SENTRY_ENABLED /* ps */);
  }

  /**
   * Builds a cluster with the Sentry service on or off, sets the policy-file flag, turns
   * impersonation off and sets server name and provider resource to foo, then validates against
   * SENTRY_ENABLED. sentryHa selects CDH 5.4.0 instead of 5.1.0 and is also passed to the cluster
   * builder.
   */
  private void testSentryServiceAndPolicyFile(boolean policyFileEnabled, final boolean sentryServiceEnabled,
    final boolean sentryHa, final List<MessageWithArgs> errors, final List<MessageWithArgs> warnings,
    final List<MessageWithArgs> checks) {
    HiveServiceTest.createClusterWithHive(5L,
                                          sentryHa ? CdhReleases.CDH5_4_0.getVersion().toString()
                                                   : CdhReleases.CDH5_1_0.getVersion().toString(),
                                          false, false, false, sentryServiceEnabled, sentryHa, true, false);

    // All four configs go in one CLI batch; the non-empty server name and provider resource keep
    // the empty-value errors tested in testSentryParam out of these results.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.SENTRY_ENABLED.getTemplateName(),
                                     Boolean.toString(policyFileEnabled), HIVE_SVC_NAME, null),
        TestUtils.createConfigString(HiveParams.HS2_IMPERSONATE_USER.getTemplateName(), "false", HIVE_SVC_NAME,
                                     HIVE_SERVER2_ROLE_NAME),
        TestUtils.createConfigString("hive_sentry_server", "foo", HIVE_SVC_NAME, null),
        TestUtils.createConfigString("hive_sentry_provider_resource", "foo", HIVE_SVC_NAME, null)
        ));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, SENTRY_ENABLED, V, ValidationContext.Category.CONFIGURATION,
                               errors, warnings, checks);
      }
    });
  }

  @Test
  public void testSentryServiceAndPolicyFileEnabled() {
    // Policy file and Sentry service both on is the only combination among these four that yields
    // an error.
    List<MessageWithArgs> expectedErrors = ImmutableList.of(
        MessageWithArgs.of("message.hive.sentry.service.validationFailure"));
    testSentryServiceAndPolicyFile(true /* policy file */, true /* sentry service */, false /* sentry ha */,
                                   expectedErrors /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testSentryServiceAndPolicyFileDisabled() {
    testSentryServiceAndPolicyFile(false /* policy file */, false /* sentry service */, false /* sentry ha */,
                                   EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testSentryServiceEnabledAndPolicyFileDisabled() {
    // Policy file on with the service off gives no messages.
    testSentryServiceAndPolicyFile(true /* policy file */, false /* sentry service */, false /* sentry ha */,
                                   EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testSentryServiceDisabledAndPolicyFileEnabled() {
    // Sentry service on with the policy file off gives no messages.
    testSentryServiceAndPolicyFile(false /* policy file */, true /* sentry service */, false /* sentry ha */,
                                   EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testWithUnSecureHdfsAndAuthEnabled() {
    // The one-argument helper builds the cluster used here as the unsecured case, in contrast to
    // createSecureClusterWithHive, so turning the policy file on draws the secure-cluster warning.
    HiveServiceTest.createClusterWithHive(5L);

    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.SENTRY_ENABLED.getTemplateName(),
                                     Boolean.toString(true), HIVE_SVC_NAME, null)));
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.HS2_IMPERSONATE_USER.getTemplateName(),
                                     "false", HIVE_SVC_NAME, HIVE_SERVER2_ROLE_NAME)));

    List<MessageWithArgs> expectedWarnings =
      ImmutableList.of(MessageWithArgs.of("message.hive.sentry.secureClusterValidator.validationWarning"));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, SENTRY_ENABLED, V, ValidationContext.Category.CONFIGURATION,
                               EMPTY_LIST /* errors */, expectedWarnings /* warnings */, EMPTY_LIST /* checks */);
      }
    });
  }

  @Test
  public void testWithUnSecureHdfsAndAuthDisabled() {
    // Same unsecured cluster with the policy file off: the secure-cluster warning is not raised.
    HiveServiceTest.createClusterWithHive(5L);
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.SENTRY_ENABLED.getTemplateName(), "false", HIVE_SVC_NAME, null)));
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.HS2_IMPERSONATE_USER.getTemplateName(), "false", HIVE_SVC_NAME,
                                     HIVE_SERVER2_ROLE_NAME)));
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, SENTRY_ENABLED, V, ValidationContext.Category.CONFIGURATION,
                               EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
      }
    });
  }

  /**
   * Builds a secure cluster with the policy file on and impersonation off, so neither the
   * secure-cluster nor the impersonation message applies. It then writes paramValue to ps at
   * service level and validates that same param, so any message comes from the value alone.
   */
  private void testSentryParam(final ParamSpec<?> ps, String paramValue, final List<MessageWithArgs> errors,
    final List<MessageWithArgs> warnings, final List<MessageWithArgs> checks) {
    HiveServiceTest.createSecureClusterWithHive(5L);

    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.SENTRY_ENABLED.getTemplateName(),
                                     Boolean.toString(true), HIVE_SVC_NAME, null)));
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.HS2_IMPERSONATE_USER.getTemplateName(),
                                     "false", HIVE_SVC_NAME, HIVE_SERVER2_ROLE_NAME)));

    // Written after the two flags, at service level like SENTRY_ENABLED.
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(ps.getTemplateName(), paramValue, HIVE_SVC_NAME, null)));

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, ps, V, ValidationContext.Category.CONFIGURATION, errors,
                               warnings, checks);
      }
    });
  }

  @Test
  public void testEmptySentryPolicyFileParam() {
    // The value is a pair of double-quote characters, which the test expects to be read as an
    // empty policy file name and rejected with an error.
    List<MessageWithArgs> expectedError = ImmutableList.of(
        MessageWithArgs.of("message.hive.sentry.policyFileName.validationFailure"));
    testSentryParam(SENTRY_PROVIDER_RESOURCE /* param spec */, "\"\"" /* param value */,
                    expectedError /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testSentryPolicyFileParam() {
    testSentryParam(SENTRY_PROVIDER_RESOURCE /* param spec */, "foo" /* param value */, EMPTY_LIST /* errors */,
                    EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testEmptyServerNameFileParam() {
    // As with the provider resource, a pair of double quotes as the server name is expected to
    // give the server-name error.
    List<MessageWithArgs> expectedError =
        ImmutableList.of(MessageWithArgs.of("message.hive.sentry.serverName.validationFailure"));
    testSentryParam(SENTRY_SERVER /* param spec */, "\"\"" /* param value */,
                    expectedError /* errors */, EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  @Test
  public void testServerNameParam() {
    testSentryParam(SENTRY_SERVER /* param spec */, "foo" /* param value */, EMPTY_LIST /* errors */,
                    EMPTY_LIST /* warnings */, EMPTY_LIST /* checks */);
  }

  /**
   * On a secure cluster, either keeps hs21 with impersonation off or deletes it, and sets Hive's
   * Sentry flag to authEnabled. When impalaPresent is set, it adds an Impala service tied to this
   * Hive and to hdfs, with its own Sentry flag from impalaSentryEnabled. Results are compared on
   * SENTRY_ENABLED.
   */
  private void testSentryEnforcement(boolean authEnabled, boolean hs2RolePresent, boolean impalaPresent,
      boolean impalaSentryEnabled, final List<MessageWithArgs> errors, final List<MessageWithArgs> warnings,
      final List<MessageWithArgs> checks) {
    HiveServiceTest.createSecureClusterWithHive(5L);
    if (hs2RolePresent) {
      TestUtils.interpretCli(sdp, ImmutableList.of(
          TestUtils.createConfigString(HiveParams.HS2_IMPERSONATE_USER.getTemplateName(), "false", HIVE_SVC_NAME,
                                       HIVE_SERVER2_ROLE_NAME)));
    } else {
      // Deletes the hs21 HiveServer2 role for the no-HS2 cases.
      TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.deleteRoleString(HIVE_SERVER2_ROLE_NAME)));
    }
    TestUtils.interpretCli(sdp, ImmutableList.of(
        TestUtils.createConfigString(HiveParams.SENTRY_ENABLED.getTemplateName(),
                                     Boolean.toString(authEnabled), HIVE_SVC_NAME, null)));

    if (impalaPresent) {
      // Impala is created and pointed at this Hive and at hdfs in one batch; its Sentry flag is
      // set in the next batch, once the service exists.
      String IMPALA_SVC_NAME = "impala1";
      TestUtils.interpretCli(sdp, ImmutableList.of(
          TestUtils.createServiceString(IMPALA_SVC_NAME, "IMPALA"),
          TestUtils.createConfigString(ImpalaParams.HIVE.getTemplateName(), HIVE_SVC_NAME, IMPALA_SVC_NAME, null),
          TestUtils.createConfigString(ImpalaParams.DFS_CONNECTOR.getTemplateName(), HDFS_SVC_NAME, IMPALA_SVC_NAME,
                                       null)
      ));
      TestUtils.interpretCli(sdp, ImmutableList.of(
          TestUtils.createConfigString(ImpalaParams.SENTRY_ENABLED.getTemplateName(),
                                       Boolean.toString(impalaSentryEnabled), IMPALA_SVC_NAME, null)
      ));
    }

    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testServiceValidations(cmfEM, HIVE_SVC_NAME, SENTRY_ENABLED, V, ValidationContext.Category.CONFIGURATION,
                               errors, warnings, checks);
      }
    });
  }

  @Test()
  public void testEnforceAuthDisabledNoHs2NoImpala() {
    // With Hive's flag off, no message appears even with no HS2 and no Impala.
    testSentryEnforcement(false /* authEnabled */, false /* hs2RolePresent */, false /* impalaPresent */,
                          false /* sentry enabled */, EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */,
                          EMPTY_LIST /* checks */);
  }

  @Test()
  public void testEnforceAuthEnabledHs2NoImpala() {
    // Keeping the HS2 role is enough to avoid the enforcement warning.
    testSentryEnforcement(true /* authEnabled */, true /* hs2RolePresent */, false /* impalaPresent */,
                          false /* sentry enabled */, EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */,
                          EMPTY_LIST /* checks */);
  }

  @Test()
  public void testEnforceAuthEnabledNoHs2NoImpala() {
    // Flag on with neither HS2 nor Impala gives the enforcement warning.
    List<MessageWithArgs> expectedWarnings = ImmutableList.of(
        MessageWithArgs.of("message.hive.sentry.enforcementValidator.validationWarning"));
    testSentryEnforcement(true /* authEnabled */, false /* hs2RolePresent */, false /* impalaPresent */,
                          false /* sentry enabled */, EMPTY_LIST /* errors */, expectedWarnings /* warnings */,
                          EMPTY_LIST /* checks */);
  }

  @Test()
  public void testEnforceAuthEnabledNoHs2ImpalaSentryEnabled() {
    // Without HS2, an Impala service with Sentry on also avoids the warning.
    testSentryEnforcement(true /* authEnabled */, false /* hs2RolePresent */, true /* impalaPresent */,
                          true /* sentry enabled */, EMPTY_LIST /* errors */, EMPTY_LIST /* warnings */,
                          EMPTY_LIST /* checks */);
  }

  @Test()
  public void testEnforceAuthEnabledNoHs2ImpalaSentryDisabled() {
    // Impala present but with its Sentry flag off still draws the warning.
    List<MessageWithArgs> expectedWarnings = ImmutableList.of(
        MessageWithArgs.of("message.hive.sentry.enforcementValidator.validationWarning"));
    testSentryEnforcement(true /* authEnabled */, false /* hs2RolePresent */, true /* impalaPresent */,
                          false /* sentry enabled */, EMPTY_LIST /* errors */, expectedWarnings /* warnings */,
                          EMPTY_LIST /* checks */);
  }

}
