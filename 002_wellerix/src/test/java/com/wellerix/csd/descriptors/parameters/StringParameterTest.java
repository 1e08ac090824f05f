/*
 * Checks that CsdTestUtils.buildParamSpec maps a mocked StringParameter to a StringParamSpec,
 * carrying name, label, description, required flag, sensitivity, config name and default across
 * unchanged.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;

import org.junit.Test;

/**
 * Unit test for {@code StringParameter}
 */
public class StringParameterTest {

  @Test
  public void testGetParamSpec() {
    StringParameter parameter = mock(StringParameter.class);

    when(parameter.getName()).thenReturn("mockTemplate");
    when(parameter.getLabel()).thenReturn("mockLabel");
    when(parameter.getDescription()).thenReturn("mockDescription");
    when(parameter.isRequired()).thenReturn(true);
    // Sensitivity is stubbed true because the mock's default of false would also pass against a
    // spec that ignores the flag, leaving isSensitive untested.
    when(parameter.isSensitive()).thenReturn(true);
    when(parameter.getConfigName()).thenReturn("mockConfigName");
    when(parameter.getDefault()).thenReturn("mockDefault");

    StringParamSpec spec = (StringParamSpec) CsdTestUtils.buildParamSpec(parameter);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertTrue(spec.isSensitive());
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    // The unversioned default getter is used here, while requiredness and property name are read
    // for Release.NULL.
    assertEquals("mockDefault", spec.getDefaultValueNoVersion());
  }
}
