/*
 * Tests for the optimize-cluster command, which should return a script of "createrole" and
 * "createconfig" lines that fill out the services on one cluster. Each test builds services, roles
 * or settings through the shared test helpers and runs a subclass of the command whose feature and
 * authority checks are mocked. It then compares the returned script with an expected set of lines,
 * ignoring order. The setup method creates one host and two clusters before every test: one stays
 * at the oldest supported release and the other is moved to the 5.9.0 release. Most tests run in
 * an uncommitted transaction, so the services they create are not kept.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.DbRoleNameGenerator;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields sdp, om, emf, currentUserMgr and testName used below are not declared in this class,
 * so they come from the BaseTest hierarchy, along with the transaction helpers and cleanDatabase.
 */
public class OptimizeClusterCommandTest extends BaseTest {

  /**
   * Used only by scriptContains, to list the missing and extra lines before the test fails.
   */
  private static final Logger LOG = LoggerFactory.getLogger(OptimizeClusterCommandTest.class);

  /**
   * Mock implementation of OptimizeClusterCommand where the feature manager and
   * current user manager are mocked out. The purpose of these mocks is to allow
   * certain feature flags to be enabled or disabled just for the test run.
   */
  private static class MockOptimizeClusterCommand
          extends OptimizeClusterCommand {
    /**
     * Path handed to the rules session's enableLogging; doCmd builds it from the test class and
     * the current test method name.
     */
    private final String logfile;
    /**
     * Returned by every hasFeature call on the mocked feature manager and by the catch-all
     * authority stubbing of the mocked user manager.
     */
    private final boolean featureFlag;
    private final DbCluster cluster;

    /**
     * The logfile and featureFlag arguments are only stored here and read later, when the command
     * asks for a rules session, feature manager or user manager.
     */
    public MockOptimizeClusterCommand(ServiceDataProvider sdp, DbCluster cluster,
        String logfile, boolean featureFlag) {
      super(sdp);
      this.logfile = logfile;
      this.featureFlag = featureFlag;
      this.cluster = cluster;
    }

    /**
     * Starts a new session from the provider's rules engine and turns on logging to this test's
     * file, so each command run writes to its own log.
     */
    @Override
    RulesEngine.RulesSession createRulesSession() {
      RulesEngine.RulesSession session = sdp.getRulesEngine().begin();
      session.enableLogging(logfile);
      return session;
    }

    /**
     * Builds a new Mockito mock on every call, so no stubbing is shared between calls; any Feature
     * argument gets featureFlag.
     */
    @Override
    FeatureManager getFeatureManager() {
      FeatureManager fm = Mockito.mock(FeatureManager.class);
      Mockito.when(fm.hasFeature(Matchers.<ProductState.Feature>anyObject())).thenReturn(featureFlag);
      // getCurrentUserManager returns a fresh mock each time, so this stubbing applies to that new
      // object only.
      Mockito.when(getCurrentUserManager().hasAuthority("ROLE_ADMIN")).thenReturn(true);
      return fm;
    }

    @Override
    CurrentUserManager getCurrentUserManager() {
      // A new mock is created on each call, in the same way as the feature manager.
      CurrentUserManager um = Mockito.mock(CurrentUserManager.class);
      Mockito.when(um.hasAuthority("ROLE_ADMIN")).thenReturn(true);

      // Because it's only a single boolean passed into the constructor, all
      // authorities are either granted or revoked together.
      Mockito.when(um.hasAuthority(Matchers.anyString())).thenReturn(featureFlag);
      return um;
    }
  }

  /**
   * Set again by setupEntities before every test; the static fields let the anonymous test bodies
   * read them.
   */
  private static DbHost host;
  /**
   * The cluster moved to the 5.9.0 release in setupEntities.
   */
  private static DbCluster cluster1;
  /**
   * The cluster left at the oldest supported release; most tests run the command against it.
   */
  private static DbCluster cluster2;

  /**
   * Call the command and returns the contents of the result data. Feature
   * flags are enabled.
   *
   * @return the result data.
   */
  private String doCmd(CmfEntityManager cmfEM, DbCluster cluster) {
    // Shortcut for the three-argument form with featureFlag set to true.
    return doCmd(cmfEM, cluster, true);
  }

  /**
   * Call the command and returns the contents of the result data.
   *
   * @param featureFlag value returned for every feature and authority check.
   * @return the result data.
   */
  private String doCmd(CmfEntityManager cmfEM, DbCluster cluster, boolean featureFlag) {
    // A new mocked command is built for each call, so a test that calls doCmd twice gets two log
    // file setups and two independent mocks.
    MockOptimizeClusterCommand ch = new MockOptimizeClusterCommand(sdp, cluster,
        RulesTestUtils.constructLogFileName(
        getClass(), testName.getMethodName()), featureFlag);

    cmfEM.flush(); // Realize any changes so command code has access to them.
    // ch.getCurrentUserManager() builds a fresh mock here, so this stubbing is on an object the
    // command never sees.
    Mockito.when(ch.getCurrentUserManager().hasAuthority(
            "ROLE_ADMIN")).thenReturn(true);
    // Runs with empty basic arguments and null as the third argument against the given cluster;
    // the result is checked at once, so the command must finish within this call.
    DbCommand cmd = ch.execute(cluster, BasicCmdArgs.of(), null);
    // A command still active or not successful fails the test here, before any script comparison.
    Assert.assertFalse(cmd.isActive());
    Assert.assertTrue(cmd.isSuccess());
    // The result bytes are decoded with the platform default charset, because the String
    // constructor is given no charset.
    return new String(cmd.getResultData());
  }

