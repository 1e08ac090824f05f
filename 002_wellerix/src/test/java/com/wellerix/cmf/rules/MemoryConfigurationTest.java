/*
 * Tests that the memory rules derive per-host memory requirements, availability ratios and role
 * memory settings from host RAM and the roles placed on each host. Each test hands two callbacks
 * to runTest. The first builds services, roles and host RAM inside a fresh rules session. Then the
 * AGGREGATION, MEMORY_ALLOCATION and MEMORY_CONFIGURATION agenda groups fire in that order. The
 * second callback checks the facts or configs the session produced against values recomputed with
 * ComputationFunctions and the parameter specs, or against fixed numbers.
 */
package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.ClusterUtils;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.kie.api.definition.type.FactType;

public class MemoryConfigurationTest extends BaseTest {

  /**
   * Each group of three constants names a declared fact type, the query that returns all its
   * instances, and the binding name under which getQueryResults reads each result.
   */
  private static final String HOST_MEMORY_REQUIREMENT =
    "HostMemoryRequirement";
  private static final String HOST_MEMORY_REQUIREMENT_QUERY =
    "FIND_ALL_HOST_MEMORY_REQUIREMENTS";
  private static final String HOST_MEMORY_REQUIREMENT_OBJ = "$hmr";

  private static final String HOST_MEMORY_AVAILABILITY =
    "HostMemoryAvailability";
  private static final String HOST_MEMORY_AVAILABILITY_QUERY =
    "FIND_ALL_HOST_MEMORY_AVAILABILITIES";
  private static final String HOST_MEMORY_AVAILABILITY_OBJ = "$hma";

  /**
   * Callback used for both phases of runTest; it gets the created hosts and the live session so it
   * can insert facts or read results.
   */
  private interface RulesRunnable {
    void run(List<DbHost> hosts, RulesEngine.RulesSession session);
  }

