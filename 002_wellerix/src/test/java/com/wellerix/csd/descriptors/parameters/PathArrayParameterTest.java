/*
 * Checks that CsdTestUtils.buildParamSpec turns a mocked PathArrayParameter into a
 * PathListParamSpec, carrying over the common fields, the list default, the length bounds, the
 * path type and the mode.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.mockito.Mockito;

public class PathArrayParameterTest {
  @Test
  public void testGetParamSpec() {
    PathArrayParameter shape = Mockito.mock(PathArrayParameter.class);

    Mockito.when(shape.getName()).thenReturn("mockTemplate");
    Mockito.when(shape.getLabel()).thenReturn("mockLabel");
    Mockito.when(shape.getDescription()).thenReturn("mockDescription");
    Mockito.when(shape.isRequired()).thenReturn(true);
    Mockito.when(shape.getConfigName()).thenReturn("mockConfigName");

    Mockito.when(shape.getDefault()).thenReturn(ImmutableList.of("/foo","/bar"));
    Mockito.when(shape.getMinLength()).thenReturn(1);
    Mockito.when(shape.getMaxLength()).thenReturn(10);
    // The descriptor uses the CsdPathType enum while the spec exposes PathParamSpec.PathType, so
    // the builder has to map LOCAL_DATA_DIR from one enum to the other.
    Mockito.when(shape.getPathType()).thenReturn(CsdPathType.LOCAL_DATA_DIR);
    // The mode is given as the string "0700" and read back below as the Java octal literal 0700,
    // which is decimal 448, so the string has to be parsed as octal.
    Mockito.when(shape.getMode()).thenReturn("0700");

    PathListParamSpec spec = (PathListParamSpec) CsdTestUtils.buildParamSpec(shape);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));

    assertEquals(ImmutableList.of("/foo", "/bar"), spec.getDefaultValueNoVersion());
    assertEquals(1, spec.getMinLen());
    assertEquals(10, spec.getMaxLen());
    assertEquals(PathParamSpec.PathType.LOCAL_DATA_DIR, spec.getPathType());
    assertEquals(0700, spec.getMode());
  }
}