  /**
   * Passes only when the script's lines and expectedLines form the same set. Order is ignored and
   * repeated lines count once, so a line listed twice in an expectation needs to appear only once
   * in the output.
   */
  private void scriptContains(String script, String... expectedLines) {
    // StringUtils.split treats the separator as a delimiter and drops empty pieces, so blank lines
    // and a trailing newline do not show up in the actual set; an empty script gives an empty set.
    Set<String> actual = ImmutableSet.copyOf(StringUtils.split(script, "\n"));
    Set<String> expected = Sets.newHashSet(expectedLines);
    // Lets callers pass null for a line that is only expected under some condition; for example,
    // addRman ? "..." : null adds nothing when addRman is false.
    expected.remove(null);
    // Lines the command produced but the test did not expect.
    Set<String> extraActual = Sets.difference(actual, expected);
    // Lines the test expected but the command did not produce; both differences are logged so a
    // single failure shows the whole mismatch.
    Set<String> extraExpected = Sets.difference(expected, actual);
    if (!extraActual.isEmpty() || !extraExpected.isEmpty()) {
      LOG.error("Expected script did not match actual script");
      LOG.error("Missing lines from actual script:");
      for (String s : extraExpected) {
        LOG.error(s);
      }
      LOG.error("Extra lines in actual script:");
      for (String s : extraActual) {
        LOG.error(s);
      }
      Assert.fail("Expected script did not match actual script, see console log for details");
    }
  }

