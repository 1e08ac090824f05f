package com.wellerix.cmf.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class HiveOnSparkTest extends RulesBaseTest {

  private static final Release RELEASE = CdhReleases.LATEST_CDH6_RELEASE;

  // Place to convert from gigabytes to megabytes
  private static long GIG_IN_MB = 1024;

  // To ensure unique roles and role config groups
  private int id = 0;

  // All the roles we'll be working with, keyed by role config group
  Multimap<DbRoleConfigGroup, DbRole> rolesByGroup;

  // extra facts that get set up by each particular test case
  // the rolesByGroup map is automatically added to this in the getFacts method
  List<Object> extraFacts;

  DbService hive;
  DbService yarn;
  DbService spark;

  // The role config group for HS2, we expect all the hive-on-spark configs to
  // get set on this.
  DbRoleConfigGroup hs2Group;

  private DbService mockService(String type, String name) {
    DbService s = mock(DbService.class);
    when(s.getServiceType()).thenReturn(type);
    when(s.getName()).thenReturn(name);
    when(s.getConfigRelease()).thenReturn(RELEASE);
    return s;
  }

  @Before
  public void localSetup() {
    setupWithService("HIVE", HiveServiceHandler.RoleNames.HIVESERVER2.name());
  }

  public void setupWithService(String hiveServiceName, String hs2RoleName) {
    rolesByGroup = HashMultimap.create();
    extraFacts = Lists.newArrayList();

    hive = mockService(hiveServiceName, "hive1");
    extraFacts.add(new ServiceConfiguration(hive));

    yarn = mockService("YARN", "yarn1");

    // Hive doesn't care what's in the gateway 'base group' of Yarn, so we
    // simply create it here.
    DbRoleConfigGroup yarnGatewayGroup = createGroup(yarn, YarnServiceHandler.RoleNames.GATEWAY.name(), 1);
    // The rules look up the Yarn gateway base group through the service, so the mock has to return
    // it or that lookup would come back empty.
    when(yarn.getBaseRoleConfigGroup(YarnServiceHandler.RoleNames.GATEWAY.name())).thenReturn(yarnGatewayGroup);

    spark = mockService("SPARK_ON_YARN", "spark1");

    // Make it so that Hive depends on Yarn and Spark
    extraFacts.add(createServiceConfig(hive, HiveParams.MAPREDUCE_YARN.getTemplateName(), "yarn1"));
    extraFacts.add(createServiceConfig(hive, HiveParams.SPARK_ON_YARN.getTemplateName(), "spark1"));

    // Create hs2Group, which all the configs are expected to get set on.
    hs2Group = createGroup(hive, hs2RoleName, 1);
  }

  /**
   * Creates a role config group and a number of attached roles.
   */
  DbRoleConfigGroup createGroup(DbService service, String roleType, int numRoles) {
    DbRoleConfigGroup g = mock(DbRoleConfigGroup.class);
    String serviceType = service.getServiceType();
    // The id suffix keeps the group names distinct, so several groups of the same role type on one
    // service stay separate facts.
    when(g.getName()).thenReturn(serviceType + "-" + roleType + "-group" + id++);
    when(g.getService()).thenReturn(service);
    when(g.getRoleType()).thenReturn(roleType);
    when(g.getConfigRelease()).thenReturn(RELEASE);

    for (int i = 0; i < numRoles; i++) {
      DbRole r = mock(DbRole.class);
      when(r.getService()).thenReturn(service);
      when(r.getRoleConfigGroup()).thenReturn(g);
      when(r.getRoleType()).thenReturn(roleType);
      // Roles are collected per group, and getFacts inserts both the groups and their roles, so a
      // group created with zero roles is never inserted by that path.
      rolesByGroup.put(g, r);
    }
    return g;
  }

  private Object[] getFacts() {
    List<Object> facts = Lists.newArrayList();
    facts.addAll(rolesByGroup.keySet());
    facts.addAll(rolesByGroup.values());
    facts.addAll(extraFacts);
    facts.add(hive);
    facts.add(yarn);
    facts.add(spark);
    return facts.toArray();
  }

  /**
   * The ServiceHandlerRegistry mock hands every role the same RoleHandler, which in turn returns a
   * mocked ResourceManagementHandler.
   */
  private void runTest(long expectedSparkCores, long expectedTotalDriverMemory, long expectedTotalExecutorMemory) {
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    when(shr.getRoleHandler(any(DbRole.class))).thenReturn(rh);

    // Each expected value is derived from the totals passed in: driver memory splits 90% heap and
    // 10% overhead, executor memory splits 85% heap and 15% overhead. Only the overhead shares are
    // divided by 1024 * 1024, so the heap values are expected in bytes and the overhead values in
    // megabytes. For example, a 1073741824 byte driver total expects a heap of 966367641 and an
    // overhead of 102.
    Set<DbConfig> expectedConfigs = ImmutableSet.of(
        new DbConfig(hive, hs2Group, HiveParams.HS2_SPARK_EXECUTOR_CORES.getTemplateName(),
            Long.toString(expectedSparkCores)),
        new DbConfig(hive, hs2Group, HiveParams.HS2_SPARK_DRIVER_MEMORY.getTemplateName(),
            Long.toString((long) (expectedTotalDriverMemory * 0.9))),
        new DbConfig(hive, hs2Group, HiveParams.HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD.getTemplateName(),
            Long.toString((long) (expectedTotalDriverMemory * 0.1 / (1024 * 1024)))),
        new DbConfig(hive, hs2Group, HiveParams.HS2_SPARK_EXECUTOR_MEMORY.getTemplateName(),
            Long.toString((long) (expectedTotalExecutorMemory * 0.85))),
        new DbConfig(hive, hs2Group, HiveParams.HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD.getTemplateName(),
            Long.toString((long) (expectedTotalExecutorMemory * 0.15 / (1024 * 1024)))));

    // The expected configs should be inserted, because all the required
    // dependencies are set up.
    assertResults(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION), shr, expectedConfigs, getFacts());
  }

  // verify that the picked value is never the worst value to reserve
  @Test
  public void testPickSparkCores() {
    // The arguments read as total cores, per-node cores, then the leftover cores for sizes 4, 5
    // and 6. Ties go to the larger size: with leftovers 2, 2, 2 the answer is 6, while a strictly
    // smaller leftover wins, so 1, 2, 3, 4 gives 4.
    assertEquals(4, ComputationFunctions.pickHiveSparkCores(10L,  1L, 2L, 3L, 4L));
    assertEquals(5, ComputationFunctions.pickHiveSparkCores(10L,  1L, 3L, 0L, 2L));
    assertEquals(6, ComputationFunctions.pickHiveSparkCores(10L,  1L, 3L, 3L, 1L));
    assertEquals(5, ComputationFunctions.pickHiveSparkCores(10L,  1L, 2L, 2L, 3L));
    assertEquals(6, ComputationFunctions.pickHiveSparkCores(10L,  1L, 2L, 2L, 2L));

    // When the per-node cores are below 4, the pick falls back to the node's own core count, as
    // with 1, 2 and 3 here.
    assertEquals(1, ComputationFunctions.pickHiveSparkCores(1L,  1L, 1L, 1L, 1L));
    assertEquals(2, ComputationFunctions.pickHiveSparkCores(2L,  2L, 2L, 2L, 2L));
    assertEquals(1, ComputationFunctions.pickHiveSparkCores(3L,  1L, 3L, 3L, 3L));
    assertEquals(4, ComputationFunctions.pickHiveSparkCores(10L, 2L, 6L, 10L, 10L));
    assertEquals(4, ComputationFunctions.pickHiveSparkCores(14L, 2L, 2L, 14L, 14L));
    // With leftovers 4, 10, 54 the smallest leftover picks 4, yet 5 is expected, so the choice
    // depends on more than the leftover alone.
    assertEquals(5, ComputationFunctions.pickHiveSparkCores(54L, 4L, 10L, 4L, 54L));
    assertEquals(6, ComputationFunctions.pickHiveSparkCores(65L, 5L, 21L, 10L, 5L));
  }

  @Test
  public void testCalculateHiveSparkDriverMemory() {
    // smallest we go is 128M
    assertEquals(134217728L, ComputationFunctions.calculateHiveSparkDriverMemory(128L));
    // Driver memory is a step function of the per-node NodeManager memory in MB and returns bytes.
    // The tiers are 256 MiB, 1 GiB, 4 GiB and 12 GiB, and 128 MB maps to exactly 128 MiB.
    assertEquals(268435456L, ComputationFunctions.calculateHiveSparkDriverMemory(512L));
    // 10% of 1G = 100M < 256M
    assertEquals(1073741824L, ComputationFunctions.calculateHiveSparkDriverMemory(GIG_IN_MB));
    assertEquals(1073741824L, ComputationFunctions.calculateHiveSparkDriverMemory(11L * GIG_IN_MB));
    // 10% of 12G = 1228.8M > 256M
    assertEquals(4294967296L, ComputationFunctions.calculateHiveSparkDriverMemory(12L * GIG_IN_MB));
    assertEquals(4294967296L, ComputationFunctions.calculateHiveSparkDriverMemory(40L * GIG_IN_MB));
    assertEquals(12884901888L, ComputationFunctions.calculateHiveSparkDriverMemory(50L * GIG_IN_MB));
    assertEquals(12884901888L, ComputationFunctions.calculateHiveSparkDriverMemory(512L * GIG_IN_MB));
  }

  // The total amount of executor memory is returned in bytes
  @Test
  public void testCalculateHiveSparkExecutorMemoryTotal() {
    // For 50 GiB of memory, 12 vcores and 6 cores per executor, 6/12 of 50 GiB gives 25 GiB, which
    // is 26843545600 bytes. The 900 GiB case with 64 vcores and 7 cores yields exactly 100 GiB.
    assertEquals(26843545600L, ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(50L * GIG_IN_MB, 12L, 6L));
    // With 16 GiB, 8 vcores and 7 cores, the plain 7/8 share would be 14 GiB, but 16 GiB is
    // expected, so the result is not a simple proportion.
    assertEquals(17179869184L, ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(16L * GIG_IN_MB, 8L, 7L));
    assertEquals(107374182400L, ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(900L * GIG_IN_MB, 64L, 7L));
  }

  // Some simple integration tests.
  @Test
  public void testTenNodeCluster() {
    // 10 nodes with 64 GiB, which we'd expect to use 6 cores. 1 node for RM,
    // and 9 for NM.
    DbRoleConfigGroup nmGroup = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 9);
    extraFacts.add(new ServiceConfiguration(yarn));
    extraFacts.add(createGroupConfig(nmGroup, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "12"));
    extraFacts.add(createGroupConfig(nmGroup, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(64L * GIG_IN_MB)));

    long expectedSparkCores = 6L;
    long expectedTotalDriverMemory = ComputationFunctions.calculateHiveSparkDriverMemory(64L * GIG_IN_MB);
    long expectedTotalExecutorMemory = ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(64L * GIG_IN_MB, 12L, 6L);
    runTest(expectedSparkCores, expectedTotalDriverMemory, expectedTotalExecutorMemory);
  }

  // Sets up a group of two NodeManagers with 16 cores and 128 GiB each.
  private void setupGroupWasting0_2_8() {
    extraFacts.add(new ServiceConfiguration(yarn));

    DbRoleConfigGroup nmGroup16Cores = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 2);
    extraFacts.add(createGroupConfig(nmGroup16Cores, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "16"));
    extraFacts.add(createGroupConfig(nmGroup16Cores, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(128L * GIG_IN_MB)));
  }

  public void testMultipleGroupsPart1() {
    setupGroupWasting0_2_8();

    long expectedSparkCores = 4L;
    // Total memory per node is 128 gigs
    long expectedTotalDriverMemory = ComputationFunctions.calculateHiveSparkDriverMemory(128L * GIG_IN_MB);
    // Two 16-core nodes give 32 total cores and 16 per node; 4 divides 16 evenly, so 4 cores per
    // executor is expected.
    long expectedTotalExecutorMemory = ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(128L * GIG_IN_MB, 16L, 4L);
    runTest(expectedSparkCores, expectedTotalDriverMemory, expectedTotalExecutorMemory);
  }

  @Test
  public void testMultipleGroups() {
    setupGroupWasting0_2_8();

    DbRoleConfigGroup nmGroup7Cores = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 3);
    extraFacts.add(createGroupConfig(nmGroup7Cores, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "7"));
    extraFacts.add(createGroupConfig(nmGroup7Cores, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(32L * GIG_IN_MB)));

    // The smaller 7 core group determines the settings
    long expectedSparkCores = 5L;
    long expectedTotalDriverMemory = ComputationFunctions.calculateHiveSparkDriverMemory(32L * GIG_IN_MB);
    // Per-node values come from the smallest group, with 7 vcores and 32 GiB, even though the
    // larger group is also present.
    long expectedTotalExecutorMemory = ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(32L * GIG_IN_MB, 7L, 5L);
    runTest(expectedSparkCores, expectedTotalDriverMemory, expectedTotalExecutorMemory);
  }

  @Test
  public void testDoNotRunBefore54() {
    setupGroupWasting0_2_8();

    // Make sure that we're not running the logic at all on CDH5.3.
    for (Object o : getFacts()) {
      if (o instanceof ConfigValueProvider) {
        ConfigValueProvider cvp = (ConfigValueProvider) o;
        when(cvp.getConfigRelease()).thenReturn(CdhReleases.CDH5_3_0);
      }
    }

    assertResults(ImmutableList.of(RulesEngine.AgendaGroup.POST_CONFIGURATION),
        mock(ServiceHandlerRegistry.class), ImmutableSet.of(), getFacts());

    for (DbConfig c : session.findAllConfigs()) {
      // Configs are compared by identity with the mocked HS2 group, because only that group is
      // expected to carry Hive-on-Spark settings.
      if (hs2Group == c.getRoleConfigGroup()) {
        // no spark configs should have been inserted.
        assertFalse("No spark configs should have been inserted, but found " + c.getAttr(),
            c.getAttr().contains("spark"));
      }
    }
  }

  // Verify that we use the minimum number of vcores to set spark.executor
  // cores on this group, because the others need to be able to support it.
  @Test
  public void testPickMinCores() {
    extraFacts.add(new ServiceConfiguration(yarn));

    DbRoleConfigGroup nmGroup3Cores = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 1);
    extraFacts.add(createGroupConfig(nmGroup3Cores, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "3"));
    extraFacts.add(createGroupConfig(nmGroup3Cores, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(16L * GIG_IN_MB)));

    DbRoleConfigGroup nmGroup2Cores = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 1);
    extraFacts.add(createGroupConfig(nmGroup2Cores, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "2"));
    extraFacts.add(createGroupConfig(nmGroup2Cores, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(16L * GIG_IN_MB)));

    // The 2 cores group limits the number of cores to 2, rather than
    // overcommitting.
    long expectedSparkCores = 2L;
    long expectedTotalDriverMemory = ComputationFunctions.calculateHiveSparkDriverMemory(16L * GIG_IN_MB);
    long expectedTotalExecutorMemory = ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(16L * GIG_IN_MB, 2L, 2L);
    runTest(expectedSparkCores, expectedTotalDriverMemory, expectedTotalExecutorMemory);
  }

  // Verify that we set defaults properly and don't get confused by an empty
  // group
  @Test
  public void testDefaultYarnValuesAndEmptyGroup() {
    DbRoleConfigGroup goodDefaultGroup = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 3);
    // No ServiceConfiguration for Yarn and no group configs are added here, so the NodeManager
    // values have to come from the release defaults.
    DbRoleConfigGroup emptyGroup = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 0);

    // Flag the empty group at us, make sure it doesn't cause an exception.
    extraFacts.add(emptyGroup);

    long cores = YarnParams.NM_CONTAINER_VCORES.getDefaultValue(RELEASE);
    long mem = YarnParams.NM_CONTAINER_MEMORY.getDefaultValue(RELEASE);

    // The expected core count is recomputed with the same inputs the rule should derive for three
    // default-sized NodeManagers: the total vcores, the per-node vcores, and the cores left over
    // on all three nodes for executor sizes 4, 5 and 6.
    long sparkCores = ComputationFunctions.pickHiveSparkCores(3 * cores, cores, 3 * (cores % 4), 3 * (cores % 5), 3 * (cores % 6));

    runTest(sparkCores, ComputationFunctions.calculateHiveSparkDriverMemory(mem),
        ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(mem, cores, sparkCores));

    // Check that the default values are properly set on the goodDefaultGroup.
    boolean foundVcores = false;
    boolean foundMem = false;
    for (DbConfig c : session.findAllConfigs()) {
      if (goodDefaultGroup == c.getRoleConfigGroup()) {
        // Each default must appear exactly once on the group, and the assertFalse checks catch a
        // second insertion.
        if (YarnParams.NM_CONTAINER_VCORES.getTemplateName().equals(c.getAttr())) {
          assertEquals(Long.toString(cores), c.getValue());
          assertFalse(foundVcores);
          foundVcores = true;
          continue;
        }
        if (YarnParams.NM_CONTAINER_MEMORY.getTemplateName().equals(c.getAttr())) {
          assertEquals(Long.toString(mem), c.getValue());
          assertFalse(foundMem);
          foundMem = true;
        }
      }
    }
    assertTrue(foundVcores);
    assertTrue(foundMem);
  }

  @Test
  public void testSparkCoresExceedsVcoresOnSomeHosts() {
    extraFacts.add(new ServiceConfiguration(yarn));

    DbRoleConfigGroup nmGroup4Cores = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 1);
    extraFacts.add(createGroupConfig(nmGroup4Cores, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "4"));
    extraFacts.add(createGroupConfig(nmGroup4Cores, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(16L * GIG_IN_MB)));

    DbRoleConfigGroup nmGroup2Cores = createGroup(yarn, YarnServiceHandler.RoleNames.NODEMANAGER.name(), 1);
    extraFacts.add(createGroupConfig(nmGroup2Cores, YarnParams.NM_CONTAINER_VCORES.getTemplateName(), "2"));
    extraFacts.add(createGroupConfig(nmGroup2Cores, YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        Long.toString(4L * GIG_IN_MB)));

    int vcores = 4;
    // The executor cores are expected to equal the larger group's 4 vcores even though the second
    // group has only 2, which contrasts with testPickMinCores, where 3 and 2 yield 2.
    int sparkCores = 4;

    runTest(sparkCores, ComputationFunctions.calculateHiveSparkDriverMemory(16L * GIG_IN_MB),
        ComputationFunctions.calculateHiveSparkExecutorMemoryTotal(16L * GIG_IN_MB, vcores, sparkCores));
  }
}
