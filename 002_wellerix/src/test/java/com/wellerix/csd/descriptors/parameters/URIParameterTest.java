/*
 * Checks that CsdTestUtils.buildParamSpec maps a mocked URIParameter to a URIParamSpec. The spec
 * carries the common descriptive fields plus allowed schemes and the opaque flag, and
 * isTranslateToBaseHdfs stays false.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

/**
 * Unit test for {@code URIParameter}
 */
public class URIParameterTest {

  @Test
  public void testGetParamSpec() {
    URIParameter parameter = mock(URIParameter.class);

    when(parameter.getName()).thenReturn("mockTemplate");
    when(parameter.getLabel()).thenReturn("mockLabel");
    when(parameter.getDescription()).thenReturn("mockDescription");
    when(parameter.isRequired()).thenReturn(true);
    when(parameter.getConfigName()).thenReturn("mockConfigName");
    when(parameter.getAllowedSchemes()).thenReturn(ImmutableSet.of("ldap", "ldaps"));
    // Opaque is stubbed true so the isOpaque assertion can tell a copied flag from the mock's
    // default of false.
    when(parameter.isOpaque()).thenReturn(true);

    // A wrong spec type for this parameter kind surfaces here as a ClassCastException rather than
    // as an assertion failure.
    URIParamSpec spec = (URIParamSpec) CsdTestUtils.buildParamSpec(parameter);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals(ImmutableSet.of("ldap", "ldaps"), spec.getAllowedSchemes());
    assertTrue(spec.isOpaque());

    //treats it as any other URI.
    assertFalse(spec.isTranslateToBaseHdfs());
  }
}
