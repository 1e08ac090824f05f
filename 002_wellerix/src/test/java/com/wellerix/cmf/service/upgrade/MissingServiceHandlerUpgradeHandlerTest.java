/*
 * Tests how MissingServiceHandlerUpgradeHandler turns a service's registered handler and an
 * upgrade's releases into pre-upgrade validations. Each test stubs a mock DbService and what the
 * registry mock returns for it, builds the handler from a service type, a target release, a range
 * of releases and the data provider, then calls getPreUpgradeValidations. A plain ServiceHandler
 * leads to IllegalStateException, and a DynamicServiceHandler leads to a single CSD_SERVICE_ERROR
 * validation. Each type in CUSTOM_SERVICES_COMPAT_MAP gets a single validation under its own
 * message key, and whitelisted SPARK2_ON_YARN and SENTRY upgrades get none.
 */
package com.wellerix.cmf.service.upgrade;

import static com.wellerix.cmf.version.CdhReleases.CDH5_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH5_14_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH6_0_1;
import static com.wellerix.cmf.version.CdhReleases.CDH7_0_0;
import static com.wellerix.cmf.version.CdhReleases.CDH7_1_0;
import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.service.sentry.SentryServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.BoundType;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class MissingServiceHandlerUpgradeHandlerTest {

  /**
   * Mocks created afresh by MockitoJUnitRunner for each test; sdp is handed to every handler under
   * test, and shr is reached only through it.
   */
  @Mock
  private ServiceDataProvider sdp;
  @Mock
  private ServiceHandlerRegistry shr;

  /**
   * Wires the provider to the registry mock so that each test's shr.get(service) stub is what the
   * handler sees when it looks up the service through sdp.
   */
  @Before
  public void setupMocks() {
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
  }

  /**
   * A service whose handler is a plain ServiceHandler mock, neither dynamic nor in the custom map,
   * must make the handler throw rather than report a validation.
   */
  @Test(expected = IllegalStateException.class)
  public void testMissingJavaHandlerError() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("SOME_UNKNOWN_SERVICE");
    when(shr.get(service)).thenReturn(mock(ServiceHandler.class));

    // Range.closed(CDH6_0_0, CDH6_0_0) holds only the target release itself, so this is the
    // simplest upgrade shape.
    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        "SOME_UNKNOWN_SERVICE",
        CDH6_0_0, Range.closed(CDH6_0_0, CDH6_0_0), sdp);
    upg.getPreUpgradeValidations(service, null);
  }

  /**
   * Same setup as the test above but with a range that stops short of the target; the exception is
   * still expected.
   */
  @Test(expected = IllegalStateException.class)
  public void testJavaCoverageGap() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("SOME_UNKNOWN_SERVICE");
    when(shr.get(service)).thenReturn(mock(ServiceHandler.class));

    // 5.0.0 to 6.0.0 (not inclusive of the endpoint), we should error.
    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        "SOME_UNKNOWN_SERVICE",
        CDH6_0_0, Range.closedOpen(CDH5_0_0, CDH6_0_0), sdp);
    upg.getPreUpgradeValidations(service, null);
  }

  /**
   * Unlike the plain handler case, a DynamicServiceHandler yields a reportable validation instead
   * of an exception.
   */
  @Test
  public void testMissingCsdHandlerError() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("SOME_CSD_TYPE");
    DynamicServiceHandler dsh = mock(DynamicServiceHandler.class);
    when(shr.get(service)).thenReturn(dsh);

    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        "SOME_CSD_TYPE",
        CDH6_0_0, Range.closed(CDH6_0_0, CDH6_0_0), sdp);
    ValidationCollection validations = upg.getPreUpgradeValidations(service, null);
    // Exactly one validation, so no other check adds entries for this service.
    Assert.assertEquals(1, validations.getAllValidations().size());
    Validation err = Iterables.getFirst(validations.getAllValidations(), null);
    Assert.assertEquals(MissingServiceHandlerUpgradeHandler.I18nKeys.CSD_SERVICE_ERROR.getKey(),
        err.getMessageWithArgs().messageId);
  }

  /**
   * Mirrors testMissingCsdHandlerError with the closedOpen range, showing the range that excludes
   * the target does not change the result.
   */
  @Test
  public void testCsdCoverageGap() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("SOME_CSD_TYPE");
    DynamicServiceHandler dsh = mock(DynamicServiceHandler.class);
    when(shr.get(service)).thenReturn(dsh);

    // Verify that we still error even if we have a gap.
    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        "SOME_CSD_TYPE",
        CDH6_0_0, Range.closedOpen(CDH5_0_0, CDH6_0_0), sdp);
    ValidationCollection validations = upg.getPreUpgradeValidations(service, null);
    Assert.assertEquals(1, validations.getAllValidations().size());
    Validation err = Iterables.getFirst(validations.getAllValidations(), null);
    Assert.assertEquals(MissingServiceHandlerUpgradeHandler.I18nKeys.CSD_SERVICE_ERROR.getKey(),
        err.getMessageWithArgs().messageId);
  }

  /**
   * Runs both the single-release and the full-range case for each custom map key, so adding an
   * entry to the map adds it to this test without further edits.
   */
  @Test
  public void testAllCustomErrors() {
    MissingServiceHandlerUpgradeHandler.CUSTOM_SERVICES_COMPAT_MAP.keySet()
        .forEach(this::runCustomMessageTestCase);
    MissingServiceHandlerUpgradeHandler.CUSTOM_SERVICES_COMPAT_MAP.keySet()
        .forEach(this::runCustomMessageTestCaseWithCoverageGap);
  }

  @Test
  public void testWhitelistSpark2ParcelUpgradeAllowed() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("SPARK2_ON_YARN");
    // Only the whitelist tests stub a service version; elsewhere Mockito returns null for
    // getServiceVersion.
    when(service.getServiceVersion()).thenReturn(CDH5_14_0);
    when(shr.get(service)).thenReturn(mock(DynamicServiceHandler.class));

    // CDH5 to CDH6 is allowed.
    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        "SPARK2_ON_YARN", CDH6_0_0, Range.closed(CDH6_0_0, CDH6_0_0), sdp);
    ValidationCollection validations = upg.getPreUpgradeValidations(service, null);
    // No validations means the upgrade is not blocked; the second case reuses the same service
    // mock with a new handler and range.
    Assert.assertTrue(validations.getAllValidations().isEmpty());

    // CDH6 to CDH6 is allowed.
    upg = new MissingServiceHandlerUpgradeHandler(
        "SPARK2_ON_YARN", CDH6_0_1, Range.closed(CDH6_0_0, CDH6_0_1), sdp);
    validations = upg.getPreUpgradeValidations(service, null);
    Assert.assertTrue(validations.getAllValidations().isEmpty());
  }

  /**
   * Builds an upgrade whose target is the first release the custom entry excludes, and checks that
   * the single validation uses the per-type message key.
   */
  private void runCustomMessageTestCase(String serviceType) {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn(serviceType);

    Range<Release> customRange =
        MissingServiceHandlerUpgradeHandler.CUSTOM_SERVICES_COMPAT_MAP.get(serviceType);
    // The test depends on the upper bound being open; for an entry like [CDH5_0_0, CDH6_0_0) the
    // target becomes CDH6_0_0, just outside the compatible range.
    Assert.assertEquals("Expected an open upper bound", BoundType.OPEN,
        customRange.upperBoundType());
    Release target = customRange.upperEndpoint();

    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        serviceType, target, Range.singleton(target), sdp);
    // No handler is stubbed here, so shr.get(service) returns Mockito's default null.
    ValidationCollection validations = upg.getPreUpgradeValidations(service, null);
    Assert.assertEquals(1, validations.getAllValidations().size());
    Validation err = Iterables.getFirst(validations.getAllValidations(), null);
    // The key is the fixed prefix plus the service type as given, so every map key needs a
    // matching message entry.
    String expectedKey = "message.command.cluster.upgrade.missingHandler." + serviceType;
    Assert.assertEquals(expectedKey, err.getMessageWithArgs().messageId);
    t(expectedKey, 2);
  }

  /**
   * Same check, but the range runs from the entry's lower endpoint through its upper endpoint
   * inclusive, so it mixes releases inside the compatible range with the excluded target.
   */
  private void runCustomMessageTestCaseWithCoverageGap(String serviceType) {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn(serviceType);

    Range<Release> customRange =
        MissingServiceHandlerUpgradeHandler.CUSTOM_SERVICES_COMPAT_MAP.get(serviceType);
    Assert.assertEquals("Expected an open upper bound", BoundType.OPEN,
        customRange.upperBoundType());
    Release target = customRange.upperEndpoint();

    // Range.closed here turns the entry's open upper bound into a closed one; for [CDH5_0_0,
    // CDH6_0_0) it becomes [CDH5_0_0, CDH6_0_0].
    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        serviceType, target,
        Range.closed(customRange.lowerEndpoint(), customRange.upperEndpoint()), sdp);
    ValidationCollection validations = upg.getPreUpgradeValidations(service, null);
    Assert.assertEquals(1, validations.getAllValidations().size());
    Validation err = Iterables.getFirst(validations.getAllValidations(), null);
    String expectedKey = "message.command.cluster.upgrade.missingHandler." + serviceType;
    Assert.assertEquals(expectedKey, err.getMessageWithArgs().messageId);
    t(expectedKey, 2);
  }

  /**
   * A missing Sentry service handler is whitelisted.
   */
  @Test
  public void testWhitelistSentryToAllowMigration() {
    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("SENTRY");
    when(service.getServiceVersion()).thenReturn(CDH5_14_0);
    // SentryServiceHandler is the handler type stubbed here, unlike the DynamicServiceHandler mock
    // used for Spark2.
    when(shr.get(service)).thenReturn(mock(SentryServiceHandler.class));

    // CDH7.0.0 to CDH7.0.0 is allowed
    MissingServiceHandlerUpgradeHandler upg = new MissingServiceHandlerUpgradeHandler(
        "SENTRY", CDH7_0_0, Range.closed(CDH7_0_0, CDH7_0_0), sdp);
    ValidationCollection validations = upg.getPreUpgradeValidations(service, null);
    // Empty means the handler adds no blocking validation for a single release upgrade within
    // CDH7.
    Assert.assertTrue(validations.getAllValidations().isEmpty());

    // Step upgrade, CDH7.0.0 to CDH7.1.0 is allowed.
    upg = new MissingServiceHandlerUpgradeHandler(
        "SENTRY", CDH7_1_0, Range.closed(CDH7_0_0, CDH7_1_0), sdp);
    validations = upg.getPreUpgradeValidations(service, null);
    Assert.assertTrue(validations.getAllValidations().isEmpty());
  }

}
