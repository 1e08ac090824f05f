/*
 * Checks how a memory parameter spec reports scaling, computes a role's memory consumption and
 * picks auto-config shares per release. Each test builds a spec with the builder. The consumption
 * tests hand it a mocked role whose configs map and service version are stubbed. The expected
 * numbers trace the path: the role's configured value is used, or the spec's default when the map
 * has no entry. That value is read in the given units and multiplied by the scale factor. A
 * supplied consumption function replaces that computation.
 */
package com.wellerix.cmf.service.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;

import org.junit.Assert;
import org.junit.Test;

public class MemoryParamSpecTest {
  /**
   * Placeholder for every key and template name, so the consumption tests store the role's value
   * under the key NA in the configs map.
   */
  private static final String NA = "n/a";

  @Test
  public void testNotScaled() {
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .build();
    // With no factor set, the spec reports the neutral factor 1.0 and counts as unscaled.
    assertFalse(mps.isScaled());
    assertEquals(1.0, mps.getScaleFactor(), 0.0);

    // Setting 1.0 explicitly is treated exactly like leaving the factor unset.
    mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .scaleFactor(1.0)
        .build();
    assertFalse(mps.isScaled());
    assertEquals(1.0, mps.getScaleFactor(), 0.0);
  }

  @Test
  public void testScaled() {
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .scaleFactor(12.34)
        .build();
    // Any factor other than 1.0 makes the spec scaled, and the factor comes back exactly as given.
    assertTrue(mps.isScaled());
    assertEquals(12.34, mps.getScaleFactor(), 0.0);
  }

  @Test
  public void testGetConsumptionNoDefault() throws ParamParseException {
    long value = 12345L;
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .scaleFactor(1.5)
        .build();
    DbService service = mock(DbService.class);
    DbRole role = mock(DbRole.class);
    // The role's service is stubbed with a parsed release so the spec can reach a version through
    // role.getService(); only getConfigsMap changes between the checks below.
    when(service.getServiceVersion()).thenReturn(Release.parse("foo 1"));
    when(role.getService()).thenReturn(service);

    when(role.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    // No configured value and no default gives null, not zero.
    assertNull(mps.getConsumption(role));

    when(role.getConfigsMap())
        .thenReturn(ImmutableMap.of(NA, String.valueOf(value)));
    // 12345 × 1.5 = 18517.5, and the expected 18517 shows the fraction is dropped rather than
    // rounded up.
    assertEquals(
        18517L,
        mps.getConsumption(role).longValue());
  }

  @Test
  public void testGetConsumptionDefault() throws ParamParseException {
    long value = 12345L;
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .scaleFactor(1.5)
        .defaultValue(20000L)
        .build();
    DbService service = mock(DbService.class);
    DbRole role = mock(DbRole.class);
    when(service.getServiceVersion()).thenReturn(Release.parse("foo 1"));
    when(role.getService()).thenReturn(service);

    when(role.getConfigsMap()).thenReturn(ImmutableMap.<String, String>of());
    // With an empty map the default is used and is scaled too: 20000 × 1.5 = 30000.
    assertEquals(30000L, mps.getConsumption(role).longValue());

    when(role.getConfigsMap())
        .thenReturn(ImmutableMap.of(NA, String.valueOf(value)));
    // A configured value wins over the default, giving the same 18517 as the test without a
    // default.
    assertEquals(
        18517L,
        mps.getConsumption(role).longValue());
  }

  @Test
  public void testGetConsumptionUnits() throws ParamParseException {
    long value = 12345L;
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .scaleFactor(1.5)
        .units(ParamUnits.MEGABYTES)
        .build();
    DbService service = mock(DbService.class);
    DbRole role = mock(DbRole.class);
    when(service.getServiceVersion()).thenReturn(Release.parse("foo 1"));
    when(role.getService()).thenReturn(service);

    when(role.getConfigsMap())
        .thenReturn(ImmutableMap.of(NA, String.valueOf(value)));
    // The value is read as megabytes and ends up in bytes: 12345 × 1048576 = 12944670720, and ×
    // 1.5 = 19417006080.
    assertEquals(
        19417006080L,
        mps.getConsumption(role).longValue());
  }

  @Test
  public void testConsumptionFunction() throws ParamParseException {
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .consumptionFunction(new MemoryParamSpec.ConsumptionFunction() {
          @Override
          public Long getConsumption(MemoryParamSpec ps, DbRole role) {
            return 12345L;
          }
        })
        .build();

    // The role is a bare mock with nothing stubbed, so the result can only come from the supplied
    // function and not from configs or versions.
    DbRole role = mock(DbRole.class);

    assertEquals(12345L, mps.getConsumption(role).longValue());
  }

  @Test
  public void testAutoConfigShares() {
    MemoryParamSpec mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .build();

    // No auto config share specified, should return 'null'.
    for (Release version : CdhReleases.MAJOR_SUPPORTED) {
      Assert.assertNull(mps.getAutoConfigShare(version));
    }

    // Auto-config defined without a supported version range - should apply
    // to all supported versions.
    mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .autoConfigShare(20)
        .build();
    for (Release version : CdhReleases.MAJOR_SUPPORTED) {
      assertEquals(20, mps.getAutoConfigShare(version).intValue());
    }

    // Different auto-config shares for different version ranges.
    mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .autoConfigShare(Constants.SERVICE_CDH4_VERSION_RANGE, 100)
        .autoConfigShare(Constants.SERVICE_VERSIONS_SINCE_CDH5, 20)
        .build();
    // CDH3 falls in neither registered range, so it gets null, while CDH4 and CDH5 each get the
    // share of the range they belong to.
    assertEquals(null, mps.getAutoConfigShare(CdhReleases.CDH3_0_0));
    assertEquals(100, mps.getAutoConfigShare(CdhReleases.CDH4_0_0).intValue());
    assertEquals(20, mps.getAutoConfigShare(CdhReleases.CDH5_0_0).intValue());

    // Make sure version range checks are observed.
    mps = MemoryParamSpec.builder()
        .descriptionKey(NA)
        .displayNameKey(NA)
        .templateName(NA)
        .autoConfigShare(20)
        .supportedVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5)
        .build();
    // A plain share applies only inside the supported versions, so releases before CDH5 get null
    // even though the share itself names no range.
    assertEquals(null, mps.getAutoConfigShare(CdhReleases.CDH3_0_0));
    assertEquals(null, mps.getAutoConfigShare(CdhReleases.CDH4_0_0));
    assertEquals(20, mps.getAutoConfigShare(CdhReleases.CDH5_0_0).intValue());
  }
}
