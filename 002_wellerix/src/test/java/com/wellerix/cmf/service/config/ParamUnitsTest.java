/*
 * Checks how many related units with scales each size and time unit reports. Along each chain the
 * count drops by one per step up, so the largest unit, GIGABYTES or DAYS, reports just one.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParamUnitsTest {
  @Test
  public void testBasic() {
    assertEquals(4, ParamUnits.BYTES.getRelatedUnitsWithScales().size());
    assertEquals(3, ParamUnits.KILOBYTES.getRelatedUnitsWithScales().size());
    assertEquals(2, ParamUnits.MEGABYTES.getRelatedUnitsWithScales().size());
    assertEquals(1, ParamUnits.GIGABYTES.getRelatedUnitsWithScales().size());

    // The time chain is one unit longer than the size chain, so MILLISECONDS reports five where
    // BYTES reports four.
    assertEquals(5, ParamUnits.MILLISECONDS.getRelatedUnitsWithScales().size());
    assertEquals(4, ParamUnits.SECONDS.getRelatedUnitsWithScales().size());
    assertEquals(3, ParamUnits.MINUTES.getRelatedUnitsWithScales().size());
    assertEquals(2, ParamUnits.HOURS.getRelatedUnitsWithScales().size());
    assertEquals(1, ParamUnits.DAYS.getRelatedUnitsWithScales().size());
  }
}
