/*
 * Tests the memory allocation rules against one mocked role on one host. runUnitScaleTest builds a
 * single mocked memory parameter spec with min 2, an unbounded max, a chosen default and a scale
 * factor of 1.3. It also builds the role memory requirement map the rules should emit and the
 * config value they should write. runTest wires the mocks so the role's handler reports exactly
 * the specs found under "nps" in the expected maps. It then runs MEMORY_ALLOCATION and checks the
 * requirement objects, and runs MEMORY_CONFIGURATION and checks the configs. The tests vary the
 * unit and whether the default fits the host's usable RAM.
 */
package com.wellerix.cmf.rules;

import static com.wellerix.cmf.version.CdhReleases.CDH5_0_0;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.rules.RulesEngine.AgendaGroup;
import com.wellerix.cmf.service.ResourceManagementHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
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

public class MemoryAllocationMockTest extends RulesBaseTest {
  /**
   * Query names and result variable names handed to assertResults to read back role memory
   * requirements and then configs.
   */
  private static final String ROLE_MEMORY_REQUIREMENT_QUERY = "FIND_ALL_ROLE_MEMORY_REQUIREMENTS";
  private static final String ROLE_MEMORY_REQUIREMENT_OBJ = "$rmr";
  private static final String CONFIG_QUERY = "FIND_ALL_CONFIGS";
  private static final String CONFIG_QUERY_OBJ = "$config";

  /**
   * The expected requirement maps are changed in place by adding the role, so callers must pass
   * mutable maps inside the collection.
   */
  private void runTest(String serviceType, Release version, String roleType,
      Collection<String> factTypes, long hostRam,
      Map<String, String> roleConfigs, Collection<Map<String, Object>> expectedRoleMemoryRequirements,
      Map<String, String> expectedGroupConfigs) {

    DbService s = mock(DbService.class);
    DbRoleConfigGroup g = mock(DbRoleConfigGroup.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);
    ResourceManagementHandler rmh = mock(ResourceManagementHandler.class);
    RoleHandler rh = mock(RoleHandler.class);
    ServiceHandlerRegistry shr = mock(ServiceHandlerRegistry.class);

    when(s.getServiceType()).thenReturn(serviceType);
    when(s.getServiceVersion()).thenReturn(version);
    when(r.getHost()).thenReturn(h);
    when(r.getRoleType()).thenReturn(roleType);
    when(r.getRoleConfigGroup()).thenReturn(g);
    when(r.getService()).thenReturn(s);
    when(r.getConfigsMap()).thenReturn(roleConfigs);
    when(g.getRoleType()).thenReturn(roleType);
    Set<Map<String, Object>> expectedCopy = Sets.newHashSet();
    // The mocked role only exists inside this method, so each expected map gets it here under
    // "role".
    for (Map<String, Object> e : expectedRoleMemoryRequirements) {
      e.put("role", r);
      expectedCopy.add(e);
    }
    
    when(h.getTotalPhysMemBytes()).thenReturn(hostRam);
    when(shr.getRoleHandler(r)).thenReturn(rh);
    ImmutableSet.Builder<MemoryParamSpec> params = ImmutableSet.builder();
    // Only "nps" values are collected, so the handler exposes exactly the specs the expected
    // requirements name.
    for (Map<String, Object> bean : expectedRoleMemoryRequirements) {
      for (Entry<String, Object> e : bean.entrySet()) {
        if (e.getKey().equals("nps")) {
          params.add((MemoryParamSpec) e.getValue());
        }
      }
    }
    
    when(rmh.getMemoryParams()).thenReturn(params.build());
    when(rh.getResourceManagementHandler()).thenReturn(rmh);
        
    // Each expected config is built against the same service and group mocks, then turned into a
    // map by configToMap for comparison with the query results.
    Collection<Map<String, Object>> expectedDbConfigs = Sets.newHashSet();
    for (Map.Entry<String, String> config : expectedGroupConfigs.entrySet()) {
      expectedDbConfigs.add(configToMap(new DbConfig(s, g, config.getKey(), config.getValue())));
    }
    // The second assertResults call passes no facts, so this set is the only place the service,
    // its ServiceConfiguration, the role and the host are supplied.
    Set<Object> facts = Sets.newHashSet(s, new ServiceConfiguration(s), r, h);
    
    assertResults(AgendaGroup.MEMORY_ALLOCATION, shr, factTypes, ROLE_MEMORY_REQUIREMENT_QUERY,
        ROLE_MEMORY_REQUIREMENT_OBJ, expectedCopy, facts.toArray());    
    assertResults(AgendaGroup.MEMORY_CONFIGURATION, shr, factTypes, CONFIG_QUERY,
        CONFIG_QUERY_OBJ, expectedDbConfigs);
  }
  
