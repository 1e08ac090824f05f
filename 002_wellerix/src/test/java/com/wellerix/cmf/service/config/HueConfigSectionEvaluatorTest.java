/*
 * Checks how a section evaluator picks its header from the Hue service's version. A fixed header
 * applies to every version, while a range map gives the header of the range that holds the version
 * and turns evaluation off when no range does. The shared mock service has getServiceVersion
 * re-stubbed before each checkEvaluator call, and that call asks both shouldEvaluate and
 * getSection.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableRangeMap;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit tests for {@link HueConfigSectionEvaluator}.
 */
public class HueConfigSectionEvaluatorTest {

  /**
   * Mock shared by both tests; only getServiceVersion is stubbed, and each check re-stubs it
   * first.
   */
  private DbService hue = Mockito.mock(DbService.class);

  @Test
  public void testUnversionedSection() throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    HueConfigSectionEvaluator eval = new HueConfigSectionEvaluator("foo", ImmutableList.of());

    // With a plain header, both CDH3_0_0 and CDH4_0_0 give shouldEvaluate true and the header
    // "foo".
    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.CDH3_0_0);
    checkEvaluator(eval, true, "foo");

    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    checkEvaluator(eval, true, "foo");
  }

  @Test
  public void testVersionedSection() throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    HueConfigSectionEvaluator eval = new HueConfigSectionEvaluator(ImmutableRangeMap
        .<Release, String>builder()
        .put(Constants.SERVICE_CDH3_VERSION_RANGE, "foo")
        .put(Constants.SERVICE_CDH4_VERSION_RANGE, "bar")
        .build(), ImmutableList.of());

    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.CDH3_0_0);
    checkEvaluator(eval, true, "foo");

    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.CDH4_0_0);
    checkEvaluator(eval, true, "bar");

    // CDH5_0_0 lies in neither range, so shouldEvaluate must be false and getSection must return
    // null.
    Mockito.when(hue.getServiceVersion()).thenReturn(CdhReleases.CDH5_0_0);
    checkEvaluator(eval, false, null);
  }

  private void checkEvaluator(HueConfigSectionEvaluator eval,
      boolean shouldEvaluate, String section) throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {
    // The service data provider, role and role handler are fresh mocks and the config map is
    // empty, so only the hue mock's version can affect the result.
    Assert.assertEquals(shouldEvaluate,
        eval.shouldEvaluate(
            Mockito.mock(ServiceDataProvider.class),
            hue,
            Mockito.mock(DbRole.class),
            Mockito.mock(RoleHandler.class),
            ImmutableMap.<String, Object>of()));
    Assert.assertEquals(section, eval.getSection(hue));
  }

}
