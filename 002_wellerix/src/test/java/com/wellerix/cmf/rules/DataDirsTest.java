/*
 * Checks that the configuration rules turn one host with four equal mount points into the expected
 * data-directory configs for HDFS, YARN and Impala roles, plus MapReduce roles on CDH5 or the
 * Ozone DataNode on CDH7. testDataDirs inserts services, their ServiceConfiguration facts, a
 * heartbeat with fabricated mount points, the host and the roles into one rules session, then
 * fires the AGGREGATION and CONFIGURATION agenda groups in that order. The resulting configs are
 * filtered to the attributes in the release's acceptable multimap, and each must be scoped to a
 * role config group whose role type matches. Each surviving value is compared with the string
 * makeDataDirs builds from MOUNTPOINTS.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataDirsTest extends AbstractBaseTest {
  /**
   * Maps a role type name to the config template names the rules should generate for CDH5. It is
   * used both to filter the session's configs and to check each config's role/attribute pairing.
   * DATANODE and NODEMANAGER each have two entries, so the multimap holds 10 entries, and the
   * final count check expects exactly that many configs.
   */
  private static final Multimap<String, String> ACCEPTABLE_ROLE_CONFIGS_C5;
  /**
   * Same pairs as CDH5 without the JobTracker and TaskTracker entries, plus the Ozone DataNode
   * directory, for 9 entries in all.
   */
  private static final Multimap<String, String> ACCEPTABLE_ROLE_CONFIGS_C7;

  static {
    ImmutableMultimap.Builder<String, String> builder5
        = ImmutableMultimap.builder();
    // HDFS
    builder5.put(HdfsServiceHandler.RoleNames.NAMENODE.name(),
        HdfsParams.DFS_NAME_DIR_LIST.getTemplateName());
    builder5.put(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
        HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName());
    builder5.put(HdfsServiceHandler.RoleNames.DATANODE.name(),
        HdfsParams.DFS_DATA_DIR_LIST.getTemplateName());
    // Not a directory list, but generated together with the DataNode directories; checkConfigValue
    // compares it with computeDnDiskFailureTolerance instead of a path string.
    builder5.put(HdfsServiceHandler.RoleNames.DATANODE.name(),
        HdfsParams.DFS_DATANODE_FAILED_VOLUMES_TOLERATED.getTemplateName());
    builder5.put(HdfsServiceHandler.RoleNames.JOURNALNODE.name(),
        HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName());
    // V1
    builder5.put(MapReduceServiceHandler.RoleNames.JOBTRACKER.name(),
        MapReduceParams.JOBTRACKER_MAPRED_LOCAL_DIR_LIST.getTemplateName());
    builder5.put(MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
        MapReduceParams.TASKTRACKER_MAPRED_LOCAL_DIR_LIST.getTemplateName());
    // YARN
    builder5.put(YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        YarnParams.NM_LOCAL_DIRS.getTemplateName());
    builder5.put(YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        YarnParams.NM_LOG_DIRS.getTemplateName());
    // Impala
    builder5.put(ImpalaServiceHandler.RoleNames.IMPALAD.name(),
        ImpalaParams.IMPALAD_SCRATCH_DIRS.getTemplateName());
    ACCEPTABLE_ROLE_CONFIGS_C5 = builder5.build();
  }

  static {
    ImmutableMultimap.Builder<String, String> builder7
        = ImmutableMultimap.builder();
    // HDFS
    builder7.put(HdfsServiceHandler.RoleNames.NAMENODE.name(),
        HdfsParams.DFS_NAME_DIR_LIST.getTemplateName());
    builder7.put(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(),
        HdfsParams.FS_CHECKPOINT_DIR_LIST.getTemplateName());
    builder7.put(HdfsServiceHandler.RoleNames.DATANODE.name(),
        HdfsParams.DFS_DATA_DIR_LIST.getTemplateName());
    builder7.put(HdfsServiceHandler.RoleNames.DATANODE.name(),
        HdfsParams.DFS_DATANODE_FAILED_VOLUMES_TOLERATED.getTemplateName());
    builder7.put(HdfsServiceHandler.RoleNames.JOURNALNODE.name(),
        HdfsParams.DFS_JOURNALNODE_EDITS_DIR.getTemplateName());
    // YARN
    builder7.put(YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        YarnParams.NM_LOCAL_DIRS.getTemplateName());
    builder7.put(YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        YarnParams.NM_LOG_DIRS.getTemplateName());
    // Impala
    builder7.put(ImpalaServiceHandler.RoleNames.IMPALAD.name(),
        ImpalaParams.IMPALAD_SCRATCH_DIRS.getTemplateName());

    // Ozone.
    builder7.put("OZONE_DATANODE",
        FirstPartyCsdServiceTypes.RoleTypes.OZONE_DN_DIR.getTemplateName());

    // The Ozone role type is keyed by a literal string, and checkConfigValue matches it the same
    // way, by role type rather than by a handler locator.
    ACCEPTABLE_ROLE_CONFIGS_C7 = builder7.build();
  }

  // 4 mountpoints, 100K each. Makes the math easy.
  private static final List<String> MOUNTPOINTS =
      ImmutableList.of("/d1", "/d3", "/d5", "/d7");

  /**
   * Relative path, so the test must run from the module root after the CSD bundles have been built
   * into target/classes.
   */
  private static final String CSD_DIR = "target/classes/csd";

  @BeforeClass
  public static void setup() throws Exception {
    List<CsdBundle> internalCsds =
        CsdTestUtils.getInternalBundles(CSD_DIR);
    // The loaded internal bundles are handed to the base setup, which the Ozone service type used
    // by the CDH7 test draws on.
    AbstractBaseTest.setup(true, false, false, false, internalCsds);
  }

  /**
   * Returns a comma-separated list of directories, one from each of the given
   * mount points, suffixed by the given suffix.
   *
   * @param mps A list of mount-points
   * @param numMPs The number of mount points to generate, or -1 to use all
   *               in the list
   * @param suffix The suffix to be appended to each subdir path
   * @return A comma separated list of directory names
   */
  private String makeDataDirs(List<String> mps, int numMPs, String suffix) {
    List<String> decoratedMPs = Lists.newArrayList();
    // subList throws if numMPs exceeds the list size, so only -1 or a count up to
    // MOUNTPOINTS.size() is valid.
    for (String mp : (numMPs == -1) ? mps : mps.subList(0, numMPs)) {
      decoratedMPs.add(mp + suffix);
    }
    // For example, makeDataDirs(MOUNTPOINTS, 2, "/dfs/nn") yields "/d1/dfs/nn,/d3/dfs/nn" with no
    // trailing comma.
    return Joiner.on(',').join(decoratedMPs);
  }

  private long computeDnDiskFailureTolerance(List<String> mps) {
    // Integer division: four mount points tolerate 2 failed volumes, three would give 1, and one
    // would give 0.
    return mps.size() / 2;
  }

  /**
   * Only called for configs that survived the acceptable-multimap filter, so roles with no
   * accepted configs never reach this method. DataNode and NodeManager also dispatch on the
   * attribute, because each has two accepted configs. Any role outside the listed branches throws.
   */
  private void checkConfigValue(ConfigLocator roleLoc, DbConfig toCheck) {
    final List<String> mps = MOUNTPOINTS;

    if (roleLoc.equals(HdfsServiceHandler.RoleNames.NAMENODE.getConfigLocator())) {
      // 2 mountpoints in NN
      Assert.assertEquals(makeDataDirs(mps, 2, "/dfs/nn"), toCheck.getValue());
    } else if (roleLoc.equals(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.getConfigLocator())) {
      // 1 mountpoint in SNN
      Assert.assertEquals(makeDataDirs(mps, 1, "/dfs/snn"), toCheck.getValue());
    } else if (roleLoc.equals(HdfsServiceHandler.RoleNames.DATANODE.getConfigLocator())) {
      // Any other DataNode attribute is rejected, which keeps this check in step with the two
      // DataNode entries in the multimaps.
      if (toCheck.getAttr().equals(HdfsParams.DFS_DATA_DIR_LIST.getTemplateName())) {
        Assert.assertEquals(makeDataDirs(mps, -1, "/dfs/dn"), toCheck.getValue());
      } else if (toCheck.getAttr().equals(HdfsParams.DFS_DATANODE_FAILED_VOLUMES_TOLERATED.getTemplateName())) {
        // With the four MOUNTPOINTS, the expected value is the string "2".
        Assert.assertEquals(String.valueOf(computeDnDiskFailureTolerance(mps)), toCheck.getValue());
      } else {
        throw new IllegalStateException("Unknown config " + toCheck);
      }
    } else if (roleLoc.equals(HdfsServiceHandler.RoleNames.JOURNALNODE.getConfigLocator())) {
      // 1 mountpoints in JN
      Assert.assertEquals(makeDataDirs(mps, 1, "/dfs/jn"), toCheck.getValue());
    } else if (roleLoc.equals(MapReduceServiceHandler.RoleNames.JOBTRACKER.getConfigLocator())) {
      // 1 mountpoints in jobtracker
      Assert.assertEquals(makeDataDirs(mps, 1, "/mapred/jt"), toCheck.getValue());
    } else if (roleLoc.equals(MapReduceServiceHandler.RoleNames.TASKTRACKER.getConfigLocator())) {
      // all mountpoints in tasktracker
      Assert.assertEquals(makeDataDirs(mps, -1, "/mapred/local"), toCheck.getValue());
    } else if (roleLoc.equals(YarnServiceHandler.RoleNames.RESOURCEMANAGER.getConfigLocator())) {
      // nothing required for RM
    } else if (roleLoc.equals(YarnServiceHandler.RoleNames.NODEMANAGER.getConfigLocator())) {
      // nodemanagers use all available mountpoints
      if (toCheck.getAttr().equals(YarnParams.NM_LOCAL_DIRS.getTemplateName())) {
        Assert.assertEquals(makeDataDirs(mps, -1, "/yarn/nm"), toCheck.getValue());
      } else if (toCheck.getAttr().equals(YarnParams.NM_LOG_DIRS.getTemplateName())) {
        Assert.assertEquals(makeDataDirs(mps, -1, "/yarn/container-logs"), toCheck.getValue());
      } else {
        Assert.fail();
      }
    } else if (roleLoc.equals(ImpalaServiceHandler.RoleNames.IMPALAD.getConfigLocator())) {
      Assert.assertEquals(makeDataDirs(mps, -1, "/impala/impalad"), toCheck.getValue());
    } else if (roleLoc.getRoleType().equals("OZONE_DATANODE")) {
      Assert.assertEquals(makeDataDirs(mps, -1, "/hadoop-ozone/datanode/data"), toCheck.getValue());
    } else {
      throw new IllegalStateException("Unexpected role type : " + roleLoc);
    }
  }

  @Test
  public void testDataDirsCdh5() {
    // CDH5_6_0 has major version 5, so testDataDirs takes the MapReduce branch and the C5
    // multimap.
    testDataDirs(CdhReleases.CDH5_6_0);
  }

  @Test
  public void testDataDirsCdh7() {
    // CDH7_0_0 has major version 7, so testDataDirs takes the Ozone branch and the C7 multimap.
    testDataDirs(CdhReleases.CDH7_0_0);
  }

  private void testDataDirs(Release cdhVersion) {
    RulesEngine rulesEngine = sdp.getRulesEngine();
    RulesEngine.RulesSession session = rulesEngine.begin();
    // Assigned only in the major-5 and major-7 branches below, and the filtering loop dereferences
    // it.
    Multimap<String, String> roleConfigurations = null;
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
          testName.getMethodName()));
      // Every role goes on this single host, so host.getRoles() later covers every role the test
      // creates.
      DbHost host = Iterables.getOnlyElement(TestClusterSetupUtils.setupHosts(1));

      // set up cluster
      session.setGlobal("shr", shr);
      // The release passed in becomes the cluster version, and its major number picks the branch
      // below.
      DbCluster cluster = new DbCluster("default", cdhVersion);

      if (cdhVersion.major() == 5) {
        roleConfigurations = ACCEPTABLE_ROLE_CONFIGS_C5;
        // mapreduce
        DbService mr = RulesTestUtils.createService(
            shr, cluster, "mr1", "MAPREDUCE");
        // Each service is inserted together with a ServiceConfiguration fact wrapping it, the same
        // pattern used for all services here.
        session.insert(mr);
        session.insert(new ServiceConfiguration(mr));

        DbRole jt = DbTestUtils.createRole("jt", host,
            MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), mr);
        DbRole tt = DbTestUtils.createRole("tt", host,
            MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), mr);
        session.insert(jt);
        session.insert(tt);
      } else if (cdhVersion.major() == 7) {
        roleConfigurations = ACCEPTABLE_ROLE_CONFIGS_C7;
        // Ozone.
        DbService ozone = RulesTestUtils.createService(
            shr, cluster, "ozone1", "OZONE");
        session.insert(ozone);
        session.insert(new ServiceConfiguration(ozone));

        // These two Ozone roles have no entries in the C7 multimap, so any configs generated for
        // them are filtered out and never checked.
        DbRole scm = DbTestUtils.createRole("scm", host,
            "OZONE_MANAGER", ozone);
        DbRole om = DbTestUtils.createRole("om", host,
            "STORAGE_CONTAINER_MANAGER", ozone);
        DbRole ozonedn = DbTestUtils.createRole("ozonedn", host,
            "OZONE_DATANODE", ozone);
        session.insert(scm);
        session.insert(om);
        session.insert(ozonedn);
      }

      // hdfs
      DbService hdfs = new DbService(cluster, "hdfs1", "HDFS");
      DbService yarn = RulesTestUtils.createService(
          shr, cluster, "yarn1", "YARN");
      DbService impala = RulesTestUtils.createService(
          shr, cluster, "impala1", "IMPALA");

      session.insert(hdfs);
      session.insert(yarn);
      session.insert(impala);

      session.insert(new ServiceConfiguration((hdfs)));
      session.insert(new ServiceConfiguration((yarn)));
      session.insert(new ServiceConfiguration((impala)));

      // Create mount points
      DbHostHeartbeat heartbeat = host.getHeartbeat();
      List<FilesystemInfo> filesystemInfos =
          heartbeat.getHostStatus().getFilesystemInfo();
      Map<String, Long> mountpointAvailableSpaceBytes
          = heartbeat.getHostStats().getMountpointAvailableSpaceBytes();
      // The heartbeat's existing filesystems and free-space entries are cleared so only the four
      // fabricated mount points are visible. Otherwise the expected comma-separated strings would
      // not match.
      filesystemInfos.clear();
      mountpointAvailableSpaceBytes.clear();
      for (String mp : MOUNTPOINTS) {
        FilesystemInfo fsInfo = new FilesystemInfo();
        fsInfo.setName(mp);
        fsInfo.setMountPoint(mp);
        // 100,000 bytes per mount point, with available space equal to total, so all four are
        // identical and the order of MOUNTPOINTS decides which come first.
        fsInfo.setTotalSpaceBytes(100 * 1000L);
        filesystemInfos.add(fsInfo);
        mountpointAvailableSpaceBytes.put(
          fsInfo.getMountPoint(), fsInfo.getTotalSpaceBytes());
      }
      session.insert(heartbeat);
      session.insert(host);

      // set up roles

      // hdfs
      DbRole nn = DbTestUtils.createRole("nn", host,
          HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs);
      DbRole snn = DbTestUtils.createRole("snn", host,
          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), hdfs);
      DbRole dn = DbTestUtils.createRole("dn", host,
          HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs);
      DbRole jn = DbTestUtils.createRole("jn", host,
          HdfsServiceHandler.RoleNames.JOURNALNODE.name(), hdfs);
      session.insert(nn);
      session.insert(snn);
      session.insert(dn);
      session.insert(jn);

      // yarn
      DbRole rm = DbTestUtils.createRole("rm", host,
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(), yarn);
      DbRole nm = DbTestUtils.createRole("nm", host,
          YarnServiceHandler.RoleNames.NODEMANAGER.name(), yarn);
      session.insert(rm);
      session.insert(nm);

      // impala
      DbRole ss = DbTestUtils.createRole("ss", host,
          ImpalaServiceHandler.RoleNames.STATESTORE.name(), impala);
      DbRole cs = DbTestUtils.createRole("cs", host,
          ImpalaServiceHandler.RoleNames.CATALOGSERVER.name(), impala);
      DbRole id = DbTestUtils.createRole("id", host,
          ImpalaServiceHandler.RoleNames.IMPALAD.name(), impala);
      session.insert(ss);
      session.insert(cs);
      session.insert(id);

      // Aggregation is fired before configuration, and configs are read only after both groups
      // have run.
      session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);

      Multimap<DbRoleConfigGroup, DbConfig> groupConfigsByGroup
          = HashMultimap.create();
      for (DbConfig c : session.findAllConfigs()) {
        // containsValue ignores the role, so this only drops unrelated attributes; the
        // containsEntry check below then enforces the role pairing.
        if (!roleConfigurations.containsValue(c.getAttr())) {
          continue;
        }
        // Every accepted config must be scoped to a role config group; any other scope fails the
        // test with an exception.
        switch(c.getConfigScope()) {
          case ROLE_CONFIG_GROUP:
            // HashMultimap.put returns false when the same group/config pair is already present,
            // so a repeated config fails here.
            Assert.assertTrue(groupConfigsByGroup.put(c.getRoleConfigGroup(), c));
            Assert.assertTrue(roleConfigurations.containsEntry(
                c.getRoleConfigGroup().getRoleType(), c.getAttr()));
            break;
          default:
            throw new IllegalStateException("Unexpected config scope");
        }
      }

      // The collected count must equal the multimap's entry count, 10 for CDH5 and 9 for CDH7, so
      // a missing or extra accepted config fails.
      Assert.assertEquals(roleConfigurations.size(), groupConfigsByGroup.size());

      for (DbRole role : host.getRoles()) {
        // Built from service type and role type, this is the value checkConfigValue compares with
        // each handler's getConfigLocator().
        ConfigLocator roleLoc = ConfigLocator.getConfigLocator(
            role.getService().getServiceType(), role.getRoleType());

        for (DbConfig config : groupConfigsByGroup.get(role.getRoleConfigGroup())) {
          checkConfigValue(roleLoc, config);
        }
      }
    } finally {
      // Runs even when an assertion fails, so the session is always disposed.
      session.dispose();
    }
  }

}
