package com.wellerix.cmf.service.objectstore;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks when a security service dependency is required for a service reading S3 with access keys,
 * for Sentry on CDH 5.11 and Ranger on CDH 7.1.1.
 */
public class SecurityServiceRequiredByObjectStoreValidatorTest extends MockBaseTest {

  private static final Release RELEASE = CdhReleases.CDH5_11_0;
  private static final Release RELEASE_CDH7 = CdhReleases.CDH7_1_1;

  private DbService impala;
  private DbService s3Service;
  private DbService hive;

  /**
   * Validator for Impala on S3 with access keys that depends on a Sentry service.
   */
  private SecurityServiceRequiredByObjectStoreValidator validator =
      new SecurityServiceRequiredByObjectStoreValidator(
          ImpalaParams.SENTRY,
          "Impala on S3 with access keys",
          "sentry_required_for_impala_on_s3_with_access_keys_validator");

  private SecurityServiceRequiredByObjectStoreValidator impalaRangerValidator =
      new SecurityServiceRequiredByObjectStoreValidator(
          ImpalaParams.RANGER,
          "Impala on S3 with access keys",
          "ranger_required_for_impala_on_s3_with_access_keys_validator");

  private SecurityServiceRequiredByObjectStoreValidator hiveRangerValidator =
      new SecurityServiceRequiredByObjectStoreValidator(
          HiveParams.RANGER,
          "Hive on S3 with access keys",
          "ranger_required_for_hive_on_s3_with_access_keys_validator");

  @BeforeClass
  public static void setup() throws Exception {
    // The Ranger bundle is loaded once per class so the CDH 7 clusters can add a RANGER service.
    AbstractMockBaseTest.setup(ImmutableList.of(CsdTestUtils.getRangerC711Bundle()));
  }

  /**
   * Adds S3 only when useObjectStore is set, and only then is s3Service assigned; setupAccount
   * must not be called otherwise.
   */
  private void setupCluster(boolean useObjectStore, boolean addSentryDependency) {
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(RELEASE)
            .services("IMPALA", "HDFS")
            .hostCount(2)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .roles("impala1", "host2",
                    MockTestCluster.IMPALAD_RT,
                    MockTestCluster.IMPCATALOG_RT,
                    MockTestCluster.IMPSTATESTORE_RT)
                    .build();
    impala = cluster.getService("impala1");
    DbService hdfs = cluster.getService("hdfs1");
    // Impala reaches S3 through HDFS, so the DFS connector must be set before the object store
    // link matters.
    createConfig(impala, ImpalaParams.DFS_CONNECTOR, hdfs);

    if (useObjectStore) {
      cluster.addService("AWS_S3");
      s3Service = cluster.getService("aws_s31");
      // The object store is linked on HDFS, not on Impala.
      createConfig(hdfs, HdfsParams.OBJECT_STORE_CONNECTOR, s3Service);
    }

    if (addSentryDependency) {
      cluster.addService("SENTRY");
      cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
      DbService sentry = cluster.getService("sentry1");
      createConfig(impala, ImpalaParams.SENTRY, sentry);
    }
  }

  private void setupImpalaCDH7Cluster(
      boolean useObjectStore, boolean addRanger, boolean addRangerDependency) {
    // Same layout as setupCluster, but on CDH 7.1.1 where Ranger replaces Sentry.
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(RELEASE_CDH7)
            .services("IMPALA", "HDFS")
            .hostCount(2)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .roles("impala1", "host2",
                    MockTestCluster.IMPALAD_RT,
                    MockTestCluster.IMPCATALOG_RT,
                    MockTestCluster.IMPSTATESTORE_RT)
            .build();
    impala = cluster.getService("impala1");
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(impala, ImpalaParams.DFS_CONNECTOR, hdfs);

    if (useObjectStore) {
      cluster.addService("AWS_S3");
      s3Service = cluster.getService("aws_s31");
      createConfig(hdfs, HdfsParams.OBJECT_STORE_CONNECTOR, s3Service);
    }

    if (addRanger) {
      cluster.addService("RANGER");
      cluster.addRole("ranger1", "host1", "RANGER_ADMIN");

      // Ranger may be present while the dependency is left unset, to show that a dependency must
      // be configured, not just a service installed.
      if (addRangerDependency) {
        DbService ranger = cluster.getService("ranger1");
        createConfig(impala, ImpalaParams.RANGER, ranger);
      } else {
        // Explicit null clears the Ranger dependency.
        createConfig(impala, ImpalaParams.RANGER, null);
      }
    }
  }

