/*
 * Tests of S3 config generation share this setup: before each test it builds a standard cluster
 * with an AWS_S3 service and no account or mode set. Subclasses call one account helper and, if
 * the release supports it, one mode helper. Each helper writes configs on the service named
 * aws_s31, which the tests then read back through the generated role configs. The account helpers
 * differ in ID and name, so a test should call only one of them.
 */
package com.wellerix.cmf.service.objectstore.s3.configgeneration;

import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.objectstore.BaseObjectStoreConfigTest;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;

/**
 * Base class for S3 tests.
 */
public abstract class BaseS3ConfigTest extends BaseObjectStoreConfigTest {
  /**
   * Passed with the release to the base constructor.
   */
  private static final String[] CREDENTIAL_PROPERTIES =
      new String[]{"fs.s3a.access.key", "fs.s3a.secret.key"};

  // Cluster to use with standard services.
  protected MockTestCluster cluster;

  public BaseS3ConfigTest(Release release) {
    super(release, CREDENTIAL_PROPERTIES);
  }

  @Before
  public void setupCluster() {
    // This runs before every test, so no account or mode setting carries over from one test to the
    // next.
    cluster = createStandardCluster("AWS_S3");
  }

  /**
   * Add an access/secret key external account to the cluster.
   */
  public void setKeysAccount(MockTestCluster cluster) {
    // The account is created first because the service config at the end links to it by name, not
    // by object.
    DbExternalAccount account = createExternalAccount(1L, "s3_keys_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createExternalAccountConfig(account, (ParamSpec) ExternalAccountParams.AWS_ACCESS_KEY,
        "access123");
    createExternalAccountConfig(account,
        (ParamSpec) ExternalAccountParams.AWS_SECRET_KEY, "secret123");
    // This checks that the account is valid before the service is linked to it.
    assertExternalAccountValid(account);
    // This looks the service up on the cluster argument, not on the field, so the caller picks
    // which cluster gets the account.
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, (ParamSpec) S3Params.ACCOUNT, account.getName());
  }

  /**
   * Add an IAM roles external account to the cluster.
   */
  public void setIamAccount(MockTestCluster cluster) {
    // The IAM-role account gets no key configs, and it must still pass the validity check below.
    DbExternalAccount account = createExternalAccount(2L, "s3_iam_account",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    assertExternalAccountValid(account);
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, (ParamSpec) S3Params.ACCOUNT, account.getName());
  }

  /**
   * Sets the key distribution policy of aws_s31 to SECURE; setUnsecureMode below writes UNSECURE
   * to the same parameter.
   */
  public void setSecureMode(MockTestCluster cluster) {
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);
  }

  public void setUnsecureMode(MockTestCluster cluster) {
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
  }
}
