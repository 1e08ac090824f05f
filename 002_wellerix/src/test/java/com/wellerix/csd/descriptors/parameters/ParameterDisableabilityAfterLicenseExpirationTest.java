/*
 * Checks the license-expiration flag that CsdTestUtils.buildParamSpec copies from a
 * BooleanParameter descriptor into a BooleanParamSpec, alongside the common name, label,
 * description, required, config-name and default fields. Three cases are covered: the flag stubbed
 * false, the flag left unstubbed, and the flag stubbed true. The unstubbed case relies on Mockito
 * returning false for an unstubbed boolean method, so it shows that a descriptor with no setting
 * gives a spec that is not disabled on expiry.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;

import org.junit.Test;
import org.mockito.Mockito;

public class ParameterDisableabilityAfterLicenseExpirationTest {
  /**
   * The flag is stubbed false explicitly, so the spec must report false while the default of true
   * still comes through unchanged.
   */
  @Test
  public void testParameterNotToBeDisabledAfterLicenseExpiration() {
    BooleanParameter parameterSpec = Mockito.mock(BooleanParameter.class);

    Mockito.when(parameterSpec.getName()).thenReturn("mockTemplate");
    Mockito.when(parameterSpec.getLabel()).thenReturn("mockLabel");
    Mockito.when(parameterSpec.getDescription()).thenReturn("mockDescription");
    Mockito.when(parameterSpec.isRequired()).thenReturn(true);
    Mockito.when(parameterSpec.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(parameterSpec.getDefault()).thenReturn(true);
    Mockito.when(parameterSpec.isDisabledIfLicenseExpires()).thenReturn(false);

    // The cast to BooleanParamSpec requires the builder to choose the boolean spec type for a
    // BooleanParameter.
    BooleanParamSpec spec = (BooleanParamSpec) CsdTestUtils.buildParamSpec(parameterSpec);
    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertTrue(spec.getDefaultValueNoVersion());
    assertFalse(spec.isDisabledIfLicenseExpires());
  }

  /**
   * isDisabledIfLicenseExpires is not stubbed here, so the mock returns Mockito's default of
   * false, and the final assertion expects the built spec to stay enabled after expiry.
   */
  @Test
  public void testParameterWithDefaultDisabledAfterLicenseExpiration() {
    BooleanParameter parameterSpec = Mockito.mock(BooleanParameter.class);

    Mockito.when(parameterSpec.getName()).thenReturn("mockTemplate");
    Mockito.when(parameterSpec.getLabel()).thenReturn("mockLabel");
    Mockito.when(parameterSpec.getDescription()).thenReturn("mockDescription");
    Mockito.when(parameterSpec.isRequired()).thenReturn(true);
    Mockito.when(parameterSpec.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(parameterSpec.getDefault()).thenReturn(true);

    BooleanParamSpec spec = (BooleanParamSpec) CsdTestUtils.buildParamSpec(parameterSpec);
    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertTrue(spec.getDefaultValueNoVersion());
    assertFalse(spec.isDisabledIfLicenseExpires());
  }

  /**
   * With the flag stubbed true the spec must report true, and this is the only one of the three
   * cases where it does.
   */
  @Test
  public void testParameterToBeDisabledAfterLicenseExpiration() {
    BooleanParameter parameterSpec = Mockito.mock(BooleanParameter.class);

    Mockito.when(parameterSpec.getName()).thenReturn("mockTemplate");
    Mockito.when(parameterSpec.getLabel()).thenReturn("mockLabel");
    Mockito.when(parameterSpec.getDescription()).thenReturn("mockDescription");
    Mockito.when(parameterSpec.isRequired()).thenReturn(true);
    Mockito.when(parameterSpec.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(parameterSpec.getDefault()).thenReturn(true);
    Mockito.when(parameterSpec.isDisabledIfLicenseExpires()).thenReturn(true);

    BooleanParamSpec spec = (BooleanParamSpec) CsdTestUtils.buildParamSpec(parameterSpec);
    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertTrue(spec.getDefaultValueNoVersion());
    assertTrue(spec.isDisabledIfLicenseExpires());
  }
}
