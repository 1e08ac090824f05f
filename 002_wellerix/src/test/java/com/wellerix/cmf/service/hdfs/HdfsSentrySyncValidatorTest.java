/*
 * Tests HdfsSentrySyncValidator by building a mock cluster for each scenario and checking the
 * exact errors and warnings it reports for the HDFS service. The cluster holds HDFS, ZooKeeper and
 * some number of Sentry and Hive services, with roles and dependency configs. Each test takes a
 * builder whose defaults describe a valid setup, changes one or more settings, and calls build.
 * Building creates a TestCase, and its constructor creates the whole cluster at once. The test
 * then calls run with the expected error and warning sets. The builder's values are copied into
 * final fields before the cluster is created, so a TestCase's layout cannot change afterwards.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey.DFS_ACLS_ERROR;
import static com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey.DFS_PERMISSIONS_ERROR;
import static com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey.HIVE_COUNT_ERROR;
import static com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey.HMS_COUNT_ERROR;
import static com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey.PATH_PREFIXES_ERROR;
import static com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey.SENTRY_COUNT_ERROR;
import static com.wellerix.cmf.version.CdhReleases.CDH5_3_0;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.HdfsSentrySyncValidator.MessageKey;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.sentry.SentryParams;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler.RoleNames;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.junit.Assume;
import org.junit.Test;

/**
 * Tests for {@link HdfsSentrySyncValidator}s
 */
public class HdfsSentrySyncValidatorTest extends MockBaseTest {
  /**
   * Lowest release of the Sentry HA range, used as the CDH version in the cases where multiple
   * Sentry servers or metastores are expected to pass.
   */
  private static final Release SENTRY_HA_SINCE = SentryServiceHandler.HA_SINCE.lowerEndpoint();
  /**
   * Serves as both "no errors" and "no warnings", since run takes the two sets separately.
   */
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();

