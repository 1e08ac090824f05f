/*
 * Tests the rules engine's MEMORY_ALLOCATION_RM agenda group, which turns a role's host, service
 * version and resource share into RoleMemoryRequirement facts. Each test builds Mockito mocks for
 * a service, role, host, config group and handler registry, inserts them with a GroupResourceShare
 * percentage where one applies, and runs the FIND_ALL_ROLE_MEMORY_REQUIREMENTS query through
 * assertResults. Results are compared with maps keyed "role", "nps", "requested", "consumed" and
 * "roundToNearest". Expected numbers are recomputed with the same ComputationFunctions helpers, so
 * the tests check which inputs, shares and caps feed each requirement rather than fixed literal
 * values.
 */
package com.wellerix.cmf.rman;

import static com.wellerix.cmf.rules.ComputationFunctions.calculateContainerMemMBMin;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateMapSlots;
import static com.wellerix.cmf.rules.ComputationFunctions.calculateReduceSlots;
import static com.wellerix.cmf.rules.ComputationFunctions.convertHostRamToUsableJavaHeap;
import static com.wellerix.cmf.rules.ComputationFunctions.convertHostRamToUsableRam;
import static com.wellerix.cmf.rules.ComputationFunctions.convertJavaHeapToRam;
import static com.wellerix.cmf.rules.ComputationFunctions.scaleByPercentage;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.rules.ImpalaUsesYarnFact;
import com.wellerix.cmf.rules.MemoryRange;
import com.wellerix.cmf.rules.RoleMemoryRequirement;
import com.wellerix.cmf.rules.RulesBaseTest;
import com.wellerix.cmf.rules.RulesEngine.AgendaGroup;
import com.wellerix.cmf.rules.ServiceConfiguration;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.junit.Test;
import org.mockito.Matchers;

/**
 * assertResults and roleMemoryRequirementToMap come from RulesBaseTest; every test here funnels
 * its facts and expected maps through assertResults.
 */
public class MemoryAllocationRMTest extends RulesBaseTest {

  /**
   * Fact type names handed to assertResults, followed by the query name and the variable that the
   * query binds for each RoleMemoryRequirement it returns.
   */
  private static final String MEMORY_RANGE =
      "MemoryRange";
  private static final String ROLE_MEMORY_REQUIREMENT =
      "RoleMemoryRequirement";
  private static final String ROLE_MEMORY_REQUIREMENT_QUERY =
      "FIND_ALL_ROLE_MEMORY_REQUIREMENTS";
  private static final String ROLE_MEMORY_REQUIREMENT_OBJ = "$rmr";

  /**
   * Byte sizes used as host RAM inputs and caps; for example FOUR_GB is 4 * 1024 * 1048576 =
   * 4294967296 bytes.
   */
  private static final long ONE_MB = 1024L * 1024L;
  private static final long FOUR_GB = 4L * 1024L * ONE_MB;
  private static final long THIRTY_TWO_GB = 32L * 1024L * ONE_MB;
  private static final long ONE_HUNDRED_GB = 100L * 1024L * ONE_MB;
  /**
   * Upper bound applied to the expected DataNode ideal heap in runDatanodeTest, 8 * 1024 * 1048576
   * = 8589934592 bytes.
   */
  private static final long PRODUCT_MAX_DATANODE_HEAP = 8L * 1024L * ONE_MB;

