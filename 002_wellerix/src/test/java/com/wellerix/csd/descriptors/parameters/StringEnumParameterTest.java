/*
 * Covers two routes to a StringEnumParameter. A mock is converted through
 * CsdTestUtils.buildParamSpec into a StringEnumParamSpec whose accessors echo each stubbed value.
 * A real parameter is read from a descriptor bundle on disk. The second route checks that the
 * valid values come back in the order they are listed in the descriptor.
 */
package com.wellerix.csd.descriptors.parameters;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.TestAppContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * Unit test for {@code StringEnumParameter}
 */
public class StringEnumParameterTest {

  /**
   * Directory of parameter fixture bundles under the shared CSD test root;
   * testDeserializeKeepsOrder loads its string_enum subdirectory from here.
   */
  private File CSD_PARAMS_DIR
      = new File(CsdTestUtils.CSD_ROOT, "params");

  @Rule
  public TestAppContext appContext = new TestAppContext();

  @Test
  public void testGetParamSpec() {
    StringEnumParameter parameter = mock(StringEnumParameter.class);

    when(parameter.getName()).thenReturn("mockTemplate");
    when(parameter.getLabel()).thenReturn("mockLabel");
    when(parameter.getDescription()).thenReturn("mockDescription");
    when(parameter.isRequired()).thenReturn(true);
    when(parameter.getConfigName()).thenReturn("mockConfigName");
    when(parameter.getDefault()).thenReturn("a");
    when(parameter.getValidValues())
        .thenReturn(ImmutableSet.of("a", "b"));

    StringEnumParamSpec spec
        = (StringEnumParamSpec) CsdTestUtils.buildParamSpec(parameter);

    assertEquals("mockTemplate", spec.getTemplateName());
    assertEquals("mockLabel", spec.getDisplayName());
    assertEquals("mockDescription", spec.getDescription());
    assertTrue(spec.isRequired(Release.NULL));
    assertEquals("mockConfigName", spec.getPropertyName(Release.NULL));
    assertEquals("a", spec.getDefaultValue(Release.NULL));
    assertEquals(ImmutableSet.of("a", "b"), spec.getValidValues(Release.NULL));
  }

  @Test
  public void testDeserializeKeepsOrder() {
    CsdBundle csdBundle = CsdTestUtils.createBundle(
        new File(CSD_PARAMS_DIR, "string_enum"));
    List<BasicParameter<?>> params = csdBundle.getServiceDescriptor().getParameters();
    assertTrue(params.get(0) instanceof StringEnumParameter);
    StringEnumParameter enumParam = (StringEnumParameter) params.get(0);
    // assertArrayEquals compares position by position, so this fails if parsing stores the five
    // values in a collection that does not keep their listed order, even when all the same values
    // are present.
    assertArrayEquals(new String[]{"one", "two", "three", "four", "five"},
        enumParam.getValidValues().toArray());
  }
}
