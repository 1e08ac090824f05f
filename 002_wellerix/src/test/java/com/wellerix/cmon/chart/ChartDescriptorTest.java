/*
 * Checks ChartDescriptor equality and hashing, both directly and by adding descriptors to a
 * HashSet, and checks that its constructor rejects some context and metric pairs. Two descriptors
 * built from the same context and metric are equal. A different metric, or an added per-second
 * derivative descriptor, makes them distinct.
 */
package com.wellerix.cmon.chart;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit test for {@link ChartDescriptor}
 */
public class ChartDescriptorTest {

  @Test
  public void testEquality() {
    ChartDescriptor d1 = new ChartDescriptor(ContextType.CLUSTER, MetricEnum.MAPS_RUNNING);
    ChartDescriptor d2 = new ChartDescriptor(ContextType.CLUSTER, MetricEnum.MAPS_RUNNING);

    Assert.assertEquals(d1, d2);
  }

  @Test
  public void testCollectionWithDifferentData() {
    ChartDescriptor d1 = new ChartDescriptor(ContextType.CLUSTER, MetricEnum.MAPS_RUNNING);

    // Same context and metric id as d1, but with a PER_SECOND derivative metric descriptor
    // attached, which must make it a separate set element.
    ChartDescriptor d2 = new ChartDescriptor(ContextType.CLUSTER, MetricEnum.MAPS_RUNNING.getUniqueMetricId(),
        new ChartMetricDescriptor(MetricEnum.MAPS_RUNNING.getUniqueMetricId(), ChartMetricDescriptor.DerivativeType.PER_SECOND));

    Set<ChartDescriptor> data = Sets.newHashSet();
    data.add(d1);
    data.add(d2);

    // Both elements stay only if equals and hashCode tell them apart; a size of 1 would mean the
    // derivative descriptor is ignored in the comparison.
    Assert.assertEquals(2, data.size());
  }

  @Test
  public void testCollectionWithDifferentData2() {
    ChartDescriptor d1 = new ChartDescriptor(ContextType.CLUSTER, MetricEnum.MAPS_RUNNING);

    ChartDescriptor d2 = new ChartDescriptor(ContextType.CLUSTER, MetricEnum.REDUCES_RUNNING);

    Set<ChartDescriptor> data = Sets.newHashSet();
    data.add(d1);
    data.add(d2);

    Assert.assertEquals(2, data.size());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testPreconditions() {
    // The ACTIVITY context with MAP_SLOTS fails a constructor precondition, which surfaces as
    // IllegalArgumentException.
    new ChartDescriptor(ContextType.ACTIVITY, MetricEnum.MAP_SLOTS);
  }
}
