/*
 * Builds a param spec from a mocked BooleanParameter and checks that the name, label, description,
 * required flag, config name and default are carried across. The cast to BooleanParamSpec also
 * fails the test if a different spec type comes back.
 */
package com.wellerix.csd.descriptors.parameters;

import static com.wellerix.cmf.version.Release.NULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.csd.CsdTestUtils;

import org.junit.Test;

public class BooleanParameterTest {

  @Test
  public void testGetParamSpec() {
    BooleanParameter shape = mock(BooleanParameter.class);
    when(shape.getName()).thenReturn("mockTemplate");
    when(shape.getLabel()).thenReturn("mockLabel");
    when(shape.getDescription()).thenReturn("mockDescription");
    when(shape.isRequired()).thenReturn(true);
    when(shape.getConfigName()).thenReturn("mockConfigName");
    when(shape.getDefault()).thenReturn(true);
    BooleanParamSpec spec = (BooleanParamSpec) CsdTestUtils.buildParamSpec(shape);

    // Check common param spec methods
    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    // Release.NULL is passed wherever a spec getter takes a release argument.
    assertTrue(spec.isRequired(NULL));
    assertEquals("mockConfigName", spec.getPropertyName(NULL));
    // The default is read through the unversioned getter and must match the true returned by
    // getDefault.
    assertTrue(spec.getDefaultValueNoVersion());
  }
}
