package com.wellerix.cmf.service.objectstore.s3;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ObjectStoreUtils;
import com.wellerix.cmf.service.objectstore.KeyDistributionPolicy;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests how the active S3 object store connector reads its account, key distribution policy and
 * security service need from the service's config.
 */
public class S3ObjectStoreConnectorTest extends MockBaseTest {

  /**
   * Every test builds a cluster with HDFS and AWS_S3, so the S3 service can be looked up as
   * "aws_s31".
   */
  private MockTestCluster makeCluster(Release release) {
    return MockTestCluster.builder(this)
        .cdhVersion(release)
        .services("HDFS", "AWS_S3")
        .build();
  }

  @Test
  public void testConnectorPresent() {
    MockTestCluster cluster = makeCluster(S3ServiceHandler.SINCE);
    // The connector is fetched once, before any config is written; the later asserts show it reads
    // the config on each call instead of caching it.
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());
    Assert.assertNotNull(conn);
  }

  @Test
  public void testGetAccount() {
    MockTestCluster cluster = makeCluster(S3ServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());

    // Should be null to start with
    Assert.assertNull(conn.getAccount());

    // After we create an account, we should be able to get it
    DbExternalAccount account = createExternalAccount(1L, "s3_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(cluster.getService("aws_s31"), S3Params.ACCOUNT, account.getName());
    // assertSame, not assertEquals: the connector must return the same account object that was
    // created, looked up by the name stored in S3Params.ACCOUNT.
    Assert.assertSame(account, conn.getAccount());
  }

  @Test
  public void testKeyDistributionPolicyNotSupported() {
    // This test only means something while the handler's first release lies outside the connector
    // mode range; the guard fails loudly if that range is moved to cover it.
    Assert.assertFalse(ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.contains(
        S3ServiceHandler.SINCE));
    MockTestCluster cluster = makeCluster(S3ServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());

    // Should be null to start with
    Assert.assertNull(conn.getKeyDistributionPolicy());

    // Key distribution policy are not supported on older releases
    DbExternalAccount account = createExternalAccount(1L, "s3_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(cluster.getService("aws_s31"), S3Params.ACCOUNT, account.getName());
    // Even with an account set, a release outside CONNECTOR_MODE_SUPPORTED yields no policy at all
    // rather than a default.
    Assert.assertNull(conn.getKeyDistributionPolicy());
  }

  @Test
  public void testKeyDistributionPolicySupported() {
    // Uses the lowest release in the connector mode range, so the test checks the boundary where
    // key distribution support starts.
    Release release = ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.lowerEndpoint();
    MockTestCluster cluster = makeCluster(release);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());

    // Should be null to start with
    Assert.assertNull(conn.getKeyDistributionPolicy());

    // After we create an account, we always get the secure policy by default
    DbExternalAccount account = createExternalAccount(1L, "s3_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.ACCOUNT, account.getName());
    Assert.assertEquals(KeyDistributionPolicy.SECURE, conn.getKeyDistributionPolicy());
    // Checks that SECURE comes from the param's default for this release, not from anything the
    // test wrote.
    Assert.assertEquals(KeyDistributionPolicy.SECURE,
        S3Params.KEY_DISTRIBUTION.getDefaultValue(release));

    // Now we switch and explicitly set it to unsecure
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
    Assert.assertEquals(KeyDistributionPolicy.UNSECURE, conn.getKeyDistributionPolicy());
  }

  @Test
  public void testSentryRequiredBeforeModeSupported() {
    // Same guard as in the policy test: the first expectation below holds only for a release
    // without connector mode.
    Assert.assertFalse(ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.contains(
        S3ServiceHandler.SINCE));

    // Verify that Sentry is needed if we use the account type that requires it.
    MockTestCluster cluster = makeCluster(S3ServiceHandler.SINCE);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());
    Assert.assertFalse(conn.isSecurityServiceRequired());
    DbExternalAccount acc1 = createExternalAccount(1L, "s3_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.ACCOUNT, acc1.getName());
    // Before connector mode, an access key account always requires the security service, since
    // there is no policy to switch off.
    Assert.assertTrue(conn.isSecurityServiceRequired());

    // Sentry is no longer required if we switch to IAM account type.
    DbExternalAccount acc2 = createExternalAccount(2L, "iam_account",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    createConfig(s3, S3Params.ACCOUNT, acc2.getName());
    // Swapping the ACCOUNT config to an IAM roles account turns the requirement off again on the
    // same connector.
    Assert.assertFalse(conn.isSecurityServiceRequired());
  }

  @Test
  public void testSentryRequiredRespectingMode() {
    Release release = ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED.lowerEndpoint();
    MockTestCluster cluster = makeCluster(release);
    ObjectStoreConnector conn = ObjectStoreUtils.getActiveConnector(shr, cluster.getCluster());

    // We start out without requiring Sentry
    Assert.assertFalse(conn.isSecurityServiceRequired());
    DbExternalAccount acc1 = createExternalAccount(1L, "s3_account",
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    DbService s3 = cluster.getService("aws_s31");
    createConfig(s3, S3Params.ACCOUNT, acc1.getName());

    // Even if the account is of taking "hard" keys, we can switch
    // to unsecure mode and not require Sentry.
    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);
    // With connector mode, an access key account needs the security service only under the SECURE
    // policy.
    Assert.assertFalse(conn.isSecurityServiceRequired());

    createConfig(s3, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);
    Assert.assertTrue(conn.isSecurityServiceRequired());

    // Sentry is not required if we switch to IAM account type.
    DbExternalAccount acc2 = createExternalAccount(2L, "iam_account",
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    createConfig(s3, S3Params.ACCOUNT, acc2.getName());
    // The IAM account type needs no security service even though the policy is still SECURE from
    // the step above.
    Assert.assertFalse(conn.isSecurityServiceRequired());
  }
}
