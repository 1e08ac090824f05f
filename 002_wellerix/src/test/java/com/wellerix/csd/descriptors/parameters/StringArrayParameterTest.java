/*
 * Checks that CsdTestUtils.buildParamSpec turns a mocked StringArrayParameter into a
 * StringListParamSpec, with every stubbed getter showing up on the matching spec accessor. The
 * first test stubs length bounds of 1 and 10 and reads them back unchanged. The second stubs both
 * bounds as null and expects the spec to fall back to 0 and Integer.MAX_VALUE.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * Unit test for {@code StringArrayParameter}
 */
public class StringArrayParameterTest {

  @Test
  public void testGetParamSpec() {
    StringArrayParameter parameter = mock(StringArrayParameter.class);

    when(parameter.getName()).thenReturn("mockTemplate");
    when(parameter.getLabel()).thenReturn("mockLabel");
    when(parameter.getDescription()).thenReturn("mockDescription");
    when(parameter.isRequired()).thenReturn(true);
    when(parameter.getConfigName()).thenReturn("mockConfigName");
    when(parameter.getDefault()).thenReturn(ImmutableList.of("/foo", "/bar"));
    when(parameter.getMinLength()).thenReturn(1);
    when(parameter.getMaxLength()).thenReturn(10);

    // The cast only succeeds if the builder picks the list spec type for an array parameter; any
    // other spec class fails the test with a ClassCastException rather than an assertion failure.
    StringListParamSpec spec
        = (StringListParamSpec) CsdTestUtils.buildParamSpec(parameter);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals(ImmutableList.of("/foo", "/bar"), spec.getDefaultValueNoVersion());
    assertEquals(1, spec.getMinLen());
    assertEquals(10, spec.getMaxLen());
  }

  @Test
  public void testGetParamSpecNoBound() {
    StringArrayParameter parameter = mock(StringArrayParameter.class);

    when(parameter.getName()).thenReturn("mockTemplate");
    when(parameter.getLabel()).thenReturn("mockLabel");
    when(parameter.getDescription()).thenReturn("mockDescription");
    // Null has to be stubbed explicitly here, because Mockito's default answer gives 0, not null,
    // for an Integer-returning method, and that would not exercise the unbounded fallback.
    when(parameter.getMinLength()).thenReturn(null);
    when(parameter.getMaxLength()).thenReturn(null);

    StringListParamSpec spec
        = (StringListParamSpec) CsdTestUtils.buildParamSpec(parameter);

    assertEquals(0, spec.getMinLen());
    assertEquals(Integer.MAX_VALUE, spec.getMaxLen());
  }
}
