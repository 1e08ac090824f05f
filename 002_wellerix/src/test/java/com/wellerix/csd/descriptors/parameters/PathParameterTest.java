/*
 * Checks that a mocked PathParameter built through CsdTestUtils.PARAMETER_FACTORY gives a
 * PathParamSpec with the common fields, the mapped path type, and a mode that falls back to a
 * default when none is given.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;

import org.junit.Test;
import org.mockito.Mockito;

public class PathParameterTest {
  @Test
  public void testGetParamSpec() {
    PathParameter shape = Mockito.mock(PathParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.isRequired()).thenReturn(true);
    Mockito.when(shape.getConfigName()).thenReturn("mockConfigName");
    Mockito.when(shape.getPathType()).thenReturn(CsdPathType.LOCAL_DATA_FILE);

    Mockito.when(shape.getMode()).thenReturn(null);

    // The factory is called directly, with null as its second argument, instead of through the
    // CsdTestUtils.buildParamSpec helper.
    PathParamSpec spec = (PathParamSpec) CsdTestUtils.PARAMETER_FACTORY.buildParamSpec(shape,
        null);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));

    assertEquals(PathParamSpec.PathType.LOCAL_DATA_FILE, spec.getPathType());
    // default to 0755
    assertEquals(0755, spec.getMode());
    assertFalse(spec.isTranslateToBaseHdfs());

    // The mode on the same mock is restubbed and the spec rebuilt, so an explicit "0700" must
    // override the 0755 default; 0700 octal is 448.
    Mockito.when(shape.getMode()).thenReturn("0700");

    spec = (PathParamSpec) CsdTestUtils.PARAMETER_FACTORY.buildParamSpec(shape,
        null);
    assertEquals(0700, spec.getMode());
  }
}
