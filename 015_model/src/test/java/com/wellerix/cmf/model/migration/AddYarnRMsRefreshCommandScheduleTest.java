package com.wellerix.cmf.model.migration;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class AddYarnRMsRefreshCommandScheduleTest {

  /**
   * Ensure the time generated for YARN global refresh schedule matches CM logic.
   */
  @Test
  public void testYarnGlobalRefreshScheduleStartTime() {
    // The expected start times are fixed to this epoch value, so changing it means recomputing
    // every expected instant below.
    long refDate900 = 385059600000L;
    // One millisecond after the previous hour boundary, the earliest input that should still round
    // up to refDate900.
    long refDate801 = refDate900 - TimeUnit.HOURS.toMillis(1) + 1;

    // these should map to the same start time
    Assert.assertEquals(new Instant(refDate900), AddYarnRMsRefreshCommandSchedule.calculateStartTimeForYarnRefresh(new DateTime(refDate801)));
    Assert.assertEquals(new Instant(refDate900), AddYarnRMsRefreshCommandSchedule.calculateStartTimeForYarnRefresh(new DateTime(refDate900)));

    // One millisecond past the boundary must move to the next hour; this pins the rounding as
    // ceiling, not nearest.
    long refDate901 = refDate900 + 1;
    long refDate1000 = refDate900 + TimeUnit.HOURS.toMillis(1);

    // these should map to the same start time as well
    Assert.assertEquals(new Instant(refDate1000), AddYarnRMsRefreshCommandSchedule.calculateStartTimeForYarnRefresh(new DateTime(refDate901)));
    Assert.assertEquals(new Instant(refDate1000), AddYarnRMsRefreshCommandSchedule.calculateStartTimeForYarnRefresh(new DateTime(refDate1000)));
  }
}
