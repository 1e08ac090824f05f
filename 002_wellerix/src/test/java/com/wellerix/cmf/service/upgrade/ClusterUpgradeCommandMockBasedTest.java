/*
 * Tests for ClusterUpgradeCommand that run against a mocked cluster model instead of a database.
 * Each test builds a MockTestCluster, constructs the command from sdp, and calls one entry point.
 * The entry points are validation messages for a target release, work construction for a
 * migration, retry preparation, and availability checks. The tests check returned errors and
 * messages, or verify calls on operationsManager. The retry and availability tests drive the
 * upgrade session through the static InMemoryUpgradeStateFactory.persistedSessionId and the
 * factory held by uhr, so each sets that field before relying on it.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.DbCommandDao2;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdException;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractMockBaseTest;
import com.wellerix.server.cmf.InMemoryUpgradeStateFactory;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.cmf.MockTestClusterUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterUpgradeCommandMockBasedTest extends MockBaseTest {
  /**
   * The message is resolved once from its i18n key, so the tests can find it in the error list
   * with a plain List.contains string comparison.
   */
  private static final String SPARK_STANDALONE_KERBEROS_ERROR =
      I18n.t(ClusterUpgradeCommand.I18nKeys.SPARK_STANDALONE_KERBEROS);

  @BeforeClass
  public static void setup() {
    AbstractMockBaseTest.setup(true);
    setMinimizeMockInvocationTracking(true);
  }

  @Test
  public void testSparkKerberosError() throws CsdException {
    // The internal bundles are read from target/classes/csd, so this test needs the module's build
    // output to be present; the Spark 2 bundle is appended so that a single installCsds call
    // registers all of them.
    List<CsdBundle> csds = Lists.newArrayList(CsdTestUtils.getInternalBundles("target/classes/csd"));
    csds.add(CsdTestUtils.getSpark2Bundle());
    installCsds(csds);

    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH5_8_0)
        .services("HDFS", "YARN")
        .build();
    // The mocked SPARK handler supports 5.8.0 through 5.8.5, a closed range, so the 5.8.1 target
    // used below falls inside it and the Kerberos rule is the condition under test.
    registerAndAddSparkStandalone(cluster);

    ClusterUpgradeCommand cmd = new ClusterUpgradeCommand(sdp);

    List<String> errors = cmd.getValidationErrorMessages(em, cluster.getCluster(),
        CdhReleases.of(5, 8, 1));

    // This baseline runs on the same cluster and target without Kerberos, so the error seen after
    // enableKerberos can only come from that change.
    assertFalse(errors.contains(SPARK_STANDALONE_KERBEROS_ERROR));

    cluster.enableKerberos();

    errors = cmd.getValidationErrorMessages(em, cluster.getCluster(),
        CdhReleases.of(5, 8, 1));

    assertTrue(errors.contains(SPARK_STANDALONE_KERBEROS_ERROR));
  }

  @Test
  public void testBaseAndComputeClusterUpgrade() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_0_0)
        .services("HDFS", "YARN")
        .build();
    DbDataContext dataContext = createDataContext(1L, "dc1", cluster.getCluster());
    // The compute cluster (id 100) is bound to data context dc1, which is built over the base
    // cluster, and both clusters start at 7.0.0.
    DbCluster computeCluster = createComputeCluster(100L, "compute1", CdhReleases.CDH7_0_0, dataContext);

    ClusterUpgradeCommand cmd = new ClusterUpgradeCommand(sdp);

    List<String> computeClusterErrors = cmd.getValidationErrorMessages(em, computeCluster,
        CdhReleases.CDH7_1_0);
    List<String> baseClusterErrors = cmd.getValidationErrorMessages(em, cluster.getCluster(),
        CdhReleases.CDH7_1_0);
    // Upgrading from 7.0.0 to 7.1.0 must yield no validation errors for either member of the base
    // and compute pair.
    assertTrue(computeClusterErrors.isEmpty());
    assertTrue(baseClusterErrors.isEmpty());
  }

  /**
   * This is public and static so that other tests can add the same mocked standalone SPARK service
   * to their own clusters.
   */
  public static void registerAndAddSparkStandalone(MockTestCluster cluster) {
    ServiceHandler sparkSh = mock(ServiceHandler.class);

    // SPARK is a standalone service. i.e. it has no role handlers.
    when(sparkSh.getRoleHandlers()).thenReturn(ImmutableList.of());
    // An empty ValidationCollection means the service's own model check contributes no errors, so
    // only upgrade-level rules can produce messages.
    when(sparkSh.validateModel(any(ServiceHandlerRegistry.class), any(DbService.class)))
        .thenReturn(new ValidationCollection());
    when(sparkSh.getSupportedReleaseRange()).thenReturn(Range.closed(CdhReleases.CDH5_8_0, CdhReleases.CDH5_8_5));
    when(sparkSh.getServiceType()).thenReturn("SPARK");

    doReturn(sparkSh).when(shr).get(eq("SPARK"), any(Release.class));
    // Java evaluates the argument before the stub is installed, so shr.getAll() here still returns
    // the existing set. Sets.union then gives a view of that set plus sparkSh, and the stubbed
    // getAll does not refer back to itself.
    doReturn(Sets.union(
        shr.getAll(), Sets.newHashSet(sparkSh))).when(shr).getAll();

    ServiceCommandHandler ch = mock(ServiceCommandHandler.class);
    // A mock handler is returned for the SparkUploadJarServiceCommand lookup, so code that asks
    // the SPARK handler for that command gets an object rather than null.
    when(sparkSh.getServiceCommand("SparkUploadJarServiceCommand")).thenReturn(ch);
    cluster.addService("SPARK", false, MockTestCluster.AutoDependencyLevel.NONE, false);
  }

  /**
   * Builds an HA HDFS cluster at srcRelease with SENTRY and KEYTRUSTEE, plus SOLR and RANGER at
   * the target release, and writes the configs the migration reads. The assertion rejects any
   * source newer than CDH7_1_1.
   */
  private MockTestCluster setupClusterForKmsMigration(Release srcRelease, Release target) {
    assertTrue("old Keytrustee is not supported in " + srcRelease.toString(),
        srcRelease.atMost(CdhReleases.CDH7_1_1));
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this, srcRelease, true);
    cluster.addService("SENTRY");
    cluster.addRole("sentry1", "host1", MockTestCluster.SENTRYSERVER_RT);
    cluster.addService("KEYTRUSTEE");
    cluster.addRole("keytrustee1", "host1", "KMS_KEYTRUSTEE");

    // SOLR and RANGER take the target release, not srcRelease, so their handlers come from the
    // target-version bundles installed by the caller.
    cluster.addService("SOLR", true,
        MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY, false,
        target);
    cluster.addRole("solr1", "host1", MockTestCluster.SOLRSERVER_RT);
    cluster.addService("RANGER", true,
        MockTestCluster.AutoDependencyLevel.REQUIRED_ONLY, false,
        target);
    // All three RANGER roles go into the single service ranger1 on host1.
    cluster.addRole("ranger1", "host1", "RANGER_ADMIN");
    cluster.addRole("ranger1", "host1", "RANGER_USERSYNC");
    cluster.addRole("ranger1", "host1", "RANGER_TAGSYNC");
    DbService hdfs = cluster.getService("hdfs1");
    createConfig(hdfs, HdfsParams.DFS_NAME_DIR_LIST, ImmutableList.of("/namedir1"));
    createConfig(hdfs, HdfsParams.DFS_DATA_DIR_LIST,
        ImmutableList.of(new PrefixedPathListParamSpec.PrefixAndPath("", "/dfs/data/dir")));

    DbRole kts = cluster.getRole("keytrustee1", "host1", "KMS_KEYTRUSTEE");
    // The role and service values below are written by raw key through createConfigUnsafe rather
    // than through typed parameter specs.
    createConfigUnsafe(kts, "cloudera_trustee_keyprovider_hostname-ACTIVE", "host001.test");
    createConfigUnsafe(kts, "cloudera_trustee_keyprovider_org", "exampleorg");
    createConfigUnsafe(kts, "cloudera_trustee_keyprovider_auth", "pass123");

    DbService ranger = cluster.getService("ranger1");
    createConfigUnsafe(ranger, "rangeradmin_user_password", "rangerPw1234567");
    createConfigUnsafe(ranger, "rangerusersync_user_password", "rangerPw1234567");
    createConfigUnsafe(ranger, "rangertagsync_user_password", "rangerPw1234567");
    createConfigUnsafe(ranger, "keyadmin_user_password", "rangerPw1234567");
    createConfigUnsafe(ranger, "ranger_database_host", "host0002");
    createConfigUnsafe(ranger, "ranger_database_password", "rangerPw1234567");
    return cluster;
  }

  @Test
  public void testCreateServicesForMigration_createRangerKms() throws CsdException {
    // Bundles for several Ranger and KMS versions are installed, so a handler exists for whichever
    // release the migration resolves.
    installCsds(ImmutableList.of(CsdTestUtils.createBundle(CsdTestUtils.KEYTRUSTEE_DIR),
        CsdTestUtils.createBundle(CsdTestUtils.KEYTRUSTEE_C6_DIR),
        CsdTestUtils.getRangerC70Bundle(),
        CsdTestUtils.getRangerC710Bundle(),
        CsdTestUtils.getRangerC711Bundle(),
        CsdTestUtils.getRangerKmsKtsBundle(),
        CsdTestUtils.getRangerKmsKtsC714Bundle()
    ));
    Release target = CdhReleases.CDPDC7_1;
    MockTestCluster cluster = setupClusterForKmsMigration(CdhReleases.CDH5_7_0, target);
    ClusterUpgradeCommand cmd = new ClusterUpgradeCommand(sdp);
    // Only the third argument, the target version string, is supplied; the two nulls leave the
    // other options unset.
    ClusterUpgradeCmdArgs upgradeArgs = ClusterUpgradeCmdArgs.of(
        null, null, ImmutableList.of(target.getVersion().toString()));
    cmd.constructWork(cluster.getCluster(), upgradeArgs);
    // Checks that work construction created the KMS service, with its name set to the lowercased
    // type ("ranger_kms_kts"), the type itself and the target release string.
    verify(operationsManager).createService(em, cluster.getCluster(),
        "RANGER_KMS_KTS".toLowerCase(), "RANGER_KMS_KTS",
    target.toString());
  }

  @Test
  public void testPrepareForRetry() throws CsdException {
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this, CdhReleases.CDH5_7_0, true);
    ClusterUpgradeCommand upgradeCommand = new ClusterUpgradeCommand(sdp);
    DbCommand cmd = CommandUtils.createFailedCommand(
        "UpgradeCluster", cluster.getCluster(), "simulated failure", null);
    UpgradeStateFactory usf = uhr.getUpgradeStateFactory();

    // With no persisted session, the retry is expected to throw IllegalStateException and must not
    // leave a session behind.
    try {
      upgradeCommand.prepareForRetry(cmd, false);
      fail("IllegalStateException expected");
    } catch(IllegalStateException e) {
    }
    assertNull(usf.getSession());

    // A persisted id of 123 does not match this cluster's id, so the retry is still expected to
    // fail.
    InMemoryUpgradeStateFactory.persistedSessionId = 123L;
    try {
      upgradeCommand.prepareForRetry(cmd, false);
      fail("IllegalStateException expected");
    } catch(IllegalStateException e) {
    }
    assertNull(usf.getSession());

    // em.getCommandDao() is given a mock DAO before the one call that is expected to succeed.
    when(em.getCommandDao()).thenReturn(mock(DbCommandDao2.class));

    // Once the persisted id equals the cluster id, the retry succeeds and restores a session whose
    // id is that cluster id.
    InMemoryUpgradeStateFactory.persistedSessionId = cluster.getCluster().getId();
    upgradeCommand.prepareForRetry(cmd, false);
    assertNotNull(usf.getSession());
    assertEquals(cluster.getCluster().getId(), usf.getSession().getId());
  }

  @Test
  public void testCheckAvailabilityImpl() {
    MockTestCluster cluster = MockTestClusterUtil.createHdfsHaCluster(this, CdhReleases.CDH5_7_0, true);
    Long clusterId = cluster.getCluster().getId();
    ClusterUpgradeCommand cmd = new ClusterUpgradeCommand(sdp);

    // Null means no message: with no persisted or live session the command is available.
    assertNull(cmd.checkAvailabilityImpl(cluster.getCluster()));

    InMemoryUpgradeStateFactory.persistedSessionId = clusterId;
    MessageWithArgs msg = cmd.checkAvailabilityImpl(cluster.getCluster());
    assertNotNull(msg);
    assertEquals(ClusterUpgradeCommand.I18nKeys.UNFINISHED_UPGRADE.getKey(), msg.messageId);

    // persistedSessionId is static, so its value carries over between tests in the same JVM.
    // Setting it to -1 removes the persisted match, and the live session created next must still
    // block the command with UNFINISHED_UPGRADE.
    InMemoryUpgradeStateFactory.persistedSessionId = -1L;
    uhr.getUpgradeStateFactory().createSession(clusterId);

    msg = cmd.checkAvailabilityImpl(cluster.getCluster());
    assertNotNull(msg);
    assertEquals(ClusterUpgradeCommand.I18nKeys.UNFINISHED_UPGRADE.getKey(), msg.messageId);
  }
}
