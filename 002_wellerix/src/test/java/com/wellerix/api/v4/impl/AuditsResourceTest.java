/*
 * Checks how AuditsResourceImpl.getStartMillis picks the start of an audit window from an optional
 * start date and an end instant, including a default, a rejected start and a clamp at zero.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiUtils;

import org.junit.Assert;
import org.junit.Test;

public class AuditsResourceTest {

  @Test
  public void testTimeWindow() {
    long end = ApiUtils.newInstantFromString("2013-04-03").getMillis();
    long resTime = AuditsResourceImpl.getStartMillis("2013-04-02", end);
    Assert.assertEquals(resTime, ApiUtils.newInstantFromString("2013-04-02").getMillis());
    // With no start given, the expected start is one day before the end, so an end of 2013-04-03
    // yields 2013-04-02.
    resTime = AuditsResourceImpl.getStartMillis(null, end);
    Assert.assertEquals(resTime, ApiUtils.newInstantFromString("2013-04-02").getMillis());
    boolean illegalArgException = false;
    try {
      // A start date later than the end must raise IllegalArgumentException.
      resTime = AuditsResourceImpl.getStartMillis("2020-12-12", end);
    } catch (IllegalArgumentException e) {
      illegalArgException = true;
    }
    Assert.assertEquals(illegalArgException, true);
    end =  ApiUtils.newInstantFromString("1970-01-01T10:00:00Z").getMillis();
    // Ten hours past the epoch minus one day would be negative, and the expected result is 0.
    resTime = AuditsResourceImpl.getStartMillis(null, end);
    Assert.assertEquals(resTime, 0);
  }
}
