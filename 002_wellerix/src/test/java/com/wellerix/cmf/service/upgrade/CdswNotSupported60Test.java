/*
 * Unit tests of CdswNotSupported60's pre-upgrade validations using Mockito mocks for the data
 * provider, the handler registry and the service. Each case mocks a CDSW service at a given
 * release and, optionally, a handler registered at the upgrade handler's version with a supported
 * range. It then checks for exactly one error with the expected key, or for none.
 * verifyPreUpgradeError is static and package-visible so the integration test reuses it.
 */
package com.wellerix.cmf.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.csd.components.DynamicServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.Iterables;
import com.google.common.collect.Range;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests for {@link CdswNotSupported60}.
 *
 */
@RunWith(MockitoJUnitRunner.class)
public class CdswNotSupported60Test {
  @Mock private ServiceDataProvider sdp;
  @Mock private ServiceHandlerRegistry shr;

  @Before
  public void setupMocks() {
    // Every case resolves the registry through this provider mock.
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
  }

  @Test
  public void testCdswOldHandlerMustBeBlocked() {
    // The target handler's range starts at CDH5_10_0, so the error is expected.
    testPreUpgradeValidation(CdhReleases.CDH5_10_0,
        Constants.SERVICE_VERSIONS_SINCE_CDH5_10_0,
        "message.upgrade.notSupported.cdsw");
  }

  @Test
  public void testCdswCdh5OnlyNoError() {
    // With no handler stubbed, the registry mock returns Mockito's default null for get, and no
    // validation is expected.
    testPreUpgradeValidation(CdhReleases.CDH5_14_0, null, null);
  }

  @Test
  public void testCdswFutureCdh6SpecificAllowed() {
    // The range starts at CDH6_0_1 and ends before the next major release after CDH6_0_0; no error
    // is expected.
    testPreUpgradeValidation(CdhReleases.CDH5_10_0,
        Range.closedOpen(CdhReleases.CDH6_0_1, CdhReleases.CDH6_0_0.nextMajorRelease()),
        null);
  }

  private void testPreUpgradeValidation(Release current,
      Range<Release> futureHandlerSupportedRange,
      String expectedErrorKey) {
    CdswNotSupported60 upg = new CdswNotSupported60(sdp);

    DbService service = mock(DbService.class);
    when(service.getServiceType()).thenReturn("CDSW");
    when(service.getServiceVersion()).thenReturn(current);

    if (futureHandlerSupportedRange != null) {
      DynamicServiceHandler dsh = mock(DynamicServiceHandler.class);
      // The stub matches only the "CDSW" type and the upgrade handler's own registered version.
      when(shr.get("CDSW", upg.getRegisteredVersion())).thenReturn(dsh);
      when(dsh.getSupportedReleaseRange()).thenReturn(futureHandlerSupportedRange);
    }

    verifyPreUpgradeError(upg, service, expectedErrorKey);
  }

  static void verifyPreUpgradeError(UpgradeHandler upg, DbService service,
      String expectedErrorKey) {
    assertTrue(upg instanceof CdswNotSupported60);
    ValidationCollection validations =
        upg.getPreUpgradeValidations(service, null);
    if (expectedErrorKey != null) {
      // one validation
      assertEquals(1, validations.getAllValidations().size());

      Validation err = Iterables.getFirst(validations.getAllValidations(), null);

      // and it matches the expected message.
      assertEquals(expectedErrorKey, err.getMessageWithArgs().messageId);
    } else {
      // With no expected key, any validation at all fails the test.
      assertEquals(0, validations.getAllValidations().size());
    }
  }
}
