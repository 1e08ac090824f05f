/*
 * Checks that CsdTestUtils.buildParamSpec turns a mocked PortNumberParameter into a
 * PortNumberParamSpec with the common fields, the default port and the outbound flag. The two
 * tests differ mainly in isOutbound: the first leaves it unstubbed, so Mockito returns false and
 * the test expects a spec that is not outbound, while the second stubs it true. Only the first
 * stubs invalid values and checks them.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.mockito.Mockito;

public class PortNumberParameterTest {
  @Test
  public void testGetParamSpecOutbound() {
    PortNumberParameter shape = Mockito.mock(PortNumberParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.isRequired()).thenReturn(true);
    Mockito.when(shape.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(shape.getDefault()).thenReturn(5000L);
    // Min and max are stubbed null, so the builder must accept a port that has no stated bounds.
    Mockito.when(shape.getMin()).thenReturn(null);
    Mockito.when(shape.getMax()).thenReturn(null);
    Mockito.when(shape.isZeroAllowed()).thenReturn(true);
    Mockito.when(shape.getInvalidValues()).thenReturn(ImmutableSet.of(22L,25L));

    PortNumberParamSpec spec = (PortNumberParamSpec) CsdTestUtils.buildParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals(5000L, (long)spec.getDefaultValueNoVersion());

    // The spec is expected not to be outbound because isOutbound was never stubbed and so reads as
    // false.
    assertTrue(!spec.isOutbound());

    // The invalid ports 22 and 25 must come through as an equal set.
    assertEquals(ImmutableSet.of(22L,25L), spec.getInvalids());
  }

  @Test
  public void testGetParamSpecInbound() {
    PortNumberParameter shape = Mockito.mock(PortNumberParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.isRequired()).thenReturn(true);
    Mockito.when(shape.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(shape.getDefault()).thenReturn(5000L);
    Mockito.when(shape.getMin()).thenReturn(null);
    Mockito.when(shape.getMax()).thenReturn(null);
    Mockito.when(shape.isZeroAllowed()).thenReturn(true);
    Mockito.when(shape.isOutbound()).thenReturn(true);

    PortNumberParamSpec spec = (PortNumberParamSpec) CsdTestUtils.buildParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals(5000L, (long)spec.getDefaultValueNoVersion());

    // Apart from the invalid values, stubbing isOutbound true is the only change from the first
    // test, and it must turn the spec's flag on.
    assertTrue(spec.isOutbound());

  }
}
