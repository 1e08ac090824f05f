/*
 * Checks that a mocked LongParameter descriptor is turned by CsdTestUtils.buildParamSpec into a
 * NumericParamSpec whose template name, display name, description, required flag, property name,
 * default, range and invalid values match the stubs.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.mockito.Mockito;

public class LongParameterTest {
  @Test
  public void testGetParamSpec() {
    LongParameter shape = Mockito.mock(LongParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.isRequired()).thenReturn(true);
    Mockito.when(shape.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(shape.getDefault()).thenReturn(5L);
    Mockito.when(shape.getMin()).thenReturn(1L);
    Mockito.when(shape.getMax()).thenReturn(10L);
    Mockito.when(shape.getInvalidValues()).thenReturn(ImmutableSet.of(-100L,13L,666L));

    // The result is cast to NumericParamSpec, so the builder must produce that type or a subtype
    // for a long parameter, or the cast throws ClassCastException.
    NumericParamSpec spec = (NumericParamSpec) CsdTestUtils.buildParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    // Long values are compared exactly, with no tolerance, and the (long) cast unboxes the spec's
    // value, so a null default would fail here with a NullPointerException.
    assertEquals(5L, (long)spec.getDefaultValueNoVersion());

    assertEquals(1L, (long)spec.getMin());
    assertEquals(10L, (long)spec.getMax());

    assertEquals(ImmutableSet.of(-100L,13L,666L), spec.getInvalids());
  }
}
