/*
 * Checks how CsdTestUtils.buildParamSpec builds a PasswordParamSpec from a mocked
 * PasswordParameter: the common fields, a sensitive flag that stays true, credential-provider
 * support, an alternate script name, and the rejection of a descriptor that sets both of the last
 * two. Each test starts from the mock built by getPasswordParameter and stubs only what it needs
 * on top.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;

import org.junit.Test;
import org.mockito.Mockito;

public class PasswordParameterTest {
  /**
   * Builds a fresh mock on each call, so stubs added in one test never carry into another, and
   * unstubbed getters such as isSensitive and isCredentialProviderCompatible return false.
   */
  private PasswordParameter getPasswordParameter() {
    PasswordParameter param = Mockito.mock(PasswordParameter.class);

    Mockito.when(param.getName()).thenReturn("mockTemplate");
    Mockito.when(param.getLabel()).thenReturn("mockLabel");
    Mockito.when(param.getDescription()).thenReturn("mockDescription");
    Mockito.when(param.isRequired()).thenReturn(true);
    Mockito.when(param.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(param.getDefault()).thenReturn("mockDefault");

    return param;
  }

  @Test
  public void testGetParamSpec() {
    PasswordParameter param = getPasswordParameter();

    PasswordParamSpec spec = (PasswordParamSpec) CsdTestUtils.buildParamSpec(param);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals("mockDefault", spec.getDefaultValueNoVersion());
    // isSensitive is not stubbed, so the mock returns false, yet the spec must report true.
    assertTrue(spec.isSensitive());
  }

  @Test
  public void testPasswordParamsAreAlwaysSensitive() {
    PasswordParameter param = getPasswordParameter();

    Mockito.when(param.isSensitive()).thenReturn(false);

    PasswordParamSpec spec = (PasswordParamSpec) CsdTestUtils.buildParamSpec(param);
    assertTrue(spec.isSensitive());
  }

  @Test
  public void testGetParamSpecWithCredProv() {
    PasswordParameter param = getPasswordParameter();

    Mockito.when(param.isCredentialProviderCompatible()).thenReturn(true);

    PasswordParamSpec spec = (PasswordParamSpec) CsdTestUtils.buildParamSpec(param);
    // The spec is queried for CDH5_4_0, and the stubbed flag alone must turn credential-provider
    // use on for that release.
    assertTrue(spec.usesCredentialProvider(CdhReleases.CDH5_4_0));
  }

  @Test
  public void testGetParamSpecWithAltScript() {
    String altScript = "scriptname";
    PasswordParameter param = getPasswordParameter();

    Mockito.when(param.getAlternateScriptParameterName()).thenReturn(altScript);

    PasswordParamSpec spec = (PasswordParamSpec) CsdTestUtils.buildParamSpec(param);
    String returnedAltScript = spec.getAlternateScriptName(CdhReleases.CDH5_4_0);
    assertEquals(altScript, returnedAltScript);
  }


  /**
   * Stubbing both an alternate script name and credential-provider support must make
   * buildParamSpec throw IllegalArgumentException, and fail() is reached only if it does not.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testExclusion() {
    PasswordParameter param = getPasswordParameter();

    Mockito.when(param.getAlternateScriptParameterName()).thenReturn("bogus");
    Mockito.when(param.isCredentialProviderCompatible()).thenReturn(true);

    PasswordParamSpec spec = (PasswordParamSpec) CsdTestUtils.buildParamSpec(param);

    fail();
  }
}
