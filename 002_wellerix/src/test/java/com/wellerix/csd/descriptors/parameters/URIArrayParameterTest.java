/*
 * Checks that CsdTestUtils.buildParamSpec turns a mocked URIArrayParameter into a
 * URIListParamSpec. List length bounds, allowed schemes and the opaque flag are passed through
 * along with the common name, label, description, required and config-name fields.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.wellerix.cmf.service.config.URIListParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

/**
 * Unit test for {@code URIArrayParameter}
 */
public class URIArrayParameterTest {

  @Test
  public void testGetParamSpec() {
    URIArrayParameter parameter = mock(URIArrayParameter.class);

    when(parameter.getName()).thenReturn("mockTemplate");
    when(parameter.getLabel()).thenReturn("mockLabel");
    when(parameter.getDescription()).thenReturn("mockDescription");
    when(parameter.isRequired()).thenReturn(true);
    when(parameter.getConfigName()).thenReturn("mockConfigName");
    // Bounds 1 and 10 are distinct non-default values, so a swapped min and max or a dropped bound
    // shows up in the assertions below.
    when(parameter.getMinLength()).thenReturn(1);
    when(parameter.getMaxLength()).thenReturn(10);
    when(parameter.getAllowedSchemes()).thenReturn(ImmutableSet.of("ldap", "ldaps"));
    when(parameter.isOpaque()).thenReturn(true);

    URIListParamSpec spec = (URIListParamSpec) CsdTestUtils.buildParamSpec(parameter);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals(1, spec.getMinLen());
    assertEquals(10, spec.getMaxLen());
    // Schemes are compared as sets, so only membership matters, not the order given in the stub.
    assertEquals(ImmutableSet.of("ldap", "ldaps"), spec.getAllowedSchemes());
    assertTrue(spec.isOpaque());
  }
}