  private void runUnitScaleTest(long hostRamBytes, long ideal, long expectedValue,
              ParamUnits unit) {
    // The default must exceed min so that the requested ideal and min differ in the expected map.
    long min = 2;
    assertTrue(ideal > min);
    
    MemoryParamSpec ps = mock(MemoryParamSpec.class);
    when(ps.getMin()).thenReturn(min);
    when(ps.getMax()).thenReturn(Long.MAX_VALUE); // Don't want to limit this
    when(ps.getDefaultValue(any(Release.class))).thenReturn(ideal);
    when(ps.supportsVersion(any(Release.class))).thenReturn(true);
    when(ps.getScaleFactor()).thenReturn(1.3);
    when(ps.getTemplateName()).thenReturn("test_ps_template_name");
    
    // With a null unit, getUnit stays unstubbed and returns null, while the expected values are
    // worked out as bytes.
    if (null == unit) {
      unit = ParamUnits.BYTES;
    } else {
      when(ps.getUnit()).thenReturn(unit);
    }
    
    Map<String, Object> expected = Maps.newHashMap();
    expected.put("nps", ps);
    // Requested values are the spec's min and default converted to base units, and they are
    // labelled as BYTES.
    expected.put("requested", ImmutableMap.of(
        "min", unit.toBaseUnit(min), 
        "ideal", unit.toBaseUnit(ideal),
        "unit", ParamUnits.BYTES));
    // Consumed values are the requested ones times the 1.3 scale factor, truncated by the long
    // cast. For example, an ideal of 3221225472 gives 4187593113.6, which becomes 4187593113.
    expected.put("consumed", ImmutableMap.of(
        "min", (long)(unit.toBaseUnit(min) * 1.3),
        "ideal", (long)(unit.toBaseUnit(ideal) * 1.3),
        "unit", ParamUnits.BYTES));
    // 1048576 is 2^20, so values are rounded in 1 MiB steps.
    expected.put("roundToNearest", 1048576L);
    Map<String, String> expectedConfigs =  Maps.newHashMap();
    expectedConfigs.put(ps.getTemplateName(), Long.toString(expectedValue));
    runTest("TEST_SVC_TYPE", CDH5_0_0, "TEST_ROLE_TYPE", ImmutableSet.<String>of(), hostRamBytes,
        ImmutableMap.<String, String> of(), ImmutableSet.of(expected), expectedConfigs);
  }

  @Test
  public void testSufficientBytes() {
    // A 3 GiB default fits in the host's usable RAM, so the written value equals the default.
    runUnitScaleTest(5368709120L, // 5 GiB, will be converted to usable RAM before being passed in
                     3221225472L, // 3 GiB
                     3221225472L, // 3 GiB
                     ParamUnits.BYTES);
  }

  @Test
    public void testInsufficientBytes() {
    // A 10 GiB default does not fit. The expected value is usable RAM divided by the 1.3 scale
    // factor, then rounded down to a whole MiB by integer division and multiplication by 1048576.
    runUnitScaleTest(5368709120L, // 5 GiB, will be converted to usable RAM before being passed in
      10737418240L, // 10 GiB, basically will fail
      (long)(ComputationFunctions.convertHostRamToUsableRam(5368709120L) / 1.3) / 1048576L * 1048576L,
      ParamUnits.BYTES);
  }

  @Test
  public void testSufficientMegaBytes() {
    runUnitScaleTest(5368709120L, // 5 GiB, will be converted to usable RAM before being passed in
      3072, // MiB
      3072, // MiB
      ParamUnits.MEGABYTES);
  }

  @Test
    public void testInsufficientMegaBytes() {
    // The same cap expressed in MiB: usable RAM is divided by 1.3 and by 1048576.0, then
    // truncated.
    runUnitScaleTest(5368709120L, // 5 GiB, will be converted to usable RAM before being passed in
      10240, // MiB
      (long)(ComputationFunctions.convertHostRamToUsableRam(5368709120L) / 1.3 / 1048576.0), // MiB
      ParamUnits.MEGABYTES);
  }
  
  @Test
  public void testSufficientGigaBytes() {
    // A 3 GiB default fits, so the written value stays 3.
    runUnitScaleTest(5368709120L, // 5 GiB, will be converted to usable RAM before being passed in
      3, // GiB
      3, // GiB
      ParamUnits.GIGABYTES);
    }

    @Test
    public void testInsufficientGigaBytes() {
      // A 10 GiB default is capped, and the expected whole-GiB result is given directly as 3.
      runUnitScaleTest(5368709120L, // 5 GiB, will be converted to usable RAM before being passed in
        10, // GiB
        3, // GiB
        ParamUnits.GIGABYTES);
  }
}