  /**
   * Starts a session, creates numHosts hosts and inserts them, then runs pre before any rules fire
   * so the services, roles and RAM it sets up are in place. Post runs only after all three agenda
   * groups have fired.
   */
  private void runTest(int numHosts, RulesRunnable pre,
    RulesRunnable post) {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      // The rules log file is named after the test class and the running test method, so each test
      // writes its own log.
      session.enableLogging(
          RulesTestUtils.constructLogFileName(getClass(), testName.getMethodName()));
      List<DbHost> hosts = TestClusterSetupUtils.setupHosts(numHosts);
      List<DbHost> sortedHosts = ClusterUtils.getSortedHosts(hosts);
      // The globals are set before firing so the rules can read the sorted host list and the
      // handler registry.
      session.setGlobal("sortedHosts", sortedHosts);
      session.setGlobal("shr", shr);
      for (DbHost host : hosts) {
        session.insert(host);
      }

      pre.run(hosts, session);

      // The groups fire in this fixed order, and post only sees the state left after the last of
      // them.
      session.fireRules(RulesEngine.AgendaGroup.AGGREGATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_ALLOCATION);
      session.fireRules(RulesEngine.AgendaGroup.MEMORY_CONFIGURATION);

      post.run(hosts, session);
    } finally {
      // Disposing in finally releases the session even when an assertion in pre or post throws.
      session.dispose();
    }
  }

  /**
   * Sets host RAM to the integer midpoint of min and ideal and asserts that the usable RAM falls
   * in [min, ideal), so the rules are tested between their two limits. For example, min 2 GiB and
   * ideal 4 GiB give 3 GiB raw, and the usable amount must still be at least 2 GiB and below 4
   * GiB.
   */
  private long setupHostRam(RulesEngine.RulesSession session, DbHost host, long min, long ideal) {
    assertTrue(ideal >= min);
    long ram = (ideal + min) / 2;
    host.setTotalPhysMemBytes(ram);
    long adjustedRam =
        ComputationFunctions.convertHostRamToUsableRam(ram);
    assertTrue(adjustedRam >= min);
    assertTrue(adjustedRam < ideal);
    return adjustedRam;
  }

  /**
   * Two hosts: host 0 runs the HBase master and one region server, and host 1 runs the other
   * region server. The test checks that each HostMemoryRequirement has the usable RAM and the
   * summed min and ideal of its roles' memory params.
   */
  @Test
  public void testHostRequirements() {
    RulesRunnable pre = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          DbCluster cluster = new DbCluster("default", 5L);

          DbService hbase = new DbService(cluster, "hbase1", "HBASE");
          session.insert(hbase);
          session.insert(new ServiceConfiguration(hbase));

          DbRole hbm = DbTestUtils.createRole("hbm", hosts.get(0),
              HbaseServiceHandler.RoleNames.MASTER.name(), hbase);
          session.insert(hbm);

          DbRole rs1 = DbTestUtils.createRole("rs1", hosts.get(0),
              HbaseServiceHandler.RoleNames.REGIONSERVER.name(), hbase);
          session.insert(rs1);

          DbRole rs2 = DbTestUtils.createRole("rs2", hosts.get(1),
              HbaseServiceHandler.RoleNames.REGIONSERVER.name(), hbase);
          session.insert(rs2);

          for (DbHost host : hosts) {
            // RAM is set after the roles are inserted but before any rule fires; each host gets 4
            // × 1024³ = 4,294,967,296 bytes.
            host.setTotalPhysMemBytes(4L * 1024 * 1024 * 1024);
          }
        }
    };

    RulesRunnable post = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          Set<DbHost> expectedHosts = Sets.newHashSet(hosts);
          FactType hmrType = sdp.getRulesEngine().
              getFactType(HOST_MEMORY_REQUIREMENT);

          // Removing each reported host from the expected set fails the test on an unknown or
          // repeated host. The isEmpty check below then catches a host that got no requirement
          // fact.
          for (Object hmr : session.getQueryResults(HOST_MEMORY_REQUIREMENT_QUERY,
                 HOST_MEMORY_REQUIREMENT_OBJ)) {
            DbHost host = (DbHost) hmrType.get(hmr, "host");
            long ram = (long) hmrType.get(hmr, "ram");
            MemoryRange totalConsumed =
                (MemoryRange) hmrType.get(hmr, "totalConsumed");
            long totalMin = totalConsumed.getMin();
            long totalIdeal = totalConsumed.getIdeal();

            assertTrue(expectedHosts.remove(host));
            long expectedRam =
                ComputationFunctions.convertHostRamToUsableRam(
                    host.getTotalPhysMemBytes());
            assertEquals(expectedRam, ram);

            long expectedTotalMin = 0;
            long expectedTotalIdeal = 0;
            // Recomputes the totals from every memory param of every role on the host, converting
            // each heap value to RAM before adding it.
            for (DbRole role : host.getRoles()) {
              for (MemoryParamSpec nps : shr.getRoleHandler(role).
                       getResourceManagementHandler().getMemoryParams()) {
                // The HBase bucket cache is skipped, and the region server heap
                // depends on how much memory is left.
                if (nps.equals(HbaseParams.HBASE_BUCKETCACHE_SIZE)) {
                  continue;
                }

                // The region server's ideal is computed from the host's usable RAM instead of the
                // param default.
                if (nps.equals(HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE)) {
                  expectedTotalIdeal += ComputationFunctions.convertJavaHeapToRam(
                      ComputationFunctions.calculateHbaseRegionServerMemLimitIdeal(
                          expectedRam));
                } else {
                  expectedTotalIdeal += ComputationFunctions.convertJavaHeapToRam(
                      (long)nps.getDefaultValue(role.getService().getServiceVersion()));
                }
                // The min total includes the region server heap's min; only the bucket cache is
                // left out of both totals.
                expectedTotalMin +=
                    ComputationFunctions.convertJavaHeapToRam(nps.getMin());
              }
            }

            assertEquals(expectedTotalMin, totalMin);
            assertEquals(expectedTotalIdeal, totalIdeal);
          }

          assertTrue(expectedHosts.isEmpty());
        }
      };

    runTest(2, pre, post);
  }

  /**
   * Three hosts each run a ZooKeeper server, with RAM chosen so the expected availability ratio is
   * 0.0, 1.0 or a value in between.
   */
  @Test
  public void testHostMemoryAvailabilities() {
    final Map<DbHost, Double> expectedHosts = Maps.newHashMap();

    RulesRunnable pre = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          DbCluster cluster = new DbCluster("default", 5L);
          DbService zk = new DbService(cluster, "zk1", "ZOOKEEPER");
          session.insert(zk);
          session.insert(new ServiceConfiguration(zk));

          for (DbHost host : hosts) {
            DbRole zks = DbTestUtils.createRole(
                "zk-" + host.getId(),
                host,
                ZooKeeperServiceHandler.RoleNames.SERVER.name(),
                zk);
            session.insert(zks);

            // The ratio for host0 is 0%
            // The ratio for host1 is 100%
            // For host2 it's somewhere in between
            long hostRam;
            double ratio;
            if (host.getId().longValue() == 0) {
              // 1L << 20 is 1,048,576 bytes, a tiny host expected to report ratio 0.0; 100L << 30
              // is 100 GiB, expected to report 1.0.
              hostRam = 1L << 20;
              ratio = 0.0;
            } else if (host.getId().longValue() == 1) {
              hostRam = 100L << 30;
              ratio = 1.0;
            } else if (host.getId().longValue() == 2) {
              // 100L << 20 is 104,857,600 bytes. The expected ratio is (usable − min) / (ideal −
              // min); usable RAM halfway between the ZooKeeper min and ideal would give 0.5.
              hostRam = 100L << 20;
              // Derive the expected ratio from the usable host ram and the
              // min/ideal ZooKeeper server heap.
              long totalMin =
                  ComputationFunctions.convertJavaHeapToRam(
                      (long)ZooKeeperParams.SERVER_JAVA_HEAPSIZE.getMin());
              long totalIdeal =
                  ComputationFunctions.convertJavaHeapToRam(
                      (long)ZooKeeperParams.SERVER_JAVA_HEAPSIZE.
                         getDefaultValue(zk.getServiceVersion()));
              ratio = (double)(ComputationFunctions.convertHostRamToUsableRam(hostRam) -
                  totalMin) / (totalIdeal - totalMin);
            } else {
              // Any host id other than 0, 1 or 2 stops the setup, because there is no expected
              // ratio for it.
              throw new IllegalStateException("Expected only three hosts");
            }

            host.setTotalPhysMemBytes(hostRam);
            expectedHosts.put(host, ratio);
          }
        }
      };

    RulesRunnable post = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          FactType hmaType = sdp.getRulesEngine().
              getFactType(HOST_MEMORY_AVAILABILITY);
          for (Object hma : session.getQueryResults(
                   HOST_MEMORY_AVAILABILITY_QUERY, HOST_MEMORY_AVAILABILITY_OBJ)) {
            DbHost host = (DbHost) hmaType.get(hma, "host");
            double ratio = (double) hmaType.get(hma, "ratio");

            // remove returns null for a host that was not expected or was already reported, and
            // assertNotNull turns that into a failure.
            Double expectedRatio = expectedHosts.remove(host);
            assertNotNull(expectedRatio);
            // Double.equals compares exactly, so the rules must produce the very same double as
            // the formula above, not just a close one.
            assertEquals(expectedRatio, Double.valueOf(ratio));
          }
          assertTrue(expectedHosts.isEmpty());
        }
    };

    runTest(3, pre, post);
  }

  /**
   * A single host runs a DataNode and a Balancer, with RAM between their combined min and ideal.
   * The test checks the DataNode heap the rules write.
   */
  @Test
  public void testBasicRoleConfiguration() {
    // The AtomicLong acts as a final holder so the anonymous pre callback can pass its expected
    // value to the post callback.
    final AtomicLong expectedHeapSize = new AtomicLong();
    RulesRunnable pre = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          // Create one host, with one datanode role and one balancer role
          DbHost host = Iterables.getOnlyElement(hosts);
          RulesTestUtils.createCluster(shr, session, host,
              ImmutableSet.of(HdfsServiceHandler.RoleNames.DATANODE,
                  HdfsServiceHandler.RoleNames.BALANCER));

          // Set the host memory to be in between the minimum and ideal. Note that
          // the DN_max_locked_memory strategy is absolute, so take that into
          // account as well.
          MemoryParamSpec nps1 = HdfsParams.DATANODE_JAVA_HEAPSIZE;
          NumericParamSpec nps2 = HdfsParams.BALANCER_JAVA_HEAPSIZE;
          MemoryParamSpec nps3 = HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY;

          // The DataNode locked-memory min is added as-is, not through convertJavaHeapToRam, while
          // both heap mins are converted together.
          long totalMin =
              ComputationFunctions.convertJavaHeapToRam(nps1.getMin() + nps2.getMin()) +
              nps3.getMin();
          long totalIdeal =
              ComputationFunctions.convertJavaHeapToRam(
                  nps1.getDefaultValue(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE) +
                  nps2.getDefaultValue(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE));
          totalIdeal += nps3.getDefaultValue(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

          long ram = setupHostRam(session, host, totalMin, totalIdeal);
          assertTrue(ram >= totalMin && ram <= totalIdeal);

          // A fixed expected DataNode heap in bytes for the RAM chosen above; it changes if the
          // params or conversion functions change.
          expectedHeapSize.set(1218445312L);
        }
      };

    RulesRunnable post = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          // Exactly one config with the DataNode heap attribute must exist: a second one trips
          // assertNull, and none trips assertNotNull.
          DbConfig desired = null;
          for (DbConfig c : session.findAllConfigs()) {
            if (!c.getAttr().equals(HdfsParams.DATANODE_JAVA_HEAPSIZE.getTemplateName()))
              continue;
            assertNull(desired);
            desired = c;
          }
          assertNotNull(desired);
          // Config values are stored as strings, so the heap is parsed before the compare; a
          // non-numeric value throws NumberFormatException.
          long heapSize = Long.valueOf(desired.getValue());

          assertEquals(expectedHeapSize.get(), heapSize);
        }
      };

    runTest(1, pre, post);
  }

  /**
   * One Impala daemon runs on a 10 GiB host, and the memory limit the rules write must equal
   * calculateProportion applied with min 0, the ideal for the usable RAM, and proportion 1.0.
   */
  @Test
  public void testImpalaMemoryLimitRoleConfiguration() {
    final AtomicLong expectedMemoryLimit = new AtomicLong();
    RulesRunnable pre = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          // Create one host, with one Impalad role.
          DbHost host = Iterables.getOnlyElement(hosts);

          // RAM is set before createCluster so it is already on the host when the cluster facts
          // are created.
          host.setTotalPhysMemBytes(10L * 1024 * 1024 * 1024);
          RulesTestUtils.createCluster(shr, session, host,
              ImmutableSet.of(ImpalaServiceHandler.RoleNames.IMPALAD),
              CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);

          long min = 0L;
          long ram = ComputationFunctions.convertHostRamToUsableRam(host.getTotalPhysMemBytes());
          long ideal = ComputationFunctions.calculateImpalaDaemonMemLimitIdeal(ram);
          expectedMemoryLimit.set(
              ComputationFunctions.calculateProportion(min, ideal, 1.0, 1048576L));
        }
      };

    RulesRunnable post = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          DbConfig desired = null;
          for (DbConfig c : session.findAllConfigs()) {
            if (!c.getAttr().equals(ImpalaParams.IMPALAD_MEMORY_LIMIT.getTemplateName()))
              continue;
            assertNull(desired);
            desired = c;
          }
          assertNotNull(desired);
          long memoryLimit = Long.valueOf(desired.getValue());

          assertEquals(expectedMemoryLimit.get(), memoryLimit);
        }
      };

    runTest(1, pre, post);
  }

  /**
   * One host's setup for the NodeManager test: its RAM in whole GiB, stored in bytes (4 becomes
   * 4,294,967,296), and the container memory value expected for it.
   */
  private static class HostDef {
    private long ram;
    private long expectedCfg;
    HostDef(long ramGb, long expectedCfg) {
      this.ram = ramGb * 1024L * 1024 * 1024;
      this.expectedCfg = expectedCfg;
    }
  }

  /**
   * Runs three separate sessions: a 1 GiB host, which expects the MR2 application master default,
   * a 4 GiB host, and all three sizes together. The mixed run checks that each host's own group
   * gets its own value when hosts differ.
   */
  @Test
  public void testNMContainerMemoryConfiguration() {
    long amSize = (long)MR2Params.AM_RESOURCE_MB.
        getDefaultValue(CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE);
    testNMContainerMem(Lists.newArrayList(new HostDef(1, amSize)));
    testNMContainerMem(Lists.newArrayList(new HostDef(4, 1945)));
    testNMContainerMem(Lists.newArrayList(new HostDef(1, amSize),
        new HostDef(4, 1945), new HostDef(8, 5222)));
  }

  /**
   * Gives each host its own NodeManager role group holding one role, so each container memory
   * config can be traced back to one host.
   */
  private void testNMContainerMem(final List<HostDef> hostDefs) {
    final Map<DbHost, HostDef> host2def = Maps.newHashMap();
    final String svcName = "yarn1";
    RulesRunnable pre = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          DbCluster cluster = new DbCluster("default", 5L);
          DbService s = RulesTestUtils.createService(shr, cluster, svcName, "YARN");
          session.insert(s);
          session.insert(new ServiceConfiguration(s));

          // Create a role group for the NodeManager
          String roleType = YarnServiceHandler.RoleNames.NODEMANAGER.name();
          for (DbHost host : hosts) {
            // Group and role are both named "nm-" plus the host id, which keeps them unique per
            // host within the service.
            DbRoleConfigGroup group = new DbRoleConfigGroup(roleType, "nm-" + host.getId());
            s.addRoleConfigGroup(group);
            // Create a role for each nodemanager
            DbRole role = DbTestUtils.createRole(
                group.getName(),
                host,
                roleType,
                s);
            group.addRole(role);
            session.insert(role);

            // Definitions are taken from the front of the list in host order, which empties the
            // caller's list. runTest reads hostDefs.size() before pre runs, so the host count is
            // taken before any removal.
            HostDef def = hostDefs.remove(0);
            host2def.put(host, def);
            host.setTotalPhysMemBytes(def.ram);
          }

          // Create another YARN service with no NodeManagers
          s = RulesTestUtils.createService(shr, cluster, "yarn2-noNMs", "YARN");
          session.insert(s);
        }
      };

    RulesRunnable post = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          for (DbConfig c : session.findAllConfigs()) {
            if (!c.getAttr().equals(YarnParams.NM_CONTAINER_MEMORY.getTemplateName())) {
              continue;
            }

            // Each container memory config must belong to a NodeManager role group with exactly
            // one role of yarn1 on a known host; getOnlyElement throws if the group has zero roles
            // or more than one.
            DbRoleConfigGroup group = c.getRoleConfigGroup();
            assertNotNull(group);
            assertEquals(YarnServiceHandler.RoleNames.NODEMANAGER.name(),
                         group.getRoleType());
            DbRole role = Iterables.getOnlyElement(group.getRoles());
            assertNotNull(role);
            assertEquals(svcName, role.getService().getName());
            HostDef def = host2def.remove(role.getHost());
            assertNotNull(def);
            // Both sides are compared as Long, so a value formatted differently but numerically
            // equal still passes.
            assertEquals(Long.valueOf(def.expectedCfg), Long.valueOf(c.getValue()));
          }

          // An empty map means every host received exactly one container memory config.
          assertTrue(host2def.isEmpty());
        }
      };

    runTest(hostDefs.size(), pre, post);
  }

  /**
   * One TaskTracker host with 32 GiB and 16 cores must get exactly one map-slot config and one
   * reduce-slot config, with the fixed values 10 and 8.
   */
  @Test
  public void testTasksRoleConfiguration() {
    RulesRunnable pre = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          // Create one host, with one tasktracker role
          DbHost host = Iterables.getOnlyElement(hosts);

          host.setTotalPhysMemBytes(32L * 1024 * 1024 * 1024);
          // Set the cores to be 2*MIN(memMaxMaps, memMaxReduces), so that
          // MAX(memMaxMaps, memMaxReduces) is used
          host.setNumCores(16L);

          RulesTestUtils.createCluster(shr, session, host,
              ImmutableSet.of(MapReduceServiceHandler.RoleNames.TASKTRACKER), 5L);
        }
      };

    RulesRunnable post = new RulesRunnable() {
        @Override
        public void run(List<DbHost> hosts, RulesEngine.RulesSession session) {
          // Each config is taken at most once: a repeat trips assertNull, and a missing one is
          // caught by the assertNotNull checks after the loop.
          DbConfig maxMaps = null;
          DbConfig maxReduces = null;
          for (DbConfig c : session.findAllConfigs()) {
            if (c.getAttr().equals(MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM.getTemplateName())) {
              assertNull(maxMaps);
              maxMaps = c;
            } else if (c.getAttr().equals(
                MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM.getTemplateName())) {
              assertNull(maxReduces);
              maxReduces = c;
            }
          }
          assertNotNull(maxMaps);
          assertNotNull(maxReduces);

          // Because of this host's settings, we get 10 maps and 8 reduces.
          assertEquals(String.valueOf(10), maxMaps.getValue());
          assertEquals(String.valueOf(8), maxReduces.getValue());
        }
      };

    runTest(1, pre, post);
  }
}
