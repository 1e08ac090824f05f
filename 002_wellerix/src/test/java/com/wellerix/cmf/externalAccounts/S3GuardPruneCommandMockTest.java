/*
 * Builds a mocked two-host cluster with HDFS and an AWS S3 service and adds an external account
 * holding AWS keys and an S3Guard flag. It then calls S3GuardPruneCommand.constructWork with the
 * account name as argument. When work is built, it is compared with a JSON fixture. When
 * construction fails, it must throw CmdWorkCreationException carrying exactly the expected message
 * keys. Each test calls setupCluster, then makeAwsAccount, then optionally setS3GuardEnabled, in
 * that order because the later helpers write to the account field. The I18n keys of both prune
 * commands are also run through I18nKeyTestHelper.t.
 */
package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CmdWorkConstructionBaseTest;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.objectstore.s3.S3Params;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class S3GuardPruneCommandMockTest extends CmdWorkConstructionBaseTest {
  /**
   * Release for most tests; the unsuitable-cluster test passes CDH5_10_0 instead and expects
   * INVALID_CONFIGURATION.
   */
  private static final Release RELEASE = CdhReleases.CDH5_11_0;

  /**
   * Must equal the literal "test_account" that setupCluster writes into S3Params.ACCOUNT, or the
   * S3 service would not refer to the account made here.
   */
  private static final String ACCOUNT_NAME = "test_account";
  private static final String ACCESS_KEY = "access123";
  private static final String SECRET_KEY = "secret123";

  /**
   * Serves both as the cluster size and as the Random seed in the command override below, so
   * changing it changes both the cluster and the random sequence the command sees.
   */
  private static int HOST_COUNT = 2;

  private DbExternalAccount account;
  private DbService aws;

  private MockTestCluster cluster;

  /**
   * Created per test instance with sdp from the base class; the override ignores the seed it is
   * passed and always returns a Random seeded with HOST_COUNT (2), so any random pick the command
   * makes repeats from run to run, keeping the JSON fixtures comparable.
   */
  private S3GuardPruneCommand s3GuardPruneCommand =
      new S3GuardPruneCommand(sdp) {
        @Override
        public Random createRandomizer(long seed) {
          return new Random(HOST_COUNT);
        }
      };

  /**
   * Puts NameNode and DataNode roles on host1 and auto-satisfies all dependencies, then keeps the
   * "aws_s31" service in aws; with linkAccountToObjStore false no account is set on it, which the
   * no-object-store test relies on.
   */
  private void setupCluster(Release release, boolean linkAccountToObjStore) {
    cluster =
        MockTestCluster.builder(this)
            .cdhVersion(release)
            .services("HDFS", "AWS_S3")
            .hostCount(HOST_COUNT)
            .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
            .autoSatisfyDependencies(MockTestCluster.AutoDependencyLevel.ALL)
            .build();
    aws = cluster.getService("aws_s31");
    if (linkAccountToObjStore) {
      createConfig(aws,
          (ParamSpec) S3Params.ACCOUNT,
          "test_account");
    }
  }

  /**
   * Creates the account with id 2 and stores it in the account field that setS3GuardEnabled and
   * the tests read; the type passed in picks the credential kind, e.g. ALTUS_ACCESS_KEY_AUTH leads
   * to INVALID_CREDENTIAL.
   */
  private void makeAwsAccount(String accessKey, String secretKey, String accountName,
                              DbExternalAccountType accountType) {
    account = createExternalAccount(2L, accountName, accountType);
    createExternalAccountConfig(account, (ParamSpec) ExternalAccountParams.AWS_ACCESS_KEY, accessKey);
    createExternalAccountConfig(account, (ParamSpec) ExternalAccountParams.AWS_SECRET_KEY, secretKey);
  }

  private void setS3GuardEnabled(boolean value) {
    createExternalAccountConfig(account, (ParamSpec) S3GuardParams.ENABLED, value);
  }

  @Test
  public void testS3GuardPruneCommandI18nKeys() {
    for (S3GuardPruneCommand.I18nKeys key : S3GuardPruneCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  @Test
  public void testHostS3GuardPruneCommandI18nKeys() {
    for (HostS3GuardPruneCommand.I18nKeys key : HostS3GuardPruneCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * An empty expected-error set means any CmdWorkCreationException is rethrown; the built work
   * must match awsAccessKey.json.
   */
  @Test
  public void testConstructWorkAwsAccessKey() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    setS3GuardEnabled(true);

    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableSet.<I18nKey>of(),
        "awsAccessKey.json");
  }

  @Test
  public void testConstructWorkAwsIamRoles() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_IAM_ROLES_AUTH);
    setS3GuardEnabled(true);

    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableSet.<I18nKey>of(),
        "awsIamRoles.json");
  }

  /**
   * With zero arguments the only expected message is INVALID_ARGS, even though S3Guard is never
   * enabled on this account.
   */
  @Test
  public void testConstructWorkNoArgs() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkConstructedWork(BasicCmdArgs.of(new String[0]),
        ImmutableSet.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_ARGS),
        null);
  }

  @Test
  public void testConstructWorkMoreThanOneArg() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkConstructedWork(BasicCmdArgs.of(account.getName(), "arg2"),
        ImmutableSet.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_ARGS),
        null);
  }

  /**
   * The account exists and has S3Guard on, but no S3 service points at it, so
   * INVALID_CONFIGURATION is expected.
   */
  @Test
  public void testConstructWorkNoObjStore() throws IOException {
    setupCluster(RELEASE, false);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    setS3GuardEnabled(true);
    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableSet.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_CONFIGURATION),
        null);
  }

  /**
   * The argument names no existing account, which must yield INVALID_CREDENTIAL.
   */
  @Test
  public void testConstructWorkInvalidAccountName() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    checkConstructedWork(BasicCmdArgs.of("INVALID_ACCOUNT_NAME"),
        ImmutableList.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_CREDENTIAL),
        null);
  }

  @Test
  public void testConstructWorkInvalidAccountType() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.ALTUS_ACCESS_KEY_AUTH);
    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableList.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_CREDENTIAL),
        null);
  }

  /**
   * The flag is written explicitly as false rather than left unset, and S3GUARD_NOT_ENABLED is
   * expected.
   */
  @Test
  public void testConstructWorkWithS3GuardDisabled() throws IOException {
    setupCluster(RELEASE, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    setS3GuardEnabled(false);
    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableSet.<I18nKey>of(S3GuardPruneCommand.I18nKeys.S3GUARD_NOT_ENABLED),
        null);
  }

  @Test
  public void testConstructWorkWithNoSuitableClusters() throws IOException {
    //Set release to CDH that is lower than minimum supported version
    setupCluster(CdhReleases.CDH5_10_0, true);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    setS3GuardEnabled(true);
    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableSet.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_CONFIGURATION),
        null);
  }

  @Test
  public void testConstructWorkWithNoSuitableHosts() throws IOException {
    setupCluster(RELEASE, true);
    // Hosts of the mock cluster are Mockito mocks, which is why isCommissioned can be stubbed. One
    // host is decommissioned and the other is reported BAD through a HostHandler mock that shr
    // returns. That leaves no usable host and yields INVALID_CONFIGURATION.
    List<DbHost> hosts = Lists.newArrayList(cluster.getAllHosts());
    //Decommission first host
    DbHost decommissionedHost = hosts.get(0);
    Mockito.when(decommissionedHost.isCommissioned())
        .thenReturn(false);
    //Make second host unhealthy
    DbHost unHealthyHost = hosts.get(1);
    HostHandler hostHandler = Mockito.mock(HostHandler.class);
    Mockito.when(shr.getHostHandler())
        .thenReturn(hostHandler);
    Mockito.when(hostHandler.health(unHealthyHost))
        .thenReturn(Enums.ScmHealth.BAD);
    makeAwsAccount(ACCESS_KEY, SECRET_KEY, ACCOUNT_NAME,
        DbExternalAccountType.AWS_ACCESS_KEY_AUTH);
    setS3GuardEnabled(true);
    checkConstructedWork(BasicCmdArgs.of(account.getName()),
        ImmutableSet.<I18nKey>of(S3GuardPruneCommand.I18nKeys.INVALID_CONFIGURATION),
        null);
  }

  /**
   * Runs constructWork against no target object with the given arguments and casts the result to
   * SeqCmdWork; pass a null fixtureName exactly when errors are expected.
   */
  private void checkConstructedWork(
      CmdArgs args,
      Collection<I18nKey> expectedErrors,
      String fixtureName
  ) throws IOException {
    try {
      SeqCmdWork work = (SeqCmdWork) s3GuardPruneCommand.constructWork(
          DbNull.INSTANCE,
          args
      );
      // If an error case unexpectedly builds work, fixtureName is null and this fails, so such a
      // case cannot pass silently.
      Assert.assertNotNull(fixtureName);
      testCmdWorkConstruction(work, fixtureName);
    } catch (CmdWorkCreationException e) {
      // An empty expected set means success was expected, so the exception propagates and fails
      // the test.
      if (expectedErrors.isEmpty()) {
        throw e;
      }
      // Both the expected keys and the exception's messages are mapped to message ids before
      // assertEquals compares them.
      Assert.assertEquals(TestUtils.keysToMsgIds(expectedErrors),
          TestUtils.msgsToMsgIds(e.getMsgs()));
    }
  }
}
