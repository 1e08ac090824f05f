/*
 * Checks that the service handler registry (shr) resolves a release to a handler whose supported
 * range contains it. When ranges overlap it uses the handler added for the later release, and it
 * falls back to the earlier handler once that one is removed. makeServiceHandler builds a Mockito
 * handler whose range runs from its release up to, but not including, the next major release.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ServiceHandlerRangeLookupTest extends MockBaseTest {
  private static final String TYPE = "foo";
  /**
   * Four releases of one type. 2.0.0 is the exclusive upper bound of both handlers' ranges, so it
   * never resolves.
   */
  private Release r100 = Release.of(TYPE, 1, 0, 0);
  private Release r110 = Release.of(TYPE, 1, 1, 0);
  private Release r120 = Release.of(TYPE, 1, 2, 0);
  private Release r200 = Release.of(TYPE, 2, 0, 0);

  @Test
  public void testRangeLookup() {
    Assert.assertNull(shr.get(TYPE, r100));
    Assert.assertNull(shr.get(TYPE, r110));

    // Add a handler supporting releases in [1.0.0, 2.0.0)
    shr.add(makeServiceHandler(r100));

    Assert.assertNotNull(shr.get(TYPE, r100));
    Assert.assertEquals(shr.get(TYPE, r100), shr.get(TYPE, r110));
    Assert.assertEquals(shr.get(TYPE, r100), shr.get(TYPE, r120));
    Assert.assertNull(shr.get(TYPE, r200));

    // Add a handler supporting releases in [1.1.0, 2.0.0)
    ServiceHandler shr110 = makeServiceHandler(r110);
    shr.add(shr110);

    Assert.assertNotNull(shr.get(TYPE, r110));
    // Worked case: 1.0.0 lies only in [1.0.0, 2.0.0) and keeps the first handler. 1.1.0 and 1.2.0
    // lie in both ranges and now resolve to a different handler from 1.0.0, the one added for
    // 1.1.0.
    Assert.assertNotEquals(shr.get(TYPE, r100), shr.get(TYPE, r110));
    Assert.assertEquals(shr.get(TYPE, r110), shr.get(TYPE, r120));
    Assert.assertNull(shr.get(TYPE, r200));

    // Remove the shr110 handler.
    shr.remove(shr110);

    // All versions should now return the handler for [1.0.0, 2.0.0)
    Assert.assertNotNull(shr.get(TYPE, r100));
    Assert.assertEquals(shr.get(TYPE, r100), shr.get(TYPE, r110));
    Assert.assertEquals(shr.get(TYPE, r100), shr.get(TYPE, r120));
    Assert.assertNull(shr.get(TYPE, r200));
  }

  private ServiceHandler makeServiceHandler(Release release) {
    ServiceHandler sh = Mockito.mock(ServiceHandler.class);
    Mockito.when(sh.getServiceType()).thenReturn(TYPE);
    Mockito.when(sh.getVersion()).thenReturn(release);
    Mockito.when(sh.getSupportedReleaseRange()).thenReturn(
        Range.closedOpen(release, release.nextMajorRelease()));
    ConfigSpec configSpec = Mockito.mock(ConfigSpec.class);
    Mockito.when(sh.getConfigSpec()).thenReturn(configSpec);
    return sh;
  }
}