  /**
   * Runs before each test as the admin role. It commits one host, then cluster2 and cluster1 at
   * the oldest supported release, and then moves cluster1 to the 5.9.0 release under the label
   * "test".
   */
  @Before
  public void setupEntities() {
    currentUserMgr.setUserRole(UserRole.ROLE_ADMIN);
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      // setupHosts is asked for one host, and the first one returned is kept; the expected scripts
      // refer to it as h0.
      host = TestClusterSetupUtils.setupHosts(1,
          cmfEM.getHostsConfigProvider(), cmfEM).iterator().next();
      cluster2 = om.createCluster(cmfEM, "default5",
          CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
      cluster1 = om.createCluster(cmfEM, "default590",
          CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
      // updateRelease can throw the checked VersionChangeException, which is why the catch block
      // below wraps it in a RuntimeException after rolling back.
      om.updateRelease(cmfEM, cluster1, CdhReleases.CDH5_9_0, "test");
      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } catch (VersionChangeException e) {
      cmfEM.rollback();
      throw new RuntimeException(e);
    } finally {
      // Closes the entity manager whether the commit succeeded or not; tests open their own
      // managers through the transaction helpers.
      cmfEM.close();
    }
  }

  /**
   * Runs after each test, including failed ones, so data committed by one test is cleared before
   * the next one's setupEntities.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  /**
   * Puts the name from DbRoleNameGenerator for the service, role type and host id into the single
   * %s of commandFormat. For example, ("createrole %s hdfs1 h0 NAMENODE hdfs1-NAMENODE-BASE",
   * "hdfs1", "NAMENODE", "h0") gives that line with the generated NAMENODE role name in place of
   * %s.
   */
  private String roleCmd(String commandFormat, String serviceName, String roleType, String hostId) {
    return String.format(commandFormat, DbRoleNameGenerator.generate(serviceName, roleType, hostId));
  }

  @Test
  public void testDisplayNameAndHelp() {
    // Uses the plain command rather than the mock, because only its display name and help text are
    // checked.
    OptimizeClusterCommand cmd = new OptimizeClusterCommand(sdp);
    Assert.assertEquals("Optimize Cluster", cmd.getDisplayName());
    Assert.assertEquals("Optimize cluster.", cmd.getHelp());
  }

  @Test
  public void testEmptyScript() throws IOException {
    runInRollbackTransaction(
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // cluster2 has no services at this point, so the command is expected to return no
            // lines at all.
            Assert.assertEquals("", doCmd(cmfEM, cluster2));
          }
        });
  }

  @Test
  public void testRuleExecutionDoesNotThrowLazyInitializationException() {
    // Creates an HDFS service through the test CLI before the transaction opens, so the command
    // sees a service that was loaded outside the transaction it runs in.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice hdfs1 HDFS"));

    runInTransaction(
        false, // Transaction is not committed
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // The test passes if the command runs and succeeds; the script's contents are not
            // checked.
            doCmd(cmfEM, cluster2);
          }
        });
  }

  @Test
  public void testCommitDoesNotThrowTransientPropertyValueException() {
    // Creates HDFS and MapReduce services with one role each on the setup host, and links
    // MapReduce to HDFS with the hdfs_service setting.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createservice hdfs1 HDFS",
        "createservice mr1 MAPREDUCE",
        "createrole dn1 hdfs1 " + host.getHostId() + " DATANODE",
        "createrole tt1 mr1 " + host.getHostId() + " TASKTRACKER",
        "createconfig hdfs_service hdfs1 mr1"
        ));

    runInTransaction(
        true, // Transaction is committed so a commit failure will be reported
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // Opens a config change and sets the HDFS minimum replication to 10, so the
            // transaction holds pending entities when the command runs and is then committed.
            om.beginConfigWork(cmfEM, "Touched a config");
            DbService hdfs = cmfEM.findServiceByName("hdfs1");
            om.setConfig(cmfEM, HdfsParams.DFS_REPLICATION_MIN, 10L,
                hdfs, null, null, null, null);
            // Nothing is checked on the output; a failure would show up as an exception from the
            // command or from the commit that follows.
            doCmd(cmfEM, cluster2);
          }
        });
  }

  @Test
  public void testScriptWithNewRoles() throws IOException {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // The Oozie service is created with no roles, so the script is expected to create its
            // server role on h0 and set the heap size of the server's base group.
            om.createService(cmfEM, cluster2, "oozie1", "OOZIE");

            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s oozie1 h0 OOZIE_SERVER oozie1-OOZIE_SERVER-BASE", "oozie1", "OOZIE_SERVER", "h0"),
                "createconfig oozie_java_heapsize 1073741824 oozie1 oozie1-OOZIE_SERVER-BASE");
          }
        });
  }

  @Test
  public void testScriptWithNoOldRoles() throws IOException {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // HBase is created with its MASTER role already placed on the setup host before the
            // command runs.
            DbService service = om.createService(cmfEM, cluster2, "hbase1", "HBASE");
            om.beginConfigWork(cmfEM, "Modified HBase master role config group");
            om.createRole(cmfEM, service.getName(), host.getHostId(),
                HbaseServiceHandler.RoleNames.MASTER.name(), false);

            // No createrole line is expected for MASTER because that role already exists. Only
            // REGIONSERVER is added, but the heap setting is still expected for both base groups.
            scriptContains(doCmd(cmfEM, cluster2),
                "createconfig hbase_master_java_heapsize 660602880 hbase1 hbase1-MASTER-BASE",
                roleCmd("createrole %s hbase1 h0 REGIONSERVER hbase1-REGIONSERVER-BASE", "hbase1", "REGIONSERVER", "h0"),
                "createconfig hbase_regionserver_java_heapsize 660602880 hbase1 hbase1-REGIONSERVER-BASE");
          }
        });
  }

  @Test
  public void testScriptWithServiceDependencies() throws IOException {
    // Runs the same expectation on the cluster at the oldest supported release and then on the
    // 5.9.0 cluster, so a difference between releases for HDFS plus HBase would fail one of the
    // two runs.
    testScriptWithServiceDependencies(cluster2); // oldest supported CDH release
    testScriptWithServiceDependencies(cluster1); // CDH 5.9.0 cluster
  }

  /**
   * Each call runs uncommitted, so the second call can create hdfs1 and hbase1 again under the
   * same names.
   */
  private void testScriptWithServiceDependencies(final DbCluster cluster) throws IOException {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            om.createService(cmfEM, cluster, "hdfs1", "HDFS");
            om.createService(cmfEM, cluster, "hbase1", "HBASE");

            // Expects every HDFS and HBase role to be created on h0 with a heap size for each base
            // group, plus the HDFS storage and handler settings and the hdfs_service link from
            // hbase1 to hdfs1. dfs_namenode_handler_count is listed twice but counts once in the
            // set comparison.
            scriptContains(doCmd(cmfEM, cluster),
                roleCmd("createrole %s hdfs1 h0 NAMENODE hdfs1-NAMENODE-BASE", "hdfs1", "NAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 SECONDARYNAMENODE hdfs1-SECONDARYNAMENODE-BASE", "hdfs1", "SECONDARYNAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 BALANCER hdfs1-BALANCER-BASE", "hdfs1", "BALANCER", "h0"),
                roleCmd("createrole %s hdfs1 h0 DATANODE hdfs1-DATANODE-BASE", "hdfs1", "DATANODE", "h0"),
                roleCmd("createrole %s hbase1 h0 MASTER hbase1-MASTER-BASE", "hbase1", "MASTER", "h0"),
                roleCmd("createrole %s hbase1 h0 REGIONSERVER hbase1-REGIONSERVER-BASE", "hbase1", "REGIONSERVER", "h0"),
                "createconfig namenode_java_heapsize 188743680 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig secondary_namenode_java_heapsize 188743680 hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig balancer_java_heapsize 188743680 hdfs1 hdfs1-BALANCER-BASE",
                "createconfig datanode_java_heapsize 188743680 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig hbase_master_java_heapsize 188743680 hbase1 hbase1-MASTER-BASE",
                "createconfig hbase_regionserver_java_heapsize 188743680 hbase1 hbase1-REGIONSERVER-BASE",
                "createconfig dfs_data_dir_list /data/1/dfs/dn,/data/2/dfs/dn,/data/3/dfs/dn,/data/4/dfs/dn hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig fs_checkpoint_dir_list /data/1/dfs/snn hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig dfs_name_dir_list /data/1/dfs/nn,/data/2/dfs/nn hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_datanode_du_reserved 1234567 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_max_locked_memory 245366784 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_service_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_client_use_trash true hdfs1 hdfs1-GATEWAY-BASE",
                "createconfig hdfs_service hdfs1 hbase1");
          }
        });
  }

  @Test
  public void testScriptWithYARNAutoConfigs() throws IOException {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            om.createService(cmfEM, cluster2, "hdfs1", "HDFS");
            om.createService(cmfEM, cluster2, "yarn1", "YARN");

            // With YARN instead of HBase next to HDFS, the expected heap sizes are smaller than in
            // the HBase case (61865984 here against 188743680). The NodeManager memory, vcores and
            // local and log directories, the scheduler maximums and the gateway MapReduce settings
            // are expected too, along with the link from yarn1 to hdfs1.
            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s yarn1 h0 RESOURCEMANAGER yarn1-RESOURCEMANAGER-BASE", "yarn1", "RESOURCEMANAGER", "h0"),
                roleCmd("createrole %s yarn1 h0 JOBHISTORY yarn1-JOBHISTORY-BASE", "yarn1", "JOBHISTORY", "h0"),
                roleCmd("createrole %s yarn1 h0 NODEMANAGER yarn1-NODEMANAGER-BASE", "yarn1", "NODEMANAGER", "h0"),
                roleCmd("createrole %s hdfs1 h0 NAMENODE hdfs1-NAMENODE-BASE", "hdfs1", "NAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 SECONDARYNAMENODE hdfs1-SECONDARYNAMENODE-BASE", "hdfs1", "SECONDARYNAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 DATANODE hdfs1-DATANODE-BASE", "hdfs1", "DATANODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 BALANCER hdfs1-BALANCER-BASE", "hdfs1", "BALANCER", "h0"),
                "createconfig namenode_java_heapsize 61865984 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig secondary_namenode_java_heapsize 61865984 hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig balancer_java_heapsize 61865984 hdfs1 hdfs1-BALANCER-BASE",
                "createconfig datanode_java_heapsize 61865984 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_data_dir_list /data/1/dfs/dn,/data/2/dfs/dn,/data/3/dfs/dn,/data/4/dfs/dn hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig fs_checkpoint_dir_list /data/1/dfs/snn hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig dfs_name_dir_list /data/1/dfs/nn,/data/2/dfs/nn hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_datanode_du_reserved 1234567 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_service_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_client_use_trash true hdfs1 hdfs1-GATEWAY-BASE",
                "createconfig resource_manager_java_heapsize 61865984 yarn1 yarn1-RESOURCEMANAGER-BASE",
                "createconfig mr2_jobhistory_java_heapsize 61865984 yarn1 yarn1-JOBHISTORY-BASE",
                "createconfig node_manager_java_heapsize 61865984 yarn1 yarn1-NODEMANAGER-BASE",
                "createconfig yarn_nodemanager_resource_memory_mb 1024 yarn1 yarn1-NODEMANAGER-BASE",
                "createconfig yarn_nodemanager_local_dirs /data/1/yarn/nm,/data/2/yarn/nm,/data/3/yarn/nm,/data/4/yarn/nm yarn1 yarn1-NODEMANAGER-BASE",
                "createconfig yarn_nodemanager_resource_cpu_vcores 4 yarn1 yarn1-NODEMANAGER-BASE",
                "createconfig mapred_submit_replication 1 yarn1 yarn1-GATEWAY-BASE",
                "createconfig mapred_reduce_tasks 2 yarn1 yarn1-GATEWAY-BASE",
                "createconfig yarn_scheduler_maximum_allocation_vcores 4 yarn1 yarn1-RESOURCEMANAGER-BASE",
                "createconfig yarn_scheduler_maximum_allocation_mb 1024 yarn1 yarn1-RESOURCEMANAGER-BASE",
                "createconfig hdfs_service hdfs1 yarn1",
                "createconfig dfs_datanode_max_locked_memory 79691776 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig yarn_nodemanager_heartbeat_interval_ms 100 yarn1 yarn1-NODEMANAGER-BASE",
                "createconfig yarn_nodemanager_log_dirs /data/1/yarn/container-logs,/data/2/yarn/container-logs,/data/3/yarn/container-logs,/data/4/yarn/container-logs yarn1 yarn1-NODEMANAGER-BASE");
          }
        });
  }

  @Test
  public void testScriptWithMgmtOnly() {
    // Both navigator and reports manager auto-assignment are turned on.
    testScriptWithMgmtOnly(true, true);
  }

  @Test
  public void testScriptWithMgmtOnlyNoNavNoRman() {
    // Both navigator and reports manager auto-assignment are turned off.
    testScriptWithMgmtOnly(false, false);
  }

  @Test
  public void testScriptWithMgmtOnlyNoNav() {
    // Only reports manager auto-assignment is turned on.
    testScriptWithMgmtOnly(false, true);
  }

  @Test
  public void testScriptWithMgmtOnlyNoRman() {
    // Only navigator auto-assignment is turned on.
    testScriptWithMgmtOnly(true, false);
  }

  /**
   * Commits the two auto-assignment settings in one transaction, runs the command in a separate
   * uncommitted one, and clears both settings in the finally block. The settings therefore go back
   * to null even when the script check fails.
   */
  private void testScriptWithMgmtOnly(final boolean addNav, final boolean addRman) {
    runInTransaction(
        true, // committed so they take effect
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // The value is stored on the SCM config container from the config provider, not on any
            // service or role, so it applies outside any single cluster.
            om.setConfig(cmfEM, ScmParams.AUTOASSIGN_NAV, addNav, null, null,
                null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
            om.setConfig(cmfEM, ScmParams.AUTOASSIGN_RMAN, addRman, null, null,
                null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
          }
        });

    try {
      runInTransaction(
          false,
          new RunnableWithCmfEM() {
            public void run(CmfEntityManager cmfEM) {
              // Create a MGMT service without assigning it cluster
              om.createService(cmfEM, null, "mgmt1", "MGMT");
              // Add a service on the other cluster alongside the MGMT service.
              om.createService(cmfEM, cluster1, "mr1", "MAPREDUCE");

              // The navigator and reports manager lines turn into null when their flag is off, and
              // scriptContains drops the nulls. The four test cases therefore share one list, and
              // in each case exactly the lines for the enabled roles are required.
              scriptContains(doCmd(cmfEM, cluster2),
                  roleCmd("createrole %s mgmt1 h0 ACTIVITYMONITOR mgmt1-ACTIVITYMONITOR-BASE", "mgmt1", "ACTIVITYMONITOR", "h0"),
                  roleCmd("createrole %s mgmt1 h0 SERVICEMONITOR mgmt1-SERVICEMONITOR-BASE", "mgmt1", "SERVICEMONITOR", "h0"),
                  addRman ? roleCmd("createrole %s mgmt1 h0 REPORTSMANAGER mgmt1-REPORTSMANAGER-BASE", "mgmt1", "REPORTSMANAGER", "h0") : null,
                  roleCmd("createrole %s mgmt1 h0 EVENTSERVER mgmt1-EVENTSERVER-BASE", "mgmt1", "EVENTSERVER", "h0"),
                  roleCmd("createrole %s mgmt1 h0 ALERTPUBLISHER mgmt1-ALERTPUBLISHER-BASE", "mgmt1", "ALERTPUBLISHER", "h0"),
                  roleCmd("createrole %s mgmt1 h0 HOSTMONITOR mgmt1-HOSTMONITOR-BASE", "mgmt1", "HOSTMONITOR", "h0"),
                  addNav ? roleCmd("createrole %s mgmt1 h0 NAVIGATOR mgmt1-NAVIGATOR-BASE", "mgmt1", "NAVIGATOR", "h0") : null,
                  addNav ? roleCmd("createrole %s mgmt1 h0 NAVIGATORMETASERVER mgmt1-NAVIGATORMETASERVER-BASE", "mgmt1", "NAVIGATORMETASERVER", "h0"): null,
                  "createconfig firehose_non_java_memory_bytes 805306368 mgmt1 mgmt1-HOSTMONITOR-BASE",
                  "createconfig firehose_non_java_memory_bytes 805306368 mgmt1 mgmt1-SERVICEMONITOR-BASE",
                  "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-ACTIVITYMONITOR-BASE",
                  "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-SERVICEMONITOR-BASE",
                  "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-HOSTMONITOR-BASE",
                  addRman ? "createconfig headlamp_heapsize 268435456 mgmt1 mgmt1-REPORTSMANAGER-BASE" : null,
                  "createconfig event_server_heapsize 52428800 mgmt1 mgmt1-EVENTSERVER-BASE",
                  addNav ? "createconfig navigator_heapsize 52428800 mgmt1 mgmt1-NAVIGATOR-BASE" : null,
                  addNav ? "createconfig navigator_heapsize 536870912 mgmt1 mgmt1-NAVIGATORMETASERVER-BASE" : null
                  );
            }
          });
    } finally {
      runInTransaction(
          true, // committed so they take effect
          new RunnableWithCmfEM() {
            public void run(CmfEntityManager cmfEM) {
              // Passing null as the value clears each setting.
              om.setConfig(cmfEM, ScmParams.AUTOASSIGN_NAV, null, null, null,
                  null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
              om.setConfig(cmfEM, ScmParams.AUTOASSIGN_RMAN, null, null, null,
                  null, cmfEM.getScmConfigProvider().getConfigContainer(), null);
            }
          });
    }
  }

  @Test
  public void testMgmtServicesOnMediumSizeCluster() {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // Create a MGMT service without assigning it to a cluster
            om.createService(cmfEM, null, "mgmt1", "MGMT");

            // Create 15 more hosts
            for (int i = 0; i < 15; i++)
              om.createHost(cmfEM, "host" + i, "host" + i, "127.0.0.1", null);

            // With 16 hosts, the non-Java memory expected for the host and service monitors is
            // 2147483648 instead of 805306368 in the single-host case. No activity monitor or
            // navigator lines are expected. The new roles are still expected on h0.
            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s mgmt1 h0 SERVICEMONITOR mgmt1-SERVICEMONITOR-BASE", "mgmt1", "SERVICEMONITOR", "h0"),
                roleCmd("createrole %s mgmt1 h0 REPORTSMANAGER mgmt1-REPORTSMANAGER-BASE", "mgmt1", "REPORTSMANAGER", "h0"),
                roleCmd("createrole %s mgmt1 h0 EVENTSERVER mgmt1-EVENTSERVER-BASE", "mgmt1", "EVENTSERVER", "h0"),
                roleCmd("createrole %s mgmt1 h0 ALERTPUBLISHER mgmt1-ALERTPUBLISHER-BASE", "mgmt1", "ALERTPUBLISHER", "h0"),
                roleCmd("createrole %s mgmt1 h0 HOSTMONITOR mgmt1-HOSTMONITOR-BASE", "mgmt1", "HOSTMONITOR", "h0"),
                "createconfig firehose_non_java_memory_bytes 2147483648 mgmt1 mgmt1-HOSTMONITOR-BASE",
                "createconfig firehose_non_java_memory_bytes 2147483648 mgmt1 mgmt1-SERVICEMONITOR-BASE",
                "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-SERVICEMONITOR-BASE",
                "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-HOSTMONITOR-BASE",
                "createconfig headlamp_heapsize 268435456 mgmt1 mgmt1-REPORTSMANAGER-BASE",
                "createconfig event_server_heapsize 52428800 mgmt1 mgmt1-EVENTSERVER-BASE");
          }
        });
  }

  @Test
  public void testScriptWithMgmtColocatedWithAnotherService() {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            // Create a MGMT service without assigning it to a cluster
            DbService service = om.createService(cmfEM, null, "mgmt1", "MGMT");

            // Create an activity monitor role on the host.
            om.beginConfigWork(cmfEM, "Updated ZK server IDs");
            // Places an activity monitor on the setup host before the command runs, so no
            // createrole line is expected for it below.
            om.createRole(cmfEM, service.getName(), host.getHostId(),
                MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name(), false);

            // Add a Zookeeper service and assign a server to the host
            service = om.createService(cmfEM, cluster2, "zk1", "ZOOKEEPER");
            // A ZooKeeper server is placed on the same host, so the command has to size both
            // services on that host.
            om.createRole(cmfEM, service.getName(), host.getHostId(),
                ZooKeeperServiceHandler.RoleNames.SERVER.name(), false);

            // The activity monitor gets a heap setting but no createrole line, and the ZooKeeper
            // server base group gets a heap size of 52428800. The other management roles are still
            // created on h0.
            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s mgmt1 h0 SERVICEMONITOR mgmt1-SERVICEMONITOR-BASE", "mgmt1", "SERVICEMONITOR", "h0"),
                roleCmd("createrole %s mgmt1 h0 REPORTSMANAGER mgmt1-REPORTSMANAGER-BASE", "mgmt1", "REPORTSMANAGER", "h0"),
                roleCmd("createrole %s mgmt1 h0 EVENTSERVER mgmt1-EVENTSERVER-BASE", "mgmt1", "EVENTSERVER", "h0"),
                roleCmd("createrole %s mgmt1 h0 ALERTPUBLISHER mgmt1-ALERTPUBLISHER-BASE", "mgmt1", "ALERTPUBLISHER", "h0"),
                roleCmd("createrole %s mgmt1 h0 HOSTMONITOR mgmt1-HOSTMONITOR-BASE", "mgmt1", "HOSTMONITOR", "h0"),
                "createconfig firehose_non_java_memory_bytes 805306368 mgmt1 mgmt1-HOSTMONITOR-BASE",
                "createconfig firehose_non_java_memory_bytes 805306368 mgmt1 mgmt1-SERVICEMONITOR-BASE",
                "createconfig zookeeper_server_java_heapsize 52428800 zk1 zk1-SERVER-BASE",
                "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-ACTIVITYMONITOR-BASE",
                "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-SERVICEMONITOR-BASE",
                "createconfig firehose_heapsize 268435456 mgmt1 mgmt1-HOSTMONITOR-BASE",
                "createconfig headlamp_heapsize 268435456 mgmt1 mgmt1-REPORTSMANAGER-BASE",
                "createconfig event_server_heapsize 52428800 mgmt1 mgmt1-EVENTSERVER-BASE");
          }
        });
  }

  @Test
  public void testScriptWithImpala() {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            om.createService(cmfEM, cluster2, "hdfs1", "HDFS");
            om.createService(cmfEM, cluster2, "impala1", "IMPALA");

            // Besides the Impala roles, Impala next to HDFS is expected to produce extra HDFS
            // settings. The data directory permission applies to the DataNode group; the block
            // metadata and short-circuit read settings have no group argument and apply to hdfs1
            // itself. Impala is also expected to get a memory limit, a catalog heap size and
            // scratch directories.
            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s impala1 h0 CATALOGSERVER impala1-CATALOGSERVER-BASE", "impala1", "CATALOGSERVER", "h0"),
                roleCmd("createrole %s impala1 h0 IMPALAD impala1-IMPALAD-BASE", "impala1", "IMPALAD", "h0"),
                roleCmd("createrole %s impala1 h0 STATESTORE impala1-STATESTORE-BASE", "impala1", "STATESTORE", "h0"),
                roleCmd("createrole %s hdfs1 h0 NAMENODE hdfs1-NAMENODE-BASE", "hdfs1", "NAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 SECONDARYNAMENODE hdfs1-SECONDARYNAMENODE-BASE", "hdfs1", "SECONDARYNAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 DATANODE hdfs1-DATANODE-BASE", "hdfs1", "DATANODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 BALANCER hdfs1-BALANCER-BASE", "hdfs1", "BALANCER", "h0"),
                "createconfig namenode_java_heapsize 156237824 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig secondary_namenode_java_heapsize 156237824 hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig balancer_java_heapsize 156237824 hdfs1 hdfs1-BALANCER-BASE",
                "createconfig datanode_java_heapsize 156237824 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_max_locked_memory 203423744 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_data_dir_list /data/1/dfs/dn,/data/2/dfs/dn,/data/3/dfs/dn,/data/4/dfs/dn hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig fs_checkpoint_dir_list /data/1/dfs/snn hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig dfs_name_dir_list /data/1/dfs/nn,/data/2/dfs/nn hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_datanode_du_reserved 1234567 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_service_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_client_use_trash true hdfs1 hdfs1-GATEWAY-BASE",
                "createconfig dfs_datanode_data_dir_perm 755 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_hdfs_blocks_metadata_enabled true hdfs1",
                "createconfig dfs_datanode_read_shortcircuit true hdfs1",
                "createconfig hdfs_service hdfs1 impala1",
                "createconfig impalad_memory_limit 268435456 impala1 impala1-IMPALAD-BASE",
                "createconfig catalogd_embedded_jvm_heapsize 156237824 impala1 impala1-CATALOGSERVER-BASE",
                "createconfig scratch_dirs /data/1/impala/impalad,/data/2/impala/impalad,/data/3/impala/impalad,/data/4/impala/impalad impala1 impala1-IMPALAD-BASE");
          }
        });
  }

  @Test
  public void testScriptWithSolr() {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            om.createService(cmfEM, cluster2, "hdfs1", "HDFS");
            om.createService(cmfEM, cluster2, "solr1", "SOLR");

            // Solr next to HDFS is expected to create one Solr server role, link solr1 to hdfs1,
            // and set both a heap size and a direct memory size for it.
            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s solr1 h0 SOLR_SERVER solr1-SOLR_SERVER-BASE", "solr1", "SOLR_SERVER", "h0"),
                roleCmd("createrole %s hdfs1 h0 NAMENODE hdfs1-NAMENODE-BASE", "hdfs1", "NAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 SECONDARYNAMENODE hdfs1-SECONDARYNAMENODE-BASE", "hdfs1", "SECONDARYNAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 DATANODE hdfs1-DATANODE-BASE", "hdfs1", "DATANODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 BALANCER hdfs1-BALANCER-BASE", "hdfs1", "BALANCER", "h0"),
                "createconfig namenode_java_heapsize 180355072 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig secondary_namenode_java_heapsize 180355072 hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig balancer_java_heapsize 180355072 hdfs1 hdfs1-BALANCER-BASE",
                "createconfig datanode_java_heapsize 180355072 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_max_locked_memory 234881024 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_data_dir_list /data/1/dfs/dn,/data/2/dfs/dn,/data/3/dfs/dn,/data/4/dfs/dn hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig fs_checkpoint_dir_list /data/1/dfs/snn hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig dfs_name_dir_list /data/1/dfs/nn,/data/2/dfs/nn hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_datanode_du_reserved 1234567 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_service_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_client_use_trash true hdfs1 hdfs1-GATEWAY-BASE",
                "createconfig hdfs_service hdfs1 solr1",
                "createconfig solr_java_heapsize 209715200 solr1 solr1-SOLR_SERVER-BASE",
                "createconfig solr_java_direct_memory_size 268435456 solr1 solr1-SOLR_SERVER-BASE");
          }
        });
  }

  @Test
  public void testScriptWithHueCdh5() {
    runInTransaction(
        false,
        new RunnableWithCmfEM() {
          public void run(CmfEntityManager cmfEM) {
            om.createService(cmfEM, cluster2, "hdfs1", "HDFS");
            om.createService(cmfEM, cluster2, "mr1", "MAPREDUCE");
            om.createService(cmfEM, cluster2, "hive1", "HIVE");
            om.createService(cmfEM, cluster2, "oozie1", "OOZIE");
            om.createService(cmfEM, cluster2, "hue1", "HUE");

            // Hue needs Oozie, Hive, MapReduce and HDFS. The expected links are hdfs1 to mr1, mr1
            // to hive1 and oozie1, hive1 to hue1 and oozie1, plus hms_service and oozie_service to
            // hue1. The locked memory setting on the DataNode is expected to be 0 here.
            scriptContains(doCmd(cmfEM, cluster2),
                roleCmd("createrole %s hue1 h0 HUE_SERVER hue1-HUE_SERVER-BASE", "hue1", "HUE_SERVER", "h0"),
                roleCmd("createrole %s hue1 h0 HUE_LOAD_BALANCER hue1-HUE_LOAD_BALANCER-BASE", "hue1", "HUE_LOAD_BALANCER", "h0"),
                roleCmd("createrole %s oozie1 h0 OOZIE_SERVER oozie1-OOZIE_SERVER-BASE", "oozie1", "OOZIE_SERVER", "h0"),
                roleCmd("createrole %s hive1 h0 HIVEMETASTORE hive1-HIVEMETASTORE-BASE", "hive1", "HIVEMETASTORE", "h0"),
                roleCmd("createrole %s hive1 h0 GATEWAY hive1-GATEWAY-BASE", "hive1", "GATEWAY", "h0"),
                roleCmd("createrole %s mr1 h0 JOBTRACKER mr1-JOBTRACKER-BASE", "mr1", "JOBTRACKER", "h0"),
                roleCmd("createrole %s mr1 h0 TASKTRACKER mr1-TASKTRACKER-BASE", "mr1", "TASKTRACKER", "h0"),
                roleCmd("createrole %s hdfs1 h0 NAMENODE hdfs1-NAMENODE-BASE", "hdfs1", "NAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 SECONDARYNAMENODE hdfs1-SECONDARYNAMENODE-BASE", "hdfs1", "SECONDARYNAMENODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 DATANODE hdfs1-DATANODE-BASE", "hdfs1", "DATANODE", "h0"),
                roleCmd("createrole %s hdfs1 h0 BALANCER hdfs1-BALANCER-BASE", "hdfs1", "BALANCER", "h0"),
                roleCmd("createrole %s hive1 h0 HIVESERVER2 hive1-HIVESERVER2-BASE", "hive1", "HIVESERVER2", "h0"),
                "createconfig namenode_java_heapsize 52428800 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig secondary_namenode_java_heapsize 52428800 hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig balancer_java_heapsize 52428800 hdfs1 hdfs1-BALANCER-BASE",
                "createconfig datanode_java_heapsize 52428800 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig oozie_java_heapsize 52428800 oozie1 oozie1-OOZIE_SERVER-BASE",
                "createconfig hive_metastore_java_heapsize 52428800 hive1 hive1-HIVEMETASTORE-BASE",
                "createconfig hive_metastore_server_max_message_size 104857600 hive1 hive1-HIVEMETASTORE-BASE",
                "createconfig task_tracker_java_heapsize 52428800 mr1 mr1-TASKTRACKER-BASE",
                "createconfig jobtracker_java_heapsize 52428800 mr1 mr1-JOBTRACKER-BASE",
                "createconfig dfs_data_dir_list /data/1/dfs/dn,/data/2/dfs/dn,/data/3/dfs/dn,/data/4/dfs/dn hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_datanode_failed_volumes_tolerated 2 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig fs_checkpoint_dir_list /data/1/dfs/snn hdfs1 hdfs1-SECONDARYNAMENODE-BASE",
                "createconfig dfs_name_dir_list /data/1/dfs/nn,/data/2/dfs/nn hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_datanode_du_reserved 1234567 hdfs1 hdfs1-DATANODE-BASE",
                "createconfig dfs_namenode_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_namenode_service_handler_count 30 hdfs1 hdfs1-NAMENODE-BASE",
                "createconfig dfs_client_use_trash true hdfs1 hdfs1-GATEWAY-BASE",
                "createconfig jobtracker_mapred_local_dir_list /data/1/mapred/jt mr1 mr1-JOBTRACKER-BASE",
                "createconfig mapred_job_tracker_handler_count 10 mr1 mr1-JOBTRACKER-BASE",
                "createconfig mapred_tasktracker_map_tasks_maximum 1 mr1 mr1-TASKTRACKER-BASE",
                "createconfig tasktracker_mapred_local_dir_list /data/1/mapred/local,/data/2/mapred/local,/data/3/mapred/local,/data/4/mapred/local mr1 mr1-TASKTRACKER-BASE",
                "createconfig mapred_tasktracker_reduce_tasks_maximum 1 mr1 mr1-TASKTRACKER-BASE",
                "createconfig mapred_submit_replication 1 mr1 mr1-GATEWAY-BASE",
                "createconfig mapred_reduce_tasks 1 mr1 mr1-GATEWAY-BASE",
                "createconfig hdfs_service hdfs1 mr1",
                "createconfig hive_service hive1 hue1",
                "createconfig hive_service hive1 oozie1",
                "createconfig hms_service hive1 hue1",
                "createconfig oozie_service oozie1 hue1",
                "createconfig mapreduce_yarn_service mr1 hive1",
                "createconfig mapreduce_yarn_service mr1 oozie1",
                "createconfig hiveserver2_java_heapsize 52428800 hive1 hive1-HIVESERVER2-BASE",
                "createconfig dfs_datanode_max_locked_memory 0 hdfs1 hdfs1-DATANODE-BASE",
                    roleCmd("createconfig hue_webhdfs %s hue1", "hdfs1", "NAMENODE", "h0")
                    );

          }
        });
  }

}