  @Test
  public void testValidConfiguration() {
    // The builder defaults alone must produce no messages, which makes each other test a single
    // change away from valid.
    TestCase validConfig = testCaseBuilder().build();

    validConfig.run(EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testWrongNumberOfDependentSentries() {
    // Hive dependency is switched off because the TestCase constructor rejects Hive depending on
    // Sentry when there is no Sentry service.
    TestCase noSentries = testCaseBuilder()
            .sentryInstanceCount(0)
            .hivesAreDependentOnSentry(false) // Hive can't depend on a missing Sentry
            .build();
    noSentries.run(singleton(SENTRY_COUNT_ERROR, "0"), EMPTY_SET);

    // A Sentry service exists but has no DFS_CONNECTOR config pointing at this HDFS, and the
    // expected count is still "0", so only dependent Sentries are counted.
    TestCase sentryNotDependent = testCaseBuilder()
            .sentriesAreDependentOnHdfs(false)
            .build();
    sentryNotDependent.run(singleton(SENTRY_COUNT_ERROR, "0"), EMPTY_SET);

    // Both Sentry services get a DFS_CONNECTOR to HDFS, giving the reported count "2"; Hive still
    // depends only on the first one.
    TestCase tooManySentries = testCaseBuilder()
            .sentryInstanceCount(2)
            .build();
    tooManySentries.run(singleton(SENTRY_COUNT_ERROR, "2"), EMPTY_SET);
  }

  @Test
  public void testMultipleSentryServers() {
    // Two SENTRY_SERVER roles go on hosts h0 and h1, and the service also gets a ZooKeeper config
    // because the role count is above one.
    TestCase sentryHa = testCaseBuilder()
            .cdhVersion(SENTRY_HA_SINCE)
            .sentryRoleCount(2)
            .build();
    sentryHa.run(EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testWrongNumberOfDependentHives() {
    TestCase noHives = testCaseBuilder()
            .hiveInstanceCount(0)
            .build();
    noHives.run(singleton(HIVE_COUNT_ERROR, "0"), EMPTY_SET);

    // The Hive service exists but lacks a HiveParams.SENTRY config, so it is not counted.
    TestCase hiveNotDependent = testCaseBuilder()
            .hivesAreDependentOnSentry(false)
            .build();
    hiveNotDependent.run(singleton(HIVE_COUNT_ERROR, "0"), EMPTY_SET);

    TestCase tooManyHives = testCaseBuilder()
            .hiveInstanceCount(2)
            .build();
    tooManyHives.run(singleton(HIVE_COUNT_ERROR, "2"), EMPTY_SET);
  }

  @Test
  public void testWrongNumberOfHmsRoles() {
    // One Hive service with zero HIVEMETASTORE roles; the count appears in the error as "0".
    TestCase noHms = testCaseBuilder()
            .hmsRolesPerHive(0)
            .build();
    noHms.run(singleton(HMS_COUNT_ERROR, "0"), EMPTY_SET);

    // At the default CDH 5.3, two metastores are rejected.
    TestCase tooManyHms = testCaseBuilder()
            .hmsRolesPerHive(2)
            .build();
    tooManyHms.run(singleton(HMS_COUNT_ERROR, "2"), EMPTY_SET);

    // The expected error is the same at CDH5_5_0.
    tooManyHms = testCaseBuilder()
            .cdhVersion(CdhReleases.CDH5_5_0)
            .hmsRolesPerHive(2)
            .build();
    tooManyHms.run(singleton(HMS_COUNT_ERROR, "2"), EMPTY_SET);

    // Two metastores share hosts h0 and h1 with the two Sentry servers and are accepted at the HA
    // release.
    TestCase twoHms = testCaseBuilder()
            .cdhVersion(SENTRY_HA_SINCE)
            .hmsRolesPerHive(2)
            .sentryRoleCount(2)
            .build();
    twoHms.run(EMPTY_SET, EMPTY_SET);

    // Two metastores are also accepted at the HA release with a single Sentry role, so acceptance
    // here follows the version rather than the Sentry role count.
    TestCase manyHms513 = testCaseBuilder()
            .cdhVersion(SentryServiceHandler.HA_SINCE.lowerEndpoint())
            .hmsRolesPerHive(2)
            .build();
    manyHms513.run(EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testDfsAclsNotEnabled() {
    TestCase aclsNotEnabled = testCaseBuilder()
            .dfsAclsEnabled(false)
            .build();
    aclsNotEnabled.run(singleton(DFS_ACLS_ERROR), EMPTY_SET);
  }

  @Test
  public void testDfsPermissionsNotEnabled() {
    TestCase permsNotEnabled = testCaseBuilder()
            .dfsPermissionsEnabled(false)
            .build();
    permsNotEnabled.run(singleton(DFS_PERMISSIONS_ERROR), EMPTY_SET);
  }

  @Test
  public void testEmptyPathPrefixes() {
    // An empty list is allowed by the builder's null check, and it alone triggers
    // PATH_PREFIXES_ERROR.
    TestCase emptyPrefixes = testCaseBuilder()
            .pathPrefixes(ImmutableList.<String>of())
            .build();
    emptyPrefixes.run(singleton(PATH_PREFIXES_ERROR), EMPTY_SET);
  }

  @Test
  public void testCompletelyInvalidConfig() {
    // Every setting is broken while sync is on, yet the expected set holds only four errors; no
    // Hive or HMS count error is expected. sentryRoleCount(0) does not reach the Assume check.
    TestCase syncEnabled = testCaseBuilder()
            .sentryInstanceCount(0)
            .sentryRoleCount(0)
            .sentriesAreDependentOnHdfs(false)
            .hiveInstanceCount(0)
            .hivesAreDependentOnSentry(false)
            .hmsRolesPerHive(2)
            .dfsAclsEnabled(false)
            .dfsPermissionsEnabled(false)
            .pathPrefixes(ImmutableList.<String>of())
            .build();
    // The Sentry count error carries "0"; the other three keys take no arguments.
    syncEnabled.run(ImmutableSet.of(
            MessageWithArgs.of(SENTRY_COUNT_ERROR, "0"),
            MessageWithArgs.of(DFS_ACLS_ERROR),
            MessageWithArgs.of(DFS_PERMISSIONS_ERROR),
            MessageWithArgs.of(PATH_PREFIXES_ERROR)
    ), EMPTY_SET);

    // The same broken settings with sync turned off must yield no messages at all.
    TestCase syncNotEnabled = testCaseBuilder()
            .sentrySyncEnabled(false)
            .sentryInstanceCount(0)
            .sentryRoleCount(0)
            .sentriesAreDependentOnHdfs(false)
            .hiveInstanceCount(0)
            .hivesAreDependentOnSentry(false)
            .hmsRolesPerHive(2)
            .dfsAclsEnabled(false)
            .dfsPermissionsEnabled(false)
            .pathPrefixes(ImmutableList.<String>of())
            .build();
    syncNotEnabled.run(EMPTY_SET, EMPTY_SET);
  }

  @Test
  public void testI18nKeys() {
    // Passes every MessageKey constant to the helper, so a key added to the enum is covered
    // without changing this test.
    for (MessageKey key : MessageKey.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Wraps a single expected message; args may be empty for keys that take no arguments, such as
   * DFS_ACLS_ERROR.
   */
  private Set<MessageWithArgs> singleton(MessageKey key, String... args) {
    return ImmutableSet.of(MessageWithArgs.of(key, args));
  }

  /**
   * Non-static so it can use sdp, shr and the create helpers inherited from MockBaseTest.
   */
  private class TestCase {
    // The validator
    private final HdfsSentrySyncValidator validator = new HdfsSentrySyncValidator(sdp);

    // The cluster and services
    private DbCluster cluster;
    /**
     * The service under validation; run builds its ValidationContext from it.
     */
    private DbService hdfs;
    private DbService zk;

    // The config

    private final Release cdhVersion;
    private final boolean sentrySyncEnabled;
    private final int sentryInstanceCount;
    private final int sentryRoleCount;
    private final boolean sentriesAreDependentOnHdfs;
    private final int hiveInstanceCount;
    private final boolean hivesAreDependentOnSentry;
    private final int hmsRolesPerHive;
    private final boolean dfsAclsEnabled;
    private final boolean dfsPermissionsEnabled;
    private final List<String> pathPrefixes;

    /**
     * Copies the builder's values and then creates the cluster. It first rejects a Hive service
     * depending on Sentry when no Sentry service exists, because setupCluster would otherwise call
     * sentries.get(0) on an empty list.
     */
    private TestCase(TestCaseBuilder builder) {
      // Can't have Hive dependent on Sentry when there is no Sentry service
      Preconditions.checkArgument(builder.sentryInstanceCount > 0 || ! builder.hivesAreDependentOnSentry);
      cdhVersion = builder.cdhVersion;
      sentrySyncEnabled = builder.sentrySyncEnabled;
      sentryInstanceCount = builder.sentryInstanceCount;
      sentryRoleCount = builder.sentryRoleCount;
      sentriesAreDependentOnHdfs = builder.sentriesAreDependentOnHdfs;
      hiveInstanceCount = builder.hiveInstanceCount;
      hivesAreDependentOnSentry = builder.hivesAreDependentOnSentry;
      hmsRolesPerHive = builder.hmsRolesPerHive;
      dfsAclsEnabled = builder.dfsAclsEnabled;
      dfsPermissionsEnabled = builder.dfsPermissionsEnabled;
      pathPrefixes = builder.pathPrefixes;
      // Must come after all assignments, since setupCluster reads these fields.
      setupCluster();
    }

    private void setupCluster() {
      // Each created entity takes the current id and then increments it, so ids run 1, 2, 3 and so
      // on in creation order.
      Long id = 1L;

      cluster = createCluster(id++, "cluster1", cdhVersion);
      hdfs = createService(id++, "hdfs1", "HDFS", cluster);
      zk = createService(id++, "zk1", "ZOOKEEPER", cluster);

      // Create hosts
      DbHost[] hosts = new DbHost[Math.max(sentryRoleCount, hmsRolesPerHive)];
      // There are max(sentryRoleCount, hmsRolesPerHive) hosts, so that both hosts[r] and hosts[j]
      // stay in bounds. For example, 2 Sentry roles and 1 metastore give hosts h0 and h1, which
      // the two kinds of roles share. With both counts at zero, no hosts are created.
      for (int i = 0; i < hosts.length; i++) {
        hosts[i] = createHost(id++, "h" + i, "h" + i, cluster);
      }

      // Collected so that each Hive service can point at the first Sentry.
      List<DbService> sentries = Lists.newArrayList();
      for (int i = 1; i <= sentryInstanceCount; i++) {
        DbService sentry = createService(id++, String.format("sentry%d", i), "SENTRY", cluster);
        // Every Sentry service places its roles on hosts 0 to sentryRoleCount-1, so several Sentry
        // services share the same hosts.
        for (int r = 0; r < sentryRoleCount; r++) {
          createRole(id++, RoleNames.SENTRY_SERVER.name(), hosts[r], sentry);
        }
        if (sentriesAreDependentOnHdfs) {
          createConfig(sentry, SentryParams.DFS_CONNECTOR, hdfs);
        }
        // The ZooKeeper dependency is added only when there are multiple Sentry server roles.
        if (sentryRoleCount > 1) {
          createConfig(sentry, SentryParams.ZOOKEEPER, zk);
        }
        sentries.add(sentry);
      }

      // Each Hive service gets its own metastore roles on hosts 0 to hmsRolesPerHive-1.
      for (int i = 1; i <= hiveInstanceCount; i++) {
        DbService hive = createService(id++, String.format("hive%d", i), "HIVE", cluster);
        for (int j = 0; j < hmsRolesPerHive; j++) {
          createRole(id++, HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), hosts[j], hive);
        }
        if (hivesAreDependentOnSentry) {
          // Hive dependent on the first Sentry
          createConfig(hive, HiveParams.SENTRY, sentries.get(0));
        }
      }

      // All four HDFS settings are always written, including false values and an empty prefix
      // list.
      createConfig(hdfs, HdfsParams.HDFS_SENTRY_SYNC_ENABLE, sentrySyncEnabled);
      createConfig(hdfs, SecurityParams.DFS_NAMENODE_ACLS_ENABLE, dfsAclsEnabled);
      createConfig(hdfs, HdfsParams.DFS_PERMISSIONS, dfsPermissionsEnabled);
      createConfig(hdfs, HdfsParams.HDFS_SENTRY_SYNC_PATH_PREFIXES, pathPrefixes);
    }

    private void run(Set<MessageWithArgs> expectedErrors, Set<MessageWithArgs> expectedWarnings) {
      ValidationContext context = ValidationContext.of(hdfs);
      // Errors are passed last, after an empty set and the warnings, which is the reverse of run's
      // own parameter order.
      TestUtils.verifyValidations(context, validator, shr, ImmutableSet.<MessageWithArgs>of(), expectedWarnings,
              expectedErrors);
    }
  }

  /**
   * Returns a new builder each time, so one case's settings never carry over into the next.
   */
  private TestCaseBuilder testCaseBuilder() {
    return new TestCaseBuilder(this);
  }

  /**
   * Static, so it holds the outer test explicitly and creates the inner TestCase through test.new.
   */
  private static class TestCaseBuilder {
    // Default to CDH5.3
    private Release cdhVersion = CDH5_3_0;

    // Default sync enabled
    private boolean sentrySyncEnabled = true;

    // Details of sentry dependencies; defaults to 1
    private int sentryInstanceCount = 1;
    /**
     * Number of SENTRY_SERVER roles in each Sentry service, not a total across services.
     */
    private int sentryRoleCount = 1;

    // Default to one active sentry service
    private boolean sentriesAreDependentOnHdfs = true;

    /**
     * Number of Hive services, each created with hmsRolesPerHive metastores.
     */
    private int hiveInstanceCount = 1;

    // Default to Hive dependent on Sentry
    private boolean hivesAreDependentOnSentry = true;

    // Default to one HMS
    private int hmsRolesPerHive = 1;

    // Default acls and permissions enabled
    private boolean dfsAclsEnabled = true;
    private boolean dfsPermissionsEnabled = true;

    /**
     * The default is a single prefix, which keeps PATH_PREFIXES_ERROR absent.
     */
    private List<String> pathPrefixes = ImmutableList.of("/user/hive/warehouse");

    private final HdfsSentrySyncValidatorTest test;

    private TestCaseBuilder(HdfsSentrySyncValidatorTest test) {
      this.test = test;
    }

    private TestCaseBuilder cdhVersion(Release release) {
      cdhVersion = release;
      return this;
    }

    private TestCaseBuilder sentrySyncEnabled(boolean enabled) {
      sentrySyncEnabled = enabled;
      return this;
    }

    private TestCaseBuilder sentryInstanceCount(int instanceCount) {
      sentryInstanceCount = instanceCount;
      return this;
    }

    private TestCaseBuilder sentryRoleCount(int roleCount) {
      // Only test Sentry HA in CDHs supporting Sentry HA
      if (roleCount > 1) {
        // For a count above one, Assume ends the whole test method as skipped when the HA release
        // is not supported, including any remaining cases in that method.
        Assume.assumeTrue(CdhReleases.SUPPORTED.contains(SentryServiceHandler.HA_SINCE.lowerEndpoint()));
      }
      sentryRoleCount = roleCount;
      return this;
    }

    private TestCaseBuilder sentriesAreDependentOnHdfs(boolean areDependent) {
      sentriesAreDependentOnHdfs = areDependent;
      return this;
    }

    private TestCaseBuilder hiveInstanceCount(int instanceCount) {
      hiveInstanceCount = instanceCount;
      return this;
    }

    private TestCaseBuilder hivesAreDependentOnSentry(boolean areDependent) {
      hivesAreDependentOnSentry = areDependent;
      return this;
    }

    private TestCaseBuilder hmsRolesPerHive(int rolesPerHive) {
        // No range check is made here; zero yields a Hive service with no metastore.
        hmsRolesPerHive = rolesPerHive;
        return this;
    }

    private TestCaseBuilder dfsAclsEnabled(boolean enabled) {
      dfsAclsEnabled = enabled;
      return this;
    }

    private TestCaseBuilder dfsPermissionsEnabled(boolean enabled) {
      dfsPermissionsEnabled = enabled;
      return this;
    }

    private TestCaseBuilder pathPrefixes(List<String> prefixes) {
      // Null is rejected here, before any cluster is built; an empty list passes.
      Preconditions.checkNotNull(prefixes);
      pathPrefixes = prefixes;

      return this;
    }

    private TestCase build() {
      // Creates the cluster immediately, so settings must all be made before this call.
      return test.new TestCase(this);
    }
  }
}
