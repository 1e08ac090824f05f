/*
 * Checks the memory requirements that a rules session derives for cluster roles. Each test builds
 * hosts, services, roles and configs as session facts, fires the aggregation and memory-allocation
 * agenda groups, and reads RoleMemoryRequirement facts back through a named query. Every test goes
 * through runTest, which owns the session: a pre callback inserts facts before firing, and a post
 * callback asserts on the results afterwards. Post callbacks compare each requirement's requested
 * min and ideal with values recomputed from ComputationFunctions or from parameter specs, then
 * check the consumed range through checkConsumed. The role-type sets sort roles into the
 * categories that have their own tests, so the basic test can cover whatever is left.
 */
package com.wellerix.cmf.rules;

import static com.wellerix.cmf.rules.ComputationFunctions.calculateContainerMemMBIdeal;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateContainerMemMBMin;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateHbaseRegionServerMemLimitIdeal;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateImpalaDaemonMemLimitIdeal;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateJobTrackerHeapIdeal;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateNameNodeHeapIdeal;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateSolrServerMemIdeal;
import static com.wellerix.cmf.rules.ComputationFunctions.convertHostRamToUsableRam;
import static com.wellerix.cmf.rules.ComputationFunctions.convertJavaHeapToRam;
import static com.wellerix.cmf.rules.ComputationFunctions.convertRamToJavaHeap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.mgmt.BaseMgmtRoleHandler;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.kie.api.definition.type.FactType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit tests for the memory allocation rules.
 */
public class MemoryAllocationTest extends BaseTest {
  /**
   * Used only by testLeftoverMultiMemoryRequirements, to print each expected per-role figure and
   * each requirement it reads back.
   */
  private static final Logger LOG
    = LoggerFactory.getLogger(MemoryAllocationTest.class);

  /**
   * 1048576 bytes. It is the expected rounding granularity for most byte-valued requirements, and
   * it also scales configured values into bytes for the expected sums.
   */
  private static final long MEGABYTE = 1024L * 1024L;

  static final String MEMORY_RANGE = "MemoryRange";

  private static final String ROLE_MEMORY_REQUIREMENT
    = "RoleMemoryRequirement";
  /**
   * Name of the rules query that yields every RoleMemoryRequirement fact. getQueryResults pairs it
   * with the bound variable name ROLE_MEMORY_REQUIREMENT_OBJ to pull the objects out.
   */
  private static final String ROLE_MEMORY_REQUIREMENT_QUERY
    = "FIND_ALL_ROLE_MEMORY_REQUIREMENTS";
  private static final String ROLE_MEMORY_REQUIREMENT_OBJ = "$rmr";

  /**
   * Fact type declared in the rules rather than as a Java class, so its fields service and
   * availBlocks are read through FactType.get; it is paired with AVAILABLE_BLOCKS_QUERY and
   * AVAILABLE_BLOCKS_OBJ like the requirement query.
   */
  private static final String AVAILABLE_BLOCKS = "AvailableBlocks";
  private static final String AVAILABLE_BLOCKS_QUERY = "FIND_ALL_AVAILABLE_BLOCKS";
  private static final String AVAILABLE_BLOCKS_OBJ = "$ab";

