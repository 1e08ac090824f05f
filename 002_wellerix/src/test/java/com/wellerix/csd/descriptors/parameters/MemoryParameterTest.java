/*
 * Checks how CsdTestUtils.buildParamSpec turns a mocked MemoryParameter into a MemoryParamSpec,
 * covering the auto-config share, the scale factor, the invalid values and which AutoConfigWizard
 * the spec reports.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.config.AutoConfigWizard;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.mockito.Mockito;

public class MemoryParameterTest {

  @Test
  public void testGetParamSpec() {
    MemoryParameter shape = Mockito.mock(MemoryParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.getAutoConfigShare()).thenReturn(100);
    Mockito.when(shape.getScaleFactor()).thenReturn(1.3);
    Mockito.when(shape.getInvalidValues()).thenReturn(ImmutableSet.of(1025L,2049L));

    MemoryParamSpec spec = (MemoryParamSpec) CsdTestUtils.buildParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    // The stubbed share of 100 is read back for Release.NULL as a long.
    assertEquals(100L, (long)spec.getAutoConfigShare(Release.NULL));
    assertEquals(1.3, spec.getScaleFactor(), 0.0);
    // With a non-null auto-config share the spec reports AutoConfigWizard.RM, and the next step
    // covers the other branch.
    assertEquals(AutoConfigWizard.RM, spec.getAutoConfigWizard());

    // The same mock is restubbed to return null and a fresh spec is built, which must report
    // AutoConfigWizard.NONE, while the first spec is still the one used below for the invalids
    // check.
    Mockito.when(shape.getAutoConfigShare()).thenReturn(null);
    assertEquals(AutoConfigWizard.NONE, CsdTestUtils.buildParamSpec(shape).getAutoConfigWizard());

    assertEquals(ImmutableSet.of(1025L,2049L), spec.getInvalids());
  }
}
