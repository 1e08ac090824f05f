/*
 * Checks the outcome of S3SecurityValidator across combinations of release, external account type,
 * Kerberos flag and key distribution setting. Each test first calls setupClusterAndConnector to
 * build a cluster and a mocked validation context, may then override the key distribution config,
 * and finally runs the validator through one of two assert helpers. The passing cases are no
 * account, an IAM roles account, Kerberos enabled, or unsecure key distribution at the later
 * release. The failing cases use an access key account without Kerberos, either at the earlier
 * release with a null key distribution value or in secure mode.
 */
package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;

import org.junit.Test;
import org.mockito.Mockito;

public class S3SecurityValidatorTest extends MockBaseTest {
  /**
   * Computed once so the expected failure message carries the same service type argument that the
   * validator is expected to format.
   */
  private static final String HUMANIZED_SERVICE_TYPE =
      Humanize.humanizeServiceType("AWS_S3");

  private ValidationContext context;
  private DbService s3service;

  /**
   * Must run before either assert helper, because it assigns the context and s3service fields that
   * those helpers and the config overrides depend on.
   */
  private void setupClusterAndConnector(Release release, DbExternalAccount account,
      boolean kerberos) {
    // Only getCluster and getService are stubbed below, so any other call on the context returns
    // Mockito's default values.
    context = Mockito.mock(ValidationContext.class);
    // The Kerberos flag is the main input that separates the passing and failing cases for an
    // access key account.
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "AWS_S3")
        .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.ALL)
        .enableKerberos(kerberos)
        .build();
    s3service = cluster.getService("aws_s31");
    Mockito.when(context.getCluster()).thenReturn(cluster.getCluster());
    Mockito.when(context.getService()).thenReturn(s3service);
    // With no account, the ACCOUNT config is still written explicitly as null, so testNoAccountOk
    // covers an explicitly empty setting.
    if (account != null) {
      createConfig(s3service, S3Params.ACCOUNT, account.getName());
    } else {
      createConfig(s3service, S3Params.ACCOUNT, null);
    }
  }

  /**
   * Uses ID 2, which differs from the ID 3 given to the IAM account in testIAMAccountOk.
   */
  private DbExternalAccount awsKeyAccount() {
    return createExternalAccount(2L, "s3_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
  }

  private void assertValidationOk() {
    S3SecurityValidator validator = new S3SecurityValidator();
    TestUtils.verifyValidations(context, validator, shr,
        Collections.<MessageWithArgs>emptySet(),
        Collections.<MessageWithArgs>emptySet(),
        Collections.<MessageWithArgs>emptySet());
  }

  /**
   * The single expected message goes into the last set, and the first two sets must be empty.
   */
  private void assertValidationFails(MessageWithArgs expectedError) {
    S3SecurityValidator validator = new S3SecurityValidator();
    TestUtils.verifyValidations(context, validator, shr,
        Collections.<MessageWithArgs>emptySet(),
        Collections.<MessageWithArgs>emptySet(),
        ImmutableSet.of(expectedError));
  }

  @Test
  public void testNoAccountOk() {
    setupClusterAndConnector(CdhReleases.CDH5_11_0, null, false);
    assertValidationOk();
  }

  @Test
  public void testIAMAccountOk() {
    DbExternalAccount account = createExternalAccount(3L, "iam_account",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    setupClusterAndConnector(CdhReleases.CDH5_11_0, account, false);
    assertValidationOk();
  }

  @Test
  public void test510WithKerberosOk() {
    setupClusterAndConnector(CdhReleases.CDH5_10_0, awsKeyAccount(), true);
    // Explicitly test that the config value is null
    createConfig(s3service, S3Params.KEY_DISTRIBUTION, null);
    assertValidationOk();
  }

  @Test
  public void test510WithoutKerberosFails() {
    setupClusterAndConnector(CdhReleases.CDH5_10_0, awsKeyAccount(), false);
    // Explicitly test that the config value is null
    createConfig(s3service, S3Params.KEY_DISTRIBUTION, null);
    // The failure is keyed to the Kerberos error message, with the humanized service type as its
    // only argument.
    assertValidationFails(
        MessageWithArgs.of("message.objectstore.validator.kerberos.error", HUMANIZED_SERVICE_TYPE));
  }

  @Test
  public void test511SecureModeOk() {
    setupClusterAndConnector(CdhReleases.CDH5_11_0, awsKeyAccount(), true);
    createConfig(s3service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);
    assertValidationOk();
  }

  @Test
  public void test511SecureModeWithoutKerberosFails() {
    setupClusterAndConnector(CdhReleases.CDH5_11_0, awsKeyAccount(), false);
    createConfig(s3service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);
    assertValidationFails(
        MessageWithArgs.of("message.objectstore.validator.kerberos.error", HUMANIZED_SERVICE_TYPE));
  }

  @Test
  public void test511UnsecureModeWithoutKerberosOk() {
    // At this release, unsecure key distribution removes the Kerberos requirement even for an
    // access key account.
    setupClusterAndConnector(CdhReleases.CDH5_11_0, awsKeyAccount(), false);
    createConfig(s3service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
    assertValidationOk();
  }

  @Test
  public void test511UnsecureModeWithKerberosOk() {
    setupClusterAndConnector(CdhReleases.CDH5_11_0, awsKeyAccount(), true);
    createConfig(s3service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
    assertValidationOk();
  }
}