  /**
   * Core harness that the other runTest overloads delegate to. It mocks one role on one host in
   * one service and group, wires the registry to return the service and role handlers, and inserts
   * the facts. It then asserts that the query returns exactly the expected maps. Each expected map
   * must be mutable, because the mocked role is added to it here under "role".
   */
  private void runTest(String serviceType,
      Release version,
      String roleType,
      Collection<String> factTypes,
      String query,
      String queryObj,
      int percentage,
      long hostRam,
      Map<String, String> roleConfigs,
      Collection<Map<String, Object>> expected,
      boolean consumptionTest) {
    DbService s = mock(DbService.class);
    DbRoleConfigGroup g = mock(DbRoleConfigGroup.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    ConfigSpec cs = mock(ConfigSpec.class);
    ServiceHandler sh = mock(ServiceHandler.class);
    // The service handler hands back a bare ConfigSpec mock, so any parameter lookup through it
    // returns Mockito defaults.
    when(sh.getConfigSpec()).thenReturn(cs);

    RoleHandler rh = mock(RoleHandler.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(s.getServiceType()).thenReturn(serviceType);
    when(s.getServiceVersion()).thenReturn(version);
    when(r.getHost()).thenReturn(h);
    when(r.getRoleType()).thenReturn(roleType);
    when(r.getRoleConfigGroup()).thenReturn(g);
    when(r.getService()).thenReturn(s);
    // Role-level overrides come from roleConfigs; most callers pass an empty map, so the rules
    // fall back to defaults.
    when(r.getConfigsMap()).thenReturn(roleConfigs);
    // The role is put into each map before the map is added to the hash set. A map changed after
    // insertion would sit in the wrong hash bucket, and later comparisons could miss it.
    Set<Map<String, Object>> expectedCopy = Sets.newHashSet();
    for (Map<String, Object> e : expected) {
      e.put("role", r);
      expectedCopy.add(e);
    }
    // Host RAM in bytes is the main input to the ideal values the expected maps were computed
    // from.
    when(h.getTotalPhysMemBytes()).thenReturn(hostRam);
    when(shr.get(s)).thenReturn(sh);
    when(shr.getRoleHandler(r)).thenReturn(rh);
    // Setup the mock ResourceManagementHandler with the parameters that
    // should be on the role, according to the cases to be test. We could
    // also just use the RH's default annotated parameters.
    ImmutableSet.Builder<MemoryParamSpec> params = ImmutableSet.builder();
    // Only parameters that appear under "nps" in the expected maps are reported by the mocked
    // ResourceManagementHandler. The rules therefore see exactly the parameters the test expects
    // results for, and the ImmutableSet builder collapses duplicates.
    for (Map<String, Object> bean : expected) {
      for (Entry<String, Object> e : bean.entrySet()) {
        if (e.getKey().equals("nps")) {
          params.add((MemoryParamSpec)e.getValue());
        }
      }
    }
    when(rmh.getMemoryParams()).thenReturn(params.build());
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    Set<Object> facts = Sets.newHashSet();
    facts.add(s);
    facts.add(new ServiceConfiguration(s));
    facts.add(r);
    facts.add(h);
    // Consumption tests leave out the GroupResourceShare, so the group has no percentage. Their
    // expected maps carry a null "requested" and only a "consumed" range.
    if (!consumptionTest) {
      facts.add(new GroupResourceShare(g, percentage));
    }
    // The set's iteration order does not matter because the facts are passed as an unordered
    // array.
    assertResults(AgendaGroup.MEMORY_ALLOCATION_RM,
        shr,
        factTypes,
        query,
        queryObj,
        expectedCopy,
        facts.toArray());
  }

  /**
   * Same as the full harness, with no role configuration overrides.
   */
  private void runTest(String serviceType,
      Release version,
      String roleType,
      Collection<String> factTypes,
      String query,
      String queryObj,
      int percentage,
      long hostRam,
      Collection<Map<String, Object>> expected,
      boolean consumptionTest) {
    runTest(serviceType,
        version,
        roleType,
        factTypes,
        query,
        queryObj,
        percentage,
        hostRam,
        ImmutableMap.<String, String>of(),
        expected,
        consumptionTest);
  }

  /**
   * Same as above, pinned to CDH5_0_0 so that version-dependent defaults used by callers match
   * what the rules read.
   */
  private void runTest(String serviceType,
      String roleType,
      Collection<String> factTypes,
      String query,
      String queryObj,
      int percentage,
      long hostRam,
      Collection<Map<String, Object>> expected,
      boolean consumptionTest) {
    runTest(serviceType,
        CdhReleases.CDH5_0_0,
        roleType,
        factTypes,
        query,
        queryObj,
        percentage,
        hostRam,
        expected,
        consumptionTest);
  }

  /**
   * Expected NodeManager container memory is worked out in megabytes. Host RAM is divided by
   * ONE_MB first (FOUR_GB gives 4096), then converted to usable RAM and scaled by the percentage.
   * Because the value is already in whole megabytes, roundToNearest is 1. The minimum comes from
   * the version-specific container minimum.
   */
  private void runContainersTest(int percentage, long hostRam) {
    long min = calculateContainerMemMBMin(CdhReleases.CDH5_0_0);
    long ideal = scaleByPercentage(
        convertHostRamToUsableRam(hostRam / ONE_MB), percentage);
    Map<String, Object> expected = Maps.newHashMap();
    expected.put("nps", YarnParams.NM_CONTAINER_MEMORY);
    expected.put("requested",
        ImmutableMap.of("min", Long.valueOf(min), "ideal", Long.valueOf(ideal),
        "unit", ParamUnits.MEGABYTES));
    // Requested and consumed share one map instance, so the container memory is expected to count
    // fully against the host.
    expected.put("consumed", expected.get("requested"));
    expected.put("roundToNearest", 1l);

    runTest("YARN",
        YarnServiceHandler.RoleNames.NODEMANAGER.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        percentage,
        hostRam,
        ImmutableSet.of(expected),
        false);
  }

  /**
   * Each family uses the same three size cases: 50% of 4 GiB, 20% of 32 GiB and 60% of 100 GiB.
   */
  @Test
  public void testContainersSmall() {
    runContainersTest(50, FOUR_GB);
  }

  @Test
  public void testContainersMedium() {
    runContainersTest(20, THIRTY_TWO_GB);
  }

  @Test
  public void testContainersLarge() {
    runContainersTest(60, ONE_HUNDRED_GB);
  }

  /**
   * Unlike the container case, impalad memory stays in bytes. Usable RAM is taken from the raw
   * byte count, the minimum is 256 * 1048576 = 268435456 bytes, and results round to one megabyte.
   */
  private void runImpaladTest(int percentage, long hostRam) {
    long min = 256 * ONE_MB;
    long ideal = scaleByPercentage(
        convertHostRamToUsableRam(hostRam), percentage);
    Map<String, Object> expected = Maps.newHashMap();
    expected.put("nps", ImpalaParams.IMPALAD_MEMORY_LIMIT);
    expected.put("requested",
        ImmutableMap.of("min", Long.valueOf(min), "ideal", Long.valueOf(ideal),
        "unit", ParamUnits.BYTES));
    expected.put("consumed", expected.get("requested"));
    expected.put("roundToNearest", ONE_MB);

    runTest("IMPALA",
        ImpalaServiceHandler.RoleNames.IMPALAD.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        percentage,
        hostRam,
        ImmutableSet.of(expected),
        false);
  }

  @Test
  public void testImpaladSmall() {
    runImpaladTest(50, FOUR_GB);
  }

  @Test
  public void testImpaladMedium() {
    runImpaladTest(20, THIRTY_TWO_GB);
  }

  @Test
  public void testImpaladLarge() {
    runImpaladTest(60, ONE_HUNDRED_GB);
  }

  /* impalad requires yarn, check that a consumption relationship between
   * them was automatically set up.
   */
  @Test
  public void testImpaladConsumptionWithYarnDependency() {
    // This role has no config group and no GroupResourceShare, only an ImpalaUsesYarnFact. The
    // expected requirement therefore has a null request and a zero consumed range, meaning impalad
    // reserves nothing of its own here.
    DbService s = mock(DbService.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    // Release.NULL is used instead of a CDH release, so no version-specific default feeds the
    // result.
    when(s.getServiceVersion()).thenReturn(Release.NULL);
    when(s.getServiceType()).thenReturn("IMPALA");
    when(r.getService()).thenReturn(s);
    when(r.getHost()).thenReturn(h);
    when(r.getRoleType())
        .thenReturn(ImpalaServiceHandler.RoleNames.IMPALAD.name());
    when(h.getTotalPhysMemBytes()).thenReturn(12345l);
    when(rmh.getMemoryParams())
        .thenReturn(ImmutableSet.of(ImpalaParams.IMPALAD_MEMORY_LIMIT));
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    when(shr.getRoleHandler(r)).thenReturn(rh);

    Map<String, Object> rmr = Maps.newHashMap();
    rmr.put("role", r);
    rmr.put("nps", ImpalaParams.IMPALAD_MEMORY_LIMIT);
    rmr.put("requested", null);
    rmr.put("consumed",
        ImmutableMap.of("min", Long.valueOf(0l), "ideal", Long.valueOf(0l),
            "unit", ParamUnits.BYTES));
    rmr.put("roundToNearest", 1l);

    assertResults(AgendaGroup.MEMORY_ALLOCATION_RM,
        shr,
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        ImmutableSet.of(rmr),
        s,
        new ImpalaUsesYarnFact(s),
        r,
        h);
  }

  /**
   * The CDH5 flag selects the release (CDH5_6_0 or CDH4_0_0), and with it which DataNode
   * requirements are expected. The heap is always expected; locked cache memory is expected only
   * for CDH5.
   */
  private void runDatanodeTest(int percentage, long hostRam,
      boolean isCdh5) {
    Release version = isCdh5 ? CdhReleases.CDH5_6_0 : CdhReleases.CDH4_0_0;
    ImmutableSet.Builder<Map<String, Object>> expected =
        ImmutableSet.builder();
    // Heap memory
    { // scoping to reuse variable names
      // The version's default heap serves as the requested minimum.
      long minHeap =
          HdfsParams.DATANODE_JAVA_HEAPSIZE.getDefaultValue(version)
              .longValue();

      int heapSharePct =
          HdfsParams.DATANODE_JAVA_HEAPSIZE.getAutoConfigShare(version);

      // Ideal heap: usable Java heap of the host, scaled by the role's percentage, then by the
      // heap parameter's auto-config share, and finally capped at 8 GiB. The cap only changes the
      // result when the doubly scaled value is larger.
      long idealHeap =
          Math.min(scaleByPercentage(
              scaleByPercentage(
                  convertHostRamToUsableJavaHeap(hostRam),
                  percentage), heapSharePct), PRODUCT_MAX_DATANODE_HEAP);

      Map<String, Object> heap = Maps.newHashMap();
      heap.put("nps", HdfsParams.DATANODE_JAVA_HEAPSIZE);
      heap.put("requested",
          ImmutableMap.of("min", Long.valueOf(minHeap), "ideal",
              Long.valueOf(idealHeap), "unit", ParamUnits.BYTES));
      // Requested values are heap sizes, but consumption is expressed as RAM after
      // convertJavaHeapToRam, so the host is charged for more than the bare heap figure.
      heap.put("consumed",
          ImmutableMap.of("min",
              Long.valueOf(convertJavaHeapToRam(minHeap)),
              "ideal", Long.valueOf(convertJavaHeapToRam(idealHeap)),
              "unit", ParamUnits.BYTES));
      heap.put("roundToNearest", 1 * ONE_MB);
      expected.add(heap);
    }

    if (isCdh5) { // cache; new in CDH5
      // Cache memory is derived from usable RAM rather than usable Java heap and has no cap. Its
      // consumed range equals its requested range because no heap-to-RAM conversion applies.
      long minCache =
          HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY
              .getDefaultValue(version).longValue();

      int cacheSharePct =
          HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY
          .getAutoConfigShare(version);
      long idealCache =
          scaleByPercentage(
              scaleByPercentage(
                  convertHostRamToUsableRam(hostRam),
                  percentage), cacheSharePct);

      Map<String, Object> cache = Maps.newHashMap();
      cache.put("nps", HdfsParams.DFS_DATANODE_MAX_LOCKED_MEMORY);
      cache.put("requested",
          ImmutableMap.of("min", Long.valueOf(minCache), "ideal",
              Long.valueOf(idealCache), "unit", ParamUnits.BYTES));
      cache.put("consumed",
          ImmutableMap.of("min", Long.valueOf(minCache),
              "ideal", Long.valueOf(idealCache), "unit", ParamUnits.BYTES));
      cache.put("roundToNearest", 1 * ONE_MB);
      expected.add(cache);
    }
    // The release is passed explicitly so the rules read the same defaults and shares that the
    // expected values were built from.
    runTest("HDFS",
        version,
        HdfsServiceHandler.RoleNames.DATANODE.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        percentage,
        hostRam,
        expected.build(),
        false);
  }

  @Test
  public void testDatanodeSmall() {
    runDatanodeTest(50, FOUR_GB, true);
  }

  @Test
  public void testDatanodeMedium() {
    runDatanodeTest(20, THIRTY_TWO_GB, true);
  }

  @Test
  public void testDatanodeLarge() {
    runDatanodeTest(60, ONE_HUNDRED_GB, true);
  }

  /**
   * With CDH4 only the heap requirement is expected, which also checks that no cache requirement
   * appears.
   */
  @Test
  public void testDatanodeNotCDH5() {
    runDatanodeTest(50, FOUR_GB, false);
  }

  /**
   * Ideal RegionServer heap is usable Java heap scaled by the percentage and capped at 32 GiB,
   * with no extra parameter share. The minimum is the CDH5_0_0 default heap, and consumption
   * converts both ends to RAM.
   */
  private void runRegionServerTest(int percentage, long hostRam) {
    long min =
        HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE
            .getDefaultValue(CdhReleases.CDH5_0_0).longValue();
    long ideal = Math.min(
        scaleByPercentage(
            convertHostRamToUsableJavaHeap(hostRam), percentage),
        THIRTY_TWO_GB);

    Map<String, Object> expected = Maps.newHashMap();
    expected.put("nps", HbaseParams.HBASE_REGIONSERVER_JAVA_HEAPSIZE);
    expected.put("requested",
        ImmutableMap.of("min", Long.valueOf(min), "ideal", Long.valueOf(ideal),
        "unit", ParamUnits.BYTES));
    expected.put("consumed",
        ImmutableMap.of("min", Long.valueOf(convertJavaHeapToRam(min)),
            "ideal", Long.valueOf(convertJavaHeapToRam(ideal)),
        "unit", ParamUnits.BYTES));
    expected.put("roundToNearest", 1 * ONE_MB);

    runTest("HBASE",
        HbaseServiceHandler.RoleNames.REGIONSERVER.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        percentage,
        hostRam,
        ImmutableSet.of(expected),
        false);
  }

  @Test
  public void testRegionServerSmall() {
    runRegionServerTest(50, FOUR_GB);
  }

  @Test
  public void testRegionServerMedium() {
    runRegionServerTest(20, THIRTY_TWO_GB);
  }

  @Test
  public void testRegionServerLarge() {
    runRegionServerTest(60, ONE_HUNDRED_GB);
  }

  /**
   * Check that the leftover OS avoidance rule does what it should - ensure
   * that the leftover memory accounts for roles whose memory does not
   * appear in the ROLE_MEMORY_REQUIREMENT list.
   */
  @Test
  public void testLeftoverRoleDefaultValue() {
    // A consumption-only test: percentage and host RAM are both 0 and no share is inserted. The
    // expected NameNode entry therefore has no request, and a fixed consumption equal to the
    // default heap converted to RAM, used as both min and ideal.
    long fixed = convertJavaHeapToRam(HdfsParams.NAMENODE_HEAPSIZE
        .getDefaultValue(CdhReleases.CDH5_0_0).longValue());
    Map<String, Object> expected = Maps.newHashMap();
    expected.put("nps", HdfsParams.NAMENODE_HEAPSIZE);
    expected.put("requested", null);
    expected.put("consumed",
        ImmutableMap.of("min", Long.valueOf(fixed), "ideal", Long.valueOf(fixed),
        "unit", ParamUnits.BYTES));
    expected.put("roundToNearest", 1l);

    // HDFS does not automatically set NAMENODE_HEAPSIZE to nonzero;
    // use fake values instead.
    runTest("HDFS",
        HdfsServiceHandler.RoleNames.NAMENODE.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        0,
        0,
        ImmutableSet.of(expected),
        true);
  }

  @Test
  public void testLeftoverRoleWithConfig() {
    // The role's config map, keyed by the parameter's template name, holds the heap as a string.
    // The expected consumption is that configured 1234567 bytes converted to RAM rather than the
    // default.
    long heapSize = 1234567l;
    Map<String, String> roleConfigs =
        ImmutableMap.of(HdfsParams.NAMENODE_HEAPSIZE.getTemplateName(),
            String.valueOf(heapSize));
    Map<String, Object> expected = Maps.newHashMap();
    expected.put("nps", HdfsParams.NAMENODE_HEAPSIZE);
    expected.put("requested", null);
    expected.put("consumed",
        ImmutableMap.of("min", Long.valueOf(convertJavaHeapToRam(heapSize)),
            "ideal", Long.valueOf(convertJavaHeapToRam(heapSize)),
        "unit", ParamUnits.BYTES));
    expected.put("roundToNearest", 1l);

    // HDFS does not automatically set NAMENODE_HEAPSIZE to nonzero;
    // use fake values instead.
    runTest("HDFS",
            CdhReleases.CDH5_0_0,
        HdfsServiceHandler.RoleNames.NAMENODE.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        0,
        0,
        roleConfigs,
        ImmutableSet.of(expected),
        true);
  }

  /**
   * MapReduce TaskTracker slots are tested by core count instead of RAM. There are three groups: a
   * base gateway group with empty configs, the TaskTracker group that owns the share, and an extra
   * group with no stubbing. The registry returns the same role handler for any group and for the
   * role. The host is reached only through the role and is not inserted as a fact.
   */
  private void runTasksTest(int percentage, long numCores) {
    DbService s = mock(DbService.class);
    DbRoleConfigGroup gGW = mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup gTT = mock(DbRoleConfigGroup.class);
    DbRoleConfigGroup gOther = mock(DbRoleConfigGroup.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    // The share is bound to gTT, the group the role returns, so the percentage applies to the
    // TaskTracker.
    GroupResourceShare grs = new GroupResourceShare(gTT, percentage);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    when(s.getServiceType()).thenReturn("MAPREDUCE");
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    when(gGW.getService()).thenReturn(s);
    when(gGW.getRoleType())
        .thenReturn(MapReduceServiceHandler.RoleNames.GATEWAY.name());
    when(gGW.isBase()).thenReturn(true);
    when(gGW.getConfigsMap()).thenReturn(ImmutableMap.<String, String> of());
    when(r.getRoleType())
        .thenReturn(MapReduceServiceHandler.RoleNames.TASKTRACKER.name());
    when(r.getRoleConfigGroup()).thenReturn(gTT);
    when(r.getService()).thenReturn(s);
    when(r.getHost()).thenReturn(h);
    when(h.getNumCores()).thenReturn(numCores);
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    when(shr.getRoleHandler(
        Matchers.any(DbRoleConfigGroup.class)))
        .thenReturn(rh);
    when(shr.getRoleHandler(r)).thenReturn(rh);

    // The slot size comes from the client child heap default for the stubbed CDH5_0_0 version;
    // each slot is charged that much heap.
    long slotSize =
        MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP
          .getDefaultValue(s.getServiceVersion()).longValue();
    // Ideal slot counts are the map and reduce slot calculations for the core count, scaled by the
    // percentage. For example, testTasksSmall scales the slots for 6 cores by 50%.
    long idealMapReq =
        scaleByPercentage(calculateMapSlots(numCores), percentage);
    long idealReduceReq =
        scaleByPercentage(calculateReduceSlots(numCores), percentage);

    Map<String, Object> first = Maps.newHashMap();
    first.put("role", r);
    first.put("nps", MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM);
    // Slot requirements are counts with unit NONE and a minimum of one slot. Consumed memory
    // multiplies the slot count by the slot size, then converts heap to RAM, giving a byte range.
    first.put("requested", ImmutableMap.of("min", Long.valueOf(1l),
        "ideal", Long.valueOf(idealMapReq), "unit", ParamUnits.NONE));
    first.put("consumed",
        ImmutableMap.of("min",
            Long.valueOf(convertJavaHeapToRam(1l * slotSize)),
            "ideal",
            Long.valueOf(convertJavaHeapToRam(idealMapReq * slotSize)),
            "unit", ParamUnits.BYTES));
    first.put("roundToNearest", 1l);

    Map<String, Object> second = Maps.newHashMap();
    second.put("role", r);
    second.put("nps", MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM);
    second.put("requested", ImmutableMap.of("min", Long.valueOf(1l),
        "ideal", Long.valueOf(idealReduceReq), "unit", ParamUnits.NONE));
    second.put("consumed",
        ImmutableMap.of("min",
            Long.valueOf(convertJavaHeapToRam(1l * slotSize)),
            "ideal",
            Long.valueOf(convertJavaHeapToRam(idealReduceReq * slotSize)),
            "unit", ParamUnits.BYTES));
    second.put("roundToNearest", 1l);

    assertResults(AgendaGroup.MEMORY_ALLOCATION_RM,
        shr,
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        ImmutableSet.of(first, second),
        s,
        new ServiceConfiguration(s),
        gGW,
        gTT,
        gOther,
        r,
        grs);
  }

  @Test
  public void testTasksSmall() {
    runTasksTest(50, 6);
  }

  @Test
  public void testTasksMedium() {
    runTasksTest(60, 16);
  }

  @Test
  public void testTasksLarge() {
    runTasksTest(90, 32);
  }

  /**
   * A Solr server gets two requirements, each ideal taking 50% of the role's share. The heap uses
   * usable Java heap and is capped at 32 GiB; direct memory uses usable RAM and is uncapped. In
   * testSolrSmall the direct ideal is usable RAM of 4 GiB scaled by 50% and then by 50% again.
   */
  private void runSolrTest(int percentage, long hostRam) {
    long minHeap =
        SolrParams.SOLR_JAVA_HEAPSIZE
            .getDefaultValue(CdhReleases.CDH5_0_0).longValue();
    long minDirect =
        SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE
            .getDefaultValue(CdhReleases.CDH5_0_0).longValue();
    long idealHeap =
        Math.min(
            scaleByPercentage(
                scaleByPercentage(convertHostRamToUsableJavaHeap(hostRam),
                    percentage), 50), THIRTY_TWO_GB);
    long idealDirect =
        scaleByPercentage(
            scaleByPercentage(convertHostRamToUsableRam(hostRam), percentage),
            50);
    Map<String, Object> one = Maps.newHashMap();
    one.put("nps", SolrParams.SOLR_JAVA_HEAPSIZE);
    one.put("requested",
        ImmutableMap.of("min", Long.valueOf(minHeap), "ideal",
            Long.valueOf(idealHeap), "unit", ParamUnits.BYTES));
    // Only the heap's consumption goes through convertJavaHeapToRam; the direct memory's consumed
    // range equals its request.
    one.put("consumed",
        ImmutableMap.of("min", Long.valueOf(convertJavaHeapToRam(minHeap)),
            "ideal", Long.valueOf(convertJavaHeapToRam(idealHeap)),
            "unit", ParamUnits.BYTES));
    one.put("roundToNearest", 1 * ONE_MB);

    Map<String, Object> two = Maps.newHashMap();
    two.put("nps", SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE);
    two.put("requested",
        ImmutableMap.of("min", Long.valueOf(minDirect), "ideal",
            Long.valueOf(idealDirect), "unit", ParamUnits.BYTES));

    two.put("consumed",
        ImmutableMap.of("min", Long.valueOf(minDirect),
            "ideal", Long.valueOf(idealDirect), "unit", ParamUnits.BYTES));
    two.put("roundToNearest", 1 * ONE_MB);

    runTest("SOLR",
        SolrServiceHandler.RoleNames.SOLR_SERVER.name(),
        ImmutableSet.of(MEMORY_RANGE, ROLE_MEMORY_REQUIREMENT),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        percentage,
        hostRam,
        ImmutableSet.of(one, two),
        false);
  }

  @Test
  public void testSolrSmall() {
    runSolrTest(50, FOUR_GB);
  }

  @Test
  public void testSolrMedium() {
    runSolrTest(20, THIRTY_TWO_GB);
  }

  @Test
  public void testSolrLarge() {
    runSolrTest(60, ONE_HUNDRED_GB);
  }

  /**
   * Checks the memory hard limit requirement that the rules add when the handler reports
   * memoryHardLimit(). The share is 40% and is tied to both the group and the host. Other limits
   * come from two existing Solr requirements, heap 150..1000 and direct 100..2000 bytes.
   * configuredMin, when not null, is the handler's minimum hard limit.
   */
  private void runCGroupMemoryHardLimitTest(boolean withOtherLimits,
      Long configuredMin) {
    DbService s = mock(DbService.class);
    DbRoleConfigGroup g = mock(DbRoleConfigGroup.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    GroupResourceShare grs = new GroupResourceShare(g, 40, h);
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    ConfigSpec cs = mock(ConfigSpec.class);
    RoleMemoryRequirement rmr1 = new RoleMemoryRequirement(r,
        SolrParams.SOLR_JAVA_HEAPSIZE,
        new MemoryRange(150l, 1000l, ParamUnits.BYTES),
        new MemoryRange(150l, 1000l, ParamUnits.BYTES), ONE_MB);
    RoleMemoryRequirement rmr2 = new RoleMemoryRequirement(r,
        SolrParams.SOLR_JAVA_DIRECT_MEMORY_SIZE,
        new MemoryRange(100l, 2000l, ParamUnits.BYTES),
        new MemoryRange(100l, 2000l, ParamUnits.BYTES), ONE_MB);

    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);
    // The spec built here is what the ConfigSpec lookup for MEMORY_HARD_LIMIT returns, so the
    // requirement the rules create carries this same instance under "nps".
    NumericParamSpec nps =
        ResourceManagementParams.memoryHardLimit().build();
    // Service and role type are placeholder strings; the hard-limit path is switched on through
    // the stubbed handler's memoryHardLimit() returning true.
    when(s.getServiceType()).thenReturn("doesn't matter");
    when(r.getHost()).thenReturn(h);
    when(r.getRoleType()).thenReturn("doesn't matter");
    when(r.getRoleConfigGroup()).thenReturn(g);
    when(r.getService()).thenReturn(s);

    when(h.getTotalPhysMemBytes()).thenReturn(12345l);
    when(rmh.memoryHardLimit()).thenReturn(true);
    when(rmh.getMinMemoryHardLimit()).thenReturn(configuredMin);
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
    when(cs.getParam(ResourceManagementParams.MEMORY_HARD_LIMIT))
        .thenReturn(nps);
    when(rh.getConfigSpec()).thenReturn(cs);
    when(shr.getRoleHandler(r)).thenReturn(rh);

    // With other limits, the expected range is the sum of the existing ranges: min 150 + 100 = 250
    // and ideal 1000 + 2000 = 3000 bytes. With configuredMin 15000 the min is 15000 while the
    // ideal stays 3000. Without other limits, the ideal is usable RAM of the 12345-byte host
    // scaled by the 40% share, and the min is configuredMin or 0.
    Map<String, Object> range =
        withOtherLimits ? ImmutableMap.of("min",
            Long.valueOf(configuredMin != null ? configuredMin : 250l),
            "ideal", Long.valueOf(3000l), "unit", ParamUnits.BYTES)
            : ImmutableMap.of("min",
                Long.valueOf(configuredMin != null ? configuredMin : 0l),
                "ideal",
                Long.valueOf(scaleByPercentage(
                    convertHostRamToUsableRam(h.getTotalPhysMemBytes()),
                    grs.getPercentage())), "unit", ParamUnits.MEGABYTES);

    Map<String, Object> rmr3 = Maps.newHashMap();
    rmr3.put("role", r);
    rmr3.put("nps", nps);
    rmr3.put("requested", range);
    // With other limits the hard limit consumes nothing (zero range) and rounds to a megabyte.
    // Otherwise its consumed range equals its request and it rounds to 1.
    rmr3.put("consumed",
        withOtherLimits ? ImmutableMap.of("min", Long.valueOf(0l), "ideal",
            Long.valueOf(0l), "unit", ParamUnits.BYTES) : range);
    rmr3.put("roundToNearest", withOtherLimits ? ONE_MB : 1l);

    Set<Object> facts = Sets.newHashSet();
    facts.add(s);
    facts.add(new ServiceConfiguration(s));
    facts.add(r);
    facts.add(h);
    facts.add(grs);

    // The two existing requirements are inserted as facts and also expected back unchanged,
    // converted to maps, alongside the new hard-limit entry.
    if (withOtherLimits) {
      facts.add(rmr1);
      facts.add(rmr2);
    }

    Set<Map<String, Object>> expected = Sets.newHashSet(rmr3);
    if (withOtherLimits) {
      expected.add(roleMemoryRequirementToMap(rmr1));
      expected.add(roleMemoryRequirementToMap(rmr2));
    }

    // An empty fact-type collection is passed here, unlike the other tests, with the same query
    // and variable.
    assertResults(AgendaGroup.MEMORY_ALLOCATION_RM,
        shr,
        ImmutableSet.<String> of(),
        ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ,
        expected,
        facts.toArray());
  }

  /**
   * No other limits and no configured minimum, so the expected min is 0.
   */
  @Test
  public void testCGroupMemoryHardLimits() {
    runCGroupMemoryHardLimitTest(false, null);
  }

  /**
   * No other limits; the configured minimum of 15000 replaces 0 as the expected min.
   */
  @Test
  public void testCGroupMemoryHardLimitsWithMinimum() {
    runCGroupMemoryHardLimitTest(false, 15000l);
  }

  /**
   * Other limits present and no configured minimum, so the expected min is the summed 250 bytes.
   */
  @Test
  public void testCGroupMemoryHardLimitsWithOtherLimits() {
    runCGroupMemoryHardLimitTest(true, null);
  }

  /**
   * Other limits present; the configured 15000 replaces the summed 250 as the expected min.
   */
  @Test
  public void testCGroupMemoryHardLimitsWithOtherLimitsAndMinimum() {
    runCGroupMemoryHardLimitTest(true, 15000l);
  }
}
