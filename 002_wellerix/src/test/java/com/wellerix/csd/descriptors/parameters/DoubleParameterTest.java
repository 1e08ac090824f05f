/*
 * Checks that a mocked DoubleParameter descriptor, once passed through
 * CsdTestUtils.buildParamSpec, yields a DoubleParamSpec that carries each stubbed value: template
 * name, label, description, required flag, config name, default, bounds and the set of invalid
 * values.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.DoubleParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.mockito.Mockito;

public class DoubleParameterTest {

  @Test
  public void testGetParamSpec() {
    // The Mockito mock answers only the getters stubbed below, and any other call gets Mockito's
    // default answer, so the builder sees just these values.
    DoubleParameter shape = Mockito.mock(DoubleParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.isRequired()).thenReturn(true);
    Mockito.when(shape.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(shape.getDefault()).thenReturn(0.5);
    Mockito.when(shape.getMin()).thenReturn(0.01);
    Mockito.when(shape.getMax()).thenReturn(0.99);
    Mockito.when(shape.getInvalidValues()).thenReturn(ImmutableSet.of(-100.1,13.13,666.6));

    DoubleParamSpec spec = (DoubleParamSpec) CsdTestUtils.buildParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    // The default is a double, so it is compared with a tolerance of 0.00001, and 0.5 must come
    // through into the spec within that margin.
    assertEquals(0.5, (double)spec.getDefaultValueNoVersion(), 0.00001);

    assertEquals(0.01, (double)spec.getMin(), 0.00001);
    assertEquals(0.99, (double)spec.getMax(), 0.00001);

    assertEquals(ImmutableSet.of(-100.1,13.13,666.6), spec.getInvalids());
  }
}
