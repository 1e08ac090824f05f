/*
 * Tests getConsumption for the map and reduce task-slot params on a mocked TaskTracker role. The
 * slot count comes from the role's config map, and the child max heap comes from the service
 * config map of the GATEWAY base role config group. Either value can be left out, so that its
 * default for Release.NULL applies. Each test expects convertJavaHeapToRam(slots * heap); the
 * eight cases cover both params with neither, either or both values set.
 */
package com.wellerix.cmf.service.mapreduce;

import static com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler.RoleNames.GATEWAY;
import static com.google.common.base.Throwables.propagate;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HostResources;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMap.Builder;

import org.junit.Test;

public class TaskTrackerRoleHandlerTest {

  /**
   * MAP, REDUCE and HEAP are short aliases for the MapReduceParams specs under test.
   */
  private static final MemoryParamSpec MAP =
      MapReduceParams.MAPRED_TASKTRACKER_MAP_TASKS_MAXIMUM;
  private static final MemoryParamSpec REDUCE =
      MapReduceParams.MAPRED_TASKTRACKER_REDUCE_TASKS_MAXIMUM;
  private static final ParamSpec<Long> HEAP =
      MapReduceParams.CLIENT_MAPRED_CHILD_JAVA_OPTS_MAX_HEAP;

  /**
   * A null numSlots or maxHeap leaves its key out of the mocked map, so the param's default is
   * expected to be used instead.
   */
  private void runMemoryConsumptionTest(MemoryParamSpec ps, Long numSlots, Long maxHeap, long expected) {

    // Mock things together.
    DbService s = mock(DbService.class);
    DbRoleConfigGroup g = mock(DbRoleConfigGroup.class);
    DbRole r = mock(DbRole.class);
    DbHost h = mock(DbHost.class);

    // The service version is Release.NULL, which matches the release used for the default values
    // in the expected results.
    when(s.getServiceVersion()).thenReturn(Release.NULL);

    Builder<String, String> sb = ImmutableMap.builder();
    if (maxHeap != null) {
      sb.put(HEAP.getTemplateName(), String.valueOf(maxHeap));
    }
    when(s.getServiceConfigsMap(g)).thenReturn(sb.build());
    // getBaseRoleConfigGroup(GATEWAY) returns g, and getServiceConfigsMap(g) returns the heap map;
    // a call with any other argument gets Mockito's default answer, not this map.
    when(s.getBaseRoleConfigGroup(GATEWAY.name())).thenReturn(g);

    when(r.getService()).thenReturn(s);
    when(r.getHost()).thenReturn(h);

    Builder<String, String> rb = ImmutableMap.builder();
    if (numSlots != null) {
      rb.put(ps.getTemplateName(), String.valueOf(numSlots));
    }
    when(r.getConfigsMap()).thenReturn(rb.build());

    // Run what the test cares about.
    try {
      // A ParamParseException is rethrown unchecked through Throwables.propagate, so it fails the
      // test.
      assertEquals(expected, ps.getConsumption(r).longValue());
    } catch (ParamParseException e) {
      propagate(e);
    }
  }

  @Test
  public void testMemoryConsumptionMapDefault() {
    runMemoryConsumptionTest(MAP, null, null,
        HostResources.convertJavaHeapToRam(MAP.getDefaultValue(Release.NULL) *
        HEAP.getDefaultValue(Release.NULL)));
  }

  @Test
  public void testMemoryConsumptionMapNumSlots() {
    // Only the slot count is set: 24 slots times the default heap.
    runMemoryConsumptionTest(MAP, 24L, null,
        HostResources.convertJavaHeapToRam(24L * HEAP.getDefaultValue(Release.NULL)));
  }

  @Test
  public void testMemoryConsumptionMapMaxHeap() {
    runMemoryConsumptionTest(MAP, null, 12345L,
        HostResources.convertJavaHeapToRam(MAP.getDefaultValue(Release.NULL) * 12345));
  }

  @Test
  public void testMemoryConsumptionMapBoth() {
    // Both values are set, so the heap product is 24 × 12345 = 296280 before it is converted to
    // RAM.
    runMemoryConsumptionTest(MAP, 24L, 12345L, HostResources.convertJavaHeapToRam(24L * 12345L));
  }

  @Test
  public void testMemoryConsumptionReduceDefault() {
    // Same as the map default case, but with the reduce slot default.
    runMemoryConsumptionTest(REDUCE, null, null,
        HostResources.convertJavaHeapToRam(REDUCE.getDefaultValue(Release.NULL) *
        HEAP.getDefaultValue(Release.NULL)));
  }

  @Test
  public void testMemoryConsumptionReduceNumSlots() {
    runMemoryConsumptionTest(REDUCE, 24L, null,
        HostResources.convertJavaHeapToRam(24L * HEAP.getDefaultValue(Release.NULL)));
  }

  @Test
  public void testMemoryConsumptionReduceMaxHeap() {
    runMemoryConsumptionTest(REDUCE, null, 12345L,
        HostResources.convertJavaHeapToRam(REDUCE.getDefaultValue(Release.NULL) * 12345));
  }

  @Test
  public void testMemoryConsumptionReduceBoth() {
    // Same inputs as testMemoryConsumptionMapBoth, so the reduce param must give the same 24 ×
    // 12345 product.
    runMemoryConsumptionTest(REDUCE, 24L, 12345L, HostResources.convertJavaHeapToRam(24L * 12345L));
  }

}