  private void setupHiveCDH7Cluster(
      boolean useObjectStore, boolean addRanger, boolean addRangerDependency) {
    // Hive cluster with only a metastore role; the Ranger dependency is set on Hive rather than
    // Impala.
    MockTestCluster cluster = MockTestCluster.builder(this).cdhVersion(RELEASE_CDH7)
            .services("HIVE", "HDFS")
            .hostCount(2)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .roles("hive1", "host2", MockTestCluster.HMS_RT)
            .build();
    hive = cluster.getService("hive1");
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hive, HiveParams.DFS_CONNECTOR, hdfs);

    if (useObjectStore) {
      cluster.addService("AWS_S3");
      s3Service = cluster.getService("aws_s31");
      createConfig(hdfs, HdfsParams.OBJECT_STORE_CONNECTOR, s3Service);
    }

    if (addRanger) {
      cluster.addService("RANGER");
      cluster.addRole("ranger1", "host1", "RANGER_ADMIN");

      if (addRangerDependency) {
        DbService ranger = cluster.getService("ranger1");
        createConfig(hive, HiveParams.RANGER, ranger);
      } else {
        createConfig(hive, HiveParams.RANGER, null);
      }
    }
  }

  private void setupAccount(DbExternalAccountType type) {
    // Creates an external account of the given type and points the S3 service at it by name.
    DbExternalAccount account = createExternalAccount(2L, "accessKey1Acct", type);
    createConfig(s3Service, S3Params.ACCOUNT, account.getName());
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - S3/access keys configured
  // - Mimic Sentry dependency
  // - Check dep detected
  @Test
  public void testImpalaS3WithSentry() {
    setupCluster(true, true);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // With Sentry configured and access keys, exactly one message is expected: the
    // dependency-found message.
    Assert.assertEquals(
        validator.makeDependencyFoundMessage(
            shr, RELEASE, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            validator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - S3/IAM roles configured
  // - Mimic Sentry dependency
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithSentryOnIamAccountType() {
    setupCluster(true, true);
    setupAccount(DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    // IAM role accounts never need the security dependency, so no messages are expected.
    Assert.assertEquals(
        ImmutableList.of(),
        validator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - No S3 configured
  // - Mimic Sentry dependency
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithSentryNoObjectStore() {
    setupCluster(false, true);
    Assert.assertEquals(ImmutableList.of(), validator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - No S3 configured
  // - No sentry
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithoutSentryNoObjectStore() {
    setupCluster(false, false);
    Assert.assertEquals(ImmutableList.of(), validator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - S3/access keys configured and no secure key distribution
  // - No sentry
  // - Check dep asked for
  @Test
  public void testImpalaS3WithoutSentryOnKeysAccount() {
    setupCluster(true, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // A null key distribution policy is treated like the secure case and asks for the dependency.
    createConfig(s3Service, S3Params.KEY_DISTRIBUTION, null);
    Assert.assertEquals(
        validator.makeDependencyMissingMessage(
            shr, RELEASE, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            validator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - S3/access keys configured and secure key distribution
  // - No sentry
  // - Check dep asked for
  @Test
  public void testImpalaS3WithoutSentryOnKeysAccount_Secure() {
    setupCluster(true, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(s3Service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);

    // Secure key distribution with access keys and no Sentry gives exactly one dependency-missing
    // message.
    Assert.assertEquals(
        validator.makeDependencyMissingMessage(
            shr, RELEASE, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            validator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - S3/access keys configured and not secure key distribution
  // - No sentry
  // - Check no dep asked for
  @Test
  public void testImpalaS3WithoutSentryOnKeysAccount_Unsecure() {
    setupCluster(true, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(s3Service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);

    // Unsecure key distribution removes the need for the security service.
    Assert.assertEquals(
        ImmutableList.of(),
        validator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH5.11
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Sentry
  // - S3/IAM roles configured
  // - No sentry
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithoutSentryOnIamAccount() {
    setupCluster(true, false);
    setupAccount(DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    Assert.assertEquals(
        ImmutableList.of(),
        validator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/access keys configured
  // - Ranger dependency
  // - Check dep detected
  @Test
  public void testImpalaS3WithRanger() {
    setupImpalaCDH7Cluster(true, true, true);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // The Ranger validator reports the found dependency using the CDH 7 release in its message.
    Assert.assertEquals(
        impalaRangerValidator.makeDependencyFoundMessage(
            shr, RELEASE_CDH7, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/access keys configured
  // - No Ranger dependency
  // - Check dep asked for
  @Test
  public void testImpalaS3WithoutRangerDependency() {
    setupImpalaCDH7Cluster(true, true, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // Installing Ranger without setting Impala's dependency on it is still reported as missing.
    Assert.assertEquals(
        impalaRangerValidator.makeDependencyMissingMessage(
            shr, RELEASE_CDH7, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/IAM roles configured
  // - Ranger dependency
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithRangerOnIamAccountType() {
    setupImpalaCDH7Cluster(true, true, true);
    setupAccount(DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    Assert.assertEquals(ImmutableList.of(),
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - No S3 configured
  // - Ranger dependency
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithRangerNoObjectStore() {
    setupImpalaCDH7Cluster(false, true, true);
    // Without an object store, Ranger is not needed, whether or not it is configured.
    Assert.assertEquals(ImmutableList.of(),
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - No S3 configured
  // - No Ranger
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithoutRangerNoObjectStore() {
    setupImpalaCDH7Cluster(false, false, false);
    Assert.assertEquals(ImmutableList.of(),
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/access keys configured and no secure key distribution
  // - No Ranger
  // - Check dep asked for
  @Test
  public void testImpalaS3WithoutRangerOnKeysAccount() {
    setupImpalaCDH7Cluster(true, false, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(s3Service, S3Params.KEY_DISTRIBUTION, null);
    // With no Ranger service at all and a null key distribution policy, the dependency is still
    // requested.
    Assert.assertEquals(
        impalaRangerValidator.makeDependencyMissingMessage(
            shr, RELEASE_CDH7, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/access keys configured and secure key distribution
  // - No Ranger
  // - Check dep asked for
  @Test
  public void testImpalaS3WithoutRangerOnKeysAccount_Secure() {
    setupImpalaCDH7Cluster(true, false, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(s3Service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.SECURE);

    Assert.assertEquals(
        impalaRangerValidator.makeDependencyMissingMessage(
            shr, RELEASE_CDH7, ConnectorContext.of(s3Service)),
        Iterables.getOnlyElement(
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)))
            .getMessageWithArgs());
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/access keys configured and not secure key distribution
  // - No Ranger
  // - Check no dep asked for
  @Test
  public void testImpalaS3WithoutRangerOnKeysAccount_Unsecure() {
    setupImpalaCDH7Cluster(true, false, false);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    createConfig(s3Service, S3Params.KEY_DISTRIBUTION, KeyDistributionPolicy.UNSECURE);

    // Unsecure key distribution suppresses the Ranger requirement just as it does for Sentry.
    Assert.assertEquals(
        ImmutableList.of(),
        impalaRangerValidator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Impala + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/IAM roles configured
  // - No Ranger
  // - Check no dependency needed
  @Test
  public void testImpalaS3WithoutRangerOnIamAccount() {
    setupImpalaCDH7Cluster(true, false, false);
    setupAccount(DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    Assert.assertEquals(ImmutableList.of(),
            impalaRangerValidator.validate(shr, ValidationContext.of(impala)));
  }

  // Test setup:
  // - V-up to CDH7.1.1
  // - Install Hive + HDFS
  // - HDFS dependencies set, not a dependency for frontend on Ranger
  // - S3/access keys configured
  // - Ranger dependency
  // - Check dep detected
  @Test
  public void testHiveS3WithRanger() {
    setupHiveCDH7Cluster(true, true, true);
    setupAccount(DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    // The Hive Ranger validator behaves like the Impala one, with the Hive service passed in the
    // validation context.
    Assert.assertEquals(
            hiveRangerValidator.makeDependencyFoundMessage(
                    shr, RELEASE_CDH7, ConnectorContext.of(s3Service)),
            Iterables.getOnlyElement(
                    hiveRangerValidator.validate(shr, ValidationContext.of(hive)))
                    .getMessageWithArgs());
  }
}