  /**
   * Role types whose ideal depends on the available HDFS block count; they are checked by
   * testAvailableBlocksRequirements and left out of the basic set.
   */
  private static final Set<Enum<?>> NUM_BLOCKS_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      HdfsServiceHandler.RoleNames.NAMENODE,
      HdfsServiceHandler.RoleNames.SECONDARYNAMENODE);
  /**
   * Role types whose ideal depends on the number of TaskTrackers in the same service; they are
   * checked by testNumTTsRequirements.
   */
  private static final Set<Enum<?>> NUM_TTS_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      MapReduceServiceHandler.RoleNames.JOBTRACKER);
  /**
   * Management role types whose defaults scale with host count; they are checked through
   * numHostsPre and numHostsPost.
   */
  private static final Set<Enum<?>> NUM_HOSTS_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      MgmtServiceHandler.RoleNames.ACTIVITYMONITOR,
      MgmtServiceHandler.RoleNames.SERVICEMONITOR,
      MgmtServiceHandler.RoleNames.HOSTMONITOR,
      MgmtServiceHandler.RoleNames.REPORTSMANAGER,
      MgmtServiceHandler.RoleNames.NAVIGATOR,
      MgmtServiceHandler.RoleNames.EVENTSERVER);
  /**
   * Roles with a fixed Java size; testFixedReqWithVersion expects their consumed value to be 1.3
   * times the default.
   */
  private static final Set<Enum<?>> FIXED_JAVA_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      MgmtServiceHandler.RoleNames.ALERTPUBLISHER);
  /**
   * Roles with a fixed non-Java size, consumed at exactly their default value.
   */
  private static final Set<Enum<?>> FIXED_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      HueServiceHandler.RoleNames.HUE_SERVER,
      HueServiceHandler.RoleNames.KT_RENEWER,
      ImpalaServiceHandler.RoleNames.STATESTORE,
      ImpalaServiceHandler.RoleNames.CATALOGSERVER);
  private static final Set<Enum<?>> IMPALAD_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      ImpalaServiceHandler.RoleNames.IMPALAD);
  private static final Set<Enum<?>> SOLR_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      SolrServiceHandler.RoleNames.SOLR_SERVER);
  /**
   * Every host-count role plus NAVIGATORMETASERVER, built once; this is both the set of roles
   * created by numHostsPre and the expected set in numHostsPost.
   */
  private static final Set<Enum<?>> MGMT_ROLE_TYPES = ImmutableSet.<Enum<?>>builder()
    .addAll(NUM_HOSTS_ROLE_TYPES)
    .add(MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER)
    .build();

  /**
   * Gateway roles of each service, excluded from the basic role set along with every categorised
   * type above.
   */
  private static final Set<Enum<?>> IGNORED_ROLE_TYPES = ImmutableSet.<Enum<?>>of(
      HdfsServiceHandler.RoleNames.GATEWAY,
      MapReduceServiceHandler.RoleNames.GATEWAY,
      HbaseServiceHandler.RoleNames.GATEWAY,
      HiveServiceHandler.RoleNames.GATEWAY,
      YarnServiceHandler.RoleNames.GATEWAY,
      SolrServiceHandler.RoleNames.GATEWAY);

  /**
   * Callback that runRest-style tests pass twice: once to insert facts before the rules fire, and
   * once to assert on query results after. The same host list and session are given to both.
   */
  private interface RulesRunnable {
    public void run(List<DbHost> hosts, RulesEngine.RulesSession session);
  }

  /**
   * Creates numHosts hosts, lets pre populate the session, fires the two agenda groups in order,
   * then hands the same hosts and session to post. Anything pre inserts or changes is in place
   * before either group fires, while facts inserted by post are never processed by rules.
   */
  private void runTest(int numHosts, RulesRunnable pre, RulesRunnable post) {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      // The session log file name is built from the test class and the running method name, so
      // each test writes its own log.
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(), testName.getMethodName()));
      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numHosts);
      List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
      // Globals are bound by name before any rule fires; the rules can read the sorted host list
      // and the handler registry through them.
      session.setGlobal("sortedHosts", sortedHosts);
      session.setGlobal("shr", shr);
      // Hosts are inserted before pre runs, so pre can attach roles to hosts.get(0) and may still
      // adjust host properties before firing.
      for (DbHost h : hosts) {
        session.insert(h);
      }
      pre.run(hosts, session);
      // AGGREGATION runs to completion before MEMORY_ALLOCATION starts, and post sees the facts
      // from both, such as the AvailableBlocks facts and the requirements.
      session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION);
      post.run(hosts, session);
    } finally {
      // Runs even when an assertion in pre or post throws, so the session is released on failure
      // too.
      session.dispose();
    }
  }

  /**
   * Shorthand for Java-heap parameters: consumed must equal 1.3 times the requested min and ideal,
   * in BYTES, rounded to one MEGABYTE. For example, a min of 1000 and an ideal of 2000 must give a
   * consumed range of 1300 and 2600.
   */
  private void checkJavaConsumedInBytes(RoleMemoryRequirement rmr, long min,
      long ideal) {
    checkConsumed(rmr, 1.3, MEGABYTE, min, ideal, ParamUnits.BYTES);
  }

  /**
   * Compares the consumed range against the requested values scaled by a factor. It asserts the
   * unit, both scaled bounds and the rounding step on the requirement itself. All comparisons are
   * exact, so the scale must reproduce the rules' arithmetic bit for bit.
   */
  private void checkConsumed(RoleMemoryRequirement rmr, double scale,
      long expectedRoundTo, long min, long ideal, ParamUnits unit) {
    MemoryRange consumed = rmr.getConsumed();
    ParamUnits consumedUnit = consumed.getUnit();
    long consumedMin = consumed.getMin();
    long consumedIdeal = consumed.getIdeal();
    long roundToNearest = rmr.getRoundToNearest();

    assertEquals(unit, consumedUnit);
    // The cast truncates toward zero, so with scale 1.3 and min 5 the product 6.5 must match a
    // consumed min of 6.
    assertEquals((long) (scale * min), consumedMin);
    assertEquals((long) (scale * ideal), consumedIdeal);
    assertEquals(expectedRoundTo, roundToNearest);
  }

  /**
   * Collects every role type offered by any service handler for the given CDH version and keeps
   * those that fall in none of the category sets. It creates a one-host cluster with them, then
   * checks that each remaining requirement has the spec's minimum and the version default as its
   * ideal.
   */
  private void testBasicRoleReqWithVersion(final Long cdhVersion) {
    final Set<Enum<?>> basicRoleTypes = Sets.newHashSet();
    final Set<Enum<?>> expectedRoleTypes = Sets.newHashSet();
    // Scans every handler for the version, so a newly added role type joins the basic set unless
    // it is placed into one of the category sets.
    for (ServiceHandler sh : shr.getAllByVersion(CdhReleases.of(cdhVersion))) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        Enum<?> rt = rh.getRoleTypeEnum();
        if (!NUM_BLOCKS_ROLE_TYPES.contains(rt)
            && !NUM_TTS_ROLE_TYPES.contains(rt)
            && !NUM_HOSTS_ROLE_TYPES.contains(rt)
            && !FIXED_JAVA_ROLE_TYPES.contains(rt)
            && !FIXED_ROLE_TYPES.contains(rt)
            && !IMPALAD_ROLE_TYPES.contains(rt)
            && !SOLR_ROLE_TYPES.contains(rt)
            && !IGNORED_ROLE_TYPES.contains(rt)) {
          basicRoleTypes.add(rt);
        }
      }
    }
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        // createCluster returns the role types it actually created, and those become the expected
        // set; requested types that were not created are not expected.
        expectedRoleTypes.addAll(RulesTestUtils.createCluster(shr, session, hosts.get(0),
                basicRoleTypes, cdhVersion));
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        DbHost host = hosts.get(0);
        // Usable RAM of the only host is needed because the HBase region server ideal is computed
        // from it rather than taken from a default.
        long usableRam
                = ComputationFunctions.convertHostRamToUsableRam(host.getTotalPhysMemBytes());
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          NumericParamSpec nps = rmr.getNps();
          MemoryRange mr = rmr.getRequested();
          long min = mr.getMin();
          long ideal = mr.getIdeal();
          // We don't care about these for this set of tests
          if (nps.equals(YarnParams.NM_CONTAINER_MEMORY)
            || nps.equals(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM)
            || nps.equals(MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM)) {
            continue;
          }
          // Each surviving requirement must remove its role type from the expected set. A type
          // that is unexpected, or seen a second time, fails with the role name as the message.
          RoleHandler rh = shr.getRoleHandler(role);
          assertTrue(rh.getRoleName(), expectedRoleTypes.remove(rh.getRoleTypeEnum()));
          // The parameter must be one of the memory params declared by the role's resource
          // management handler.
          assertTrue(rh.getResourceManagementHandler().getMemoryParams().contains(nps));
          assertEquals(nps.getMin(), Long.valueOf(min));
          // The region server heap ideal comes from calculateHbaseRegionServerMemLimitIdeal on
          // usable RAM; every other basic parameter's ideal is its default for the service
          // version.
          if (nps.equals(HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE)) {
            assertEquals(calculateHbaseRegionServerMemLimitIdeal(usableRam), ideal);
          } else {
            assertEquals(nps.getDefaultValue(role.getService().getServiceVersion()),
                    Long.valueOf(ideal));
          }
          checkJavaConsumedInBytes(rmr, min, ideal);
        }
        // Every created role type must have produced a requirement; the message lists any that did
        // not.
        assertTrue(String.format("Leftover role types: %s", expectedRoleTypes),
          expectedRoleTypes.isEmpty());
      }
    };
    runTest(1, pre, post);
  }

  /**
   * This test uses the oldest supported CDH release.
   */
  @Test
  public void testAvailableBlocksRequirements() {
    // Four NameNode and SecondaryNameNode roles, two per HDFS service, all on host 0.
    // expectedBlocks gathers the block count expected for each service.
    final Set<DbRole> expectedRoles = Sets.newHashSet();
    final Map<DbService, Long> expectedBlocks = Maps.newHashMap();
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        DbCluster cluster = new DbCluster("default", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbService hdfs1 = new DbService(cluster, "hdfs1", "HDFS");
        session.insert(hdfs1);
        // Each service is inserted together with a ServiceConfiguration wrapper built from it.
        session.insert(new ServiceConfiguration(hdfs1));
        DbService hdfs2 = new DbService(cluster, "hdfs2", "HDFS");
        session.insert(hdfs2);
        session.insert(new ServiceConfiguration(hdfs2));
        DbRole nn1 = DbTestUtils.createRole("nn1", hosts.get(0),
          HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs1);
        session.insert(nn1);
        DbRole snn1 = DbTestUtils.createRole("snn1", hosts.get(0),
          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), hdfs1);
        session.insert(snn1);
        DbRole nn2 = DbTestUtils.createRole("nn2", hosts.get(0),
          HdfsServiceHandler.RoleNames.NAMENODE.name(), hdfs2);
        session.insert(nn2);
        DbRole snn2 = DbTestUtils.createRole("snn2", hosts.get(0),
          HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name(), hdfs2);
        session.insert(snn2);
        expectedRoles.add(nn1);
        expectedRoles.add(snn1);
        expectedRoles.add(nn2);
        expectedRoles.add(snn2);
        // Setup the hosts with 10 data dirs
        for (DbHost host : hosts) {
          DbHostHeartbeat hb = host.getHeartbeat();
          List<FilesystemInfo> fsis = hb.getHostStatus().getFilesystemInfo();
          Map<String, Long> avails = hb.getHostStats().getMountpointAvailableSpaceBytes();
          // The heartbeat's existing filesystem list and free-space map are cleared, so only the
          // ten synthetic mounts count toward free space.
          fsis.clear();
          avails.clear();
          for (int i = 1; i <= 10; i++) {
            FilesystemInfo fsi = new FilesystemInfo();
            fsi.setName(String.format("%d", i));
            fsi.setMountPoint("/data" + i);
            // 5TB
            fsi.setTotalSpaceBytes(5L * 1024 * 1024 * 1024 * 1024);
            fsis.add(fsi);
            // Available space is set equal to total space, so each mount counts as fully free.
            avails.put(fsi.getMountPoint(), fsi.getTotalSpaceBytes());
          }
          // The heartbeat is inserted as its own fact after it has been rebuilt.
          session.insert(hb);
        }
        for (int i = 0; i < hosts.size(); i++) {
          DbHost host = hosts.get(i);
          // With 10 hosts, 10 / 4 is 2, so hosts 0 and 1 get hdfs1 DataNodes and hosts 2 to 9 get
          // hdfs2 DataNodes.
          DbService desiredService = (i < hosts.size() / 4) ? hdfs1 : hdfs2;
          DbRole dn = DbTestUtils.createRole("dn" + i, host,
            HdfsServiceHandler.RoleNames.DATANODE.name(), desiredService);
          session.insert(dn);
          // Adds every mount's free bytes to the running total of the service that owns this
          // host's DataNode.
          for (long availSpace : host.getHeartbeat().getHostStats()
                  .getMountpointAvailableSpaceBytes().values()) {
            Long as = expectedBlocks.get(desiredService);
            expectedBlocks.put(desiredService, (as != null) ? as + availSpace
              : availSpace);
          }
        }
        // Now go fix up expectedBlocks
        for (Map.Entry<DbService, Long> e : expectedBlocks.entrySet()) {
          // Converts free bytes into 128 MiB blocks by integer division. Each host has 10 × 5 TiB
          // = 50 TiB, so hdfs1 gets 100 TiB / 128 MiB = 819200 blocks and hdfs2 gets 400 TiB / 128
          // MiB = 3276800 blocks.
          e.setValue(e.getValue() / (128 * 1024 * 1024));
        }
      }
    };

    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          // Requirements for DataNodes are skipped. Removing the role also means a second
          // requirement for the same NameNode-type role is skipped rather than checked.
          if (!expectedRoles.remove(role)) {
            continue;
          }
          NumericParamSpec nps = rmr.getNps();
          MemoryRange mr = rmr.getRequested();
          long min = mr.getMin();
          long ideal = mr.getIdeal();
          RoleHandler rh = shr.getRoleHandler(role);
          // getOnlyElement throws unless the handler declares exactly one memory param, and that
          // param must be the one the requirement carries.
          NumericParamSpec expectedNps = Iterables
            .getOnlyElement(rh.getResourceManagementHandler().getMemoryParams());
          assertEquals(expectedNps, nps);
          assertEquals(expectedNps.getMin(), Long.valueOf(min));
          // The ideal is recomputed from the service version and the block total expected for the
          // role's own service, so the two services must produce different ideals.
          long expectedIdeal
                  = calculateNameNodeHeapIdeal(role.getService().getServiceVersion(),
                  expectedBlocks.get(role.getService()));
          assertEquals(expectedIdeal, ideal);
          checkJavaConsumedInBytes(rmr, min, ideal);
        }
        // Each of the four roles must have produced a requirement.
        assertTrue(expectedRoles.isEmpty());

        FactType abType = sdp.getRulesEngine().getFactType(AVAILABLE_BLOCKS);
        for (Object ab : session.getQueryResults(AVAILABLE_BLOCKS_QUERY,
          AVAILABLE_BLOCKS_OBJ)) {
          DbService service = (DbService) abType.get(ab, "service");
          Long availBlocks = (Long) abType.get(ab, "availBlocks");
          // Each AvailableBlocks fact consumes its service's expected entry; an unexpected or
          // repeated service makes remove return null, which does not match a non-null count.
          assertEquals(expectedBlocks.remove(service), availBlocks);
        }
        assertTrue(expectedBlocks.isEmpty());
      }
    };

    // Ten hosts are needed so the quarter split above puts DataNodes in both services.
    runTest(10, pre, post);
  }

  @Test
  public void testNumTTsRequirements() {
    // Maps each JobTracker role to the number of TaskTrackers created beside it in the same
    // service.
    final Map<DbRole, Integer> expectedNumTTs = Maps.newHashMap();
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        DbCluster cluster = new DbCluster("default", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // Three MapReduce services with 5, 30 and 100 TaskTrackers, each with one JobTracker, all
        // on the single host.
        for (int numTTs : ImmutableSet.of(5, 30, 100)) {
          DbService s = new DbService(cluster, "mr-" + numTTs, "MAPREDUCE");
          // Creates the service's GATEWAY role config group before the service is inserted.
          s.getOrCreateRoleConfigGroup(MapReduceServiceHandler.RoleNames.GATEWAY.name());
          session.insert(s);
          session.insert(new ServiceConfiguration(s));

          DbRole jt = DbTestUtils.createRole("jt-" + numTTs,
                  hosts.get(0), MapReduceServiceHandler.RoleNames.JOBTRACKER.name(), s);
          session.insert(jt);
          expectedNumTTs.put(jt, numTTs);
          for (int i = 0; i < numTTs; i++) {
            DbRole tt = DbTestUtils.createRole("tt-" + numTTs + "-" + i,
                    hosts.get(0), MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), s);
            session.insert(tt);
          }
        }
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          // TaskTracker and other requirements have no entry and are skipped. Removal also means a
          // later requirement for the same JobTracker is skipped rather than checked.
          Integer numTTs = expectedNumTTs.remove(role);
          if (numTTs == null) {
            continue;
          }
          NumericParamSpec nps = rmr.getNps();
          MemoryRange mr = rmr.getRequested();
          long min = mr.getMin();
          long ideal = mr.getIdeal();
          RoleHandler rh = shr.getRoleHandler(role);
          NumericParamSpec expectedNps = Iterables
            .getOnlyElement(rh.getResourceManagementHandler().getMemoryParams());
          assertEquals(expectedNps, nps);
          assertEquals(expectedNps.getMin(), Long.valueOf(min));
          // The expected ideal comes from calculateJobTrackerHeapIdeal with this JobTracker's own
          // TaskTracker count, so the ideal has to follow service membership and not the
          // session-wide total.
          long expectedIdeal
                  = calculateJobTrackerHeapIdeal(role.getService().getServiceVersion(), numTTs);
          assertEquals(expectedIdeal, ideal);
          checkJavaConsumedInBytes(rmr, min, ideal);
        }
        // All three JobTrackers must have produced a requirement.
        assertTrue(expectedNumTTs.isEmpty());
      }
    };
    runTest(1, pre, post);
  }

  /**
   * Shared by both host-count tests; it creates every management role on the first host, using
   * createCluster without an explicit version.
   */
  private final RulesRunnable numHostsPre = new RulesRunnable() {
    @Override
    public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
      RulesTestUtils.createCluster(shr, session, hosts.get(0), MGMT_ROLE_TYPES);
    }
  };

  /**
   * Expects one checked requirement per management role type, with expected values taken from the
   * role handler's own defaults for the current host count. Later requirements for an
   * already-checked role type are skipped.
   */
  private final RulesRunnable numHostsPost = new RulesRunnable() {
    @Override
    public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
      Set<Enum<?>> expectedRoleTypes
              = Sets.newHashSet(MemoryAllocationTest.MGMT_ROLE_TYPES);
      for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
              ROLE_MEMORY_REQUIREMENT_OBJ)) {
        RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
        DbRole role = rmr.getRole();
        RoleHandler rh = shr.getRoleHandler(role);
        if (!expectedRoleTypes.remove(rh.getRoleTypeEnum())) {
          continue;
        }
        NumericParamSpec nps = rmr.getNps();
        MemoryRange mr = rmr.getRequested();
        long min = mr.getMin();
        long ideal = mr.getIdeal();
        BaseMgmtRoleHandler bmrh = (BaseMgmtRoleHandler) rh;
        // The non-Java branch is chosen by matching the parameter's template name against the host
        // monitor's non-Java memory spec.
        if (nps.getTemplateName().equals(
                MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY.getTemplateName())) {
          assertEquals(bmrh.getNonJavaMemorySize(), nps);
          // The minimum and recommendation both depend on hosts.size(), so the 10-host and
          // 100-host runs expect different values.
          assertEquals(bmrh.getDefaultNonJavaMemorySizeMinimum(hosts.size()), min);
          assertEquals(bmrh.getDefaultNonJavaMemorySizeRecommendation(hosts.size()), ideal);
          // Non-Java memory is consumed one-to-one in the spec's own unit, still rounded to a
          // megabyte.
          checkConsumed(rmr, 1.0, MEGABYTE, min, ideal, nps.getUnit());
        } else {
          assertEquals(bmrh.getHeapSize(), nps);
          assertEquals(bmrh.getHeapSize().getMin(), Long.valueOf(min));
          // For heap params the minimum is the spec's fixed minimum, while the ideal is the
          // handler's recommendation for the host count.
          assertEquals(bmrh.getDefaultHeapSizeRecommendation(hosts.size()), ideal);
          checkJavaConsumedInBytes(rmr, min, ideal);
        }
      }
      // Every management role type must have been checked at least once.
      assertTrue(expectedRoleTypes.isEmpty());
    }
  };

  @Test
  public void testJobTrackerHeapIdealForSixTTs() {
    // Six TaskTrackers, the first count on the log curve, need between 1 and 2 GiB.
    long ideal = calculateJobTrackerHeapIdeal(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE, 6);
    // Bounds are strict and in bytes: the ideal must exceed 1073741824 and stay below 2147483648.
    assertTrue(ideal > 1024L * 1024 * 1024 && ideal < 2048L * 1024 * 1024);
  }

  @Test
  public void testNumHostsRequirementsOne() {
    // Uses the shared callbacks; only the host count differs from the 100-host variant.
    runTest(10, numHostsPre, numHostsPost);
  }

  @Test
  public void testNumHostsRequirementsTwo() {
    runTest(100, numHostsPre, numHostsPost);
  }
  

  /**
   * Creates the roles of both fixed categories for a version and expects their requirements to
   * carry no requested range. Their consumed value must be the version default: scaled by 1.3 for
   * fixed Java roles and by 1.0 otherwise, with a rounding step of 1.
   */
  private void testFixedReqWithVersion(final Long cdhVersion) {
    final Set<Enum<?>> expectedRoleTypes = Sets.newHashSet();
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        expectedRoleTypes.addAll(RulesTestUtils.createCluster(shr, session, hosts.get(0),
                Sets.union(MemoryAllocationTest.FIXED_JAVA_ROLE_TYPES,
                        MemoryAllocationTest.FIXED_ROLE_TYPES), cdhVersion));
        // Stops the test if no fixed role could be created for this version, since post would
        // otherwise check nothing.
        assertFalse(expectedRoleTypes.isEmpty());
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
                ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          NumericParamSpec nps = rmr.getNps();
          MemoryRange mr = rmr.getRequested();
          // Fixed roles have no requested range, so min and ideal are taken from the default
          // instead.
          assertNull(mr);
          RoleHandler rh = shr.getRoleHandler(role);
          // Unlike other checks, there is no skipping here: every requirement in the session must
          // belong to a fixed role type that has not been seen yet.
          assertTrue(expectedRoleTypes.remove(rh.getRoleTypeEnum()));
          assertEquals(Iterables.getOnlyElement(rh.getResourceManagementHandler()
                  .getMemoryParams()), nps);
          long fixed = nps.getDefaultValue(role.getService().getServiceVersion());
          // The same default serves as both min and ideal, so the consumed range collapses to a
          // single value.
          checkConsumed(rmr,
                  FIXED_JAVA_ROLE_TYPES.contains(rh.getRoleTypeEnum()) ? 1.3 : 1.0,
                  1, fixed, fixed, nps.getUnit());
        }
        // Every created fixed role type must have been reported.
        assertTrue(expectedRoleTypes.toString(), expectedRoleTypes.isEmpty());
      }
    };
    runTest(1, pre, post);
  }

  @Test
  public void testTaskRequirements() {
    // Eight cores are placed on the host so the map and reduce slot ideals can be recomputed from
    // that count.
    final long numCores = 8;
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        RulesTestUtils.createCluster(shr, session, hosts.get(0),
                ImmutableSet.<Enum<?>>of(MapReduceServiceHandler.RoleNames.TASKTRACKER));
        // Put numCores on the host
        hosts.get(0).setNumCores(numCores);
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        boolean mapTasksFound = false;
        boolean reduceTasksFound = false;
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          NumericParamSpec nps = rmr.getNps();
          MemoryRange mr = rmr.getRequested();
          long min = mr.getMin();
          long ideal = mr.getIdeal();

          // Only a TaskTracker is created, so every requirement must belong to it.
          assertEquals(MapReduceServiceHandler.RoleNames.TASKTRACKER.name(),
                  role.getRoleType());
          // The map-slot maximum must appear exactly once; the flag is asserted false before it is
          // set.
          if (nps.equals(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM)) {
            assertFalse(mapTasksFound);
            mapTasksFound = true;
            assertEquals(1, min);
            // The minimum is one slot, and the ideal is the map-slot functor applied to 8 cores.
            assertEquals(RulesTestUtils.MAP_SLOTS_FUNCTOR.computeSlots(numCores), ideal);
          } else if (nps.equals(MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM)) {
            assertFalse(reduceTasksFound);
            reduceTasksFound = true;
            assertEquals(1, min);
            assertEquals(RulesTestUtils.REDUCE_SLOTS_FUNCTOR.computeSlots(numCores), ideal);
          } else {
            // Other TaskTracker requirements, such as heap, are ignored here.
            continue;
          }

          // Slot counts are consumed at that fixed factor per slot, with a rounding step of 1. A
          // min of 1 must therefore show a consumed min of 1395864371.
          checkConsumed(rmr, 1.3958643712E9, 1, min, ideal,
                  nps.getUnit());
        }
        assertTrue(mapTasksFound);
        assertTrue(reduceTasksFound);
      }
    };
    runTest(1, pre, post);
  }

  @Test
  public void testContainerRequirements() {
    // 7 GiB, which is 7516192768 bytes.
    final long totalPhysMemBytes = 7L * 1024 * 1024 * 1024;
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        RulesTestUtils.createCluster(shr, session, hosts.get(0),
                ImmutableSet.<Enum<?>>of(YarnServiceHandler.RoleNames.NODEMANAGER),
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // Memory is set after the cluster exists but before runTest fires the rules, so the
        // allocation sees 7 GiB.
        hosts.get(0).setTotalPhysMemBytes(totalPhysMemBytes);
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        RoleMemoryRequirement rmr = null;
        for (Object candidate : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmrCandidate = (RoleMemoryRequirement) candidate;
          // Exactly one container-memory requirement must exist; a second one fails on the
          // assertNull.
          if (YarnParams.NM_CONTAINER_MEMORY.equals(rmrCandidate.getNps())) {
            assertNull(rmr);
            rmr = (RoleMemoryRequirement) candidate;
          }
        }
        assertNotNull(rmr);

        DbRole role = rmr.getRole();
        NumericParamSpec nps = rmr.getNps();
        MemoryRange mr = rmr.getRequested();
        long min = mr.getMin();
        long ideal = mr.getIdeal();
        assertEquals(YarnServiceHandler.RoleNames.NODEMANAGER.name(),
                role.getRoleType());
        assertEquals(YarnParams.NM_CONTAINER_MEMORY, nps);
        Release version = role.getService().getServiceVersion();
        // The minimum depends only on the service version, while the ideal is derived from the
        // host's usable RAM.
        assertEquals(calculateContainerMemMBMin(version), min);
        assertEquals(calculateContainerMemMBIdeal(convertHostRamToUsableRam(totalPhysMemBytes)),
                ideal);
        // Container memory is consumed one-to-one, with a rounding step of 1.
        checkConsumed(rmr, 1.0, 1, min, ideal, nps.getUnit());
      }
    };
    runTest(1, pre, post);
  }

  @Test
  public void testImpaladRequirements() {
    // 10 GiB, which is 10737418240 bytes.
    final long totalPhysMemBytes = 10L * 1024 * 1024 * 1024;
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        RulesTestUtils.createCluster(shr, session, hosts.get(0),
                ImmutableSet.<Enum<?>>of(ImpalaServiceHandler.RoleNames.IMPALAD),
                CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
        hosts.get(0).setTotalPhysMemBytes(totalPhysMemBytes);
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        Collection<Object> rmrs = session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ);
        // getOnlyElement requires that an Impala daemon alone produces exactly one requirement in
        // the session.
        Object obj = Iterables.getOnlyElement(rmrs);
        RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
        DbRole role = rmr.getRole();
        NumericParamSpec nps = rmr.getNps();
        MemoryRange mr = rmr.getRequested();
        long min = mr.getMin();
        long ideal = mr.getIdeal();
        assertEquals(ImpalaServiceHandler.RoleNames.IMPALAD.name(), role.getRoleType());
        assertEquals(ImpalaParams.IMPALAD_MEMORY_LIMIT, nps);
        // The minimum is a fixed 256 MiB, which is 268435456 bytes.
        assertEquals(256 * MEGABYTE, min);
        assertEquals(calculateImpalaDaemonMemLimitIdeal(convertHostRamToUsableRam(totalPhysMemBytes)),
                ideal);
        // The memory limit is consumed one-to-one, rounded to a megabyte.
        checkConsumed(rmr, 1.0, MEGABYTE, min, ideal, nps.getUnit());
      }
    };
    runTest(1, pre, post);
  }


  @Test
  public void testSolrRequirements() {
    final long totalPhysMemBytes = 10L * 1024 * 1024 * 1024;
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        RulesTestUtils.createCluster(shr, session, hosts.get(0),
                ImmutableSet.<Enum<?>>of(SolrServiceHandler.RoleNames.SOLR_SERVER),
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        hosts.get(0).setTotalPhysMemBytes(totalPhysMemBytes);
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        boolean heapChecked = false, directChecked = false;
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          assertEquals(SolrServiceHandler.RoleNames.SOLR_SERVER.name(), role.getRoleType());
          NumericParamSpec nps = rmr.getNps();
          MemoryRange requested = rmr.getRequested();
          long min = requested.getMin();
          long ideal = requested.getIdeal();
          // Both Solr parameters must use their spec minimum as the requested min.
          assertEquals(nps.getMin().longValue(), min);
          if (nps.equals(SolrParams.SOLR_JAVA_HEAPSIZE)) {
            assertFalse(heapChecked);
            heapChecked = true;
            // Java heap doesn't map directly, thus the conversion below
            assertEquals(convertRamToJavaHeap(calculateSolrServerMemIdeal(
              convertHostRamToUsableRam(totalPhysMemBytes)) / 2),
              ideal);
            checkJavaConsumedInBytes(rmr, min, ideal);
          } else if (nps.equals(SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE)) {
            assertFalse(directChecked);
            directChecked = true;
            // The direct-memory ideal is the unconverted half of the same computed ideal.
            assertEquals(
                calculateSolrServerMemIdeal(
                  convertHostRamToUsableRam(totalPhysMemBytes)) / 2, ideal);
            checkConsumed(rmr, 1.0, MEGABYTE, min, ideal, nps.getUnit());
          } else {
            // Any Solr requirement other than heap or direct memory fails the test.
            fail("Found unexpected RoleHeapRequirement");
          }
        }
        assertTrue(heapChecked);
        assertTrue(directChecked);
      }
    };
    runTest(1, pre, post);
  }

  @Test
  public void testLeftoverMultiMemoryRequirements() {
    // Configured memory values for each role
    final long idMem = MEGABYTE;
    final long nmMem = 2 * MEGABYTE;
    // Container memory is configured as a bare 3, not in bytes; the expected requirement
    // multiplies it by MEGABYTE.
    final long containersMem = 3;
    final long solrMem = 4 * MEGABYTE;
    final long solrDirectMem = 5 * MEGABYTE;
    final long ttMem = 6 * MEGABYTE;
    // Four map slots and four reduce slots, each multiplied by the per-task heap to get the total
    // task memory.
    final long maxMaps = 4;
    final long maxReduces = 4;
    final long tasksMem = 7 * MEGABYTE;
    final long smonMem = 8 * MEGABYTE;
    final long smonDirectMem = 9 * MEGABYTE;
    final long hmonMem = 10 * MEGABYTE;
    final long hmonDirectMem = 11 * MEGABYTE;
    final long dnMem = 12 * MEGABYTE;
    final long dnCacheMem = 13 * MEGABYTE;

    // Compute the expected requirement for each role
    long idReq = idMem;
    LOG.info("expected id req: {}", idReq);
    // Java heap settings pass through convertJavaHeapToRam. The Impala limit, Solr and monitor
    // direct memory, and the DataNode cache are expected at their raw configured byte values.
    long nmReq = convertJavaHeapToRam(nmMem);
    LOG.info("expected nm req: {}", nmReq);
    // 3 × 1048576 = 3145728 bytes.
    long containersReq = containersMem * MEGABYTE;
    LOG.info("expected containers req: {}", containersReq);
    long solrReq = convertJavaHeapToRam(solrMem);
    LOG.info("expected ss req: {}", solrReq);
    long solrDirectMemReq = solrDirectMem;
    LOG.info("expected ss direct mem req: {}", solrDirectMemReq);
    long ttReq = convertJavaHeapToRam(ttMem);
    LOG.info("expected tt req: {}", ttReq);
    // 4 × 7 MiB = 29360128 bytes of task heap, then converted to RAM; the reduce side repeats this
    // with its own maximum.
    long mapsReq = convertJavaHeapToRam(maxMaps * tasksMem);
    LOG.info("expected map tasks req: {}", mapsReq);
    long reducesReq = convertJavaHeapToRam(maxReduces * tasksMem);
    LOG.info("expected reduce tasks req: {}", reducesReq);
    long smonReq = convertJavaHeapToRam(smonMem);
    LOG.info("expected smon req: {}", smonReq);
    long smonDirectMemReq = smonDirectMem;
    LOG.info("expected smon direct mem req: {}", smonDirectMemReq);
    long hmonReq = convertJavaHeapToRam(hmonMem);
    LOG.info("expected hmon req: {}", hmonReq);
    long hmonDirectMemReq = hmonDirectMem;
    LOG.info("expected hmon direct mem req: {}", hmonDirectMemReq);
    long dnReq = convertJavaHeapToRam(dnMem);
    LOG.info("expected dn req: {}", dnReq);
    long dnCacheMemReq = dnCacheMem;
    LOG.info("expected dn cache req: {}", dnCacheMemReq);

    // Fourteen terms, one per requirement the rules should emit, summed into a single expected
    // consumption.
    final long expectedConsumption = idReq + nmReq + containersReq + solrReq
            + solrDirectMemReq + ttReq + mapsReq + reducesReq + smonReq + smonDirectMemReq
            + hmonReq + hmonDirectMemReq + dnReq + dnCacheMemReq;

    // A list rather than a set, because several roles emit more than one requirement and each one
    // must consume a separate entry.
    final List<DbRole> expectedRoles = Lists.newArrayList();
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        DbHost host = hosts.get(0);
        DbCluster cluster = new DbCluster("test", CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        DbService impala = RulesTestUtils
                .createService(shr, cluster, "impala", "IMPALA");
        DbService yarn = RulesTestUtils
                .createService(shr, cluster, "yarn", "YARN");
        DbService solr = RulesTestUtils
                .createService(shr, cluster, "solr", "SOLR");
        DbService mr = RulesTestUtils
                .createService(shr, cluster, "mr", "MAPREDUCE");
        // The management service is created with a null cluster.
        DbService mgmt = RulesTestUtils
                .createService(shr, null, "mgmt", "MGMT");
        DbService hdfs = RulesTestUtils
                .createService(shr, cluster, "hdfs", "HDFS");
        session.insert(impala);
        session.insert(yarn);
        session.insert(solr);
        session.insert(mr);
        session.insert(mgmt);
        session.insert(hdfs);

        DbRole id = DbTestUtils.createRole("id", host,
                ImpalaServiceHandler.RoleNames.IMPALAD.name(), impala);
        DbRole nm = DbTestUtils.createRole("nm", host,
                YarnServiceHandler.RoleNames.NODEMANAGER.name(), yarn);
        DbRole ss = DbTestUtils.createRole("ss", host,
                SolrServiceHandler.RoleNames.SOLR_SERVER.name(), solr);
        DbRole tt = DbTestUtils.createRole("tt", host,
                MapReduceServiceHandler.RoleNames.TASKTRACKER.name(), mr);
        DbRole smon = DbTestUtils.createRole("smon", host,
                MgmtServiceHandler.RoleNames.SERVICEMONITOR.name(), mgmt);
        DbRole hmon = DbTestUtils.createRole("hmon", host,
                MgmtServiceHandler.RoleNames.HOSTMONITOR.name(), mgmt);
        DbRole dn = DbTestUtils.createRole("dn", host,
                HdfsServiceHandler.RoleNames.DATANODE.name(), hdfs);
        // One entry per expected requirement: Impala daemon 1, NodeManager 2, Solr 2, TaskTracker
        // 3, each monitor 2, DataNode 2, giving 14 entries that match the 14 summed terms.
        expectedRoles.add(id);
        expectedRoles.add(nm);
        expectedRoles.add(nm);
        expectedRoles.add(ss);
        expectedRoles.add(ss);
        expectedRoles.add(tt);
        expectedRoles.add(tt);
        expectedRoles.add(tt);
        expectedRoles.add(smon);
        expectedRoles.add(smon);
        expectedRoles.add(hmon);
        expectedRoles.add(hmon);
        expectedRoles.add(dn);
        expectedRoles.add(dn);

        // Configs are attached to each role type's base role config group, so they apply to the
        // roles created above.
        DbRoleConfigGroup idG
                = impala.getBaseRoleConfigGroup(ImpalaServiceHandler.RoleNames.IMPALAD.name());
        DbRoleConfigGroup nmG
                = yarn.getBaseRoleConfigGroup(YarnServiceHandler.RoleNames.NODEMANAGER.name());
        DbRoleConfigGroup ssG
                = solr.getBaseRoleConfigGroup(SolrServiceHandler.RoleNames.SOLR_SERVER.name());
        DbRoleConfigGroup ttG
                = mr.getBaseRoleConfigGroup(
                        MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
        DbRoleConfigGroup gwG
                = mr.getBaseRoleConfigGroup(
                        MapReduceServiceHandler.RoleNames.GATEWAY.name());
        DbRoleConfigGroup smonG
                = mgmt.getBaseRoleConfigGroup(MgmtServiceHandler.RoleNames.SERVICEMONITOR.name());
        DbRoleConfigGroup hmonG
                = mgmt.getBaseRoleConfigGroup(MgmtServiceHandler.RoleNames.HOSTMONITOR.name());
        DbRoleConfigGroup dnG
                = hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name());

        impala.addConfig(new DbConfig(impala, idG,
          ImpalaParams.IMPALAD_MEMORY_LIMIT.getTemplateName(), String.valueOf(idMem)));

        yarn.addConfig(new DbConfig(yarn, nmG,
                YarnParams.NM_JAVA_HEAPSIZE.getTemplateName(), String.valueOf(nmMem)));
        yarn.addConfig(new DbConfig(yarn, nmG,
                YarnParams.NM_CONTAINER_MEMORY.getTemplateName(), String.valueOf(containersMem)));

        solr.addConfig(new DbConfig(solr, ssG,
          SolrParams.SOLR_JAVA_HEAPSIZE.getTemplateName(), String.valueOf(solrMem)));
        solr.addConfig(new DbConfig(solr, ssG,
          SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE.getTemplateName(),
          String.valueOf(solrDirectMem)));

        mr.addConfig(new DbConfig(mr, ttG,
                MapReduceParams.TASK_TRACKER_JAVA_HEAPSIZE.getTemplateName(), String.valueOf(ttMem)));
        // The per-task heap is set on the MapReduce GATEWAY group, while the slot maxima are set
        // on the TaskTracker group.
        mr.addConfig(new DbConfig(mr, gwG,
                MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP.getTemplateName(),
                String.valueOf(tasksMem)));
        mr.addConfig(new DbConfig(mr, ttG,
                MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getTemplateName(),
                String.valueOf(maxMaps)));
        mr.addConfig(new DbConfig(mr, ttG,
                MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getTemplateName(),
                String.valueOf(maxReduces)));

        mgmt.addConfig(new DbConfig(mgmt, smonG,
                MgmtParams.FIREHOSE_SERVICE_MONITOR_HEAPSIZE.getTemplateName(),
                String.valueOf(smonMem)));
        mgmt.addConfig(new DbConfig(mgmt, smonG,
                MgmtParams.FIREHOSE_SERVICE_MONITOR_NON_JAVA_MEMORY.getTemplateName(),
                String.valueOf(smonDirectMem)));
        mgmt.addConfig(new DbConfig(mgmt, hmonG,
          MgmtParams.FIREHOSE_HOST_MONITOR_HEAPSIZE.getTemplateName(),
          String.valueOf(hmonMem)));
        mgmt.addConfig(new DbConfig(mgmt, hmonG,
                MgmtParams.FIREHOSE_HOST_MONITOR_NON_JAVA_MEMORY.getTemplateName(),
                String.valueOf(hmonDirectMem)));
        
        hdfs.addConfig(new DbConfig(hdfs, dnG,
                HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName(),
                String.valueOf(dnMem)));
        hdfs.addConfig(new DbConfig(hdfs, dnG,
                HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY.getTemplateName(),
                String.valueOf(dnCacheMem)));

        // Roles are inserted only after every config has been attached to their services.
        session.insert(id);
        session.insert(nm);
        session.insert(ss);
        session.insert(tt);
        session.insert(smon);
        session.insert(hmon);
        session.insert(dn);
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        long totalMin = 0;
        long totalIdeal = 0;
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
                ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          // List.remove(Object) drops a single occurrence, so a role can produce no more
          // requirements than its entries.
          assertTrue(expectedRoles.remove(rmr.getRole()));
          assertNotNull(rmr.getNps());
          // With every memory parameter configured there is no requested range, only a consumed
          // one.
          assertNull(rmr.getRequested());
          MemoryRange mr = rmr.getConsumed();
          totalMin += mr.getMin();
          totalIdeal += mr.getIdeal();
          LOG.info(rmr.toString());
        }
        // Configured values give a single point, so summed min and summed ideal must both equal
        // the expected total.
        assertEquals(expectedConsumption, totalMin);
        assertEquals(expectedConsumption, totalIdeal);
        // Every expected requirement, including duplicates per role, must have been seen.
        assertTrue(expectedRoles.isEmpty());
      }
    };
    runTest(1, pre, post);
  }

  @Test
  public void testDataNodeCacheRequirements() {
    RulesRunnable pre = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        RulesTestUtils.createCluster(shr, session, hosts.get(0),
                ImmutableSet.<Enum<?>>of(HdfsServiceHandler.RoleNames.DATANODE),
                CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
      }
    };
    RulesRunnable post = new RulesRunnable() {
      @Override
      public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
        // Local aliases for the DataNode's two memory specs, compared below by equality.
        MemoryParamSpec HEAP = HdfsParams.DATANODE_JAVA_HEAPSIZE;
        MemoryParamSpec CACHE = HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY;
        boolean heapChecked = false, directChecked = false;
        for (Object obj : session.getQueryResults(ROLE_MEMORY_REQUIREMENT_QUERY,
          ROLE_MEMORY_REQUIREMENT_OBJ)) {
          RoleMemoryRequirement rmr = (RoleMemoryRequirement) obj;
          DbRole role = rmr.getRole();
          Release version = role.getService().getServiceVersion();
          assertEquals(HdfsServiceHandler.RoleNames.DATANODE.name(), role.getRoleType());
          NumericParamSpec nps = rmr.getNps();
          MemoryRange requested = rmr.getRequested();
          long min = requested.getMin();
          long ideal = requested.getIdeal();
          // Both parameters must use their spec minimum as the requested min.
          assertEquals(nps.getMin().longValue(), min);
          if (nps.equals(HEAP)) {
            assertFalse(heapChecked);
            heapChecked = true;
            // The heap ideal is the version default and is consumed at 1.3 times, in bytes.
            assertEquals(HEAP.getDefaultValue(version).longValue(), ideal);
            checkJavaConsumedInBytes(rmr, min, ideal);
          } else if (nps.equals(CACHE)) {
            assertFalse(directChecked);
            directChecked = true;
            assertEquals(CACHE.getDefaultValue(version).longValue(),
                    ideal);
            // The cache ideal is the version default and is consumed one-to-one, rounded to a
            // megabyte.
            checkConsumed(rmr, 1.0, MEGABYTE, min, ideal,
                    nps.getUnit());
          } else {
            fail("Found unexpected RoleHeapRequirement");
          }
        }
        // Both DataNode parameters must have been reported exactly once.
        assertTrue(heapChecked);
        assertTrue(directChecked);
      }
    };
    runTest(1, pre, post);
  }
}
